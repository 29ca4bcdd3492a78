package org.jdesktop.jdic.desktop;

/**
 * Stand-in for the desktop bridge's (org.jdesktop.jdic.desktop) DesktopException: the desktop
 * cannot carry out the action.
 */
public class DesktopException extends Exception
{
  public DesktopException(String message)
  {
    super(message);
  }
}
