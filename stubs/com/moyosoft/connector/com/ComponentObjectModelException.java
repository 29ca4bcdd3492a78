package com.moyosoft.connector.com;

/**
 * Stand-in for the Outlook bridge's (com.moyosoft.connector) ComponentObjectModelException: the
 * unchecked error of a failed call. In the stand-in it reports a missing store or a store file
 * that cannot be read or written.
 */
public class ComponentObjectModelException extends RuntimeException
{
  private final int hResult;

  public ComponentObjectModelException(String message, int hResult)
  {
    super(message);
    this.hResult = hResult;
  }

  public int getHResult()
  {
    return hResult;
  }
}
