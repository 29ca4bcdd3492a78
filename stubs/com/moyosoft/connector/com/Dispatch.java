package com.moyosoft.connector.com;

/**
 * Stand-in for the Outlook bridge's (com.moyosoft.connector) Dispatch, the handle of an Outlook
 * object. The file store has no such objects, so a method call does nothing.
 */
public class Dispatch
{
  /**
   * Does nothing and answers an empty Variant.
   */
  public Variant invokeMethod(String name, Variant[] arguments)
  {
    return new Variant(null);
  }
}
