package com.moyosoft.connector.com;

/**
 * Stand-in for the Outlook bridge's (com.moyosoft.connector) ComUtil.
 */
public class ComUtil
{
  public static Variant createVariant(Dispatch dispatch)
  {
    return new Variant(dispatch);
  }
}
