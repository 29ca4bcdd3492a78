/*
 * Connects to a POP3 mailbox, reads every message in its INBOX and returns one two-element vector
 * per message: a newly generated email ID and an EmailMessage. readInbox sets the body format,
 * openInbox fills the shared store and folder fields, and readMessages walks the messages and
 * hands each one to getEmailMessage. getEmailMessage gathers the addresses into static fields,
 * picks the body text from getBodyParts, takes an ID from IDGenerator and has saveAttachments
 * write files into a folder named after that ID. All state is static and shared by every caller,
 * so openInbox has to run before readMessages.
 */
package com.welrira.atom;

import com.welrira.utils.EmailMessage;
import com.welrira.utils.FileManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.FetchProfile;
import javax.mail.Folder;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;

public class ReadEmail {

  private static Object parent = null;

  /**
   * Set by openInbox and closed by readInbox once every message has been read.
   */
  private static Store mailStore = null;
  private static Folder inbox = null;
  /**
   * These four lists are filled by getEmailMessage for the message it is building and passed
   * straight into its EmailMessage.
   */
  private static Address[] fromlist = null;
  private static Address[] tolist = null;
  private static Address[] cclist = null;
  private static Address[] bcclist = null;
  
  /**
   * Counts messages whose reading threw; it is static and not reset here, so it accumulates across
   * calls.
   */
  private static int unreadMessages = 0;

  /**
   * Reads all messages from the inbox of the mail server, remembering the calling object
   */
  public static Vector<Vector> readInbox(Object parentObject, String popserver, String login, String password, String attachmentDirectory, byte rqdMessageFormat) throws Exception{
    // Records the caller, then runs the same read as the overload without a parent.
    parent = parentObject;
    return readInbox(popserver, login, password, attachmentDirectory, rqdMessageFormat);
  }

  /**
   * With FORMATTEDTEXT, getEmailMessage prefers an HTML or RTF part; with PLAINTEXT it takes only
   * a text/plain part.
   */
  public static final byte messageFormat_PLAINTEXT = 0;
  public static final byte messageFormat_FORMATTEDTEXT = 1;

  /**
   * Overwritten by every readInbox call and read by getEmailMessage.
   */
  private static byte messageFormat = messageFormat_FORMATTEDTEXT;


  /**
   * Reads all messages from the inbox of the mail server
   */
  public static Vector<Vector> readInbox(String popserver, String login, String password, String attachmentDirectory, byte rqdMessageFormat) throws Exception{

    // Must be set before readMessages, because getEmailMessage reads it for every message.
    messageFormat = rqdMessageFormat;
    Vector<Vector> emailMessages = new Vector<Vector>();
    openInbox(popserver, login, password);
    emailMessages = readMessages(attachmentDirectory);
    // The folder is closed before the store it belongs to.
    inbox.close(true);
    mailStore.close();
    return emailMessages;

  }

  /**
   * Open the inbox folder of the specified mail server
   */
  private static void openInbox(String popserver, String login, String password) throws Exception{

    // Empty properties leave the session on the mail library's defaults.
    Properties props = new Properties();
    
    Session mailSession = Session.getInstance(props, null);
    mailStore = mailSession.getStore("pop3");
    mailStore.connect(popserver, login, password);
    inbox = mailStore.getFolder("INBOX");
    // READ_ONLY opens the folder without write access, so reading does not change the server's
    // messages.
    inbox.open(Folder.READ_ONLY);

  }

  /**
   * Read all messages in the Inbox
   * Fetch each message and save its attachments; each result holds the email ID and the message
   */
  private static Vector<Vector> readMessages(String attachmentDirectory) throws Exception{

    Vector<Vector> emailMessages = new Vector<Vector>();
    Message[] listofmessages = inbox.getMessages();
    
    // Fetching the envelope for all messages in one batch lets the per-message getters at the
    // start of getEmailMessage read from data already loaded.
    FetchProfile fprofile = new FetchProfile();
    fprofile.add(FetchProfile.Item.ENVELOPE);
    inbox.fetch(listofmessages, fprofile);

    for(int msgId=0; msgId<listofmessages.length; msgId++){
    	Message msg = listofmessages[msgId];
    	
      // Message numbers are one-based, so index 0 is reported as message 1.
      int msgNumber = msgId+1;
      
      NumberFormat.getInstance();

      // Each message has its own try, so a failure skips only that message and the loop goes on
      // with the next.
      try{
        EmailMessageDetail emailMessageDetails = getEmailMessage(msgNumber, msg, attachmentDirectory);

        if(emailMessageDetails != null){
        		Vector<Object> message = new Vector<Object>(); 

        		// Element 0 is the Long ID and element 1 the EmailMessage; callers index each
        		// inner vector in that order.
        		message.add(new Long(emailMessageDetails.getEmailID()));
        		message.add(emailMessageDetails.getEmailMessage());

        		emailMessages.addElement(message);
        	}
      }
      
      catch(Exception ex){
        unreadMessages++;
        System.out.println("Error reading message number "+msgNumber+": "+ex.getMessage());
      }

    }

    return emailMessages;

  }

  /**
   * Build the details of a message, saving its attachments under a new email ID
   */
  private static EmailMessageDetail getEmailMessage(int msgNumber, Message msg, String attachmentDirectory) throws Exception{
	  
    try{
        fromlist = msg.getFrom();
    }

    catch(Exception ex){
    }

    try{
        tolist = msg.getRecipients(Message.RecipientType.TO);
    }

    catch(Exception ex){
    }

    try{
        cclist = msg.getRecipients(Message.RecipientType.CC);
    }

    catch(Exception ex){
    }

    try{
        bcclist = msg.getRecipients(Message.RecipientType.BCC);
    }

    catch(Exception ex){
    }

    String subject = msg.getSubject();

    Date sentDate = msg.getSentDate();
    // 0 means no Importance header, 1 High and 2 Low; the match is case-insensitive, and if
    // several headers match, the last one wins.
    int importanceType = 0;

    Enumeration msgHeaders = msg.getAllHeaders();

    while(msgHeaders.hasMoreElements()){
    	Header hdr=(Header)msgHeaders.nextElement();
        if(hdr.getName().equalsIgnoreCase("Importance")){
        	if(hdr.getValue().equalsIgnoreCase("High"))
        		importanceType = 1;
        	if(hdr.getValue().equalsIgnoreCase("Low"))
         	   importanceType = 2;
        }
    }
    
    Vector<EmailBodyPart> emailBodyParts = getBodyParts(msg);
    
    String messageText = null;
    String messageContentType = "text/plain";
    
    // Takes the first part whose type contains text/html or text/rtf. For a message holding
    // text/plain then text/html, the loop skips index 0, picks index 1 and sets the type to
    // text/html.
    if(messageFormat == messageFormat_FORMATTEDTEXT){
    		int i = 0;
    		
    while(i < emailBodyParts.size()){
    	EmailBodyPart bodyPart = emailBodyParts.elementAt(i);
    		
    	if((bodyPart.getContentType().indexOf("text/html") > -1) || 
    		(bodyPart.getContentType().indexOf("text/rtf") > -1)){	
        messageText = bodyPart.getBodyPart();
    	        		
    	if(bodyPart.getContentType().indexOf("text/html") > -1)
    		messageContentType = "text/html";
    		
    	if(bodyPart.getContentType().indexOf("text/rtf") > -1)
    		messageContentType = "text/rtf";
        		    		
    	break;
    }
        		
    i++;
    }//while
    }//if
    
    // Runs in plain-text mode, and also as a fallback when no HTML or RTF part was found. If there
    // is no text/plain part either, the text stays null and the type stays text/plain.
    if(messageText == null){
    	for(int i=0; i<emailBodyParts.size(); i++){
    		EmailBodyPart bodyPart = emailBodyParts.elementAt(i);
    		
    		if(bodyPart.getContentType().indexOf("text/plain") > -1){
    			messageText = bodyPart.getBodyPart();
    			
    			messageContentType = "text/plain";
    			
    			break;
    		}
    	}
    }
    
    // This one ID becomes both the returned email ID and the name of the attachment folder, so
    // both refer to the same message.
    long emailID = IDGenerator.getID("tblEmail", "ID");

    Vector<File> attachmentFiles = saveAttachments(emailID, msg, attachmentDirectory);
    
    boolean attachments = false;

    // True only when saveAttachments wrote at least one file.
    if(!attachmentFiles.isEmpty())
    	attachments = true;
    
    EmailMessage emailMessage = new EmailMessage(msgNumber, fromlist, tolist, cclist, bcclist, subject, sentDate, attachments, messageText, messageContentType, attachmentFiles, importanceType);

    return new EmailMessageDetail(emailID, emailMessage);

  }

  /**
   * Fetch the all the parts of the body of the email message into a vector
   */
  private static Vector<EmailBodyPart> getBodyParts(Message msg) throws Exception{

    // Collects text parts from the message itself, from the top-level parts of a multipart, and
    // from one nested multipart level, in document order. For mixed[alternative[plain, html],
    // pdf], the result is plain then html. Anything nested deeper is not visited.
    Vector<EmailBodyPart> emailBodyParts = new Vector<EmailBodyPart>();
    String bodyPart = null;
    String contentType = "text/plain";

    try{

      if (msg.isMimeType("text/*")) {

        bodyPart = (String)msg.getContent();
        contentType  = msg.getContentType();
        
        emailBodyParts.addElement(new EmailBodyPart(bodyPart, contentType));

      }

      else if (msg.isMimeType("multipart/*")) {

      Multipart multipart = (Multipart)msg.getContent();

      for (int i=0; i < multipart.getCount(); i++){

        Part part = multipart.getBodyPart(i);

        if (part.isMimeType("text/*")) {

          bodyPart = (String)part.getContent();
          contentType  = part.getContentType();
          
          emailBodyParts.addElement(new EmailBodyPart(bodyPart, contentType));

        }

        else if(part.isMimeType("multipart/*")) {
        	Multipart multipart2 = (Multipart)part.getContent();

          	for (int j=0; j < multipart2.getCount(); j++){
	            Part part2 = multipart2.getBodyPart(j);

	            if(part2.isMimeType("text/*")) {
  		            bodyPart = (String)part2.getContent();
  		            contentType  = part2.getContentType();
  		            
  		            emailBodyParts.addElement(new EmailBodyPart(bodyPart, contentType));
            }//if
          }//for
        }//else if
      }//for
    }//else if
    
    return emailBodyParts;
    }//try

    catch(MessagingException me){
      throw me;
    }

    catch(IOException io){
      throw io;
    }

  }

  /**
   * Store the attachments in the specified directory
   */
  private static Vector<File> saveAttachments(long emailID, Message msg, String attachmentDirectory) throws Exception{

    // Only the top-level parts of a multipart message are checked. A part is saved when its
    // disposition is attachment or inline, or when its content type starts with "image".
    Vector<File> attachmentFiles = new Vector<File>();

    try{
      String attachDir = attachmentDirectory;

      FileOutputStream outfile;
      BufferedInputStream in;
      int c;

      if(msg.isMimeType("multipart/*")){

        Multipart multipart = (Multipart) msg.getContent();
        int n = multipart.getCount();

        for (int i=0; i < n; i++) {

          Part part = multipart.getBodyPart(i);
          String disposition = part.getDisposition();
          String contentType = part.getContentType();

          if((disposition != null && (disposition.equals(Part.ATTACHMENT) || disposition.equals(Part.INLINE))) || (contentType != null && contentType.startsWith("image"))){ //images are saved even without a disposition

            // Files go into attachmentDirectory/<emailID>, for example .../1234/report.pdf.
            File directory = new File(attachDir, ""+emailID);

            FileManager.createDirectory(directory);

            // A part with no file name gets a name from its index; the third part becomes
            // attachment2. Two parts with the same name write to the same path, and the later one
            // replaces the earlier.
            String fileName = attachmentFileName(part.getFileName());
            if(fileName == null)
              fileName = "attachment" + i;

            outfile = new FileOutputStream(new File(directory, fileName));

            in = new BufferedInputStream(part.getInputStream());

            // Copies one byte at a time through the buffered stream until read returns -1 at end
            // of stream.
            while ((c = in.read()) != -1)
              outfile.write(c);

            outfile.flush();
            outfile.close();

            attachmentFiles.addElement(new File(directory, fileName));

          }

        }//For

      }//If

      return attachmentFiles;

    }
    
    catch(MessagingException me){
      throw me;
    }

  }

  /**
   * Reduce an attachment file name to its last path component
   */
  private static String attachmentFileName(String fileName){
    if(fileName == null)
      return fileName;
    // Whichever separator comes last wins. For "C:\docs\a.pdf" the cut is after the backslash,
    // giving "a.pdf"; for "a.pdf" sep is -1, so substring(0) returns the whole name.
    int sep = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
    return fileName.substring(sep + 1);
  }

  /**
   * Holds one text part's content together with its full Content-Type value, which may carry
   * parameters such as a charset, so callers test it with indexOf.
   */
  static class EmailBodyPart{
	  
	private String bodyPart;
	private String contentType;
	  
	EmailBodyPart(){}
	  
	EmailBodyPart(String bodyPart, String contentType){
    		this.bodyPart = bodyPart;
   		this.contentType = contentType;
	}
	  
	public void setBodyPart(String bodyPart){
    		this.bodyPart = bodyPart;
	}
	  
	public void setContentType(String contentType){
    		this.contentType = contentType;
	}
	  
	public String getBodyPart(){
    		return bodyPart;
	}
	  
	public String getContentType(){
    		return contentType;
   }
	  		 
  }
  
	/**
	 * Pairs the generated email ID with the EmailMessage that readMessages packs into each result
	 * row.
	 */
	static class EmailMessageDetail{
	
		 long emailID;
		 EmailMessage message;
		  
		 EmailMessageDetail(){}
		  
		 EmailMessageDetail(long emailID, EmailMessage message){
		    	this.emailID = emailID;
		   	this.message = message;
		 }
		  
		 public void setEmailID(long emailID){
		    	this.emailID = emailID;
		 }
		  
		 public void setEmailMessage(EmailMessage message){
		    	this.message = message;
		 }
		  
		 public long getEmailID(){
		    	return emailID;
		 }
		  
		 public EmailMessage getEmailMessage(){
			 return message; 
		}
		  		  
	  }
  
}
