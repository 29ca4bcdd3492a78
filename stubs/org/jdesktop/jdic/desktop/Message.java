package org.jdesktop.jdic.desktop;

import java.util.List;

/**
 * Stand-in for the desktop bridge's (org.jdesktop.jdic.desktop) Message: the addresses, subject
 * and body of a new mail that Desktop.mail opens in the desktop's mail program.
 */
public class Message
{
  List<String> toAddrs;
  String subject;
  String body;

  public void setToAddrs(List<String> toAddrs)
  {
    this.toAddrs = toAddrs;
  }

  public void setSubject(String subject)
  {
    this.subject = subject;
  }

  public void setBody(String body)
  {
    this.body = body;
  }
}
