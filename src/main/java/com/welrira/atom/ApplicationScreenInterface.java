package com.welrira.atom;

/**
 * The data entry methods of a screen that Navigation hosts. Navigation calls them by reflection.
 */
interface ApplicationScreenInterface {
	public void init();

	public void clearFilter();

	public void clear();

	public void find();

	public void add();

	/**
	 * delete and save are the only methods here that can throw a checked exception.
	 */
	public void delete() throws Exception;

	public void save() throws Exception;

	public boolean modified();
}
