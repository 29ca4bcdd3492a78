package com.welrira.atom;

/**
 * The parts of one address (a row of tblAddress without its ID). A part that is not there is null.
 */
class Address {
	private String line1;
	private String line2;
	private String line3;
	private String town;
	private String county;
	private String postcode;
	private String country;

	/**
	 * The parts are stored exactly as passed, with no trimming or null checks. There are no
	 * setters, so they never change afterwards.
	 */
	Address(String line1, String line2, String line3, String town, String county, String postcode,
			String country) {
		this.line1 = line1;
		this.line2 = line2;
		this.line3 = line3;
		this.town = town;
		this.county = county;
		this.postcode = postcode;
		this.country = country;
	}

	String getLine1() {
		return line1;
	}

	String getLine2() {
		return line2;
	}

	String getLine3() {
		return line3;
	}

	String getTown() {
		return town;
	}

	String getCounty() {
		return county;
	}

	String getPostcode() {
		return postcode;
	}

	String getCountry() {
		return country;
	}
}
