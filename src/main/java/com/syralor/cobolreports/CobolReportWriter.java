/*
 * Command-line driver that builds one fixed-format report file for an affiliate and sends it. main
 * maps the first argument to a CobolReport implementation (LifeMiles or Qatar Airways), injects a
 * DataAccessObject through the setters and parses optional start and end dates. runReport asks the
 * report for its query and runs it through the DAO. It then gathers the header, the detail rows
 * and the footer, in that order, into one list that the report writes to a file, sends and cleans
 * up. Any exception during the run is mailed to application support and does not propagate.
 */
package com.syralor.cobolreports;

import com.syralor.cobolreports.dao.DataAccessObject;
import com.syralor.cobolreports.dao.DataObject;
import com.syralor.cobolreports.dao.ResultObject;
import com.syralor.cobolreports.reports.LifeMiles.LifeMilesReport;
import com.syralor.cobolreports.reports.base.CobolReport;
import com.syralor.cobolreports.reports.base.CobolReportConstants;
import com.syralor.cobolreports.reports.base.ReportFieldUnpacker;
import com.syralor.cobolreports.reports.qatar.QatarReport;
import com.solverix.ftpreports.util.Constants;
import com.solverix.hale.EmailDestinations;
import com.solverix.hale.Hale;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

public class CobolReportWriter {

    /**
     * The affiliate-specific report that supplies the query, the record layout, the file name and
     * the sending; runReport prints a message and returns if it is still null.
     */
    private CobolReport report;
    private DataAccessObject dao;

    public static void main(String[] args){
        new Constants();

        // With no arguments, usage is printed and the process exits, so the args[0] read in the
        // switch is reached only when an argument exists.
        if (args.length == 0){
            printWelcomeMessage();
        }

        CobolReportWriter cobolReport = new CobolReportWriter();
        cobolReport.setDataAccessObject(new DataAccessObject());

        // An unrecognised affiliate reaches the default branch, which prints usage and exits the
        // process, so from main runReport never runs with a null report.
        switch (args[0].toLowerCase()){
            case CobolReportConstants.LIFEMILES:
                cobolReport.setCobolReport(new LifeMilesReport());
                break;

            case CobolReportConstants.QATAR_AIRWAYS:
                cobolReport.setCobolReport(new QatarReport());
                break;

            default:
                printWelcomeMessage();
                break;
        }

        LocalDate startDate = null;
        LocalDate endDate = null;
        // Dates are positional ISO values, e.g. 2015-12-31, so an end date can only be given after
        // a start date. A bad value throws DateTimeParseException here, outside runReport's catch,
        // so no failure mail is sent.
        if (args.length > 1) {
            startDate = LocalDate.parse(args[1], DateTimeFormatter.ISO_LOCAL_DATE);
        }
        if (args.length > 2){
            endDate = LocalDate.parse(args[2], DateTimeFormatter.ISO_LOCAL_DATE);
        }
        cobolReport.runReport(startDate, endDate);
    }

    public static void printWelcomeMessage(){
        System.out.println("Welcome to Jordan's Cobol report generating... thing!");
        System.out.println("Please use the following args to run:");
        System.out.println();
        System.out.println("Arg 1: affiliate. e.g. Lifemiles");
        System.out.println("Arg 2: Start date e.g. 2015-12-31");
        System.out.println("Arg 3: End date, e.g. 2015-12-31");
        System.out.println();
        System.out.println("The affiliate MUST be specified, or you'll just get this message.");
        System.out.println("The start and end date can be blank, which will run each report for its default period");
        System.out.println("If the start date is specified, the report will show data for that date to now");
        System.out.println("If the start and end dates are specified, the report will show data in between the start and end dates");
        System.out.println();
        System.out.println("Have fun! ^_^");

        System.exit(0);
    }

    /**
     * Failures inside the run are caught and mailed, so this method always returns normally and
     * the caller cannot tell success from failure.
     */
    public void runReport(LocalDate startDate, LocalDate endDate){
        try {
            DataObject dataObject;

            if (report == null) {
                System.out.println("No report was specified. Exiting.");
                return;
            }

            if (dao == null){
                System.out.println("No DAO was configured. Exiting.");
                return;
            }

            List<ResultObject> allRows;
            // With no start date, the report's default period is used and any end date passed is
            // ignored. With a start date only, the report receives a null end. With both dates,
            // the report receives the full range.
            if (startDate == null){
                dataObject = report.prepareDataObject();
            } else if (endDate == null){
                dataObject = report.prepareDataObject(startDate, null);
            } else {
                dataObject = report.prepareDataObject(startDate, endDate);
            }

            // Query errors are reported inside the DAO and passed on, so no file is built or sent.
            allRows = dao.runQuery(dataObject);

            ArrayList<String> allRecordsToWrite = new ArrayList<>();

            // A new unpacker is installed on each run before any of the generate calls.
            report.setReportFieldUnpacker(new ReportFieldUnpacker());

            // Produce the file header
            allRecordsToWrite.add(report.generateHeader());

            // Produce the body of the file
            allRecordsToWrite.addAll(report.generateDetail(allRows));

            // Produce the footer of the file
            allRecordsToWrite.add(report.generateFooter());

            // Create the file
            File f = report.generateFile(report.generateFileName(), allRecordsToWrite);
            // send takes a list, but here it always holds just the one generated file.
            ArrayList<File> fileArray = new ArrayList<>();
            fileArray.add(f);

            // Send file
            report.send(fileArray);

            // cleanUp runs only after send returns; if any earlier step throws, control jumps to
            // the catch and cleanUp is skipped.
            report.cleanUp();

        } catch (Exception e){
            // Produce email saying failure
            new Hale(EmailDestinations.APPSUPPORT, this.getClass().getName(), "runReport ("+report.getClass().getName()+")", "An unhandled and unexpected exception occurred while trying to generate this report.", e);
        }
    }

    /**
     * These setters are how main, or any other caller, injects the report and the DAO; runReport
     * checks both for null before doing anything.
     */
    public void setCobolReport(CobolReport report){
        this.report = report;
    }

    public void setDataAccessObject(DataAccessObject dao){
        this.dao = dao;
    }

}
