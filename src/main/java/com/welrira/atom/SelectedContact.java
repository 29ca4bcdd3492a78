package com.welrira.atom;

/**
 * A contact chosen on the Contacts screen, with its name, address and email address already
 * formatted for a letter, label or email.
 */
class SelectedContact {
	private long contactID;
	private String contactName;
	private String contactAddress;
	private String contactEmailAddress;

	/**
	 * Values are kept as given and nothing is checked, so a null or empty name, address or email
	 * reaches the getters unchanged.
	 */
	SelectedContact(long contactID, String contactName, String contactAddress, String contactEmailAddress) {
		this.contactID = contactID;
		this.contactName = contactName;
		this.contactAddress = contactAddress;
		this.contactEmailAddress = contactEmailAddress;
	}

	long getContactID() {
		return contactID;
	}

	String getContactName() {
		return contactName;
	}

	String getContactAddress() {
		return contactAddress;
	}

	String getContactEmailAddress() {
		return contactEmailAddress;
	}
}
