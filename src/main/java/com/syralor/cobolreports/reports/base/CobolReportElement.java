package com.syralor.cobolreports.reports.base;

/**
 * Ordering and equality in sorted collections come only from position, so two elements at the same
 * position count as duplicates.
 */
public class CobolReportElement implements Comparable<CobolReportElement>{

    // JUSTIFICATION - Defining the justification of each individual piece of data is vital for formatting within COBOL.
    // Some data is fixed with a certain length, whereas other pieces can be padded to the left or to the right depending on their position and data value.
    private int justification;


    // LENGTH - The length required for each individual piece of data that will be sent away through the COBOL report. Everything is essentially fixed.
    private int length;


    // POSITION - This is the location of the individual element within its record. This is required to ensure that all data is pushed into the correct
    // section within that record.
    private int position;


    /**
     * Defines the structure of each individual piece of data within a COBOL report. These elements can then be stored within an ordered map, allowing
     * individual String values to easily know exactly where their data needs to go.
     *
     * @param alignment The integer value indicating where the justification of this field should lie.
     * @param length The integer value indicating the required outcome length of this piece of data.
     * @param position The integer position of this field within a given report.
     */
    public CobolReportElement(int alignment, int length, int position) {
        // The alignment argument is stored as the justification, one of the CobolReportConstants
        // codes.
        this.justification = alignment;
        this.length = length;
        this.position = position;
    }

    /**
     * Position here is the index among every value of the property's type, not within a header,
     * detail or footer array.
     */
    public CobolReportElement(CobolReportProperties crp) {
        this.justification = crp.getJustification();
        this.length = crp.getLength();
        // Gives -1 if the property is not among its own getAllValues.
        this.position = new ReportFieldUnpacker().getPosition(crp);
    }


    /**
     * In order for this entity to be added to a Map of this type, it's necessary for the class to impement a custom comparable.
     *
     * @param cbr The other CobolReportElement being compared.
     */
    @Override
    public int compareTo(CobolReportElement cbr) {

        // Plain comparison keeps ascending order by position, so joined map values come out in
        // field order.
        if (this.position < cbr.getPosition()) {
            return -1;
        } else if (this.position > cbr.getPosition()) {
            return 1;
        } else  {
            return 0;
        }
    }


    public int getJustification() {
        return this.justification;
    }

    /**
     * Changing the position of an element already inside a TreeMap or TreeSet breaks that
     * collection's ordering.
     */
    public void setPosition(int position) {
        this.position = position;
    }

    public int getLength() {
        return this.length;
    }

    public int getPosition() { return this.position; }

}
