package com.welrira.atom;

import com.welrira.textfields.FormattedTextField;
import com.welrira.textfields.TextField;
import com.welrira.utils.StringManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Address panel of a contact. It loads and saves one tblAddress row, keeping the row's ID itself,
 * and offers a postcode look-up that fills the address from the chosen result.
 */
class AddressDetails extends JPanel {

    private JFrame parentFrame;
    /**
     * Zero means the address has no row yet, so the next save() inserts and takes a new ID.
     */
    private long addressID;
    private TextField line1 = new TextField(34);
    private TextField line2 = new TextField(34);
    private TextField line3 = new TextField(34);
    private TextField town = new TextField(20);
    private TextField county = new TextField(20);
    private FormattedTextField postcode = new FormattedTextField(8);
    private JButton lookupAddress = new JButton(Images.findIcon);
    /**
     * Item 0 is the blank entry, saved as NULL. The other items are the countries list, so a
     * stored country always has the list's spelling.
     */
    private JComboBox country = new JComboBox();

    /**
     * The importers match a country against this list ignoring case and store the list's spelling;
     * a country not in the list is dropped.
     */
    public static final String countries[] = { "Afghanistan", "Albania", "Algeria", "Andorra", "Angola",
            "Antigua and Barbuda", "Argentina", "Armenia", "Australia", "Austria", "Azerbaijan", "Bahamas",
            "Bahrain", "Bangladesh", "Barbados", "Belarus", "Belgium", "Belize", "Benin", "Bhutan", "Bolivia",
            "Bosnia and Herzegovina", "Botswana", "Brazil", "Brunei", "Bulgaria", "Burkina Faso", "Burundi",
            "Cambodia", "Cameroon", "Canada", "Cape Verde", "Central African Republic", "Chad", "Chile", "China",
            "Colombia", "Comoros", "Congo", "Costa Rica", "Croatia", "Cuba", "Cyprus", "Czech Republic",
            "Democratic Republic of the Congo", "Denmark", "Djibouti", "Dominica", "Dominican Republic",
            "East Timor", "Ecuador", "Egypt", "El Salvador", "Equatorial Guinea", "Eritrea", "Estonia", "Ethiopia",
            "Fiji", "Finland", "France", "Gabon", "Gambia", "Georgia", "Germany", "Ghana", "Gibraltar", "Greece",
            "Grenada", "Guatemala", "Guernsey", "Guinea", "Guinea-Bissau", "Guyana", "Haiti", "Honduras",
            "Hong Kong", "Hungary", "Iceland", "India", "Indonesia", "Iran", "Iraq", "Ireland", "Isle of Man",
            "Israel", "Italy", "Ivory Coast", "Jamaica", "Japan", "Jersey", "Jordan", "Kazakhstan", "Kenya",
            "Kiribati", "Kosovo", "Kuwait", "Kyrgyzstan", "Laos", "Latvia", "Lebanon", "Lesotho", "Liberia",
            "Libya", "Liechtenstein", "Lithuania", "Luxembourg", "Madagascar", "Malawi", "Malaysia", "Maldives",
            "Mali", "Malta", "Marshall Islands", "Mauritania", "Mauritius", "Mexico", "Micronesia", "Moldova",
            "Monaco", "Mongolia", "Montenegro", "Morocco", "Mozambique", "Myanmar", "Namibia", "Nauru", "Nepal",
            "Netherlands", "New Zealand", "Nicaragua", "Niger", "Nigeria", "North Korea", "North Macedonia",
            "Norway", "Oman", "Pakistan", "Palau", "Panama", "Papua New Guinea", "Paraguay", "Peru",
            "Philippines", "Poland", "Portugal", "Puerto Rico", "Qatar", "Romania", "Russia", "Rwanda",
            "Saint Kitts and Nevis", "Saint Lucia", "Saint Vincent and the Grenadines", "Samoa", "San Marino",
            "Sao Tome and Principe", "Saudi Arabia", "Senegal", "Serbia", "Seychelles", "Sierra Leone",
            "Singapore", "Slovakia", "Slovenia", "Solomon Islands", "Somalia", "South Africa", "South Korea",
            "South Sudan", "Spain", "Sri Lanka", "Sudan", "Suriname", "Swaziland", "Sweden", "Switzerland",
            "Syria", "Taiwan", "Tajikistan", "Tanzania", "Thailand", "Togo", "Tonga", "Trinidad and Tobago",
            "Tunisia", "Turkey", "Turkmenistan", "Tuvalu", "Uganda", "Ukraine", "United Arab Emirates",
            "United Kingdom", "United States of America", "Uruguay", "Uzbekistan", "Vanuatu", "Vatican City",
            "Venezuela", "Vietnam", "Yemen", "Zambia", "Zimbabwe" };

    /**
     * US state and territory codes. The importers take a code that starts a US postcode, such as
     * "NY" in "NY 10001", as the county. All codes are two letters, so none is the prefix of
     * another and the list order does not change the result.
     */
    public static final String USStateCodes[] = { "AK", "AL", "AR", "AS", "AZ", "CA", "CO", "CT", "DC", "DE",
            "FL", "GA", "GU", "HI", "IA", "ID", "IL", "IN", "KS", "KY", "LA", "MA", "MD", "ME", "MI", "MN", "MO",
            "MP", "MS", "MT", "NC", "ND", "NE", "NH", "NJ", "NM", "NV", "NY", "OH", "OK", "OR", "PA", "PR", "RI",
            "SC", "SD", "TN", "TX", "UT", "VA", "VI", "VT", "WA", "WI", "WV", "WY" };

    /**
     * Without a frame the postcode look-up is centred on the main frame.
     */
    AddressDetails() {
        this(null);
    }

    AddressDetails(JFrame parentFrame) {
        this.parentFrame = parentFrame;
        setupPanel();
    }

    private void setupPanel() {
        // Added before the countries so that it is index 0, which clearFields selects and save
        // writes as NULL.
        country.addItem("");

        for (int i = 0; i < countries.length; i++) {
            country.addItem(countries[i]);
        }

        country.setEditable(false);
        country.setBackground(Color.white);
        country.setFont(country.getFont().deriveFont(Font.PLAIN));
        // Keeps the natural width, which fits the longest country name, and fixes only the height.
        country.setPreferredSize(new Dimension((int) country.getPreferredSize().getWidth(), 20));

        lookupAddress.setPreferredSize(new Dimension(22, 22));
        lookupAddress.setToolTipText("Look up the address for the postcode");
        lookupAddress.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                lookupPostcode();
            }
        });

        JPanel line1Panel = new JPanel();
        line1Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        line1Panel.add(line1);

        JPanel line2Panel = new JPanel();
        line2Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        line2Panel.add(line2);

        JPanel line3Panel = new JPanel();
        line3Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        line3Panel.add(line3);

        JPanel townPanel = new JPanel();
        townPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        townPanel.add(town);

        JPanel countyPanel = new JPanel();
        countyPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        countyPanel.add(county);

        JPanel postcodePanel = new JPanel();
        postcodePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        postcodePanel.add(postcode);
        postcodePanel.add(new JLabel("  "));
        postcodePanel.add(lookupAddress);

        JPanel countryPanel = new JPanel();
        countryPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        countryPanel.add(country);

        JPanel labelsPanel = new JPanel();
        labelsPanel.setLayout(new GridLayout(7, 0, 0, 7));
        labelsPanel.add(new JLabel("Address:           "));
        labelsPanel.add(new JLabel(""));
        labelsPanel.add(new JLabel(""));
        labelsPanel.add(new JLabel("Town: "));
        labelsPanel.add(new JLabel("County: "));
        labelsPanel.add(new JLabel("Postcode: "));
        labelsPanel.add(new JLabel("Country: "));

        JPanel fieldsPanel = new JPanel();
        fieldsPanel.setLayout(new GridLayout(7, 0, 0, 3));
        fieldsPanel.add(line1Panel);
        fieldsPanel.add(line2Panel);
        fieldsPanel.add(line3Panel);
        fieldsPanel.add(townPanel);
        fieldsPanel.add(countyPanel);
        fieldsPanel.add(postcodePanel);
        fieldsPanel.add(countryPanel);

        setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        add(labelsPanel);
        add(fieldsPanel);
    }

    /**
     * Opens the look-up dialog for the postcode as typed. The dialog is modeless and calls
     * showAddress with the address the user accepts.
     */
    private void lookupPostcode() {
        JFrame frame = parentFrame;

        // Read at click time rather than in the constructor, so a panel built before Params.frame
        // is set still gets the main frame.
        if (frame == null) {
            frame = Params.frame;
        }

        new LookupAddress(this, frame, postcode.getText());
    }

    /**
     * Called back by LookupAddress. The look-up gives no country, so a blank country leaves the
     * selected one as it is.
     */
    public void showAddress(Address address) {
        line1.setText(address.getLine1());
        line2.setText(address.getLine2());
        line3.setText(address.getLine3());
        town.setText(address.getTown());
        county.setText(address.getCounty());
        postcode.setText(address.getPostcode());

        if (address.getCountry() != null && !address.getCountry().equals("")) {
            country.setSelectedItem(address.getCountry());
        }
    }

    public void init() {
        postcode.setFormatStyle((byte) 0);
        clear();
    }

    public void clear() {
        addressID = 0;
        clearFields();
    }

    /**
     * Blanks the inputs but keeps addressID. find sets the ID first and then calls this.
     */
    private void clearFields() {
        line1.setText("");
        line2.setText("");
        line3.setText("");
        town.setText("");
        county.setText("");
        postcode.setText("");
        country.setSelectedIndex(0);
    }

    /**
     * Loads the address with the given ID. The fields are blanked first, so an ID of 0 or one
     * with no row shows an empty address.
     */
    public void find(long addressID) throws Exception {
        // The ID is kept even when no row is found, so a later save checks again and inserts.
        this.addressID = addressID;
        clearFields();

        String query = " select Line1,"
                + "\t Line2,"
                + "\t Line3,"
                + "\t Town,"
                + "\t County,"
                + "\t Postcode,"
                + "\t Country from"
                + "\t tblAddress where"
                + "\t ID = " + addressID;

        try {
            ResultSet resultSet = Params.db_statement.executeQuery(query);

            if (resultSet.next()) {
                line1.setText(trim(resultSet.getString(1)));
                line2.setText(trim(resultSet.getString(2)));
                line3.setText(trim(resultSet.getString(3)));
                town.setText(trim(resultSet.getString(4)));
                county.setText(trim(resultSet.getString(5)));
                postcode.setText(trim(resultSet.getString(6)));
                // A database NULL becomes "", which selects the blank item. A stored country not
                // in the list leaves the blank item from clearFields selected, because a
                // non-editable combo ignores setSelectedItem for an item it does not hold.
                country.setSelectedItem(trim(resultSet.getString(7)));
            }

            resultSet.close();
        } catch (SQLException ex) {
            // The SQL state and vendor error code are folded into the message text, as in every
            // database call of this class.
            throw new Exception(
                    ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }
    }

    /**
     * Writes the address and returns its ID for the contact row. It inserts when the ID is 0 or
     * has no row, and updates otherwise. An address with every part empty and no row is not
     * written, and 0 is returned. Empty parts are saved as NULL.
     */
    public long save() throws Exception {
        boolean insert = true;

        // A non-zero ID whose row is gone is treated as new. The insert then takes a fresh ID from
        // IDGenerator rather than reusing the old one.
        if (addressID != 0) {
            // Only the existence of a row matters, so a constant is selected.
            String select = "select 0 from tblAddress where ID = " + addressID;

            try {
                ResultSet resultSet = Params.db_statement.executeQuery(select);

                if (resultSet.next()) {
                    insert = false;
                }

                resultSet.close();
            } catch (SQLException ex) {
                throw new Exception(
                        ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }
        }

        // Each part becomes a quoted SQL literal, or stays null when empty. Concatenating a null
        // String gives the text "null", so an empty part is written as SQL NULL.
        String line1 = getSQLValue(this.line1.getText());
        String line2 = getSQLValue(this.line2.getText());
        String line3 = getSQLValue(this.line3.getText());
        String town = getSQLValue(this.town.getText());
        String county = getSQLValue(this.county.getText());
        String postcode = getSQLValue(this.postcode.getText());
        String country = getSQLValue((String) this.country.getSelectedItem());

        // The emptiness check applies only to an insert. An existing row with every part emptied
        // is updated to all NULLs and keeps its ID.
        if (insert && line1 == null && line2 == null && line3 == null && town == null && county == null
                && postcode == null && country == null) {
            // Returning 0 tells the caller that there is no address row to link.
            addressID = 0;
            return addressID;
        }

        String saveStatement = "";

        if (insert) {
            // The ID is requested only after the emptiness check, so an address that is not
            // written takes no ID.
            addressID = IDGenerator.getID("tblAddress", "ID");

            saveStatement = " insert into tblAddress"
                    + "\t(ID,"
                    + "\t Line1,"
                    + "\t Line2,"
                    + "\t Line3,"
                    + "\t Town,"
                    + "\t County,"
                    + "\t Postcode,"
                    + "\t Country) values ("
                    + addressID
                    + "," + line1
                    + "," + line2
                    + "," + line3
                    + "," + town
                    + "," + county
                    + "," + postcode
                    + "," + country + ")";
        } else {
            saveStatement = " update tblAddress set "
                    + "   Line1 = " + line1
                    + ",\t     Line2 = " + line2
                    + ",\t     Line3 = " + line3
                    + ",\t     Town = " + town
                    + ",\t     County = " + county
                    + ",\t     Postcode = " + postcode
                    + ",\t     Country = " + country
                    + " where "
                    + " ID = " + addressID;
        }

        // If an insert fails here, addressID already holds the new ID with no row behind it. The
        // next save finds no row and inserts under another new ID.
        try {
            Params.db_statement.executeUpdate(saveStatement);
        } catch (SQLException ex) {
            throw new Exception(
                    ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        return addressID;
    }

    /**
     * True if a field differs from the stored row, or, with no row, if any field is filled in. A
     * database error is reported as unmodified.
     */
    public boolean modified() {
        // Seven entries, one per selected column in select order. The current array below must
        // keep the same order.
        String stored[] = { "", "", "", "", "", "", "" };

        if (addressID != 0) {
            String query = " select Line1,"
                    + "\t     Line2,"
                    + "\t     Line3,"
                    + "\t     Town,"
                    + "\t     County,"
                    + "\t     Postcode,"
                    + "\t     Country from "
                    + "  tblAddress where"
                    + "  ID = " + addressID;

            try {
                ResultSet resultSet = Params.db_statement.executeQuery(query);

                if (resultSet.next()) {
                    for (int i = 0; i < stored.length; i++) {
                        stored[i] = trim(resultSet.getString(i + 1));
                    }
                }

                resultSet.close();
            } catch (SQLException ex) {
                return false;
            }
        }

        // Fields are trimmed as the stored values are, so leading or trailing spaces alone do not
        // count as a change. A blank country is the "" item, which matches a NULL column read as
        // "".
        String current[] = { line1.getText().trim(), line2.getText().trim(), line3.getText().trim(),
                town.getText().trim(), county.getText().trim(), postcode.getText().trim(),
                (String) country.getSelectedItem() };

        for (int i = 0; i < stored.length; i++) {
            // equals is called on the stored value, which trim never leaves null.
            if (!stored[i].equals(current[i])) {
                return true;
            }
        }

        return false;
    }

    /**
     * The address as shown, with every empty part as null.
     */
    public Address getAddress() {
        // Whitespace-only parts become null here too. For example, "  Leeds " gives "Leeds" and "
        // " gives null.
        return new Address(getPart(line1.getText()), getPart(line2.getText()), getPart(line3.getText()),
                getPart(town.getText()), getPart(county.getText()), getPart(postcode.getText()),
                getPart((String) country.getSelectedItem()));
    }

    /**
     * Only 0 is passed, so that the next save inserts a fresh row for a copied contact.
     */
    public void setAddressID(long addressID) {
        this.addressID = addressID;
    }

    /**
     * Forwards the listener to every input instead of registering it on this panel.
     */
    public void addKeyListener(KeyListener l) {
        // Keystrokes go to the focused input, not to this panel, so a listener on the panel alone
        // would not see typing.
        line1.addKeyListener(l);
        line2.addKeyListener(l);
        line3.addKeyListener(l);
        town.addKeyListener(l);
        county.addKeyListener(l);
        postcode.addKeyListener(l);
        country.addKeyListener(l);
    }

    /**
     * Database nulls become "", so they compare equal to empty fields.
     */
    private static String trim(String text) {
        if (text == null) {
            return "";
        }

        return text.trim();
    }

    private static String getPart(String text) {
        // A part of spaces only counts as empty.
        if (text == null || text.trim().equals("")) {
            return null;
        }

        return text.trim();
    }

    private static String getSQLValue(String text) {
        String part = getPart(text);

        if (part == null) {
            return null;
        }

        // The part is trimmed before it is quoted, so the stored value never has surrounding
        // spaces.
        return "'" + StringManager.SQLStringFormat(part) + "'";
    }
}
