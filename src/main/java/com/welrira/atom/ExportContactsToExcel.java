/*
 * Exports the contacts that match a set of search filters to a temporary Excel (.xls) workbook,
 * showing a modal progress dialog while it works. The constructor stores the filters and at once
 * runs a count query, so the total is known before any rows are written. writeToFile then builds
 * the dialog, and opening it starts a worker thread that runs the matching select, writes one
 * sheet row per contact and disposes the dialog when it finishes or fails. Both queries build the
 * same join and where clause, and setTextParameters binds their placeholders in one fixed order.
 * The caller and the worker share recordCount, numberOfRecords, exportFile and exportError, and
 * closing the dialog asks the worker to stop.
 */
package com.welrira.atom;

import com.welrira.textfields.DateField;
import com.welrira.utils.EscapeDialog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Calendar;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFFooter;
import org.apache.poi.hssf.usermodel.HSSFPrintSetup;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.Region;

public class ExportContactsToExcel
{
	/**
	 * These two flags choose which address the left join to tblAddress attaches: the business
	 * address, the home address, or both "on" fragments if both are true.
	 */
	private boolean		businessContact;
	private boolean		homeContact;
	private String		contactForenames;
	private String		contactSurname;
	/**
	 * For contactType, companyBusinessActivity, status and product, a value of 0 or less adds no
	 * condition to the where clause.
	 */
	private int		contactType;
	private String		companyOrganisationName;
	private int		companyBusinessActivity;
	private int		status;
	private String		keywords;
	private String		town;
	private String		county;
	private String		postcode;
	private int		product;
	/**
	 * An empty text in a from or to date field leaves that end of the range open; only filled
	 * fields add a date condition.
	 */
	private DateField	saleDateFrom;
	private DateField	saleDateTo;
	private DateField	enquiryDateFrom;
	private DateField	enquiryDateTo;
	/**
	 * Column 0 orders by contact type name and 1 by surname; any other value adds no order by
	 * clause.
	 */
	private int		sortColumn;
	private String		sortDirection;
	/**
	 * Total matching rows from the count query in init; it is the denominator of the progress
	 * percentage.
	 */
	private int		numberOfRecords	= 0;
	/**
	 * Rows processed so far by the worker thread, incremented once per result row before the
	 * cancel check.
	 */
	private int		recordCount		= 0;
	private WriteFileThread	writeFileThread	= null;
	private EscapeDialog	dialog;
	private JProgressBar	progressBar;
	private JLabel		progressLabel;
	private File		exportFile		= null;
	/**
	 * Written by the worker thread and read by writeToFile after the modal dialog returns;
	 * volatile makes the worker's write visible to that caller thread.
	 */
	private volatile Exception	exportError	= null;

	/**
	 * Construction already queries the database, so a database error surfaces here as an Exception
	 * rather than later in writeToFile.
	 */
	public ExportContactsToExcel(boolean businessContact, boolean homeContact, String contactForenames, String contactSurname, int contactType, String companyOrganisationName, int companyBusinessActivity, int status, String keywords, String town, String county, String postcode, int product, DateField saleDateFrom, DateField saleDateTo, DateField enquiryDateFrom, DateField enquiryDateTo, int sortColumn, String sortDirection) throws Exception
	{
		this.businessContact = businessContact;
		this.homeContact = homeContact;
		this.contactForenames = contactForenames;
		this.contactSurname = contactSurname;
		this.contactType = contactType;
		this.companyOrganisationName = companyOrganisationName;
		this.companyBusinessActivity = companyBusinessActivity;
		this.status = status;
		this.keywords = keywords;
		this.town = town;
		this.county = county;
		this.postcode = postcode;
		this.product = product;
		this.saleDateFrom = saleDateFrom;
		this.saleDateTo = saleDateTo;
		this.enquiryDateFrom = enquiryDateFrom;
		this.enquiryDateTo = enquiryDateTo;
		this.sortColumn = sortColumn;
		// The direction is concatenated into the order by text in createFile, so only "asc",
		// "desc" or an empty string is kept.
		this.sortDirection = orderKeyword(sortDirection);

		try
		{
			// Fills numberOfRecords before any dialog exists, so setProgress has a total to divide
			// by once rows start arriving.
			init();
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	// Returns the sort keyword ("asc" or "desc") as given, or an empty string otherwise.
	private static String orderKeyword(String direction)
	{
		// For example " DESC " trims to "DESC" and is returned with its case kept, while null or
		// "down" both give "".
		String d = direction == null ? "" : direction.trim();
		if (d.equalsIgnoreCase("asc") || d.equalsIgnoreCase("desc"))
			return d;
		return "";
	}

	// Binds the text search fields, in the order their placeholders appear in the where clause.
	private void setTextParameters(PreparedStatement ps) throws SQLException
	{
		// The placeholder index advances only for non-empty values, matching the where clause,
		// which adds a "like ?" only for those. For example, forenames "Jo", empty surname and
		// town "Leeds" bind 1 to "%Jo%" and 2 to "%Leeds%". Every value must be non-null, since
		// equals is called on each one.
		int index = 1;
		String[] values = { contactForenames, contactSurname, companyOrganisationName, keywords, town, county, postcode };
		for (int i = 0; i < values.length; i++)
			if (!values[i].equals(""))
				ps.setString(index++, "%" + values[i] + "%");
	}

	/**
	 * Builds a select count(*) over the same join and where clause that createFile uses, so the
	 * total matches the rows the export will write.
	 */
	private void init() throws Exception
	{
		String query = new String(
			  " select count(*)"
			+ " from"
			+ "   (tblContact left join tblContactType on"
			+ "     tblContactType.ID = tblContact.ContactTypeID) left join tblAddress");
		// The "on" condition joins each contact to its business or home address row, which is
		// where the town, county and postcode filters look.
		if (businessContact)
			query = query + " on"
				+ "     tblAddress.ID = tblContact.BusinessAddressID";
		if (homeContact)
			query = query + " on"
				+ "     tblAddress.ID = tblContact.HomeAddressID";

		// Each filter appends one condition: the first opens the clause with " where" and later
		// ones add " and", so whereClause stays null until some filter is set.
		String whereClause = null;
		if (!contactForenames.equals(""))
		{
			if (whereClause == null)
				whereClause = " where"
					+ "	 tblContact.Forenames like ?";
			else
				whereClause = whereClause + " and"
					+ "    tblContact.Forenames like ?";
		}
		if (!contactSurname.equals(""))
		{
			if (whereClause == null)
				whereClause = " where"
					+ "	 tblContact.Surname like ?";
			else
				whereClause = whereClause + " and"
					+ "    tblContact.Surname like ?";
		}
		// Numeric filters are written into the text directly. For example, contactType 3 then
		// status 2 gives " where tblContact.ContactTypeID = 3 and tblContact.ContactStatus = 2".
		if (contactType > 0)
		{
			if (whereClause == null)
				whereClause = " where"
					+ "	 tblContact.ContactTypeID = "
					+ contactType;
			else
				whereClause = whereClause + " and"
					+ "    tblContact.ContactTypeID = "
					+ contactType;
		}
		if (!companyOrganisationName.equals(""))
		{
			if (whereClause == null)
				whereClause = " where"
					+ "	 tblContact.CompanyOrganisationName like ?";
			else
				whereClause = whereClause + " and"
					+ "    tblContact.CompanyOrganisationName like ?";
		}
		if (companyBusinessActivity > 0)
		{
			if (whereClause == null)
				whereClause = " where"
					+ "	 tblContact.CompanyBusinessActivityID = "
					+ companyBusinessActivity;
			else
				whereClause = whereClause + " and"
					+ "    tblContact.CompanyBusinessActivityID = "
					+ companyBusinessActivity;
		}
		if (status > 0)
		{
			if (whereClause == null)
				whereClause = " where"
					+ "	 tblContact.ContactStatus = "
					+ status;
			else
				whereClause = whereClause
 + " and"
					+ "    tblContact.ContactStatus = "
					+ status;
		}
		if (!keywords.equals(""))
		{
			if (whereClause == null)
				whereClause = " where"
					+ "	 tblContact.ContactKeywords like ?";
			else
				whereClause = whereClause + " and"
					+ "    tblContact.ContactKeywords like ?";
		}
		if (!town.equals(""))
		{
			if (whereClause == null)
				whereClause = " where"
					+ "	 tblAddress.Town like ?";
			else
				whereClause = whereClause + " and"
					+ "    tblAddress.Town like ?";
		}
		if (!county.equals(""))
		{
			if (whereClause == null)
				whereClause = " where"
					+ "	 tblAddress.County like ?";
			else
				whereClause = whereClause + " and"
					+ "    tblAddress.County like ?";
		}
		if (!postcode.equals(""))
		{
			if (whereClause == null)
				whereClause = " where"
					+ "	 tblAddress.Postcode like ?";
			else
				whereClause = whereClause + " and"
					+ "    tblAddress.Postcode like ?";
		}
		// A product filter keeps a contact only if some tblContactProduct row links it to that
		// product id.
		if (product > 0)
		{
			if (whereClause == null)
				whereClause = " where"
					+ "	 tblContact.ID in"
					+ " (select ContactID from tblContactProduct where"
					+ " ProductID = " + product + ")";
			else
				whereClause = whereClause + " and"
					+ "    tblContact.ID in"
					+ " (select ContactID from tblContactProduct where"
					+ " ProductID = " + product + ")";
		}

		// Sale dates live on tblContactProduct, so they are tested through a subquery. Both ends
		// set gives "between", only the from date gives ">=", and only the to date gives "<=".
		if (!saleDateFrom.getText().equals(""))
			if (!saleDateTo.getText().equals(""))
				if (whereClause == null)
					whereClause = " where"
						+ "	 tblContact.ID in"
						+ " (select ContactID from tblContactProduct where"
						+ " SaleDate between "
						+ saleDateFrom.getDBQueryDate()
						+ " and " + saleDateTo.getDBQueryDate() + ")";
				else
					whereClause = whereClause + " and"
						+ "    tblContact.ID in"
						+ " (select ContactID from tblContactProduct where"
						+ " SaleDate between "
						+ saleDateFrom.getDBQueryDate()
						+ " and " + saleDateTo.getDBQueryDate() + ")";
			else if (whereClause == null)
				whereClause = " where"
					+ "	 tblContact.ID in"
					+ " (select ContactID from tblContactProduct where"
					+ " SaleDate >= "
					+ saleDateFrom.getDBQueryDate() + ")";
			else
				whereClause = whereClause + " and"
					+ "    tblContact.ID in"
					+ " (select ContactID from tblContactProduct where"
					+ " SaleDate >= "
					+ saleDateFrom.getDBQueryDate() + ")";
		else if (!saleDateTo.getText().equals(""))
			if (whereClause == null)
				whereClause = " where"
					+ "	 tblContact.ID in"
					+ " (select ContactID from tblContactProduct where"
					+ " SaleDate <= "
					+ saleDateTo.getDBQueryDate() + ")";
			else
				whereClause = whereClause + " and"
					+ "    tblContact.ID in"
					+ " (select ContactID from tblContactProduct where"
					+ " SaleDate <= "
					+ saleDateTo.getDBQueryDate() + ")";

		// Enquiry date is a column of tblContact itself, so the same three cases test it directly,
		// without a subquery.
		if (!enquiryDateFrom.getText().equals(""))
			if (!enquiryDateTo.getText().equals(""))
				if (whereClause == null)
					whereClause = " where"
						+ "	 tblContact.EnquiryDate between "
						+ enquiryDateFrom.getDBQueryDate()
						+ " and " + enquiryDateTo.getDBQueryDate();
				else
					whereClause = whereClause + " and"
						+ "    tblContact.EnquiryDate between "
						+ enquiryDateFrom.getDBQueryDate()
						+ " and " + enquiryDateTo.getDBQueryDate();
			else if (whereClause == null)
				whereClause = " where"
					+ "	 tblContact.EnquiryDate >= "
					+ enquiryDateFrom.getDBQueryDate();
			else
				whereClause = whereClause + " and"
					+ "    tblContact.EnquiryDate >= "
					+ enquiryDateFrom.getDBQueryDate();
		else if (!enquiryDateTo.getText().equals(""))
			if (whereClause == null)
				whereClause = " where"
					+ "	 tblContact.EnquiryDate <= "
					+ enquiryDateTo.getDBQueryDate();
			else
				whereClause = whereClause + " and"
					+ "    tblContact.EnquiryDate <= "
					+ enquiryDateTo.getDBQueryDate();

		// With no filters set the count covers every joined contact row.
		if (whereClause != null)
			query = query + whereClause;

		try
		{
			PreparedStatement ps = Params.db_statement.getConnection().prepareStatement(query);
			// The text values must be bound before executing, or any "like ?" placeholder in the
			// query would be left without a value.
			setTextParameters(ps);
			ResultSet rs = ps.executeQuery();
			// A count query returns one row, so only its first column is read.
			if (rs.next())
			{
				numberOfRecords = rs.getInt(1);
			}
			rs.close();
			ps.close();
		}
		catch (java.sql.SQLException ex)
		{
			// The SQLException is rethrown as a plain Exception whose message reads "message
			// [SQLState] Database error code:n".
			throw new Exception(ex.getMessage()
				+ " [" + ex.getSQLState() + "]"
				+ " Database error code:"
				+ ex.getErrorCode());
		}
	}

	/**
	 * Starts the worker once the modal dialog has opened. setVisible blocks this thread until the
	 * worker disposes the dialog, so exportFile has been assigned by the time it is returned.
	 */
	public File writeToFile() throws Exception
	{
		// The thread object must exist before the dialog opens, because windowOpened starts it and
		// the close handlers cancel it.
		writeFileThread = new WriteFileThread();

		progressDialog();

		// An exception caught on the worker thread is rethrown here, on the caller's thread, once
		// the dialog has been disposed.
		if (exportError != null)
			throw exportError;
		return exportFile;
	}

	private void progressDialog()
	{
		// The dialog is modal, so setVisible at the end of this method blocks the calling thread
		// until the worker disposes it.
		dialog = new EscapeDialog(Params.frame, "Export Contacts To Excel", true);
		dialog.addWindowListener(new WindowAdapter()
		{
			// Starting the worker only once the window is open means its closing dispose always
			// happens after the dialog is showing, so the blocked setVisible call returns.
			public void windowOpened(WindowEvent e)
			{
				writeFileThread.start();
			}
			// Closing the window only clears the worker's keepRunning flag; the worker sees it at
			// its next row and stops.
			public void windowClosing(WindowEvent e)
			{
				if (writeFileThread != null)
					writeFileThread.cancel();
			}

			// This also fires after the worker's own dispose; cancelling a thread that has already
			// finished only sets the flag.
			public void windowClosed(WindowEvent e)
			{
				if (writeFileThread != null)
					writeFileThread.cancel();
			}
		});

		// Progress Bar.
		progressBar = new JProgressBar(0, 0, 100);
		// The bar's range was set to 0 to 100, so setProgress can pass a whole percentage straight
		// to setValue.
		progressBar.setPreferredSize(new Dimension(400, 25));
		progressBar.setStringPainted(true);

		progressLabel = new JLabel(" ");
		progressLabel.setFont(progressLabel.getFont().deriveFont(Font.PLAIN));
		progressLabel.setForeground(Color.black);

		// Progress Panel.
		JPanel progressPanel = new JPanel();
		progressPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
		progressPanel.add(progressBar);

		// Progress Label Panel.
		JPanel labelPanel = new JPanel();
		labelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		labelPanel.add(progressLabel);

		Box detailBox = Box.createVerticalBox();
		Box progressBox = Box.createHorizontalBox();
		Box labelBox = Box.createHorizontalBox();
		progressBox.add(progressPanel);
		labelBox.add(labelPanel);
		detailBox.add(progressBox);
		detailBox.add(Box.createVerticalStrut(10));
		detailBox.add(labelBox);

		// A centered FlowLayout with no gaps lets pack size the dialog to the vertical box of bar
		// and label.
		dialog.getContentPane().setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
		dialog.getContentPane().add(detailBox);
		dialog.pack();
		// The dialog is centered on the screen. For example, a 430x110 dialog on a 1920x1080
		// screen is placed at (745, 485); an oversized dimension is reduced before this
		// arithmetic.
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension dialogSize = dialog.getSize();
		if (dialogSize.height > screenSize.height)
			dialogSize.height = screenSize.height / 2;
		if (dialogSize.width > screenSize.width)
			dialogSize.width = screenSize.width;
		dialog.setLocation((screenSize.width - dialogSize.width) / 2,
			(screenSize.height - dialogSize.height) / 2);

		// Blocks here until the worker thread disposes the dialog, whether it finished or failed.
		dialog.setVisible(true);
	}

	/**
	 * The percentage is rounded to a whole number. For example, 37 of 120 gives 0.3083 times 100,
	 * which is 30.83 and rounds to 31, shown as "31%".
	 */
	private void setProgress()
	{
		Double progressPct = new Double(Math.round(((double) recordCount / (double) numberOfRecords) * 100));
		int progress = progressPct.intValue();
		progressBar.setValue(progress);
		progressBar.setString(progress + "%");
		// Counts are formatted with the default locale's grouping, for example 1234 as "1,234" in
		// English locales.
		NumberFormat numberFormat = NumberFormat.getInstance();
		progressLabel.setText("    " + numberFormat.format(recordCount) + " records exported [out of " + numberFormat.format(numberOfRecords) + "]");
	}

	/**
	 * Runs the export off the calling thread; it reads the outer filter fields and writes
	 * exportFile, exportError and recordCount for the caller.
	 */
	class WriteFileThread
		extends Thread
	{
		/**
		 * Cleared by cancel from the dialog's window handlers and checked once per result row in
		 * createFile.
		 */
		private boolean keepRunning = true;
		private HSSFWorkbook workBook = null;
		private HSSFSheet workSheet = null;
		private HSSFRow row = null;
		private HSSFFont titleFont = null;
		private HSSFFont normalFont = null;
		private HSSFCellStyle titleCenterStyle = null;
		private HSSFCellStyle titleLeftStyle = null;
		private HSSFCellStyle normalStyle = null;
		private HSSFCellStyle wrapStyle = null;

		public WriteFileThread()
		{
		}

		/**
		 * Every path ends in dialog.dispose so the modal setVisible in progressDialog returns; a
		 * failure is stored in exportError for writeToFile to rethrow.
		 */
		public void run()
		{
			try
			{
				createFile();
				dialog.dispose();
			}
			catch (Exception e)
			{
				System.out.println(e.getMessage());
				exportError = e;
				dialog.dispose();
			}
		}

		public void cancel()
		{
			keepRunning = false;
		}

		/**
		 * Creates the cell at the given column of the row, then sets its text and style.
		 */
		private HSSFCell setCell(HSSFRow row, short column, HSSFCellStyle style, String value)
		{
			HSSFCell cell = row.createCell(column);
			cell.setCellValue(value);
			cell.setCellStyle(style);

			return cell;
		}

		/**
		 * Needs workBook, titleFont and normalFont to exist first, which createFile ensures by
		 * calling this after creating the fonts.
		 */
		private void setCellStyles()
		{
			// Header cells: bold, bordered, wrapped and centered.
			titleCenterStyle = workBook.createCellStyle();
			titleCenterStyle.setFont(titleFont);
			titleCenterStyle.setWrapText(true);
			titleCenterStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
			titleCenterStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
			titleCenterStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
			titleCenterStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
			titleCenterStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);

			// Used for the report title, whose top-left alignment shows across the merged title
			// cells.
			titleLeftStyle = workBook.createCellStyle();
			titleLeftStyle.setFont(titleFont);
			titleLeftStyle.setWrapText(true);
			titleLeftStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
			titleLeftStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
			titleLeftStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
			titleLeftStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
			titleLeftStyle.setAlignment(HSSFCellStyle.ALIGN_LEFT);
			titleLeftStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_TOP);

			// Defined here but not applied to any cell in this method.
			normalStyle = workBook.createCellStyle();
			normalStyle.setFont(normalFont);
			normalStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
			normalStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
			normalStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
			normalStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);

			// Data cells wrap so the name column can show the company on a second line.
			wrapStyle = workBook.createCellStyle();
			wrapStyle.setFont(normalFont);
			wrapStyle.setWrapText(true);
			wrapStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
			wrapStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
			wrapStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
			wrapStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
			wrapStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_TOP);
		}

		/**
		 * Builds the workbook in memory and writes it to a new temporary file only after all rows
		 * are added. Row 0 holds the title, row 1 is left blank, row 2 holds the column headers,
		 * and contact rows start at row 3.
		 */
		private File createFile() throws Exception
		{
			int rowId = 0;

			// createTempFile makes an empty file with a name such as "Atom" plus a generated part
			// plus ".xls".
			exportFile = File.createTempFile("Atom", ".xls");
			// The file is recorded in the shared Params.tempFiles list.
			Params.tempFiles.addElement(exportFile);
			workBook = new HSSFWorkbook();
			workSheet = workBook.createSheet();

			// Create font.
			titleFont = workBook.createFont();
			titleFont.setFontName(Params.defaultFontFace);
			titleFont.setFontHeightInPoints((short) Params.defaultReportDetailFontSize);
			titleFont.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);

			normalFont = workBook.createFont();
			normalFont.setFontName(Params.defaultFontFace);
			normalFont.setFontHeightInPoints((short) Params.defaultReportDetailFontSize);

			// Must follow font creation, since the styles reference titleFont and normalFont.
			setCellStyles();

			String reportTitle = new String("Atom - Contacts");

			// Report title.
			row = workSheet.createRow(rowId);
			// Merges columns 0 to 3 of the title row so the title spans the whole table width.
			workSheet.addMergedRegion(new Region(rowId, (short) 0, rowId, (short) 3));
			setCell(row, (short) 0, titleLeftStyle, reportTitle);
			// The merged columns still get styled empty cells so the border is drawn across the
			// entire title area.
			setCell(row, (short) 1, titleLeftStyle, "");
			setCell(row, (short) 2, titleLeftStyle, "");
			setCell(row, (short) 3, titleLeftStyle, "");
			// Incremented twice to leave a blank row between the title and the headers.
			rowId++;
			rowId++;

			// The header labels match the four values written for each contact row.
			row = workSheet.createRow(rowId);
			setCell(row, (short) 0, titleCenterStyle, "Name");
			setCell(row, (short) 1, titleCenterStyle, "Town");
			setCell(row, (short) 2, titleCenterStyle, "Telephone 1");
			setCell(row, (short) 3, titleCenterStyle, "Telephone 2");
			rowId++;

			String query = new String(
				  " select tblContact.ID,"
				+ "        tblContact.Salutation,"
				+ "        tblContact.Forenames,"
				+ "        tblContact.Surname,"
				+ "        tblContact.CompanyOrganisationName,"
				+ "        tblAddress.Line1,"
				+ "        tblAddress.Line2,"
				+ "        tblAddress.Line3,"
				+ "        tblAddress.Town,"
				+ "        tblAddress.County,"
				+ "        tblAddress.Postcode,"
				+ "        tblAddress.Country,"
				+ "	     tblContact.BusinessPhoneNumber,"
				+ "	     tblContact.BusinessPhoneNumber2"
				+ " from"
				+ "   (tblContact left join tblContactType on"
				+ "     tblContactType.ID = tblContact.ContactTypeID) left join tblAddress");
			// The same join as in init, so the rows written match the number counted.
			if (businessContact)
				query = query + " on"
					+ "     tblAddress.ID = tblContact.BusinessAddressID";
			if (homeContact)
				query = query + " on"
					+ "     tblAddress.ID = tblContact.HomeAddressID";

			// This where clause must stay the same as the one in init. If they differ, the
			// progress total no longer matches the rows written and setTextParameters may bind the
			// wrong placeholders.
			String whereClause = null;
			if (!contactForenames.equals(""))
			{
				if (whereClause == null)
					whereClause = " where"
						+ "	 tblContact.Forenames like ?";
				else
					whereClause = whereClause + " and"
						+ "    tblContact.Forenames like ?";
			}
			if (!contactSurname.equals(""))
			{
				if (whereClause == null)
					whereClause = " where"
						+ "	 tblContact.Surname like ?";
				else
					whereClause = whereClause + " and"
						+ "    tblContact.Surname like ?";
			}
			if (contactType > 0)
			{
				if (whereClause == null)
					whereClause = " where"
						+ "	 tblContact.ContactTypeID = "
						+ contactType;
				else
					whereClause = whereClause + " and"
						+ "    tblContact.ContactTypeID = "
						+ contactType;
			}
			if (!companyOrganisationName.equals(""))
			{
				if (whereClause == null)
					whereClause = " where"
						+ "	 tblContact.CompanyOrganisationName like ?";
				else
					whereClause = whereClause + " and"
						+ "    tblContact.CompanyOrganisationName like ?";
			}
			if (companyBusinessActivity > 0)
			{
				if (whereClause == null)
					whereClause = " where"
						+ "	 tblContact.CompanyBusinessActivityID = "
						+ companyBusinessActivity;
				else
					whereClause = whereClause + " and"
						+ "    tblContact.CompanyBusinessActivityID = "
						+ companyBusinessActivity;
			}
			if (status > 0)
			{
				if (whereClause == null)
					whereClause = " where"
						+ "	 tblContact.ContactStatus = "
						+ status;
				else
					whereClause = whereClause
 + " and"
						+ "    tblContact.ContactStatus = "
						+ status;
			}
			if (!keywords.equals(""))
			{
				if (whereClause == null)
					whereClause = " where"
						+ "	 tblContact.ContactKeywords like ?";
				else
					whereClause = whereClause + " and"
						+ "    tblContact.ContactKeywords like ?";
			}
			if (!town.equals(""))
			{
				if (whereClause == null)
					whereClause = " where"
						+ "	 tblAddress.Town like ?";
				else
					whereClause = whereClause + " and"
						+ "    tblAddress.Town like ?";
			}
			if (!county.equals(""))
			{
				if (whereClause == null)
					whereClause = " where"
						+ "	 tblAddress.County like ?";
				else
					whereClause = whereClause + " and"
						+ "    tblAddress.County like ?";
			}
			if (!postcode.equals(""))
			{
				if (whereClause == null)
					whereClause = " where"
						+ "	 tblAddress.Postcode like ?";
				else
					whereClause = whereClause + " and"
						+ "    tblAddress.Postcode like ?";
			}
			if (product > 0)
			{
				if (whereClause == null)
					whereClause = " where"
						+ "	 tblContact.ID in"
						+ " (select ContactID from tblContactProduct where"
						+ " ProductID = " + product + ")";
				else
					whereClause = whereClause + " and"
						+ "    tblContact.ID in"
						+ " (select ContactID from tblContactProduct where"
						+ " ProductID = " + product + ")";
			}

			if (!saleDateFrom.getText().equals(""))
			{
				if (!saleDateTo.getText().equals(""))
				{
					if (whereClause == null)
						whereClause = " where"
							+ "	 tblContact.ID in"
							+ " (select ContactID from tblContactProduct where"
							+ " SaleDate between "
							+ saleDateFrom.getDBQueryDate()
							+ " and "
							+ saleDateTo.getDBQueryDate()
							+ ")";
					else
						whereClause = whereClause
							+ " and"
							+ "    tblContact.ID in"
							+ " (select ContactID from tblContactProduct where"
							+ " SaleDate between "
							+ saleDateFrom.getDBQueryDate()
							+ " and "
							+ saleDateTo.getDBQueryDate()
							+ ")";
				}
				else if (whereClause == null)
					whereClause = " where"
						+ "	 tblContact.ID in"
						+ " (select ContactID from tblContactProduct where"
						+ " SaleDate >= "
						+ saleDateFrom.getDBQueryDate()
						+ ")";
				else
					whereClause = whereClause
						+ " and"
						+ "    tblContact.ID in"
						+ " (select ContactID from tblContactProduct where"
						+ " SaleDate >= "
						+ saleDateFrom.getDBQueryDate()
						+ ")";
			}
			else if (!saleDateTo.getText().equals(""))
			{
				if (whereClause == null)
					whereClause = " where"
						+ "	 tblContact.ID in"
						+ " (select ContactID from tblContactProduct where"
						+ " SaleDate <= "
						+ saleDateTo.getDBQueryDate()
						+ ")";
				else
					whereClause = whereClause
						+ " and"
						+ "    tblContact.ID in"
						+ " (select ContactID from tblContactProduct where"
						+ " SaleDate <= "
						+ saleDateTo.getDBQueryDate()
						+ ")";
			}

			if (!enquiryDateFrom.getText().equals(""))
			{
				if (!enquiryDateTo.getText().equals(""))
				{
					if (whereClause == null)
						whereClause = " where"
							+ "	 tblContact.EnquiryDate between "
							+ enquiryDateFrom.getDBQueryDate()
							+ " and "
							+ enquiryDateTo.getDBQueryDate();
					else
						whereClause = whereClause
							+ " and"
							+ "    tblContact.EnquiryDate between "
							+ enquiryDateFrom.getDBQueryDate()
							+ " and "
							+ enquiryDateTo.getDBQueryDate();
				}
				else if (whereClause == null)
					whereClause = " where"
						+ "	 tblContact.EnquiryDate >= "
						+ enquiryDateFrom.getDBQueryDate();
				else
					whereClause = whereClause
						+ " and"
						+ "    tblContact.EnquiryDate >= "
						+ enquiryDateFrom.getDBQueryDate();
			}
			else if (!enquiryDateTo.getText().equals(""))
			{
				if (whereClause == null)
					whereClause = " where"
						+ "	 tblContact.EnquiryDate <= "
						+ enquiryDateTo.getDBQueryDate();
				else
					whereClause = whereClause
						+ " and"
						+ "    tblContact.EnquiryDate <= "
						+ enquiryDateTo.getDBQueryDate();
			}

			if (whereClause != null)
				query = query + whereClause;

			// sortDirection has been reduced to "asc", "desc" or "" by orderKeyword, so an empty
			// direction leaves the database's default ordering.
			if (sortColumn == 0)
				query = query + " order by tblContactType.Name " + sortDirection;
			if (sortColumn == 1)
				query = query + " order by tblContact.Surname " + sortDirection;

			try
			{
				PreparedStatement ps = Params.db_statement.getConnection().prepareStatement(query);
				// Binds the same placeholders as in init, in the same order.
				setTextParameters(ps);
				ResultSet rs = ps.executeQuery();
				while (rs.next())
				{
					rs.getLong(1);
					String salutation = rs.getString(2);
					String forenames = rs.getString(3);
					String surname = rs.getString(4);
					String companyOrganisationName = rs.getString(5);
					rs.getString(6);
					rs.getString(7);
					rs.getString(8);
					String town = rs.getString(9);
					rs.getString(10);
					rs.getString(11);
					rs.getString(12);
					String businessPhoneNumber1 = rs.getString(13);
					String businessPhoneNumber2 = rs.getString(14);

					// Null columns stay null and reach setCell as null values; only non-null
					// strings are trimmed.
					if (salutation != null)
						salutation = salutation.trim();
					if (forenames != null)
						forenames = forenames.trim();
					if (surname != null)
						surname = surname.trim();
					if (companyOrganisationName != null)
						companyOrganisationName = companyOrganisationName.trim();
					if (town != null)
						town = town.trim();
					if (businessPhoneNumber1 != null && !businessPhoneNumber1.equals(""))
						businessPhoneNumber1 = businessPhoneNumber1.trim();
					if (businessPhoneNumber2 != null && !businessPhoneNumber2.equals(""))
						businessPhoneNumber2 = businessPhoneNumber2.trim();

					// Name.
					String contactName = Params.formatName(salutation, forenames, surname);
					// A non-empty company is added after a newline, so the wrapped name cell shows
					// it on a second line below the formatted name.
					if (companyOrganisationName != null && !companyOrganisationName.equals(""))
						contactName = contactName + "\n" + companyOrganisationName;

					// The count and the bar advance before the cancel check, so a cancelled export
					// has already counted the row it stops on.
					recordCount++;
					setProgress();
					// Sleeps for zero milliseconds and one nanosecond after each progress update,
					// a short pause between rows.
					sleep(0, 1);

					// When cancelled, the method returns before the workbook is written, so the
					// file at exportFile is still the empty one made by createTempFile.
					if (!keepRunning)
						return exportFile;

					// rowId starts at 3 here, just below the header row, and grows by one per
					// contact.
					row = workSheet.createRow(rowId);
					setCell(row, (short) 0, wrapStyle, contactName); // Name
					setCell(row, (short) 1, wrapStyle, town); // Town
					setCell(row, (short) 2, wrapStyle, businessPhoneNumber1); // Telephone
																			  // 1.
					setCell(row, (short) 3, wrapStyle, businessPhoneNumber2); // Telephone
																			  // 2.
					rowId++;

					// A second update after the row is written; recordCount has not changed since
					// the first one.
					setProgress();
					sleep(0, 1);
				}
				rs.close();
				ps.close();
			}
			catch (java.sql.SQLException ex)
			{
				// Database errors are rewrapped with the same message format as in init; other
				// exceptions pass through unchanged to run.
				throw new Exception(ex.getMessage()
					+ " [" + ex.getSQLState() + "]"
					+ " Database error code:"
					+ ex.getErrorCode());
			}
			catch (Exception e)
			{
				throw e;
			}

			// Widths are in 1/256ths of a character, so 5120 makes each of the four columns 20
			// characters wide.
			workSheet.setColumnWidth((short) 0, (short) 5120);
			workSheet.setColumnWidth((short) 1, (short) 5120);
			workSheet.setColumnWidth((short) 2, (short) 5120);
			workSheet.setColumnWidth((short) 3, (short) 5120);

			// Set default report print layout.
			int currentYear = Params.getCurrentDate().get(Calendar.YEAR);

			// The footer uses the default font face in bold at 10 points.
			workSheet.getFooter().font(Params.defaultFontFace, "Bold");
			workSheet.getFooter().fontSize((short) 10);
			workSheet.getFooter().setLeft("Copyright Sample Vendor Co " + currentYear);
			// HSSFFooter.page and numPages insert fields that the spreadsheet fills in when
			// printing, giving for example "Page 2 of 5".
			workSheet.getFooter().setRight("Page " + HSSFFooter.page() + " of " + HSSFFooter.numPages());
			workSheet.setDisplayGridlines(false);
			// Printing is set to portrait on A4 paper, with gridlines hidden because the cells
			// draw their own borders.
			workSheet.getPrintSetup().setLandscape(false);
			workSheet.getPrintSetup().setPaperSize(HSSFPrintSetup.A4_PAPERSIZE);

			// The whole in-memory workbook replaces the empty temporary file in a single write.
			FileOutputStream fileOut = new FileOutputStream(exportFile.getPath());
			workBook.write(fileOut);
			fileOut.close();

			// The returned file is the same one stored in exportFile, which writeToFile returns to
			// its caller.
			return exportFile;
		}
	}
}
