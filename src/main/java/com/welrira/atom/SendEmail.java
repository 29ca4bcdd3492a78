/*
 * Sends HTML e-mail either through a local Outlook instance driven over COM or through an SMTP
 * server with JavaMail, with optional file attachments. The public sendOutlookMsg and sendMsg
 * overloads wrap their attachment argument into a vector or null and delegate to the matching send
 * method. Both send methods scan the HTML body for img tags whose src names an existing local
 * file, copy each such image into the working directory, and rewrite the src to a "cid:" reference
 * naming that copy. They then attach the images and the caller's files and send. Importance code 1
 * means high and 2 means low; any other value keeps the default.
 */
package com.welrira.atom;

import com.moyosoft.connector.com.ComUtil;
import com.moyosoft.connector.com.Dispatch;
import com.moyosoft.connector.com.Variant;
import com.moyosoft.connector.ms.outlook.Outlook;
import com.moyosoft.connector.ms.outlook.attachment.AttachmentType;
import com.moyosoft.connector.ms.outlook.folder.FolderType;
import com.moyosoft.connector.ms.outlook.folder.OutlookFolder;
import com.moyosoft.connector.ms.outlook.item.ImportanceType;
import com.moyosoft.connector.ms.outlook.item.ItemType;
import com.moyosoft.connector.ms.outlook.mail.OutlookMail;
import com.welrira.utils.FileManager;
import com.welrira.utils.StringManager;

import java.io.File;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/******************************************************************************/
/**
 * This class handles all email operations for Atom
 */
/******************************************************************************/
public class SendEmail
{
  /**
   * Outlook send without attachments: passes null as the attachment vector, so only inline images
   * found in the body are attached.
   */
  public static void sendOutlookMsg(String to, String cc, String bcc, String subject, String body,
                                    int importanceType, com.moyosoft.connector.com.Dispatch outlookAccount) throws Exception
  {
    try
    {
      send(to,cc,bcc,subject,body,null,importanceType,outlookAccount);
    }

    catch (Exception e ) { throw e; }
  }

  /**
   * Wraps the single attachment path in a one-element vector before delegating.
   */
  public static void sendOutlookMsg(String to, String cc, String bcc, String subject, String body,
                                    String attachment, int importanceType, com.moyosoft.connector.com.Dispatch outlookAccount) throws Exception
  {
    Vector<String> attachments = new Vector<String>();
    attachments.addElement(attachment);
    try
    {
      send(to,cc,bcc,subject,body,attachments,importanceType,outlookAccount);
    }

    catch (Exception e ) { throw e; }

  }

  /**
   * The vector may mix File objects and String paths; send handles both kinds.
   */
  public static void sendOutlookMsg(String to, String cc, String bcc, String subject, String body,
                                    Vector attachments, int importanceType,
                                    com.moyosoft.connector.com.Dispatch outlookAccount) throws Exception
  {

    try
    {
      send(to,cc,bcc,subject,body,attachments,importanceType,outlookAccount);
    }

    catch (Exception e ) { throw e; }
  }

  /**
   * SMTP send without attachments: passes a null vector, and the result is whatever send returns.
   */
  public static boolean sendMsg(String smtpServer, String username, String password,
                                String to, String cc, String bcc,
                                String from, String fromName, String subject, String body,
                                int importanceType) throws Exception
  {
    try
    {
      return send(smtpServer, username, password,
                        to,cc,bcc,from, fromName, subject,body,null,importanceType);
    }

    catch (Exception e ) { throw e; }
  }

  /**
   * Wraps the single attachment path in a one-element vector for the SMTP send.
   */
  public static boolean sendMsg(String smtpServer, String username, String password,
                                String to, String cc, String bcc,
                                String from, String fromName, String subject, String body, String attachment,
                                int importanceType) throws Exception
  {
    Vector<String> attachments = new Vector<String>();
    attachments.addElement(attachment);
    try
    {
      return send(smtpServer, username, password,
                      to,cc,bcc,from, fromName, subject,body,attachments,importanceType);
    }

    catch (Exception e ) { throw e; }

  }

  /**
   * Exceptions from send reach the caller unchanged, so a failed send surfaces as an exception
   * rather than a false result.
   */
  public static boolean sendMsg(String smtpServer, String username, String password,
                                String to, String cc, String bcc,
                                String from, String fromName, String subject, String body,
                                Vector attachments, int importanceType) throws Exception
  {
    try
    {
      return send(smtpServer, username, password,
                        to,cc,bcc,from, fromName, subject,body,attachments,importanceType);
    }

    catch (Exception e ) { throw e; }
  }

  /**
   * Builds a mail item in Outlook's Outbox, rewrites local images to inline references, attaches
   * images and files, sets addresses, subject and importance, then sends it.
   */
  public static void send(String to, String cc, String bcc, String subject, String body, Vector attachments,
                                int importanceType, com.moyosoft.connector.com.Dispatch outlookAccount) throws Exception
  {
    try
    {
      // The Outlook instance is created on first use and kept in Params, so later sends reuse the
      // same application object.
      if (Params.outlookApplication == null)
        Params.outlookApplication = new Outlook();
      OutlookFolder outbox = Params.outlookApplication.getDefaultFolder(FolderType.OUTBOX);
      // The item is created inside the default Outbox folder, so Outlook itself queues and
      // delivers it when send is called.
      OutlookMail mail = (OutlookMail)outbox.createItem(ItemType.MAIL);
      if (outlookAccount!=null)
      {
    	// Sets Outlook's SendUsingAccount property by a raw COM call, so the mail goes out through
    	// the given account rather than the default one.
    	mail.getDispatch().invokeMethod("SendUsingAccount", new com.moyosoft.connector.com.Variant[] {ComUtil.createVariant(outlookAccount)});
      } 
      int index=0,ind,end;
      // Each pass handles one img tag; the loop ends at the first step that finds no further tag,
      // src attribute or quote.
      while (true)
      {
        // The lowercase tag is searched first; "<IMG" is tried only when no lowercase tag remains
        // after index.
        ind = body.indexOf("<img",index);
        if (ind < 0)
        {
          ind = body.indexOf("<IMG",index);
          if (ind < 0)
            break;
          else
            index = ind;
        }
        else
          index = ind;
        // The attribute search starts at the tag just found, so the src is taken from that tag or
        // a later one.
        ind = body.indexOf("src",index);
        if (ind < 0)
        {
          ind = body.indexOf("SRC",index);
          if (ind < 0)
            break;
          else
            index = ind;
        }
        else
          index = ind;
        // Only double-quoted attribute values are recognised.
        index = body.indexOf("\"",index);
        if (index < 0)
          break;
        // index now points at the first character of the src value, and end at its closing quote.
        index++;
        end = body.indexOf("\"",index);
        if (end < 0)
          break;
        String imageFilename = body.substring(index,end);
        if (imageFilename.startsWith("file:////"))
          imageFilename = imageFilename.substring(9);
        else if (imageFilename.startsWith("file:///"))
          imageFilename = imageFilename.substring(8);
        else if (imageFilename.startsWith("file://"))
          imageFilename = imageFilename.substring(7);
        else if (imageFilename.startsWith("file:"))
          imageFilename = imageFilename.substring(5);
        // URL-encoded spaces are turned back into spaces, so "my%20logo.png" names the file "my
        // logo.png".
        imageFilename = StringManager.replaceString(imageFilename,"%20"," ");
        File imageFile = new File(imageFilename);
        // A src that does not name an existing file stays in the body unchanged, and the search
        // continues from its value.
        if (imageFile.exists())
        {
          // The image is copied into the working directory under its bare file name, so
          // "C:/pics/logo.png" becomes "<user.dir>/logo.png".
          File img = new File(System.getProperty("user.dir"),imageFile.getName());
          // The copy is skipped when the source already is that file; otherwise the copy is marked
          // for deletion when the JVM exits.
          if (!img.getCanonicalFile().equals(imageFile.getCanonicalFile()))
          {
            img.deleteOnExit();
            FileManager.copyFile(imageFile,img);
          }
          // The quoted value becomes "cid:logo.png", and index stays at its start, so the next
          // search begins past the current tag.
          body = body.substring(0,index)+"cid:"+img.getName()+body.substring(end);
          boolean attach = true;
          // Only File entries are compared by name; a String entry with the same name never stops
          // the image from being attached a second time.
          if (attachments != null && attachments.size() > 0)
          {
            for (int i = 0; i < attachments.size(); i++)
            {
              String attachment="";
              if (attachments.elementAt(i) instanceof File)
              {
                File file = (File)attachments.elementAt(i);
                if (file.getName().equals(img.getName()))
                {
                  attach = false;
                  break;
                }
              }
            }
          }
          if (attach)
            mail.createAttachment(img,AttachmentType.BY_VALUE);
        }
      }
      // Addresses and the rewritten HTML body are set only after the scan, because the scan
      // changes the body.
      mail.setTo(to);
      mail.setCC(cc);
      mail.setBCC(bcc);
      mail.setSubject(subject);
      mail.setHTMLBody(body);
      // Codes 1 and 2 set high and low importance; any other code leaves the item's importance as
      // created.
      if (importanceType==1)
        mail.setImportance(ImportanceType.HIGH);
      if (importanceType==2)
        mail.setImportance(ImportanceType.LOW);
      // File entries are attached by their path; every other entry is cast to String and treated
      // as a path.
      if (attachments != null && attachments.size() > 0)
      {
        for (int i = 0; i < attachments.size(); i++)
        {
          String attachment="";
          if (attachments.elementAt(i) instanceof File)
          {
            File file = (File)attachments.elementAt(i);
            attachment = file.getPath();
          }
          else
          {
            attachment = (String)attachments.elementAt(i);
          }
          mail.createAttachment(new File(attachment),AttachmentType.BY_VALUE);
        }
      }
      // Sending moves the item from the Outbox into Outlook's delivery queue; errors propagate to
      // the caller.
      mail.send();
    }

    catch (Exception ex ) { throw ex; }
  }

  /**
   * Builds a multipart/related MIME message with inline images and attachments, and sends it
   * through the given SMTP server with authentication.
   */
  public static boolean send(String smtpServer, String username, String password,
                             String to, String cc, String bcc,
                             String from, String fromName, String subject, String body,
                             Vector attachments,int importanceType) throws Exception
  {
    try
    {
      // The host and auth settings are written into the JVM-wide system properties, so they stay
      // set for any later session built from them.
      Properties props = System.getProperties();
      props.put("mail.smtp.host", smtpServer);
      props.put("mail.smtp.auth", "true");

      // A new session for each send, so that changed settings take effect at once.
      Session session = Session.getInstance(props, new EmailAuthenticator(username, password));
      // -- Create a new message --
      MimeMessage msg = new MimeMessage(session);

      // Importance is expressed only through an "Importance" header: 1 gives "high", 2 gives
      // "low", and anything else adds no header.
      if (importanceType==1)
        msg.addHeader("Importance","high");
      if (importanceType==2)
        msg.addHeader("Importance","low");

      // -- Set the FROM and TO fields --
      if (from!=null && !from.trim().equals(""))
        msg.setFrom(new InternetAddress(from,fromName));
      // Recipient strings are parsed non-strictly as comma-separated address lists; a null or
      // blank string leaves that field unset.
      if (to!=null && !to.trim().equals(""))
        msg.setRecipients(Message.RecipientType.TO,InternetAddress.parse(to, false));
      if (cc!=null && !cc.trim().equals(""))
        msg.setRecipients(Message.RecipientType.CC,InternetAddress.parse(cc, false));
      if (bcc!=null && !bcc.trim().equals(""))
        msg.setRecipients(Message.RecipientType.BCC,InternetAddress.parse(bcc, false));

      // A null subject or body is replaced by a single space, so the substring and search calls
      // below never see null.
      if (subject == null)
        subject = " ";
      if (body == null)
        body = " ";
      msg.setSubject(subject);

      // Inline image parts are added first, the HTML body part is then placed ahead of them, and
      // caller attachments follow.
      Multipart multipart = new MimeMultipart("related");
      // The HTML part is filled only after the image scan, because the scan rewrites the body text
      // it will hold.
      MimeBodyPart mainBody = new MimeBodyPart();

      int index=0,ind,end;
      // The same img/src scan, path clean-up and copy as the Outlook method, with inline MIME
      // parts instead of Outlook attachments.
      while (true)
      {
        ind = body.indexOf("<img",index);
        if (ind < 0)
        {
          ind = body.indexOf("<IMG",index);
          if (ind < 0)
            break;
          else
            index = ind;
        }
        else
          index = ind;
        ind = body.indexOf("src",index);
        if (ind < 0)
        {
          ind = body.indexOf("SRC",index);
          if (ind < 0)
            break;
          else
            index = ind;
        }
        else
          index = ind;
        index = body.indexOf("\"",index);
        if (index < 0)
          break;
        index++;
        end = body.indexOf("\"",index);
        if (end < 0)
          break;
        String imageFilename = body.substring(index,end);
        if (imageFilename.startsWith("file:////"))
          imageFilename = imageFilename.substring(9);
        else if (imageFilename.startsWith("file:///"))
          imageFilename = imageFilename.substring(8);
        else if (imageFilename.startsWith("file://"))
          imageFilename = imageFilename.substring(7);
        else if (imageFilename.startsWith("file:"))
          imageFilename = imageFilename.substring(5);
        imageFilename = StringManager.replaceString(imageFilename,"%20"," ");
        File imageFile = new File(imageFilename);
        if (imageFile.exists())
        {
          File img = new File(System.getProperty("user.dir"),imageFile.getName());
          if (!img.getCanonicalFile().equals(imageFile.getCanonicalFile()))
          {
            img.deleteOnExit();
            FileManager.copyFile(imageFile,img);
          }
          body = body.substring(0,index)+"cid:"+img.getName()+body.substring(end);
          boolean attach = true;
          // An image whose name matches a caller File attachment gets no inline part here; it is
          // still sent as a regular attachment below.
          if (attachments != null && attachments.size() > 0)
          {
            for (int i = 0; i < attachments.size(); i++)
            {
              String attachment="";
              if (attachments.elementAt(i) instanceof File)
              {
                File file = (File)attachments.elementAt(i);
                if (file.getName().equals(img.getName()))
                {
                  attach = false;
                  break;
                }
              }
            }
          }
          if (attach)
          {
            // Each inline image becomes its own body part, read from the copy in the working
            // directory.
            FileDataSource fds = new FileDataSource(img.getPath());
            MimeBodyPart mimeAttach = new MimeBodyPart();
            mimeAttach.setDataHandler(new DataHandler(fds));
            // The part's Content-ID and file name equal the copied file's name, which is what the
            // "cid:" reference in the body names.
            mimeAttach.setFileName(fds.getName());
            // Angle brackets are part of the Content-ID syntax, and the name inside them matches
            // the "cid:" value written into the body.
            mimeAttach.setHeader("Content-ID","<"+img.getName()+">");
            mimeAttach.setDisposition(MimeBodyPart.INLINE);
            multipart.addBodyPart(mimeAttach);
          }
        }
      }

      mainBody.setContent(body, "text/html");
      // Inserting at index 0 puts the HTML part first in the related multipart, ahead of the
      // inline images already added.
      multipart.addBodyPart(mainBody, 0);
      // Caller attachments follow the images, each named by its file name without an inline
      // disposition or Content-ID.
      if (attachments != null && attachments.size() > 0)
      {
        for (int i = 0; i < attachments.size(); i++)
        {
          String attachment="";
          if (attachments.elementAt(i) instanceof File)
          {
            File file = (File)attachments.elementAt(i);
            attachment = file.getPath();
          }
          else
          {
            attachment = (String)attachments.elementAt(i);
          }
          FileDataSource fds = new FileDataSource(attachment);
          MimeBodyPart mimeAttach = new MimeBodyPart();
          mimeAttach.setDataHandler(new DataHandler(fds));
          mimeAttach.setFileName(fds.getName());
          multipart.addBodyPart(mimeAttach);
        }
      }
      msg.setContent(multipart);

      // -- Set some other header information --
      msg.setSentDate(new Date());

      // -- Send the message --
      Transport.send(msg);
      // The result is true on success; any failure leaves by an exception, so false is never
      // returned.
      return true;
    }

    catch (Exception ex) { throw ex; }
  }

}
