package com.moyosoft.connector.com;

/**
 * Stand-in for the Outlook bridge's (com.moyosoft.connector) Variant, an argument or result of a
 * Dispatch call. It only holds its value.
 */
public class Variant
{
  private final Object value;

  public Variant(Object value)
  {
    this.value = value;
  }
}
