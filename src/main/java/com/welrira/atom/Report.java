/*
 * A Swing panel that shows a paged report on screen and sends the same pages to a printer. setPage
 * picks portrait or landscape and sets up a fixed-size Paper, a PrinterJob that uses this panel as
 * its Pageable, the scaled on-screen image size and the lines per page, from which the page count
 * is derived. paintComponent and print both pass a zero-based page index to drawReport, which
 * draws nothing in this class and is protected for overriding. The Xorigin/Yorigin margins are set
 * to 10/20 while painting on screen and to 20/40 when printReport prints.
 */
package com.welrira.atom;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.RepaintManager;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

public class Report extends JPanel implements Scrollable, Pageable, Printable{
    public static final byte PORTRAIT = 0;
    public static final byte LANDSCAPE = 1;
    
    /**
     * Records per page for each layout; setPage copies one into linesPerPage.
     */
    public static final int PORTRAIT_LINES_PER_PAGE = 84;
    public static final int LANDSCAPE_LINES_PER_PAGE = 50;
    
    protected String reportTitle;
    protected Vector reportDetails;
    /**
     * Multiplies the on-screen image size; printedImageSize does not use it.
     */
    protected double scaleFactor = 1.0;
    
    protected byte pageLayout;
    protected int numRecords;
    
    protected boolean showReport = false;
    
    protected PrinterJob printJob;
    protected PageFormat pageFormat;
    
    protected int lineSpacing = 10;
    
    protected int linesPerPage;
    protected int numPages;
    /**
     * Zero-based here; getCurrentPage and showPage work one-based.
     */
    protected int currentPage = 0;
    
    protected boolean printPage = false;
    
    protected int maxUnitIncrement = 10;
    
    protected Dimension imageSize;
    protected Dimension printedImageSize;
    
    /**
     * Margins that feed the image size; paintComponent and printReport each overwrite them.
     */
    protected int Xorigin = 0;
    protected int Yorigin = 0;
    
    public Report(String reportTitle, Vector reportDetails, double scaleFactor){
    	this.reportTitle = reportTitle;
    	this.reportDetails= reportDetails;
    	this.scaleFactor = scaleFactor;
    	
    showReport = true;
    	
    currentPage = 0;
    
    numRecords = this.reportDetails.size()+0;
    
    // Also computes numPages, so numRecords has to be set before this call.
    setPage(PORTRAIT);
    }
    
    public Report(){
    this.reportTitle = "";
    this.reportDetails = new Vector();
    
    showReport = true;
    	
    currentPage = 0;
    
    numRecords = this.reportDetails.size()+0;
    
    setPage(PORTRAIT);    	
    }
    
    public void setReportDetails(Vector reportDetails){
    this.reportDetails = reportDetails;
    numRecords = this.reportDetails.size()+0;
    
    // Ceiling division. With 84 lines per page, 84 records give 83/84+1 = 1 page, 85 give 2, and 0
    // records give -1/84+1 = 1, because integer division truncates toward zero.
    numPages = (numRecords-1)/linesPerPage+1;
    }
    
    public void setPage(byte layout){
    this.pageLayout = layout;
    
    // The imageable area covers the whole sheet, so the page format adds no margin of its own.
    Paper page = new Paper();
    
    double pageHeight = 855.36;
    double pageWidth = 604.8000000000001;
    
    page.setSize(pageWidth, pageHeight);
    page.setImageableArea(0, 0, pageWidth, pageHeight);
    
    if(layout == PORTRAIT){
    	// Each setPage call fetches a fresh job and registers this panel as its Pageable.
    	printJob = PrinterJob.getPrinterJob();
    	pageFormat = printJob.defaultPage();
    	pageFormat.setOrientation(PageFormat.PORTRAIT);
    	pageFormat.setPaper(page);
    	
    	printJob.setPageable(this);
    
    	// Width adds twice Yorigin and height twice Xorigin. With both origins at 0 and scale 1.5,
    	// this gives round(870) x round(1260).
    	int imgWidth = (int)Math.round((580 + Yorigin*2)*scaleFactor);
    	int imgHeight = (int)Math.round((840 + Xorigin*2)*scaleFactor);

    	imageSize = new Dimension(imgWidth, imgHeight);
    	printedImageSize = new Dimension(565, 770);
    	
    	linesPerPage = PORTRAIT_LINES_PER_PAGE;
    }
    
    else if(layout == LANDSCAPE){
    	printJob = PrinterJob.getPrinterJob();
    	pageFormat = printJob.defaultPage();
    	// Reverse landscape rotates the page the opposite way from plain landscape.
    	pageFormat.setOrientation(PageFormat.REVERSE_LANDSCAPE);
    	pageFormat.setPaper(page);
    	
    	printJob.setPageable(this);
    
    	int imgWidth = (int)Math.round((840 + Xorigin*2)*scaleFactor );
    	int imgHeight = (int)Math.round((580 + Yorigin*2)*scaleFactor);
    	
    	imageSize = new Dimension(imgWidth, imgHeight);
    	printedImageSize = new Dimension(770, 565);
    	
    	linesPerPage = LANDSCAPE_LINES_PER_PAGE;
    }
    
    numPages = (numRecords-1)/linesPerPage+1;
    }//setPage
    
    public void setLinesPerPage(int lines){
    linesPerPage = lines;
    
    // lines must be positive; 0 makes the division throw ArithmeticException.
    numPages = (numRecords-1)/linesPerPage+1;   	
    }

    public Dimension getPreferredScrollableViewportSize(){
    return getPreferredSize();
    }
    
    /**
     * Snaps to the next multiple of maxUnitIncrement. With a step of 10 at position 23, scrolling
     * back returns 3 and forward returns 7; at position 20, scrolling back returns a full 10.
     */
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction){
    int currentPosition = 0;

if (orientation == SwingConstants.HORIZONTAL)
currentPosition = visibleRect.x;
else
currentPosition = visibleRect.y;

if (direction < 0){
    
int newPosition = currentPosition - (currentPosition /
maxUnitIncrement)* maxUnitIncrement;
return (newPosition == 0) ? maxUnitIncrement : newPosition;
}

else{

return ((currentPosition / maxUnitIncrement)+ 1)* maxUnitIncrement -
currentPosition;
}
    } 
    
    /**
     * One step less than the visible extent, so a page scroll keeps one step of the old view on
     * screen.
     */
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction){
    if (orientation == SwingConstants.HORIZONTAL)

return visibleRect.width - maxUnitIncrement;
else

return visibleRect.height - maxUnitIncrement;    	
    }
    
    /**
     * False in both directions, so the viewport scrolls over the preferred size instead of
     * stretching the panel.
     */
    public boolean getScrollableTracksViewportWidth(){
    return false;    	
    }
    
    public boolean getScrollableTracksViewportHeight(){
    return false;    	
    }
    
    public void setMaxUnitIncrement(int pixels){
    maxUnitIncrement = pixels;    	
    }
    
    public int getNumberOfPages(){
    return numPages;    	
    }
    
    /**
     * Every page shares the single format built by setPage.
     */
    public PageFormat getPageFormat(int pagenum){
    return pageFormat;
    }
    
    public Printable getPrintable(int pagenum){
    return this;
    }
    
    public int getLinesPerPage(){
    return linesPerPage;    	
    }
    
    public int getCurrentPage(){
    return currentPage + 1;    	
    }
    
    public void showPage(int pageNum){
    // Converts the one-based page number to the zero-based field.
    currentPage = pageNum-1;

    repaint();
    }
    
    /**
     * Uses the current origins; after a screen paint (10/20), portrait at scale 1 gives 620 x 860.
     */
    public void reScale(double scaleFactor){
    this.scaleFactor = scaleFactor;
 
    if(pageLayout == PORTRAIT){
    	int imgWidth = (int)Math.round((580 + Yorigin*2)*this.scaleFactor);
    	int imgHeight = (int)Math.round((840 + Xorigin*2)*this.scaleFactor);

    	imageSize = new Dimension(imgWidth, imgHeight);
    	printedImageSize = new Dimension(565, 770);   		
    }
    
    else if(pageLayout == LANDSCAPE){
    	int imgHeight = (int)Math.round((580 + Yorigin*2)*this.scaleFactor);
    	int imgWidth = (int)Math.round((840 + Xorigin*2)*this.scaleFactor);

    	imageSize = new Dimension(imgWidth, imgHeight);
    	printedImageSize = new Dimension(770, 565);
    }

    repaint();    	
    }
    
    public double getScale(){
    return scaleFactor;    	
    }
 
    public Dimension getImageSize(){
    return imageSize;    	
    }
    
    public String getReportTitle(){
    return reportTitle;    	
    }
    
    public byte getPageLayout(){
    return pageLayout;
    }
    
    public boolean printReport(boolean useDefaultPrinter){

    	if(!useDefaultPrinter){
    	// Returns false when the user cancels the dialog.
    	if (!printJob.printDialog())
    		return false;
    	}

    	Xorigin = 20;
    	Yorigin = 40;
    
    	RepaintManager currentManager = RepaintManager.currentManager(this);
    	// Double buffering is switched off while printing and turned back on in both the success
    	// and failure paths.
    	currentManager.setDoubleBufferingEnabled(false);

    	try{
    		printJob.print();
    		currentManager.setDoubleBufferingEnabled(true);
    		return true;
    	}

    	catch(Exception ex){
    		currentManager.setDoubleBufferingEnabled(true);
    		ex.printStackTrace();
    	return false;
    		}
 
    }
    
    public void paintComponent(Graphics g){
    super.paintComponent(g);
// Puts back the screen margins after a print has set the larger ones.
Xorigin = 10;
Yorigin = 20;

drawReport((Graphics2D)g, currentPage);

// Keeps the preferred size in step with the scale, so an enclosing scroll pane picks up a new
// image size.
setPreferredSize(getImageSize());

revalidate();
    }
    
    public int print(Graphics g, PageFormat pf, int pagenum) throws PrinterException{
        // Page indexes from the print system are zero-based; currentPage follows them, so the
        // panel is left on the last page printed.
        if (pagenum >= 0 && pagenum < numPages){

        	currentPage = pagenum;
        	drawReport((Graphics2D)g, pagenum);

        return PAGE_EXISTS;
        }
        
        else
        return NO_SUCH_PAGE;
    }
    
    protected void drawReport(Graphics2D g2, int pageNumber){
    	
    }
    
}
