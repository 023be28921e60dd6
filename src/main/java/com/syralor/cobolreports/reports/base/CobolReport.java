package com.syralor.cobolreports.reports.base;

import com.syralor.cobolreports.dao.DataObject;
import com.syralor.cobolreports.dao.ResultObject;
import com.solverix.hale.EmailDestinations;
import com.solverix.hale.Hale;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDate;
import java.util.List;
import java.util.TreeMap;

/**
 * This class houses functionality that is applicable to all COBOL reports. Each type of COBOL report should implement it.
 */
public abstract class CobolReport {


    /** A field unpacker, holding functionality to return the exact position of a requested field */
    protected ReportFieldUnpacker reportFieldUnpacker;




    /**
     * Every COBOL report should have a header object. The various COBOL reports may just facilitate the correct file format for the vendor, but regardless -
     * every report should include this function. Any fields that should always be a particular value should be pre set here.
     *
     * @return A string which represents the header for a cobol report. Should be fixed length, and always have the correct number of characters.
     */
    public abstract String generateHeader();


    /**
     * This method returns the static way to pass data into a Cobol report. It's also to ensure the integrity of the provided data. Any data input should
     * either be a defined constant present in the report, or taken from a provided ResultObject.
     *
     * @param rows A list of ResultObject objects containing database data to be inserted within the report.
     * @return The formatted String lines containing all relevant data required within the report. Each should be fixed length.
     */
    public abstract List<String> generateDetail(List<ResultObject> rows);


    /**
     * Every COBOL report should have a footer object. The various COBOL reports may just facilitate the correct file format for the vendor, but regardless -
     * every report should include this function. Any fields that should always be a particular value should be pre set here.
     *
     * @return A string which represents the footer for a cobol report. Should be fixed length, and always have the correct number of characters.
     */
    public abstract String generateFooter();




    /**
     * The name of the report file is set from within the report.
     */
    public abstract String generateFileName();






    /**
     * A method to analyse the current report parameters, and default the input date range. This date range may differ, or it may (often) default to the last month
     * if no dates are supplied.
     *
     * @return A DataObject object, containing the Sql query and parameters.
     */
    public abstract DataObject prepareDataObject();


    /**
     * This will exactly match the above, but it's up to the report to decide if these dates are used, or default dates.
     *
     * @param from A LocalDate object, containing the date in which to start the report.
     * @param to A LocalDate object, containing the date in which to end the report
     * @return A DataObject object, containing the Sql query and parameters.
     */
    public abstract DataObject prepareDataObject(LocalDate from, LocalDate to);





    /**
     * A method to execute some code for a specific COBOL report that needs cleaning up, or otherwise configuring. This is different from the concept of 'send'.
     */
    public abstract void cleanUp();




    /**
     * This method will take the given file objects, and send them to the correct address(es). This varies depending on the type of report.
     *
     * @param fileArray The File objects which are to be sent.
     *
     */
    public abstract void send(List<File> fileArray);








    // Pads a value up to the element's length according to its justification.
    protected String padData(CobolReportElement cre, String value) {

        // Check their position in the cobolreportelement, this then sets them either front or back.
        if (cre.getJustification() == CobolReportConstants.LEFT) {

            // add spaces to the right
            while ( value.length() < cre.getLength()) {
                // A value already at or above the length is returned unchanged, so overlong input
                // is never cut here.
                value = value + CobolReportConstants.SPACE;
            }
        }

        // If the alignment is set to 'right', then you have to add the 0 to the front.
        else if (cre.getJustification() == CobolReportConstants.RIGHT) {

            // Right-justified fields are zero-filled on the left, so "105" in a length 9 field
            // becomes "000000105".
            while ( value.length() < cre.getLength() ) {
                value = CobolReportConstants.ZERO + value;
            }
        }

        // A FIXED or unknown justification falls through and returns the value exactly as given.
        return value;
    }






    /**
     * Must be set before any generate method runs, since those call unpack on this field.
     */
    public void setReportFieldUnpacker(ReportFieldUnpacker reportFieldUnpacker) {
        this.reportFieldUnpacker = reportFieldUnpacker;
    }






    /**
     * This method will take the lines of a report, and write these to a file.
     *
     * @param filename The String filename to which to write the report.
     * @param data The string data that's to be written to file.
     * @return A java File java.io. object, containing the file reference.
     */
    public File generateFile(String filename, List<String> data) {
        // First, create the file reference.
        File requestFile = new File(filename);

        // Secondly, generate the file you have just defined
        // FileWriter uses the platform default charset and truncates an existing file of the
        // same name. The writer is closed even when a write throws.
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(requestFile))) {

            // Iterate over the array, and write each value to a file.
            for (String s : data) {
                // Every line, including the last, ends with a single line feed whatever the
                // platform.
                bw.write(s + "\n");
            }

        } catch (IOException ioe) {
            // Failures are reported through Hale rather than rethrown, so the caller still gets
            // the File reference.
            throwHale("generateFile", "An error occured when writing to the file.", ioe);
        }

        return requestFile;
    }

    /**
     * A Hale is built with the app support destination and this class name; the object is not kept
     * or thrown.
     */
    protected static void throwHale(String methodName, String additionalInfo, Exception e) {
        new Hale(
                EmailDestinations.APPSUPPORT,
                "CobolReport",
                methodName,
                additionalInfo,
                e);
    }




    /**
     * This is a generic validation check for data submitted for a given COBOL report. The structure of COBOL implies the length of each field, and this method
     * ensures that such requirements are met.
     *
     * @param data A map, using a CobolReportElement as its key, and String as its data
     * @return A boolean value, if True - any String data passed in was of the correct length. If false, then the data failed validation.
     */
    public boolean validateData(TreeMap<CobolReportElement, String> data) {

        // Iterate over the keyset, and get each value.
        for (CobolReportElement cre : data.keySet()) {

            // The map is keyed by position, so elements sharing a position collapse into one
            // entry.
            String value = data.get(cre);
            int creLength = cre.getLength();
            int valueLength;

            if (value == null) {
                // A null value is treated as empty, so a padded field becomes all spaces or all
                // zeros.
                value = "";
            }

            // Using that key - get the length requirement.
            valueLength = value.length();


            // If the value passed in is above the requirements, then it's false instantly.
            if (valueLength > creLength) {
                // Any one overlong value fails the whole map; entries already padded stay
                // modified.
                return false;
            }


            // if it's smaller than the required length. We have to check if it needs padding (i.e. the alignment is set to left / right).
            if (valueLength < creLength) {

                // A fixed field must already have the exact length.
                if (cre.getJustification() == CobolReportConstants.FIXED) {
                    // FIXED fields are never padded, so a short fixed value fails validation.
                    return false;
                }

                // Pad the value according to the justification of the map key.
                value = padData(cre, value);

                // Repopulate the map with this more correct value.
                data.put(cre, value);
            }
        }


        // If nothing was returned here - return true. The value has been edited within this method as necessary, and is ready to be sent on.
        return true;
    }

}
