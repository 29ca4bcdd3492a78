package com.welrira.atom;

import com.welrira.utils.FileManager;

import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Copies one file (an email attachment into the attachment directory) in the background.
 * Navigation.AppExit waits for these threads before the application ends.
 */
class CopyFileThread extends Thread {
	private File source;
	private File target;

	CopyFileThread(File source, File target) {
		this.source = source;
		this.target = target;
	}

	@Override
	public void run() {
		try {
			FileManager.copyFile(source, target);
		}
		catch (final Exception e) {
			// The attachment is already listed with its e-mail, so the user is told its file is missing.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(Params.frame, "The attachment " + source.getName() + " could not be copied: "
							+ e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}
			});
		}
	}
}
