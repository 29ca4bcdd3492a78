package com.welrira.atom;

import java.io.File;
import java.io.FileWriter;

/**
 * Converts documents for Word.
 */
class FileConverter {

	/**
	 * Writes the HTML text into the .doc file; Word opens an HTML document saved under that name.
	 */
	static void convertHTMLToDoc(String html, File wordFile) throws Exception {
		// FileWriter writes in the platform default character set, not one the HTML names.
		FileWriter writer = new FileWriter(wordFile);
		try {
			writer.write(html);
		}
		finally {
			writer.close();
		}
	}
}
