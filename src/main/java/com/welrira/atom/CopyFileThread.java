package com.welrira.atom;

import com.welrira.utils.FileManager;

import java.io.File;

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
		catch (Exception e) {
			// A failed copy is only printed here; the thread still ends normally, so whoever waits
			// on it sees no error.
			e.printStackTrace();
		}
	}
}
