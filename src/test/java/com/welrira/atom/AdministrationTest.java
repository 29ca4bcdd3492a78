/*
 * Drives the administration screens as a user would. Before each test a new database is opened
 * under a JUnit temporary directory and a new frame and Navigation are built on the Swing event
 * thread; afterwards every window is disposed and the database is closed. Screen methods and
 * button presses run on the event thread through onEDT, while database set-up and checks run
 * directly on the shared Params.db_statement from the test thread. Modal dialogs and message boxes
 * are opened with invokeLater so the test thread stays free to poll for them, then fill them in,
 * press their buttons or dismiss them. Each polling helper sleeps 50 ms between tries and fails
 * with an AssertionError after a fixed number of tries.
 */
package com.welrira.atom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * User types, menu access and shortcuts, log on, standard letters, database export and
 * import, driven through the screens and dialogs as Navigation opens them. Needs a display (xvfb).
 */
class AdministrationTest {
	/**
	 * JUnit makes a new directory for each test and removes it afterwards; it is handed to
	 * TestDatabase.open, and the export test writes its file into it.
	 */
	@TempDir
	Path dir;

	/**
	 * Lets screen calls that declare checked exceptions be passed to onEDT.
	 */
	interface Action { void run() throws Exception; }

	@BeforeEach
	void setUp() throws Exception {
		// The helpers below use Params.db and Params.db_statement, which must be ready once this
		// call returns.
		TestDatabase.open(dir);
		// The Swing components are built on the event thread. Params.frame and Params.navigation
		// are static, so each test replaces what the previous test left.
		onEDT(() -> {
			Params.frame = new JFrame();
			Params.navigation = new Navigation();
		});
	}

	@AfterEach
	void tearDown() throws Exception {
		// Disposing every window, including dialogs a failed test left showing, keeps the title
		// searches of the next test from finding them.
		onEDT(() -> {
			for (Window window : Window.getWindows())
				window.dispose();
		});
		Params.navigation = null;
		// Closed last, once no window that could still use it remains.
		TestDatabase.close();
	}

	@Test
	void userTypeAddedRenamedAndNotDeletedWhileAUserHasIt() throws Exception {
		UserType screen = new UserType();
		JTable table = find(screen, JTable.class);
		// The table starts empty in a new database, so the row that add() appends is row 0.
		onEDT(() -> { screen.init(); screen.add(); });
		onEDT(() -> {
			// add() may leave a cell editor open. Cancelling it keeps the editor from writing its
			// own value over the one set next.
			stopEditing(table);
			table.setValueAt("Clerk", 0, 0);
			screen.save();
			Params.db.commit();
		});
		// The ID is read back so the rename can be checked against the same row, not just by name.
		int typeID = queryInt("select ID from tblUserType where Name = 'Clerk'");
		onEDT(() -> {
			table.setValueAt("Senior clerk", 0, 0);
			screen.save();
			Params.db.commit();
		});
		assertEquals(1, queryInt("select count(*) from tblUserType where ID = " + typeID + " and Name = 'Senior clerk'"));

		// A user of this type must make the delete fail. The four values fill the columns of
		// tblUser in table order.
		update("insert into tblUser values ('FRED', 'Fred Smith', 'X', " + typeID + ")");
		onEDT(() -> {
			screen.find();
			table.setRowSelectionInterval(0, 0);
			// delete() reports the refusal by throwing, and the rollback undoes its partial work.
			try {
				screen.delete();
				fail("deleted a user type that a user has");
			}
			catch (Exception e) {
				assertEquals("User type 'Senior clerk' has been assigned to one or more user", e.getMessage());
				Params.db.rollback();
			}
		});
		// Only the renamed type remains, so the refused delete removed nothing.
		assertEquals(1, queryInt("select count(*) from tblUserType"));
	}

	/**
	 * 51 user types fill a page and one row of the next. After a delete on the first page the
	 * next page still shows the last type, and the 50 left fit on one page with no Forward.
	 */
	@Test
	void userTypesPageOnWithNoneSkippedAfterADeleteAndNoEmptyLastPage() throws Exception {
		// Inserts 51 types, IDs 101 to 151.
		for (int i = 101; i <= 151; i++)
			update("insert into tblUserType values (" + i + ", 'Type " + i + "')");
		UserType screen = new UserType();
		JTable table = find(screen, JTable.class);
		AbstractButton forward = findButton(screen, "Next group of records");
		onEDT(() -> {
			screen.init();
			// delete() acts on the selected row, so a row is selected first.
			table.setRowSelectionInterval(0, 0);
			screen.delete();
		});
		// The click comes from a later event, so any message it opens cannot hold up the test
		// thread. The empty onEDT after it returns only once that event and everything queued
		// before it have run.
		SwingUtilities.invokeLater(() -> forward.doClick(0));
		onEDT(() -> {});
		// After the delete, the first page keeps 49 rows. The next page must therefore start at
		// the 50th remaining type and hold only Type 151.
		assertEquals(1, table.getRowCount());
		assertEquals("Type 151", table.getValueAt(0, 0));
		// find() reloads from the first page. The 50 types fill it exactly, so Forward is disabled
		// rather than leading to an empty page.
		onEDT(() -> screen.find());
		assertEquals(50, table.getRowCount());
		assertFalse(forward.isEnabled());
	}

	@Test
	void userAddedUnderATakenIDIsRefusedAndDeletingItsRowKeepsTheStoredUser() throws Exception {
		update("insert into tblUserType values (1, 'Clerk')");
		update("insert into tblUser values ('FRED', 'Fred Smith', 'X', 1)");
		UserDetails screen = new UserDetails();
		JTable table = find(screen, JTable.class);
		onEDT(() -> { screen.init(); screen.add(); });
		onEDT(() -> {
			stopEditing(table);
			// Row 1 is the added row, below FRED in row 0. The lower-case fred must still clash
			// with the stored FRED.
			table.setValueAt("fred", 1, 0);
			table.setValueAt("Fred Jones", 1, 1);
			table.setValueAt("Clerk", 1, 2);
			try {
				screen.save();
				fail("saved a new user over a stored one");
			}
			catch (Exception e) {
				assertEquals("User ID already exists", e.getMessage());
				// Rolled back so the refused insert leaves nothing behind before the row is
				// removed.
				Params.db.rollback();
			}
			// The unsaved row is deleted and committed; the stored FRED row must keep its name.
			table.setRowSelectionInterval(1, 1);
			screen.delete();
			Params.db.commit();
		});
		assertEquals("Fred Smith", queryString("select UserName from tblUser where UserID = 'FRED'"));
	}

	@Test
	void menuAccessHidesAnItemFromTheUserTypeButNotFromSystem() throws Exception {
		update("insert into tblUserType values (1, 'Clerk')");
		update("insert into tblUser values ('FRED', 'Fred Smith', 'X', 1)");
		MenuAccess screen = new MenuAccess();
		JTable table = find(screen, JTable.class);
		onEDT(() -> { screen.init(); screen.add(); });
		onEDT(() -> {
			stopEditing(table);
			table.setValueAt("Clerk", 0, 0);
			// The item is named as menu and item joined by |. save() stores them as MenuName and
			// MenuItemName, as the query below checks.
			table.setValueAt("Contact Management|Contacts", 0, 1);
			screen.save();
			Params.db.commit();
		});
		assertEquals(1, queryInt("select count(*) from tblMenuAccess where UserTypeID = 1 and MenuName = 'Contact Management' and MenuItemName = 'Contacts'"));

		// As FRED of type 1, the rebuilt bar enables the granted Contacts item, while Tasks, which
		// has no row, comes out disabled.
		Params.userID = "FRED";
		Params.userTypeID = 1;
		onEDT(() -> Params.navigation.createMenuBar());
		assertTrue(menuItem("Contact Management", "Contacts").isEnabled());
		assertFalse(menuItem("Tasks", "Tasks").isEnabled());

		// SYSTEM with type 0 gets Tasks enabled even though no tblMenuAccess row grants it.
		Params.userID = "SYSTEM";
		Params.userTypeID = 0;
		onEDT(() -> Params.navigation.createMenuBar());
		assertTrue(menuItem("Tasks", "Tasks").isEnabled());
	}

	@Test
	void acceleratorSavedIsOnItsMenuItemWhenTheMenuBarIsRebuilt() throws Exception {
		KeyStroke keyStroke = KeyStroke.getKeyStroke("ctrl shift pressed K");
		MenuAccelerators screen = new MenuAccelerators();
		JTable table = find(screen, JTable.class);
		onEDT(() -> {
			screen.init();
			// Rows are matched by the 'Menu|Item' name in column 0, and the stroke goes into
			// column 1.
			for (int row = 0; row < table.getRowCount(); row++)
				if (table.getValueAt(row, 0).equals("Contact Management|Contacts"))
					table.setValueAt(keyStroke, row, 1);
			screen.save();
			Params.db.commit();
		});
		// save() puts the stroke on the frame's current menu bar at once, before any rebuild.
		assertEquals(keyStroke, findMenuItem(Params.frame.getJMenuBar(), "Contact Management", "Contacts").getAccelerator());

		// A rebuild reads the stroke back from the database and must set it again.
		onEDT(() -> Params.navigation.createMenuBar());
		assertEquals(keyStroke, menuItem("Contact Management", "Contacts").getAccelerator());
	}

	@Test
	void userLogsOnWithTheRightPasswordIsListedAndIsRemovedAtLogOut() throws Exception {
		update("insert into tblUserType values (1, 'Clerk')");
		// The password is stored in the form Logon.encryptPassword gives, which is what the log on
		// compares against.
		update("insert into tblUser values ('FRED', 'Fred Smith', '" + new String(Logon.encryptPassword("SECRET")) + "', 1)");
		Logon logon = new Logon(Params.frame);
		AtomicBoolean loggedOn = new AtomicBoolean();
		// logonUser blocks until its dialog ends, so it runs on its own thread and hands its
		// result back through an AtomicBoolean.
		Thread logonThread = new Thread(() -> loggedOn.set(logon.logonUser()));
		logonThread.start();
		JDialog dialog = waitForDialog("Atom - Log On");

		onEDT(() -> {
			find(dialog, JTextField.class).setText("fred");
			find(dialog, JPasswordField.class).setText("WRONG");
		});
		// Ok is pressed from a later event because the error box it shows is modal and would hold
		// up onEDT until closed.
		SwingUtilities.invokeLater(() -> findButton(dialog, "Ok").doClick());
		assertEquals("The user ID or password is not valid", closeMessage());
		// The failed try leaves the user as SYSTEM and the same dialog open for another attempt.
		assertEquals("SYSTEM", Params.userID);

		onEDT(() -> find(dialog, JPasswordField.class).setText("SECRET"));
		SwingUtilities.invokeLater(() -> findButton(dialog, "Ok").doClick());
		// Waits at most 20 seconds. If the thread is still blocked, the assertion that follows
		// fails instead of the test hanging.
		logonThread.join(20000);
		assertTrue(loggedOn.get());
		assertEquals("FRED", Params.userID);
		assertEquals("Fred Smith", Params.userName);
		assertEquals(1, Params.userTypeID);
		assertEquals("Clerk", Params.userTypeName);

		// The new screen reads the logged-on users afresh, so FRED appears from the log on above.
		LoggedOnUsers screen = new LoggedOnUsers();
		JTable table = find(screen, JTable.class);
		onEDT(() -> screen.init());
		assertEquals(1, table.getRowCount());
		assertEquals("FRED", table.getValueAt(0, 0));

		// Called on the test thread. find() then reloads the list and finds no row.
		logon.logoutUser("FRED");
		onEDT(() -> screen.find());
		assertEquals(0, table.getRowCount());
	}

	@Test
	void standardLetterAddedIsListed() throws Exception {
		StandardLetter screen = new StandardLetter();
		JTable table = find(screen, JTable.class);
		// The dialog that add() shows does not hold up onEDT, so the test can go on to find it by
		// title.
		onEDT(() -> { screen.init(); screen.add(); });
		JDialog dialog = waitForDialog("Standard Letter");
		onEDT(() -> {
			find(dialog, com.welrira.textfields.TextField.class).setText("Welcome");
			find(dialog, HTMLEditor.class).setText("<html><body>Dear @ContactName</body></html>");
			// Pressed inside onEDT, so by the time the call returns the dialog has closed and the
			// table row has been set.
			findButton(dialog, "Ok").doClick();
		});
		assertFalse(dialog.isShowing());
		// The row appears before any reload. The find() below then checks that the letter was
		// stored.
		assertEquals("Welcome", table.getValueAt(0, 0));

		onEDT(() -> screen.find());
		assertEquals(1, table.getRowCount());
		assertEquals("Welcome", table.getValueAt(0, 0));
	}

	@Test
	void standardLetterClosedWithoutTextStaysOpenAndNoClosesItAfterOneQuestion() throws Exception {
		StandardLetter screen = new StandardLetter();
		onEDT(() -> { screen.init(); screen.add(); });
		JDialog dialog = waitForDialog("Standard Letter");
		onEDT(() -> find(dialog, com.welrira.textfields.TextField.class).setText("Welcome"));
		// A window-closing event, as sent by the title bar close button. It is sent later so its
		// save question can be answered here.
		SwingUtilities.invokeLater(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
		assertEquals("Do you want to save the changes made", answer("Yes"));
		// Yes tries to save, fails for the missing text, and the dialog must stay showing.
		assertEquals("Enter a standard letter text", answer("OK"));
		onEDT(() -> assertTrue(dialog.isShowing()));
		// Cancel asks about saving once more. No must close the dialog without another question
		// and without a save.
		SwingUtilities.invokeLater(() -> findButton(dialog, "Cancel").doClick());
		assertEquals("Do you want to save the changes made", answer("No"));
		// Polls up to 100 times at 50 ms, five seconds, for the dialog to be disposed. The extra
		// half second gives a repeated question time to appear.
		for (int i = 0; i < 100 && dialog.isDisplayable(); i++)
			Thread.sleep(50);
		Thread.sleep(500);
		onEDT(() -> {
			assertFalse(dialog.isDisplayable());
			for (Window window : Window.getWindows())
				assertFalse(window.isShowing() && window instanceof JDialog, "asked again");
		});
		assertEquals(0, queryInt("select count(*) from tblStandardLetter"));
	}

	@Test
	void contactsExportedAreFoundAgainAfterImportIntoAClearedDatabase() throws Exception {
		// Contact 7's notes hold a newline, a tab and a backslash, and its surname holds a quote;
		// contact 8's notes are null. The round trip must keep each of these exactly.
		PreparedStatement insert = Params.db.prepareStatement("insert into tblContact (ID, Surname, ContactNotes) values (?, ?, ?)");
		insert.setLong(1, 7);
		insert.setString(2, "O'Neil");
		insert.setString(3, "Line one\nLine\ttwo \\N");
		insert.executeUpdate();
		insert.setLong(1, 8);
		insert.setString(2, "Smith");
		insert.setString(3, null);
		insert.executeUpdate();
		insert.close();
		Params.db.commit();
		String exportFile = dir.resolve("export.txt").toString();

		// Each process dialog ends with a message box whose text reports the result of the run.
		assertEquals("The database has been exported",
		             runDialog(() -> new ExportDatabaseDialog(), "Atom - Export Database", exportFile));
		// Clearing down takes no file, so null skips filling one in.
		assertEquals("The database has been cleared down",
		             runDialog(() -> new DeleteDatabaseDialog(), "Atom - Clear Down Database", null));
		assertEquals(0, queryInt("select count(*) from tblContact"));

		assertEquals("The database has been imported",
		             runDialog(() -> new ImportDatabaseDialog(), "Atom - Import Database", exportFile));
		assertEquals(1, queryInt("select count(*) from tblContact where ID = 7 and Surname = 'O''Neil'"));
		assertEquals("Line one\nLine\ttwo \\N", queryString("select ContactNotes from tblContact where ID = 7"));
		// ID 8 must come back as SQL null, not as an empty or literal string.
		assertEquals(null, queryString("select ContactNotes from tblContact where ID = 8"));

		// Into a database that is not empty nothing is imported
		assertTrue(runDialog(() -> new ImportDatabaseDialog(), "Atom - Import Database", exportFile).startsWith("The database is not empty"));
		// Still two contacts, so the refused import added no duplicates.
		assertEquals(2, queryInt("select count(*) from tblContact"));
	}

	@Test
	void clearDownStoppedAtOnceSaysSoAndLeavesTheLaterTables() throws Exception {
		update("insert into tblTask (ID, ContactID, TaskType) values (1, 0, 1)");
		// Opened from a later event so the test thread can find the dialog while it shows.
		SwingUtilities.invokeLater(() -> new DeleteDatabaseDialog());
		JDialog dialog = waitForDialog("Atom - Clear Down Database");
		// Start and Stop are pressed in one event, so Stop is handled before the work gets under
		// way.
		SwingUtilities.invokeLater(() -> {
			findButton(dialog, "Start").doClick();
			findButton(dialog, "Stop").doClick(0); // at once: before the first table is emptied
		});
		assertEquals("Process aborted", closeMessage());
		// The task row survives, so the stopped run did not reach tblTask.
		assertEquals(1, queryInt("select count(*) from tblTask"));
	}

	@Test
	void savePromptClosedWithoutAnAnswerStaysOnTheChangedScreen() throws Exception {
		onEDT(() -> {
			// Opens the Parameters screen and ticks an option, which makes it a changed screen.
			menuItem("Setup", "Parameters").doClick();
			findButton(Params.navigation.getNavigationPanel(), " The user's email account").setSelected(true);
		});
		String title = Params.frame.getTitle();
		// Moving to Contacts asks about saving. closeMessage disposes that box without an answer.
		SwingUtilities.invokeLater(() -> menuItem("Contact Management", "Contacts").doClick());
		assertEquals("Do you want to save the changes made", closeMessage());
		// The frame title is unchanged, so Navigation stayed on Parameters.
		onEDT(() -> assertEquals(title, Params.frame.getTitle()));
	}

	/**
	 * Opens a process dialog, fills in its file, presses Start and returns the message it ends with.
	 */
	private String runDialog(Runnable open, String title, String file) throws Exception {
		SwingUtilities.invokeLater(open);
		JDialog dialog = waitForDialog(title);
		// find returns the first JTextField met depth first, which these dialogs take as the file
		// path.
		if (file != null)
			onEDT(() -> find(dialog, JTextField.class).setText(file));
		SwingUtilities.invokeLater(() -> findButton(dialog, "Start").doClick());
		// The dialog's run ends in a message box, whose text becomes the result.
		return closeMessage();
	}

	private static void onEDT(Action action) throws Exception {
		// An exception from the action is carried back and rethrown as it is. An Error is left to
		// invokeAndWait, which reports it wrapped in InvocationTargetException.
		Exception[] thrown = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				action.run();
			}
			catch (Exception e) {
				thrown[0] = e;
			}
		});
		if (thrown[0] != null)
			throw thrown[0];
	}

	private static void stopEditing(JTable table) {
		// Cancelling rather than stopping discards what the editor held, so it cannot overwrite a
		// later setValueAt.
		if (table.isEditing())
			table.getCellEditor().cancelCellEditing();
	}

	/**
	 * Polls up to 400 times at 50 ms, 20 seconds, for a showing JDialog whose title equals the
	 * given one exactly.
	 */
	private static JDialog waitForDialog(String title) throws Exception {
		for (int i = 0; i < 400; i++) {
			for (Window window : Window.getWindows())
				if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle()))
					return (JDialog) window;
			Thread.sleep(50);
		}
		throw new AssertionError("No dialog " + title);
	}

	/**
	 * Waits for a message box, closes it and returns its message.
	 */
	private static String closeMessage() throws Exception {
		JOptionPane pane = waitForMessage();
		// The pane keeps its message after its dialog is disposed, so the text is read afterwards.
		onEDT(() -> SwingUtilities.getWindowAncestor(pane).dispose());
		return String.valueOf(pane.getMessage());
	}

	/**
	 * Waits for a message box, presses its button of that text and returns its message.
	 */
	private static String answer(String buttonText) throws Exception {
		JOptionPane pane = waitForMessage();
		// The click closes the box and lets the code that showed it carry on with that answer.
		onEDT(() -> findButton(pane, buttonText).doClick());
		return String.valueOf(pane.getMessage());
	}

	private static JOptionPane waitForMessage() throws Exception {
		// Up to 600 tries at 50 ms, 30 seconds. The first showing JDialog with a JOptionPane
		// anywhere inside it is taken.
		for (int i = 0; i < 600; i++) {
			for (Window window : Window.getWindows()) {
				JOptionPane pane = window instanceof JDialog && window.isShowing() ? find((JDialog) window, JOptionPane.class) : null;
				if (pane != null)
					return pane;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("No message shown");
	}

	/**
	 * Depth first: a component's children are searched before its later siblings, so the first
	 * match in layout order is returned, or null if there is none.
	 */
	private static <T> T find(Container container, Class<T> type) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component))
				return type.cast(component);
			if (component instanceof Container) {
				T found = find((Container) component, type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * The first button whose text or tool tip is the given text.
	 */
	private static AbstractButton findButton(Container container, String text) {
		// Searches in the same depth-first order as find and returns null if no button matches.
		for (Component component : container.getComponents()) {
			if (component instanceof AbstractButton && (text.equals(((AbstractButton) component).getText())
					|| text.equals(((AbstractButton) component).getToolTipText())))
				return (AbstractButton) component;
			if (component instanceof Container) {
				AbstractButton found = findButton((Container) component, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static JMenuItem menuItem(String menuName, String menuItemName) {
		return findMenuItem(Params.navigation.getMenuBar(), menuName, menuItemName);
	}

	/**
	 * Throws instead of returning null, so a missing item fails the test with its name.
	 */
	private static JMenuItem findMenuItem(JMenuBar menuBar, String menuName, String menuItemName) {
		for (int i = 0; i < menuBar.getMenuCount(); i++) {
			JMenuItem found = findMenuItem(menuBar.getMenu(i), menuName, menuItemName);
			if (found != null)
				return found;
		}
		throw new AssertionError("No menu item " + menuName + "|" + menuItemName);
	}

	/**
	 * Submenus are searched recursively. An item matches only when the menu directly holding it
	 * has the text menuName.
	 */
	private static JMenuItem findMenuItem(JMenu menu, String menuName, String menuItemName) {
		for (int i = 0; i < menu.getItemCount(); i++) {
			JMenuItem item = menu.getItem(i);
			if (item instanceof JMenu) {
				JMenuItem found = findMenuItem((JMenu) item, menuName, menuItemName);
				if (found != null)
					return found;
			}
			else if (item != null && menu.getText().equals(menuName) && item.getText().equals(menuItemName))
				return item;
		}
		return null;
	}

	/**
	 * Commits at once so the screens, which share the connection, see the row.
	 */
	private static void update(String sql) throws Exception {
		Params.db_statement.executeUpdate(sql);
		Params.db.commit();
	}

	private static int queryInt(String sql) throws Exception {
		ResultSet rs = Params.db_statement.executeQuery(sql);
		// Assumes the query returns a row; only the first column is read.
		rs.next();
		int value = rs.getInt(1);
		rs.close();
		return value;
	}

	private static String queryString(String sql) throws Exception {
		ResultSet rs = Params.db_statement.executeQuery(sql);
		rs.next();
		String value = rs.getString(1);
		rs.close();
		return value;
	}
}
