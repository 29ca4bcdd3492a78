package org.jdesktop.jdic.desktop;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the desktop bridge's (org.jdesktop.jdic.desktop) Desktop: hands each action on to
 * java.awt.Desktop, and throws a DesktopException where the desktop does not support the action
 * (as on a headless machine) or the action fails.
 */
public class Desktop
{
  /**
   * Opens the file in the desktop's program for it.
   */
  public static void open(File file) throws DesktopException
  {
    try
    {
      desktop(java.awt.Desktop.Action.OPEN).open(file);
    }
    catch (IOException | IllegalArgumentException ex)
    {
      throw new DesktopException(ex.getMessage());
    }
  }

  /**
   * Shows the page in the desktop's web browser.
   */
  public static void browse(URL url) throws DesktopException
  {
    try
    {
      desktop(java.awt.Desktop.Action.BROWSE).browse(url.toURI());
    }
    catch (IOException | URISyntaxException ex)
    {
      throw new DesktopException(ex.getMessage());
    }
  }

  /**
   * Opens a new mail with the message's addresses, subject and body in the desktop's mail program
   * (through a mailto: address).
   */
  public static void mail(Message message) throws DesktopException
  {
    StringBuilder mailto = new StringBuilder("mailto:");
    if (message.toAddrs != null)
      mailto.append(encode(String.join(",", message.toAddrs)).replace("%40", "@").replace("%2C", ","));
    mailto.append("?subject=").append(encode(message.subject));
    mailto.append("&body=").append(encode(message.body));
    try
    {
      desktop(java.awt.Desktop.Action.MAIL).mail(new URI(mailto.toString()));
    }
    catch (IOException | URISyntaxException ex)
    {
      throw new DesktopException(ex.getMessage());
    }
  }

  private static String encode(String text)
  {
    return (text == null) ? "" : URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
  }

  private static java.awt.Desktop desktop(java.awt.Desktop.Action action) throws DesktopException
  {
    if (! java.awt.Desktop.isDesktopSupported() || ! java.awt.Desktop.getDesktop().isSupported(action))
      throw new DesktopException("The desktop does not support the " + action + " action");
    return java.awt.Desktop.getDesktop();
  }
}
