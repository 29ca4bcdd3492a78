/*
 * Exercises the contact window and the task screens end to end in a temporary database that holds
 * contact 1, Smith. All database work, the tests' own set-up and checks included, goes through edt
 * on the event thread because the screens share Params.db_statement. A Swing timer checks every
 * 200 ms for showing message boxes, records their text in messages and disposes them; tests that
 * expect no messages assert the list is empty at the end, and the test that answers questions
 * itself stops the timer first. Windows are found by title through waitFor polling. openContact
 * names its window seen, so a later lookup of the same title passes over it.
 */
package com.welrira.atom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.welrira.textfields.DateField;
import com.welrira.textfields.DateTimeField;
import com.welrira.textfields.TextArea;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import postcode.PostcodeService;

/**
 * The contact window driven through its screens: addresses, the postcode look-up against the
 * stand-in service, history, a task from the contact, and the advanced search of the contacts list.
 */
class ContactWindowTest {
	/**
	 * JUnit gives each test a new directory, which holds the database, the postcode CSV and the
	 * attachment file.
	 */
	@TempDir
	Path dir;
	/**
	 * Set only by the test that starts the server, so close stops it only then.
	 */
	private HttpServer postcodeService;
	// Messages that would block the test are recorded and closed.
	private final List<String> messages = Collections.synchronizedList(new ArrayList<>());
	/**
	 * A Swing Timer fires on the event thread, so it can dispose windows directly. The loop drains
	 * every message box showing at that tick, including one that appears once another is closed.
	 */
	private final Timer dialogCloser = new Timer(200, e -> {
		for (JOptionPane pane = optionPane(); pane != null; pane = optionPane()) {
			messages.add(String.valueOf(pane.getMessage()));
			SwingUtilities.getWindowAncestor(pane).dispose();
		}
	});

	/**
	 * Work for the event thread that may throw a checked exception.
	 */
	interface Job { void run() throws Exception; }

	/**
	 * A supplier that may throw. waitFor treats a null result as not ready yet.
	 */
	interface Value<T> { T get() throws Exception; }

	@BeforeEach
	void open() throws Exception {
		TestDatabase.open(dir);
		// Started before any window exists, so a message shown during set-up is caught too.
		dialogCloser.start();
		edt(() -> {
			Params.frame = new JFrame();
			Params.navigation = new Navigation();
		});
		// Contact 1 has zero for its type, activity, address and status IDs.
		sql("insert into tblContact (ID, Surname, ContactTypeID, CompanyBusinessActivityID, BusinessAddressID,"
				+ " HomeAddressID, ContactStatus, BusinessPhoneNumber) values (1, 'Smith', 0, 0, 0, 0, 0, '0113 496 0000')");
	}

	@AfterEach
	void close() throws Exception {
		edt(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
		});
		// Stopped only after the windows are gone, so a box raised while they close is still
		// dismissed.
		dialogCloser.stop();
		if (postcodeService != null)
			postcodeService.stop(0);
		TestDatabase.close();
	}

	@Test
	void contactIsSavedWithBusinessAndHomeAddressAndFoundAgain() throws Exception {
		Window window = openContact();
		edt(() -> {
			List<AddressDetails> addresses = findAll(window, AddressDetails.class);
			// Panel 0 holds the business address and panel 1 the home address, in layout order, as
			// the query joining BusinessAddressID and HomeAddressID below confirms.
			addresses.get(0).showAddress(new Address("1 High Street", "", null, "Leeds", "West Yorkshire", "LS1 1AA", "United Kingdom"));
			addresses.get(1).showAddress(new Address("2 Low Lane", "Heworth", null, "York", null, "YO31 1AA", null));
			button(window, "Ok").doClick();
		});
		// A Line2 entered as an empty string is stored as null, and a Country of null stays null.
		assertEquals("1 High Street|null|Leeds|United Kingdom|2 Low Lane|Heworth|York|null", query(
				"select b.Line1, b.Line2, b.Town, b.Country, h.Line1, h.Line2, h.Town, h.Country from tblContact c"
						+ " join tblAddress b on b.ID = c.BusinessAddressID join tblAddress h on h.ID = c.HomeAddressID where c.ID = 1"));

		// The first window is named seen, so this lookup finds the newly opened one.
		Window again = openContact();
		Address[] found = new Address[2];
		edt(() -> {
			found[0] = findAll(again, AddressDetails.class).get(0).getAddress();
			found[1] = findAll(again, AddressDetails.class).get(1).getAddress();
		});
		assertEquals("1 High Street", found[0].getLine1());
		assertNull(found[0].getLine2());
		assertEquals("LS1 1AA", found[0].getPostcode());
		assertEquals("York", found[1].getTown());
		assertNull(found[1].getCounty());
		assertTrue(messages.isEmpty(), messages.toString());
	}

	@Test
	void postcodeIsLookedUpThroughTheServiceAndFillsTheAddress() throws Exception {
		Path csv = dir.resolve("addresses.csv");
		// Two addresses share one postcode, so the look-up lists both for a choice.
		Files.writeString(csv, "postcode,line1,line2,line3,town,county\n"
				+ "LS1 1AA,1 High Street,,,Leeds,West Yorkshire\nLS1 1AA,2 High Street,Suite 4,,Leeds,West Yorkshire\n");
		postcodeService = PostcodeService.start(0, csv.toFile());
		// Points the look-up at the local server on the port it was given.
		Params.postcodeLookupURL = "http://localhost:" + postcodeService.getAddress().getPort() + "/xml/rapidaddress";
		// The access token comes from this parameters row; the next test shows the error when it
		// is absent.
		sql("insert into tblParameters (ID, SendEmailsFromOutlook, SendEmailsFromUserAccount, PostcodeAccessToken)"
				+ " values (1, 'F', 'F', 'test-key')");
		AddressDetails address = lookupAddress();
		Window addresses = window("Addresses");
		// Waits until both CSV rows are listed before Ok is pressed; Ok takes the first, 1 High
		// Street.
		waitFor(() -> find(addresses, JTable.class, t -> true).getRowCount() == 2 ? true : null);
		edt(() -> button(addresses, "Ok").doClick());
		// The address is filled in later, so this polls until Line1 is set.
		Address found = waitFor(() -> address.getAddress().getLine1() == null ? null : address.getAddress());
		assertEquals("1 High Street|Leeds|West Yorkshire|LS1 1AA", found.getLine1() + "|" + found.getTown() + "|"
				+ found.getCounty() + "|" + found.getPostcode());
	}

	@Test
	void postcodeLookUpWithoutAnAccessTokenIsAnError() throws Exception {
		lookupAddress();
		// The error reaches messages through the timer, so this waits until it has been recorded.
		assertEquals("No postcode access token has been set up", waitFor(() -> messages.isEmpty() ? null : messages.get(0)));
	}

	@Test
	void historyNoteIsAddedToTheContactAndReadBack() throws Exception {
		Window window = openContact();
		// add() on the history panel opens the details window, which is found next by its full
		// title.
		edt(() -> find(window, ContactHistory.class, h -> true).add());
		Window details = window(Params.licensedApplicationTitle + " - Contact History Details");
		edt(() -> {
			find(details, DateTimeField.class, f -> true).setText("01/03/2026 10:30");
			find(details, JComboBox.class, c -> true).setSelectedItem("Note");
			find(details, TextArea.class, t -> true).setText("Asked for the price list");
			button(details, "Ok").doClick();
			button(window, "Ok").doClick();
		});
		// The Note type is stored as ContactType 5, and the time entered day first comes back as a
		// timestamp.
		assertEquals("2026-03-01 10:30:00.0|5|Asked for the price list",
				query("select ContactDateTime, ContactType, ContactNotes from tblContactHistory where ContactID = 1"));

		Window again = openContact();
		edt(() -> {
			JTable table = find(find(again, ContactHistory.class, h -> true), JTable.class, t -> true);
			// Columns 0, 1 and 4 hold the date and time, the type name and the notes.
			assertEquals("01/03/2026 10:30 Note Asked for the price list",
					table.getValueAt(0, 0) + " " + table.getValueAt(0, 1) + " " + table.getValueAt(0, 4));
		});
		assertTrue(messages.isEmpty(), messages.toString());
	}

	@Test
	void taskIsCreatedFromTheContactWithItsReminderTime() throws Exception {
		Window window = openContact();
		edt(() -> button(window, "Task").doClick());
		Window task = window(Params.licensedApplicationTitle + " - Task Details");
		edt(() -> {
			find(task, JComboBox.class, c -> true).setSelectedItem("Meeting");
			find(task, DateField.class, f -> true).setText("12/12/2030");
			findAll(task, com.welrira.textfields.TextField.class).get(0).setText("10:30");
			button(task, " Reminder").setSelected(true); // 15 minutes before, as a new task starts
			button(task, "Ok").doClick();
		});
		// Meeting is stored as TaskType 2. The reminder time is the task time less 15 minutes,
		// 10:30 giving 10:15, and the dismissed and closed flags start as F.
		assertEquals("1|2|2030-12-12 10:30:00.0|T|15|2030-12-12 10:15:00.0|F|F",
				query("select ContactID, TaskType, TaskTime, Reminder, ReminderValue, ReminderDateTime,"
						+ " ReminderDismissed, Closed from tblTask"));
		assertTrue(messages.isEmpty(), messages.toString());
	}

	@Test
	void tasksOfAContactWithNoCompanyAreAllCountedAndShowNoNull() throws Exception {
		// Two open tasks for contact 1, which has no company, both due now.
		sql("insert into tblTask (ID, ContactID, TaskType, TaskDate, TaskTime, TaskDuration, UserID, Reminder, Closed) values"
				+ " (5, 1, 1, CURRENT_DATE, CURRENT_TIMESTAMP, 30, 'SYSTEM', 'F', 'F'),"
				+ " (6, 1, 2, CURRENT_DATE, CURRENT_TIMESTAMP, 30, 'SYSTEM', 'F', 'F')");
		edt(() -> {
			Tasks tasks = new Tasks();
			tasks.init();
			// Column 3 shows the surname followed by two empty lines, with no null text.
			assertEquals("Smith\n\n", find(tasks, JTable.class, t -> true).getValueAt(0, 3));
			// find throws if no label has this text, so this checks that both tasks are counted.
			find(tasks, JLabel.class, l -> "Records 1 to 2 [of 2]".equals(l.getText()));
		});
		edt(() -> new MyTasks(MyTasks.mode_LIST).show());
		Window myTasks = window("My Tasks");
		// Pressed from a later event so that a modal task window cannot hold up the test thread.
		SwingUtilities.invokeLater(() -> button(myTasks, "Open Task").doClick());
		Window task = window(Params.licensedApplicationTitle + " - Task Details");
		edt(() -> assertEquals("Smith\n\n", find(task, TextArea.class, t -> true).getText()));
		edt(() -> myTasks.dispatchEvent(new WindowEvent(myTasks, WindowEvent.WINDOW_CLOSING))); // stops its refresh
		assertTrue(messages.isEmpty(), messages.toString());
	}

	@Test
	void myTasksOpensNoTaskFromAnEmptyListAndRefreshesOnTheEventThreadButNotUnderAnOpenTask() throws Exception {
		edt(() -> new MyTasks(MyTasks.mode_LIST).show());
		Window myTasks = window("My Tasks");
		JTable table = find(myTasks, JTable.class, t -> true);
		List<Boolean> onEventThread = Collections.synchronizedList(new ArrayList<>());
		edt(() -> {
			// With no tasks listed, Open Task must open nothing and leave the default cursor.
			button(myTasks, "Open Task").doClick();
			assertEquals(Cursor.DEFAULT_CURSOR, myTasks.getCursor().getType());
			// From here on the listener records, for each model change, whether it ran on the
			// event thread.
			table.getModel().addTableModelListener(e -> onEventThread.add(SwingUtilities.isEventDispatchThread()));
		});
		// The format takes the task ID and the hour of its time.
		String task = "insert into tblTask (ID, ContactID, TaskType, TaskDate, TaskTime, TaskDuration, UserID, Reminder, Closed)"
				+ " values (%d, 1, 2, '2030-12-12', '2030-12-12 %s:00:00', 30, 'SYSTEM', 'F', 'F')";
		sql(String.format(task, 5, "11"));
		// The list refreshes by itself and picks up task 5. Every change recorded must have been
		// on the event thread.
		waitFor(() -> table.getRowCount() == 1 ? true : null);
		assertTrue(!onEventThread.isEmpty() && !onEventThread.contains(false), onEventThread.toString());

		// Opens task 5, the only one listed.
		SwingUtilities.invokeLater(() -> button(myTasks, "Open Task").doClick());
		Window details = window(Params.licensedApplicationTitle + " - Task Details");
		sql(String.format(task, 6, "10")); // listed before the open task
		Thread.sleep(2500); // the list refreshes once a second
		edt(() -> {
			findAll(details, TextArea.class).get(1).setText("Bring samples");
			button(details, "Ok").doClick();
		});
		// The notes were saved to task 5, the task opened, even though task 6 went ahead of it in
		// the list meanwhile.
		assertEquals("5", query("select ID from tblTask where cast(Notes as varchar(50)) = 'Bring samples'"));

		// With no selection Open Task does nothing, while Add record opens a new details window.
		edt(() -> {
			table.clearSelection();
			button(myTasks, "Open Task").doClick(); // nothing selected to open
			find(myTasks, AbstractButton.class, b -> "Add record".equals(b.getToolTipText())).doClick();
		});
		// The wait itself is the check; it times out if Add record opened no window.
		window(Params.licensedApplicationTitle + " - Task Details");
		edt(() -> myTasks.dispatchEvent(new WindowEvent(myTasks, WindowEvent.WINDOW_CLOSING)));
		assertTrue(messages.isEmpty(), messages.toString());
	}

	@Test
	void contactClosedWithoutASurnameStaysOpenAndNoClosesItAfterOneQuestion() throws Exception {
		dialogCloser.stop(); // the questions are answered here
		Window window = openContact();
		// The surname field is found by its current text.
		edt(() -> find(window, JTextField.class, f -> "Smith".equals(f.getText())).setText(""));
		SwingUtilities.invokeLater(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
		assertEquals("Do you want to save the changes made", answer("Yes"));
		assertEquals("Enter a surname", answer("OK"));
		edt(() -> assertTrue(window.isShowing()));
		SwingUtilities.invokeLater(() -> button(window, "Cancel").doClick());
		assertEquals("Do you want to save the changes made", answer("No"));
		// Waits until the window has been disposed. The half second after it gives a repeated
		// question time to appear.
		waitFor(() -> window.isDisplayable() ? null : true);
		Thread.sleep(500);
		edt(() -> assertNull(optionPane()));
		// The answer No left the stored surname as it was.
		assertEquals("Smith", query("select Surname from tblContact where ID = 1"));
	}

	@Test
	void attachmentOfADeletedEmailIsKeptUntilTheDeleteIsSaved() throws Exception {
		// The file lies under Attachments/7 in the temporary directory, beside email 7's ID.
		File attachment = dir.resolve("Attachments").resolve("7").resolve("Prices.txt").toFile();
		attachment.getParentFile().mkdirs();
		Files.writeString(attachment.toPath(), "Prices");
		// Email 7 with one attachment row, reached from contact 1 through a history entry that
		// points at it.
		sql("insert into tblEmail (ID, Subject, Attachments) values (7, 'Price list', 'T')",
				"insert into tblEmailAttachment values (7, 1, '" + attachment.getPath() + "')",
				"insert into tblContactHistory (ContactID, ID, ContactType, MadeOrReceived, EmailID) values (1, 1, 1, 1, 7)");
		Window window = openContact();
		edt(() -> {
			// The history row is deleted on screen, then saving is refused because the surname is
			// blank.
			find(window, ContactHistory.class, h -> true).delete();
			find(window, JTextField.class, f -> "Smith".equals(f.getText())).setText("");
			button(window, "Ok").doClick(); // refused, and the delete is rolled back
		});
		assertEquals("Enter a surname", waitFor(() -> messages.isEmpty() ? null : messages.get(0)));
		// The refused save rolled back the delete, so both the file and its attachment row remain.
		assertTrue(attachment.isFile());
		assertEquals("1", query("select count(*) from tblEmailAttachment"));

		// Cancel drops the changes before the contact is opened again.
		edt(() -> button(window, "Cancel").doClick());
		Window again = openContact();
		edt(() -> {
			find(again, ContactHistory.class, h -> true).delete();
			button(again, "Ok").doClick();
		});
		// A saved delete removes the attachment file and the email row.
		assertTrue(!attachment.exists());
		assertEquals("0", query("select count(*) from tblEmail"));
	}

	@Test
	void advancedSearchNarrowsTheContactsListUntilTheFilterIsCleared() throws Exception {
		// Contact 2, Jones, has a home address in York; Smith has no address.
		sql("insert into tblAddress (ID, Line1, Town) values (1, '2 Low Lane', 'York')",
				"insert into tblContact (ID, Surname, ContactTypeID, CompanyBusinessActivityID, BusinessAddressID,"
						+ " HomeAddressID, ContactStatus) values (2, 'Jones', 0, 0, 0, 1, 0)");
		Contacts[] created = new Contacts[1];
		edt(() -> {
			Contacts contacts = created[0] = new Contacts();
			contacts.init();
			// The advanced search button is found by its tool tip.
			find(contacts, AbstractButton.class, b -> "Search on more contact details".equals(b.getToolTipText())).doClick();
		});
		Window search = window("Find Contact(s)");
		edt(() -> {
			// The fields in order: forenames, surname, company, address, postcode, telephone ...
			findAll(search, JTextField.class).get(3).setText("york");
			// The lower-case york matches the town York, leaving only Jones listed.
			button(search, "Ok").doClick();
		});
		edt(() -> {
			Contacts contacts = created[0];
			JTable table = find(contacts, JTable.class, t -> true);
			assertEquals(1, table.getRowCount());
			assertTrue(((String) table.getValueAt(0, 1)).contains("Jones"));
			// The advanced filter stays in force alongside the surname filter until clearFilter,
			// after which both contacts match.
			findAll(contacts, JTextField.class).get(1).setText("s"); // surname filter: Smith and Jones
			contacts.find();
			assertEquals(1, table.getRowCount());
			contacts.clearFilter();
			contacts.find();
			assertEquals(2, table.getRowCount());
		});
		assertTrue(messages.isEmpty(), messages.toString());
	}

	/** Opens contact 1 in the contact window. */
	private Window openContact() throws Exception {
		edt(() -> {
			Contacts contacts = new Contacts();
			contacts.init();
			// Loads contact 1 into a details window, found next by its title.
			new ContactDetails(contacts).find(0, 1);
		});
		Window window = window("Contact Details");
		// Naming the window seen hides it from later window lookups of the same title.
		edt(() -> window.setName("seen"));
		return window;
	}

	/** A stored address holding only a postcode, shown in an address panel, and its look-up pressed. */
	private AddressDetails lookupAddress() throws Exception {
		sql("insert into tblAddress (ID, Postcode) values (5, 'LS1 1AA')");
		AddressDetails[] created = new AddressDetails[1];
		edt(() -> {
			// The panel is not placed in any window. Its look-up opens the Addresses window that
			// the tests find.
			AddressDetails address = created[0] = new AddressDetails(Params.frame);
			address.init();
			address.find(5);
			find(address, AbstractButton.class, b -> "Look up the address for the postcode".equals(b.getToolTipText())).doClick();
		});
		return created[0];
	}

	/** Runs on the event thread, which the screens share Params.db_statement with. */
	private void sql(String... statements) throws Exception {
		// The statements run in order and are committed together after the last one.
		edt(() -> {
			for (String statement : statements)
				Params.db_statement.executeUpdate(statement);
			Params.db.commit();
		});
	}

	/** The first row of a query, its columns joined with "|". */
	private String query(String query) throws Exception {
		String[] row = new String[1];
		edt(() -> {
			ResultSet rs = Params.db_statement.executeQuery(query);
			// Gives null when there is no row. Each column is read as a string, so an SQL null
			// appears as the text null, as in 1 High Street|null|Leeds.
			if (rs.next()) {
				row[0] = "";
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					row[0] += (i > 1 ? "|" : "") + rs.getString(i);
			}
			rs.close();
		});
		return row[0];
	}

	/** Presses a button of the message box shown and returns its message. */
	private String answer(String buttonText) throws Exception {
		// Polls until a message box shows.
		JOptionPane pane = waitFor(this::optionPane);
		edt(() -> button(pane, buttonText).doClick());
		return String.valueOf(pane.getMessage());
	}

	/** The message box showing, if any. */
	private JOptionPane optionPane() {
		// A message box is taken to be a showing JDialog whose content pane's first component is a
		// JOptionPane.
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponentCount() > 0
					&& ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane)
				return (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
		return null;
	}

	/**
	 * Unlike onEDT in the administration tests, Errors such as failed assertions are carried back
	 * too and rethrown unwrapped, so an assertion inside edt fails the test with its own message.
	 */
	private void edt(Job job) throws Exception {
		Exception[] failure = new Exception[1];
		Error[] error = new Error[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				job.run();
			} catch (Exception ex) {
				failure[0] = ex;
			} catch (Error ex) {
				error[0] = ex;
			}
		});
		if (failure[0] != null)
			throw failure[0];
		if (error[0] != null)
			throw error[0];
	}

	/**
	 * Polls up to 100 times at 100 ms, ten seconds, evaluating on the event thread each time. The
	 * timeout lists the recorded messages to show what got in the way.
	 */
	private <T> T waitFor(Value<T> value) throws Exception {
		for (int i = 0; i < 100; i++) {
			Object[] result = new Object[1];
			edt(() -> result[0] = value.get());
			if (result[0] != null)
				return (T) result[0];
			Thread.sleep(100);
		}
		throw new AssertionError("timed out; messages: " + messages);
	}

	/** The showing window of that title that no earlier step has taken. */
	private Window window(String title) throws Exception {
		return waitFor(() -> {
			for (Window w : Window.getWindows()) {
				// Only Frames and Dialogs have titles; any other window gets null and never
				// matches.
				String t = w instanceof Frame ? ((Frame) w).getTitle() : w instanceof Dialog ? ((Dialog) w).getTitle() : null;
				if (w.isShowing() && title.equals(t) && !"seen".equals(w.getName()))
					return w;
			}
			return null;
		});
	}

	/**
	 * Matches on the button text alone, not the tool tip, and throws if nothing matches.
	 */
	private static AbstractButton button(Container container, String text) {
		return find(container, AbstractButton.class, b -> text.equals(b.getText()));
	}

	/**
	 * Returns the first match in layout order or throws, so a missing component fails at once
	 * rather than as a null later.
	 */
	private static <T extends Component> T find(Container container, Class<T> type, Predicate<T> test) {
		for (T component : findAll(container, type))
			if (test.test(component))
				return component;
		throw new AssertionError("no " + type.getSimpleName() + " found");
	}

	/** The components of a type in a container, in the order they were laid out. */
	private static <T extends Component> List<T> findAll(Container container, Class<T> type) {
		// A matching container is searched as well, so nested matches follow their parent.
		List<T> found = new ArrayList<>();
		for (Component c : container.getComponents()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(findAll((Container) c, type));
		}
		return found;
	}
}
