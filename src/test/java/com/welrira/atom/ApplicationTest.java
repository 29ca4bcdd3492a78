/*
 * Starts the whole application against a new Derby database and checks the main window and the
 * reminder window. Set-up seeds two tasks, writes a definition file naming the database and builds
 * Application on the event thread. Meanwhile a timer records and closes any message dialog. Each
 * test then expects no recorded messages. Tear-down stops the reminder timer and the closer,
 * disposes every window and shuts the database down.
 */
package com.welrira.atom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.Window;
import java.io.FileWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start from a definition file: the main window with its menu bar, and the task reminder.
 */
class ApplicationTest {
	@TempDir
	Path dir;
	private String definitionFile;
	private Application application;
	// Error messages that would block the test are recorded and closed.
	private final List<String> messages = new ArrayList<>();
	/**
	 * Every 300 ms it takes any showing dialog whose first content component is a JOptionPane,
	 * keeps its message and disposes it, so that a modal error cannot hang the test.
	 */
	private final Timer dialogCloser = new Timer(300, e -> {
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponentCount() > 0
					&& ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
				messages.add(String.valueOf(((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage()));
				w.dispose();
			}
		}
	});

	/**
	 * A database made as the wizard makes it, and a definition file that names it.
	 */
	@BeforeEach
	void createDatabase() throws Exception {
		TestDatabase.open(dir);
		// Only task 1 is due: its reminder time is five minutes ago, while task 2's is a day
		// ahead. So the reminder window should count exactly one task.
		Params.db_statement.executeUpdate("insert into tblTask (ID, ContactID, TaskType, TaskDate, TaskTime, TaskDuration, UserID,"
				+ " Reminder, ReminderValue, ReminderDateTime, ReminderDismissed, Closed, Notes) values"
				+ " (1, 0, 0, CURRENT_DATE, CURRENT_TIMESTAMP, 30, 'SYSTEM', 'T', 15, {fn TIMESTAMPADD(SQL_TSI_MINUTE, -5, CURRENT_TIMESTAMP)}, 'F', 'F', 'Due'),"
				+ " (2, 0, 0, CURRENT_DATE, CURRENT_TIMESTAMP, 30, 'SYSTEM', 'T', 15, {fn TIMESTAMPADD(SQL_TSI_DAY, 1, CURRENT_TIMESTAMP)}, 'F', 'F', 'Not due')");
		Params.db.commit();
		// The test closes its own connections here, so the application reaches the database only
		// through the URL written into the definition file below.
		TestDatabase.close();
		definitionFile = dir.resolve("Atom.properties").toString();
		try (FileWriter writer = new FileWriter(definitionFile)) {
			writer.write("Database=DERBY\nURL=" + Params.db_url + "\nSecurityEnabled=false\n");
		}
		dialogCloser.start();
		// The closer is started first, so a dialog raised while Application builds its windows on
		// the event thread is still caught.
		SwingUtilities.invokeAndWait(() -> application = new Application((byte) 0, definitionFile));
	}

	@AfterEach
	void closeApplication() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			application.reminderTimer.stop();
			dialogCloser.stop();
			for (Window w : Window.getWindows())
				w.dispose();
		});
		TestDatabase.close();
	}

	@Test
	void startReachesTitleScreenWithMenuBar() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			JMenuBar menuBar = Params.frame.getJMenuBar();
			assertEquals(7, menuBar.getMenuCount());
			assertEquals("File", menuBar.getMenu(0).getText());
			assertEquals("Help", menuBar.getMenu(6).getText());
			assertTrue(Params.frame.isShowing());
			assertEquals("Atom", Params.frame.getTitle());
			assertEquals(" SYSTEM", Params.navigation.userId.getText());
		});
		assertEquals(List.of(), messages);
	}

	@Test
	void dueReminderShowsReminderWindow() throws Exception {
		Frame[] reminder = new Frame[1];
		// Polls up to 50 times, 200 ms apart, for about ten seconds in all. Frames are read on the
		// event thread, and the loop stops once a showing frame with Reminder in its title is
		// found.
		for (int i = 0; i < 50 && reminder[0] == null; i++) {
			Thread.sleep(200);
			SwingUtilities.invokeAndWait(() -> {
				for (Frame f : Frame.getFrames())
					if (f.isShowing() && f.getTitle().contains("Reminder"))
						reminder[0] = f;
			});
		}
		assertEquals("1 Reminder", reminder[0] == null ? null : reminder[0].getTitle());
		assertEquals(1, application.reminder.getNumberOfTasks());
		assertEquals(List.of(), messages);
	}
}
