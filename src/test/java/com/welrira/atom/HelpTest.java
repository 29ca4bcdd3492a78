/*
 * Opens two Help windows on one owner frame, one for a named page and one with no name. Each
 * window's JEditorPane is found by a recursive search of its components. The test waits up to
 * about five seconds for both pages to load, then checks that their URLs end in the expected help
 * paths.
 */
package com.welrira.atom;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Help shows the page a screen names, and the contents page for no name.
 */
class HelpTest {
	@AfterEach
	void closeWindows() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
		});
	}

	@Test
	void pageNameResolvesToItsPage() throws Exception {
		JEditorPane[] pages = new JEditorPane[2];
		SwingUtilities.invokeAndWait(() -> {
			JFrame owner = new JFrame();
			new Help(owner, "Contacts.html");
			pages[0] = findEditor(owner.getOwnedWindows()[0]);
			new Help(owner, null);
			pages[1] = findEditor(owner.getOwnedWindows()[1]);
		});
		// The pages load in the background.
		for (int i = 0; i < 50 && (pages[0].getPage() == null || pages[1].getPage() == null); i++)
			Thread.sleep(100);
		// The URL text is also the failure message, so a wrong page shows where it pointed.
		assertTrue(String.valueOf(pages[0].getPage()).endsWith("/help/Contacts.html"), String.valueOf(pages[0].getPage()));
		assertTrue(String.valueOf(pages[1].getPage()).endsWith("/help/index.html"), String.valueOf(pages[1].getPage()));
	}

	/**
	 * Depth-first search of the component tree. It returns the first JEditorPane found, or null
	 * when there is none.
	 */
	private static JEditorPane findEditor(Component component) {
		if (component instanceof JEditorPane)
			return (JEditorPane) component;
		if (component instanceof Container)
			for (Component child : ((Container) component).getComponents()) {
				JEditorPane editor = findEditor(child);
				if (editor != null)
					return editor;
			}
		return null;
	}
}
