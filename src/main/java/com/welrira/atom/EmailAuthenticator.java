package com.welrira.atom;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Gives the mail server the user name and password of the sending account.
 */
class EmailAuthenticator extends Authenticator {
	private String username;
	private String password;

	EmailAuthenticator(String username, String password) {
		this.username = username;
		this.password = password;
	}

	/**
	 * Hands back the stored user name and password each time the mail session asks for them.
	 */
	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(username, password);
	}
}
