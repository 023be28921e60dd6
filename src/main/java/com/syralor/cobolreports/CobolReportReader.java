/*
 * Downloads a LifeMiles answer file over SFTP and hands it to LifeMilesReader for processing. main
 * takes the affiliate as the first argument and an optional ISO date as the second, then calls
 * readReport. readReport picks the file named for that date, or for today, from the response
 * directory, going through an HTTP proxy. Host, port, credentials, directory and proxy all come
 * from static Constants fields.
 */
package com.syralor.cobolreports;

import com.jcraft.jsch.ProxyHTTP;
import com.syralor.cobolreports.reports.LifeMiles.LifeMilesReader;
import com.syralor.cobolreports.reports.base.CobolReportConstants;
import com.solverix.ftpreports.util.Constants;
import com.solverix.ftpreports.util.SFTPManager;

import java.io.File;
import java.time.LocalDate;

public class CobolReportReader {

    public static void main(String[] args) {
        new Constants();

        // printWelcomeMessage ends with System.exit(0), so with no arguments the process stops
        // here and args[0] below is never read on an empty array.
        if (args.length == 0) {
            printWelcomeMessage();
        }

        LocalDate reportDate = null;
        // The date argument is optional and must be ISO form, e.g. 2015-12-31; a malformed value
        // throws DateTimeParseException out of main. Arguments after the second are ignored.
        if (args.length > 1){
            reportDate = LocalDate.parse(args[1]);
        }

        CobolReportReader reportReader = new CobolReportReader();
        reportReader.readReport(args[0], reportDate);
    }

    public static void printWelcomeMessage(){
        System.out.println("Welcome to Jordan's Cobol report reading... thing!");
        System.out.println("Please use the following args to run:");
        System.out.println();
        System.out.println("Arg 1: affiliate. e.g. Lifemiles");
        System.out.println("Arg 2 -> n: The date the report was generates (also part of the filename) e.g. 2015-12-31");
        System.out.println();
        System.out.println("The affiliate MUST be specified, or you'll just get this message.");
        System.out.println("If the date is specified, the answer file for that date will be read");
        System.out.println("If the date is not specified, the default behaviour is to read the last generated answer file");
        System.out.println();
        System.out.println("Have fun! ^_^");

        System.exit(0);
    }

    public void readReport(String affiliate, LocalDate date){
        // Lowercasing lets "LifeMiles" or "LIFEMILES" match; any other affiliate falls through and
        // nothing is read.
        if (affiliate.toLowerCase().equals(CobolReportConstants.LIFEMILES)){
            LifeMilesReader lmr = new LifeMilesReader();

            // A missing date becomes today. The date picks that day's answer file,
            // ACRE<yyyyMMdd>_ANS.TXT.
            if (date == null){
                // For a date of 2015-12-31, toString gives "2015-12-31" and removing the dashes
                // requests ACRE20151231_ANS.TXT.
                date = LocalDate.now();
            }

            // Only the first retrieved file is processed. An empty result throws
            // IndexOutOfBoundsException.
            File responseFile = SFTPManager.retrieve(Constants.LIFEMILES_HOST_IPADDRESS, Constants.LIFEMILES_HOST_PORT, Constants.LIFEMILES_HOST_USERNAME, Constants.LIFEMILES_HOST_PASSWORD, Constants.LIFEMILES_RESPONSE_DIRECTORY, new ProxyHTTP(Constants.SFTP_PROXY_IP, Constants.SFTP_PROXY_PORT), "ACRE" + date.toString().replace("-", "") + "_ANS.TXT").get(0);
            lmr.processAnswerFile(responseFile);
        }
    }
}
