package com.welrira.atom;

import javax.swing.AbstractAction;

/**
 * A screen that Navigation shows: the screen object (a Component), its title, its help page and
 * the actions enabled while it is shown.
 */
class ApplicationScreen {
	/**
	 * The array is stored as passed, not copied, so later changes to it through getEnabledActions
	 * also change this screen.
	 */
	private Object screenObject;
	private String screenTitle;
	private String helpURL;
	private AbstractAction[] enabledActions;

	ApplicationScreen(Object screenObject, String screenTitle, String helpURL, AbstractAction[] enabledActions) {
		this.screenObject = screenObject;
		this.screenTitle = screenTitle;
		this.helpURL = helpURL;
		this.enabledActions = enabledActions;
	}

	Object getScreenObject() {
		return screenObject;
	}

	String getScreenTitle() {
		return screenTitle;
	}

	/**
	 * The help page, a bare name such as "Contacts.html"; null for the title screen.
	 */
	String getHelpURL() {
		return helpURL;
	}

	/**
	 * Returns the stored array itself, so a caller that edits it edits this screen's actions.
	 */
	AbstractAction[] getEnabledActions() {
		return enabledActions;
	}
}
