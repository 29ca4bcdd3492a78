/*
 * Drives the correspondence screens end to end under JUnit. Each test seeds tables through sql and
 * contact, opens windows on the Swing event thread and clicks buttons found by their text or
 * tooltip. It then checks what reached a local GreenMail server, files under the temp folder, or
 * rows in the history tables. Setup points user.dir, outlook.store and mail.smtp.port at per-test
 * places, and teardown restores or clears them. Clicks that open modal dialogs go through later,
 * other steps through edt, and waitFor polls until the expected window, file, row or message
 * appears.
 */
package com.welrira.atom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.welrira.textfields.TextArea;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;
import java.util.function.Predicate;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.table.JTableHeader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * E-mails, letters, labels and mailshots to contacts, e-mail imported from POP3 into the history,
 * and contacts imported from an Outlook folder, driven through the screens; mail goes to and comes
 * from GreenMail on this machine, or to the Outlook store stand-in in a temp folder.
 */
class CorrespondenceTest {
	/**
	 * Each test gets a fresh folder holding the database, the Letters output and the outlook.store
	 * folder, so nothing written by one test is seen by the next.
	 */
	@TempDir
	Path dir;
	/**
	 * Started anew for each test on a dynamic port; tests that need authentication or POP3 start a
	 * server of their own beside it.
	 */
	private GreenMail greenMail;
	/**
	 * user.dir is a JVM-wide property, so its value is kept here and put back in close; otherwise
	 * the next test would write letters into this test's deleted folder.
	 */
	private String userDir;
	// Messages that would block the test are recorded and closed.
	private final List<String> messages = Collections.synchronizedList(new ArrayList<>());
	/**
	 * A Swing Timer fires on the event thread, so it may inspect and dispose windows. Only showing
	 * JDialogs whose first content component is a JOptionPane are closed, which leaves the file
	 * chooser and the screens under test open. The text is recorded before dispose, and tests wait
	 * on messages.get(0) as their confirmation.
	 */
	private final Timer dialogCloser = new Timer(200, e -> {
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponentCount() > 0
					&& ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
				messages.add(String.valueOf(((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage()));
				w.dispose();
			}
	});

	/**
	 * Lets lambdas passed to edt and later call methods that declare checked exceptions.
	 */
	interface Job { void run() throws Exception; }

	/**
	 * Supplier for waitFor; returning null means "not ready yet" and causes another poll.
	 */
	interface Value<T> { T get() throws Exception; }

	@BeforeEach
	void open() throws Exception {
		// The database opens first because later steps and every test reach it through Params.db
		// and Params.db_statement.
		TestDatabase.open(dir);
		userDir = System.getProperty("user.dir");
		System.setProperty("user.dir", dir.toString()); // letters and labels go to dir/Letters
		System.setProperty("outlook.store", dir.resolve("Outlook").toString());
		Files.createDirectories(dir.resolve("Outlook"));
		// Cleared at the start and again in close, so each test begins with it null whatever an
		// earlier test left in this static field.
		Params.outlookApplication = null;
		// Authentication is disabled so SendEmail's login as sales/secret is accepted without
		// creating a user. The port is known only after start, which is why mail.smtp.port is set
		// afterwards.
		greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort())
				.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		greenMail.start();
		System.setProperty("mail.smtp.port", "" + greenMail.getSmtp().getPort());
		// Started before any screen opens, so a message shown during the first step is already
		// caught.
		dialogCloser.start();
		// The frame and Navigation are built on the event thread; Params.frame is later passed as
		// the owner of HTMLEditor.
		edt(() -> {
			Params.frame = new JFrame();
			Params.navigation = new Navigation();
		});
	}

	@AfterEach
	void close() throws Exception {
		// Windows are disposed while the timer still runs; the servers, properties and database
		// are then released in the reverse order of open.
		edt(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
		});
		dialogCloser.stop();
		greenMail.stop();
		System.setProperty("user.dir", userDir);
		System.clearProperty("outlook.store");
		System.clearProperty("mail.smtp.port");
		Params.outlookApplication = null;
		TestDatabase.close();
	}

	@Test
	void emailThroughSmtpIsReceivedWithAttachmentAndLogged() throws Exception {
		// A parameters row with both flags 'F' plus a SYSTEM account makes sends go through SMTP
		// to localhost. Compare the test with no parameters row, whose mail lands in the
		// outlook.store folder.
		sql("insert into tblParameters (ID, SendEmailsFromOutlook, SendEmailsFromUserAccount) values (1, 'F', 'F')",
				"insert into tblEmailAccount (UserID, EmailName, EmailAddress, Username, Password, SMTPServer)"
						+ " values ('SYSTEM', 'Atom Sales', 'sales@atom.test', 'sales', 'secret', 'localhost')");
		contact(1, "Smith", "anne@client.test", 0);
		emailContact("Price list");
		assertTrue(greenMail.waitForIncomingEmail(5000, 1));
		MimeMessage received = greenMail.getReceivedMessages()[0];
		assertEquals("Price list", received.getSubject());
		assertEquals("anne@client.test", received.getAllRecipients()[0].toString());
		// Part 0 is the message text; part 1 is the Prices.txt file that emailContact chose in the
		// file chooser.
		assertEquals("Prices.txt", ((Multipart) received.getContent()).getBodyPart(1).getFileName());
		// ContactType 1 marks e-mail history rows in these queries. The join checks that the
		// history row points at the tblEmail row holding this subject with its Attachments flag
		// 'T'.
		assertEquals("Email sent to the contact\nSubject: Price list", query("select h.ContactNotes from tblContactHistory h"
				+ " join tblEmail e on e.ID = h.EmailID where h.ContactID = 1 and h.ContactType = 1 and e.Subject = 'Price list'"
				+ " and e.Attachments = 'T'"));
	}

	/**
	 * A mail from the contact's second address, read from POP3 (ReadEmail connects on the POP3
	 * port, 110), is listed, imported into the history and replied to.
	 */
	@Test
	void emailFromPop3IsImportedWithItsAttachmentAndRepliedTo() throws Exception {
		// Stopped in the finally block so the fixed port is released even when an assertion fails.
		GreenMail pop3 = new GreenMail(new ServerSetup(110, "localhost", "pop3"));
		pop3.start();
		try {
			MimeBodyPart body = new MimeBodyPart();
			// The HTML carries an external image tag and a PDF attachment. Later asserts check
			// that the tag survives into tblEmail.MessageText and that the attachment is saved to
			// a file with the same name and content.
			body.setContent("<p>Order attached</p><img src=\"https://example.com/logo.png\">", "text/html");
			MimeBodyPart pdf = new MimeBodyPart();
			pdf.setContent("PDF", "application/pdf");
			pdf.setFileName("order-2002.pdf");
			pdf.setDisposition(Part.ATTACHMENT);
			MimeMessage mail = new MimeMessage(Session.getInstance(new java.util.Properties()));
			mail.setFrom("anne@home.test");
			mail.setSubject("Re: Order 1001");
			mail.setSentDate(new Date());
			mail.setContent(new MimeMultipart(body, pdf));
			// Creates the mailbox with the same login as the tblEmailAccount row inserted next,
			// then delivers the mail into it.
			pop3.setUser("sales@atom.test", "sales", "secret").deliver(mail);
			sql("insert into tblParameters (ID, SendEmailsFromOutlook, SendEmailsFromUserAccount) values (1, 'F', 'F')",
					"insert into tblEmailAccount (UserID, EmailName, EmailAddress, Username, Password, SMTPServer, POPServer)"
							+ " values ('SYSTEM', 'Atom Sales', 'sales@atom.test', 'sales', 'secret', 'localhost', 'localhost')");
			contact(1, "Smith", "anne@client.test", 0);
			// The second address matches the mail's From, which is how the import ties the mail to
			// contact 1.
			sql("update tblContact set BusinessEmailAddress2 = 'anne@home.test' where ID = 1");
			openContact(1);
			Window contact = window("Contact Details");
			edt(() -> find(contact, ContactHistory.class, h -> true).add());
			Window details = window(Params.licensedApplicationTitle + " - Contact History Details");
			edt(() -> find(details, JComboBox.class, c -> true).setSelectedItem("Email"));
			// A modal dialog opened inside invokeAndWait would block the test thread, so the click
			// is queued and window then waits for the dialog.
			later(() -> button(details, "Import ...").doClick());
			Window importer = window(Params.licensedApplicationTitle + " - Import Email");
			edt(() -> {
				// Only one mail was delivered, so row 0 is that mail.
				find(importer, JTable.class, t -> true).setRowSelectionInterval(0, 0);
				button(importer, "Ok").doClick();
			});
			assertEquals("Email received from the contact\nSubject: Re: Order 1001",
					waitFor(() -> find(details, TextArea.class, t -> !t.getText().equals("")).getText()));
			assertTrue(query("select MessageText from tblEmail").contains("<img src=\"https://example.com/logo.png\">"));
			File saved = new File(query("select Filename from tblEmailAttachment"));
			// Returns null until the file exists, then yields its name and content, here
			// "order-2002.pdf PDF".
			assertEquals("order-2002.pdf PDF", waitFor(() -> saved.isFile() ? saved.getName() + " " + Files.readString(saved.toPath()) : null));

			// The Reply button has no text, so it is found by its tooltip.
			later(() -> find(details, AbstractButton.class, b -> "Reply".equals(b.getToolTipText())).doClick());
			Window reply = window("Send An Email");
			edt(() -> assertEquals("Re: Order 1001", field(reply, "Subject: ").getText()));
		}
		finally {
			pop3.stop();
		}
	}

	@Test
	void smtpPasswordChangedBetweenTwoSendsIsUsedForTheSecond() throws Exception {
		// This server has a user, so authentication applies, and its port replaces the one from
		// open until close clears the property. The failed first send must throw, and exactly one
		// received message shows the second send used the new password.
		GreenMail secured = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		secured.setUser("sales@atom.test", "sales", "secret");
		secured.start();
		System.setProperty("mail.smtp.port", "" + secured.getSmtp().getPort());
		try {
			assertThrows(Exception.class, () -> SendEmail.send("localhost", "sales", "wrong", "anne@client.test", null, null,
					"sales@atom.test", "Atom Sales", "First", "<p>First</p>", new Vector<File>(), 0));
			SendEmail.send("localhost", "sales", "secret", "anne@client.test", null, null,
					"sales@atom.test", "Atom Sales", "Second", "<p>Second</p>", new Vector<File>(), 0);
			assertEquals(1, secured.getReceivedMessages().length);
			assertEquals("Second", secured.getReceivedMessages()[0].getSubject());
		}
		finally {
			secured.stop();
		}
	}

	/**
	 * An image that the HTML body shows is sent inline, under the Content-ID that the body's cid
	 * reference names.
	 */
	@Test
	void imageOfTheBodyIsSentInlineUnderTheNameItsCidGives() throws Exception {
		// The body names the image by its full path. The asserts show the sent HTML now refers to
		// cid:logo.png and that part 1 carries Content-ID <logo.png>, taken from the file name.
		Path image = Files.write(dir.resolve("logo.png"), new byte[] {1, 2, 3});
		SendEmail.send("localhost", "sales", "secret", "anne@client.test", null, null, "sales@atom.test", "Atom Sales",
				"Logo", "<p><img src=\"" + image + "\"></p>", new Vector<File>(), 0);
		assertTrue(greenMail.waitForIncomingEmail(5000, 1));
		Multipart parts = (Multipart) greenMail.getReceivedMessages()[0].getContent();
		assertTrue(((String) parts.getBodyPart(0).getContent()).contains("cid:logo.png"));
		assertEquals("<logo.png>", parts.getBodyPart(1).getHeader("Content-ID")[0]);
	}

	@Test
	void emailThroughOutlookIsFiledUnderSentItemsAndLogged() throws Exception {
		contact(1, "Smith", "anne@client.test", 0); // no parameters row: mail goes through Outlook
		emailContact("Brochure");
		// Each sent mail is a .properties file; its attachments sit in a folder of the same name
		// without the extension, as checked two lines below.
		File[] sent = dir.resolve("Outlook/Sent Items").toFile().listFiles((d, n) -> n.endsWith(".properties"));
		assertEquals(1, sent.length);
		String mail = Files.readString(sent[0].toPath());
		assertTrue(mail.contains("Subject=Brochure") && mail.contains("To=anne@client.test"), mail);
		assertTrue(new File(sent[0].getPath().replace(".properties", ""), "Prices.txt").isFile());
		assertEquals("Brochure", query("select e.Subject from tblContactHistory h join tblEmail e on e.ID = h.EmailID"
				+ " where h.ContactID = 1 and h.ContactType = 1"));
	}

	@Test
	void letterFromStandardLetterIsWrittenToWordFileAndLogged() throws Exception {
		contact(1, "Smith", null, 1);
		// With contact 1 the expected output shows how the fields fill: @ContactName gives "Mr
		// Anne Smith", @BusinessAddress gives the address lines joined by <br>, and
		// @ContactSalutation gives "Mr Smith".
		sql("insert into tblStandardLetter (ID, Name, LetterText) values (1, 'Welcome',"
				+ " '<p>@ContactName<br>@BusinessAddress</p><p>Dear @ContactSalutation</p>')");
		openContact(1);
		Window contact = window("Contact Details");
		edt(() -> button(contact, "Letter").doClick());
		Window letter = window("Send A Letter");
		edt(() -> {
			find(letter, JComboBox.class, c -> true).setSelectedItem("Welcome");
			// The radio button's text starts with a space, and button matches text exactly.
			button(letter, " Write to a Word file").setSelected(true);
		});
		later(() -> button(letter, "Save").doClick());
		// ContactType 2 marks letter rows; the row and its Filename appear only once saving
		// finishes, hence the poll.
		String filename = waitFor(() -> query("select Filename from tblContactHistory where ContactID = 1 and ContactType = 2"));
		// ISO-8859-1 maps every byte to a character, so reading cannot fail on malformed input
		// whatever encoding the .doc file uses.
		String doc = Files.readString(Path.of(filename), StandardCharsets.ISO_8859_1);
		assertTrue(filename.startsWith(dir.resolve("Letters").toString()) && filename.endsWith(".doc"), filename);
		assertTrue(doc.contains("Mr Anne Smith<br>1 High Street<br>Leeds<br>LS1 1AA")
				&& doc.contains("Dear Mr Smith"), doc);
		assertTrue(query("select l.LetterText from tblContactHistory h join tblLetter l on l.ID = h.LetterID"
				+ " where h.ContactID = 1").contains("1 High Street"));
	}

	@Test
	void labelsAreWrittenForTwoContacts() throws Exception {
		contact(1, "Smith", null, 1);
		contact(2, "Jones", null, 2);
		edt(() -> {
			Contacts contacts = new Contacts();
			contacts.init();
			find(contacts, AbstractButton.class, b -> "Print address labels for all selected contacts".equals(b.getToolTipText())).doClick();
		});
		Window labelsWindow = window("Address Labels");
		List<String> updated = new ArrayList<>();
		edt(() -> {
			JTable table = find(labelsWindow, JTable.class, t -> true);
			// Records "row:value" of column 0 for each model change, so the order of updates can
			// be compared as one string.
			table.getModel().addTableModelListener(e -> updated.add(e.getFirstRow() + ":" + table.getValueAt(e.getFirstRow(), 0)));
			JTableHeader header = table.getTableHeader();
			for (int click = 0; click < 2; click++) // clears every tick, then ticks them again
				header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false));
		});
		assertEquals("[0:false, 1:false, 0:true, 1:true]", updated.toString());
		later(() -> button(labelsWindow, "Create").doClick());
		File[] docs = waitFor(() -> {
			File[] files = dir.resolve("Letters").toFile().listFiles();
			// Letters may not exist before Create is pressed; listFiles then returns null, which
			// counts as not ready.
			return files == null || files.length == 0 ? null : files;
		});
		String labels = Files.readString(docs[0].toPath(), StandardCharsets.ISO_8859_1);
		assertTrue(labels.contains("Mr Anne Smith<br>1 High Street") && labels.contains("Mr Anne Jones<br>2 High Street"), labels);
	}

	@Test
	void mailshotEmailReachesTickedContactsOnly() throws Exception {
		sql("insert into tblParameters (ID, SendEmailsFromOutlook, SendEmailsFromUserAccount) values (1, 'F', 'F')",
				"insert into tblEmailAccount (UserID, EmailName, EmailAddress, Username, Password, SMTPServer)"
						+ " values ('SYSTEM', 'Atom Sales', 'sales@atom.test', 'sales', 'secret', 'localhost')");
		contact(1, "Smith", "smith@client.test", 0);
		contact(2, "Jones", "jones@client.test", 0);
		contact(3, "Brown", "brown@client.test", 0);
		edt(() -> {
			Contacts contacts = new Contacts();
			contacts.init();
			find(contacts, AbstractButton.class, b -> "Email all selected contacts".equals(b.getToolTipText())).doClick();
		});
		Window mailshot = window("Email Mailshot");
		edt(() -> {
			JTable table = find(mailshot, JTable.class, t -> true);
			for (int row = 0; row < table.getRowCount(); row++)
				if (((String) table.getValueAt(row, 1)).contains("Brown"))
					table.setValueAt(Boolean.FALSE, row, 0);
			field(mailshot, "Subject: ").setText("Spring offer");
			find(mailshot, HTMLEditor.class, h -> true).setText("<p>Ten per cent off</p>");
		});
		later(() -> button(mailshot, "Send").doClick());
		assertEquals("The email has been sent to 2 contact(s)", waitFor(() -> messages.isEmpty() ? null : messages.get(0)));
		// A TreeSet sorts the recipients, so the assert does not depend on delivery order.
		TreeSet<String> to = new TreeSet<>();
		for (MimeMessage m : greenMail.getReceivedMessages())
			to.add(m.getAllRecipients()[0] + " " + m.getSubject());
		assertEquals("[jones@client.test Spring offer, smith@client.test Spring offer]", to.toString());
		// History rows exist only for the two ticked contacts, one each.
		assertEquals("2", query("select count(*) from tblContactHistory where ContactType = 1 and ContactID in (1, 2)"));
	}

	@Test
	void contactsAreImportedFromChosenOutlookFolder() throws Exception {
		Path store = dir.resolve("Outlook");
		// Each folder under the store is a folder the chooser lists, and each .properties file is
		// an item. Only Clients is chosen, so Other in Contacts must not be imported.
		Files.createDirectories(store.resolve("Contacts"));
		Files.createDirectories(store.resolve("Clients"));
		Files.writeString(store.resolve("Contacts/Other.properties"), "LastName=Other\n");
		Files.writeString(store.resolve("Clients/A.properties"), "Type=CONTACT\nFirstName=Anne\nLastName=Archer\n");
		Files.writeString(store.resolve("Clients/B.properties"), "Type=CONTACT\nFirstName=Bob\nLastName=Baker\n");
		// The constructor shows a modal window, so it is queued rather than run through edt.
		later(() -> new ImportOutlookContacts());
		Window importer = window("Atom - Import Outlook Contacts");
		later(() -> button(importer, "Choose").doClick());
		Window chooser = window("Choose Folder");
		edt(() -> {
			JTree tree = find(chooser, JTree.class, t -> true);
			for (int row = 0; row < tree.getRowCount(); row++)
				if (tree.getPathForRow(row).getLastPathComponent().toString().equals("Clients"))
					tree.setSelectionRow(row);
			button(chooser, "Ok").doClick();
		});
		// The chosen folder's name appears in the importer's only read-only text field.
		edt(() -> assertEquals("Clients", find(importer, JTextField.class, f -> !f.isEditable()).getText()));
		later(() -> button(importer, "Ok").doClick());
		assertEquals("2 contacts imported", waitFor(() -> messages.isEmpty() ? null : messages.get(0)));
		// Surnames are joined in order, so "Archer Baker" proves exactly the two Clients items
		// were imported.
		assertEquals("Archer Baker", query("select Surname from tblContact order by Surname"));
	}

	@Test
	void editorKeepsHtmlThatNamesItsCharacterSet() throws Exception {
		edt(() -> {
			// The body text must survive a document that declares its own charset in a meta tag.
			HTMLEditor editor = new HTMLEditor(Params.frame);
			editor.setText("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head>"
					+ "<body><p>Original message</p></body></html>");
			assertTrue(editor.getText().contains("Original message"), editor.getText());
		});
	}

	/**
	 * Opens the contact, e-mails it from the Business tab with a subject and an attached file
	 * chosen in the file chooser, and waits for the confirmation.
	 */
	private void emailContact(String subject) throws Exception {
		File attachment = Files.writeString(dir.resolve("Prices.txt"), "Prices").toFile();
		openContact(1);
		Window contact = window("Contact Details");
		edt(() -> button(contact, "Email").doClick());
		Window email = window("Send An Email");
		edt(() -> field(email, "Subject: ").setText(subject));
		later(() -> button(email, "Add").doClick());
		// The chooser's dialog is found by scanning every showing window for a JFileChooser. The
		// dialog closer leaves it alone because its content is not a JOptionPane.
		JFileChooser fileChooser = waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && find(w, JFileChooser.class, c -> true) != null)
					return find(w, JFileChooser.class, c -> true);
			return null;
		});
		edt(() -> {
			// Selecting the file and then approving acts like pressing the chooser's approve
			// button, which returns control to the Add handler.
			fileChooser.setSelectedFiles(new File[] {attachment});
			fileChooser.approveSelection();
		});
		later(() -> button(email, "Send").doClick());
		assertEquals("The email has been sent", waitFor(() -> messages.isEmpty() ? null : messages.get(0)));
	}

	private void openContact(long id) throws Exception {
		// Runs on the event thread because it builds and shows Swing windows.
		edt(() -> new ContactDetails(new Contacts()).find(0, id));
	}

	/**
	 * A contact "Mr Anne <surname>" with a business e-mail address, and, when address is not 0, a
	 * business address "<address> High Street, Leeds, LS1 1AA" with that ID.
	 */
	private void contact(long id, String surname, String email, long address) throws Exception {
		// Values are spliced into the SQL text; the home address is always 0. For example,
		// contact(2, "Jones", null, 2) stores a NULL e-mail and an address row 2 with Line1 '2
		// High Street'.
		sql("insert into tblContact (ID, ContactTypeID, Salutation, Forenames, Surname, BusinessAddressID, BusinessEmailAddress,"
				+ " HomeAddressID) values (" + id + ", 0, 'Mr', 'Anne', '" + surname + "', " + address + ", "
				+ (email == null ? "NULL" : "'" + email + "'") + ", 0)");
		if (address != 0)
			sql("insert into tblAddress (ID, Line1, Town, Postcode) values (" + address + ", '" + address
					+ " High Street', 'Leeds', 'LS1 1AA')");
	}

	private void sql(String... statements) throws Exception {
		for (String statement : statements)
			Params.db_statement.executeUpdate(statement);
		// One commit after all statements, so screens opened next read every row through
		// Params.db.
		Params.db.commit();
	}

	// The values of the first column, joined by spaces; null when there are no rows.
	private String query(String query) throws Exception {
		List<String> values = new ArrayList<>();
		try (ResultSet resultSet = Params.db.createStatement().executeQuery(query)) {
			while (resultSet.next())
				values.add(resultSet.getString(1).trim());
		}
		return values.isEmpty() ? null : String.join(" ", values);
	}

	private static void edt(Job job) throws Exception {
		// Checked exceptions are caught on the event thread and rethrown unwrapped on the test
		// thread. Errors such as failed assertions escape the catch and come back wrapped by
		// invokeAndWait. Calling this from the event thread makes invokeAndWait throw.
		Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				job.run();
			} catch (Exception ex) {
				failure[0] = ex;
			}
		});
		if (failure[0] != null)
			throw failure[0];
	}

	// Runs a click that may open a modal dialog, without waiting for it.
	private static void later(Job job) {
		SwingUtilities.invokeLater(() -> {
			try {
				job.run();
			} catch (Exception ex) {
				// The exception goes to the event thread's uncaught handler, not to the test,
				// which notices only when a later wait times out.
				throw new RuntimeException(ex);
			}
		});
	}

	// Polls the value (on the event thread) until it is not null.
	private static <T> T waitFor(Value<T> value) throws Exception {
		// 100 polls 100 ms apart give roughly ten seconds plus the time of each call. Each poll
		// runs on the event thread, and an exception thrown by the value ends the wait at once.
		for (int i = 0; i < 100; i++) {
			// A list is used because Collections.singletonList accepts null and the lambda cannot
			// assign a local; a fresh one is made for each poll.
			List<T> result = new ArrayList<>(Collections.singletonList(null));
			edt(() -> result.set(0, value.get()));
			if (result.get(0) != null)
				return result.get(0);
			Thread.sleep(100);
		}
		throw new AssertionError("Timed out");
	}

	private static Window window(String title) throws Exception {
		return waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && (w instanceof Frame && title.equals(((Frame) w).getTitle())
						|| w instanceof Dialog && title.equals(((Dialog) w).getTitle())))
					return w;
			return null;
		});
	}

	private static <T extends Component> T find(Container container, Class<T> type, Predicate<T> test) {
		// Depth-first in component order, returning the first match, so tests that use a predicate
		// of true take the first component of that type; null when nothing matches.
		for (Component component : container.getComponents()) {
			if (type.isInstance(component) && test.test(type.cast(component)))
				return type.cast(component);
			if (component instanceof Container) {
				T found = find((Container) component, type, test);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static AbstractButton button(Container container, String text) {
		// Exact match on the button text, leading or trailing spaces included; null if no button
		// has it.
		return find(container, AbstractButton.class, b -> text.equals(b.getText()));
	}

	private static JTextField field(Container container, String label) {
		// Finds the label by its exact text, trailing space included, and casts the component set
		// as its labelFor to a text field.
		return (JTextField) find(container, JLabel.class, l -> label.equals(l.getText())).getLabelFor();
	}
}
