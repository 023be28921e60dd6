package com.syralor.cobolreports.reports.qatar;

import com.jcraft.jsch.ProxyHTTP;
import com.syralor.cobolreports.dao.DataObject;
import com.syralor.cobolreports.dao.ResultObject;
import com.syralor.cobolreports.reports.base.CobolReport;
import com.syralor.cobolreports.reports.base.CobolReportConstants;
import com.syralor.cobolreports.reports.base.CobolReportElement;
import com.solverix.ftpreports.exceptions.EmailException;
import com.solverix.ftpreports.util.Constants;
import com.solverix.ftpreports.util.EmailSender;
import com.solverix.ftpreports.util.SFTPManager;

import java.io.File;
import java.sql.JDBCType;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

public class QatarReport extends CobolReport {

    // To define files from Qatar report visibly.
    private static final String RECORD_TYPE_HEADER = "H";
    /**
     * Zero-filled to "000000105" by the right justification of PARTNER_ID.
     */
    private static final String PARTNER_ID = "105";

    // A collection of static strings, which won't ever need to be changed.
    private static final String TRANSACTION_TYPE = "SYRALOR";

    private static final String MILEAGE_CODE = "SYRALOR";

    /**
     * Right-justified in a 12 character field, so it is written as "000000000.022".
     */
    private static final String MILEAGE_RATE = "0.022";

    private static final String CURRENCY_CODE = "US";

    private static final String FOOTER = "999999999";

    private static final String AFFILIATE_ID = "92258";

    /**
     * Miles are spend times 3, so a spend of 41.7 gives 125 miles.
     */
    private static final float MILES_PER_DOLLAR = 3;

    private static final String RESERVATION_NUMBER = "reserv_num";

    private static final String DATE_OF_BOOKING = "firstdate";

    private static final String LOYALTY_NUMBER = "bktidata";

    private static final String PICKUP_COUNTRY = "pickup_loc";

    private static final String AFFILIATE_MONEY_TAKEN = "car_price";

    private static final String FIRSTNAME = "firstname";
    private static final String SURNAME = "lastname";


    /**
     * The two placeholders take the from and to dates; both bounds are exclusive on drop_off_time.
     */
    private static String query =

                    "select distinct *" +

                    " from "+
                    "("+
                    " select"+
                    " b.reserv_num AS 'reserv_num',"+
                    " b.first_date AS 'firstdate',"+
                    " bkti.data AS 'bktidata',"+
                    " c.code AS 'pickup_loc',"+
                    " b.car_price*titan1.exchange_rate(b.reserv_num,b.version,'USD') AS 'car_price',"+
                    " CONVERT(CAST(CONVERT(b.firstname USING latin1) AS BINARY) USING utf8) AS 'firstname',"+
                    " CONVERT(CAST(CONVERT(b.lastname USING latin1) AS BINARY) USING utf8) 'lastname'"+

                    " from"+
                    " titan1.b"+
                    " left join titan1.b_key_target_info bkti on b.reserv_num = bkti.reserv_num"+
                    " left join titan1.d d on b.pick_up_loc = d.id"+
                    " left join titan1.location location on  d.location_id = location.id"+
                    " left join titan1.city city on location.city_id = city.id"+
                    " left join titan1.country_trans ct on city.country_id = ct.id"+
                    " left join titan1.countries c on ct.country = c.name"+
                    " where"+
                    // Cancelled bookings are excluded by their version.
                    " b.version not like '0%' and b.version not in ('Q', 'D') and"+
                    " b.affiliate_id = " + AFFILIATE_ID + " and"+
                    " b.drop_off_time > ? and"+
                    " b.drop_off_time < ?"+
                    " ) temp"+
                    " where pickup_loc is not null;";


    /**
     * Creates the report header.
     */
    @Override
    public String generateHeader() {

        // Initiate the header. First retrieve the array of all associated properties of a header.
        QatarProperties[] headerArray = QatarProperties.getHeaderArray();
        // A fresh key set is unpacked each call because pollFirst below removes keys from it.
        TreeSet<CobolReportElement> headerKeys = reportFieldUnpacker.unpack(headerArray);
        TreeMap<CobolReportElement, String> headerMap = new TreeMap<>();

        // Using the given data array, we detect the type of field, and push its new value to the map.
        for (int i = 0; i < headerArray.length; i++) {
            String value;
            switch (headerArray[i]) {
                case RECORD_TYPE:
                    value = RECORD_TYPE_HEADER;
                    break;
                case PARTNER_ID:
                    value = PARTNER_ID;
                    break;
                default:
                    value = "";
                    break;
            }
            // Keys are taken in position order, matching headerArray order, so each value lands in
            // its own field.
            headerMap.put(headerKeys.pollFirst(), value);
        }

        // The boolean result is ignored; values are padded in place when short.
        validateData(headerMap);

        // TreeMap values come out in key order, giving the fields left to right.
        return String.join("", headerMap.values());
    }


    /**
     * Creates one detail line per booking row. Rows that can't be converted are left out and reported together in a single Hale.
     *
     * @param allRows The booking rows returned by the report query.
     * @return The detail lines of the report, or null if no rows were given.
     */
    @Override
    public List<String> generateDetail(List<ResultObject> allRows) {

        // First, check to see if we have any data to be analysed.
        if (allRows == null) {
            // An empty list instead gives an empty result, not null.
            return null;
        }

        ArrayList<String> allReportLines = new ArrayList<>();

        // Only one Hale is thrown, listing every faulty record.
        ArrayList<String> failedLines = new ArrayList<>();


        // This all works per reservation number.
        for (ResultObject ro : allRows) {

            // 1) Create the TreeMap objects, and sort them ready for population.
            TreeMap<CobolReportElement, String> singleDataRow = new TreeMap<>();
            QatarProperties[] detailArray = QatarProperties.getDetailArray();
            // Built again per row because pollFirst below empties the set.
            TreeSet<CobolReportElement> detailKeys = reportFieldUnpacker.unpack(detailArray);


            // 2) First - retrieve the reservationID.
            String reservationNumber = ro.getValueFromColumnName(RESERVATION_NUMBER);

            try {

                // 3) Next, retrieve the members name.
                // A missing name part is left out rather than written as "null".
                String fullName = (StringUtils.defaultString(StringUtils.stripAccents(ro.getValueFromColumnName(FIRSTNAME))) + " " + StringUtils.defaultString(StringUtils.stripAccents(ro.getValueFromColumnName(SURNAME)))).trim();

                // The name can only be 20 characters! So cut down the name if required.
                if (fullName.length() > 20) {
                    // Cuts to 19 characters, and LEFT padding then brings the field back to 20.
                    fullName = fullName.substring(0, (20 - 1));
                }


                // 4) Retrieve the key_target_information string. The entire key can only be 9 characters in length.
                String loyaltyNumber = ro.getValueFromColumnName(LOYALTY_NUMBER);

                if (loyaltyNumber == null) {
                    loyaltyNumber = "";
                }

                // Values longer than the 9 character field are cut to their first 9 characters.
                if (!loyaltyNumber.isEmpty() && loyaltyNumber.length() > 9) {
                    loyaltyNumber = loyaltyNumber.substring(0, 9);
                }


                // 5) Check the date - it must be in YYYYMMDD. Since the sql code only sends over the stringified date,
                // we must remove the dashes (-).
                String date = ro.getValueFromColumnName(DATE_OF_BOOKING);
                int datePropertyLength = QatarProperties.TRANSACTION_DATE.getLength();

                // Dates longer than eight characters keep their first ten, such as "2024-01-15",
                // with dashes removed.
                if (date.length() > datePropertyLength) {
                    // Keep the date part and remove any dashes.
                    date = date.substring(0, (datePropertyLength + 2));
                    date = StringUtils.remove(date, '-');
                }


                // Retrieve the spend in dollars, and work out the miles from it.
                String totalSpend = ro.getValueFromColumnName(AFFILIATE_MONEY_TAKEN);
                // A null return means car_price could not be parsed as a float.
                String milesAccrued = getMilesAccrued(totalSpend);


                // A badly formatted 'car_price' field sends back a null value.
                if (milesAccrued == null) {

                    failedLines.add("The following record had issue calculating the number of miles accrued, and must be checked: " +
                            "reservation number: " + reservationNumber + " Loyalty Number: " + loyaltyNumber);

                } else {

                    // 6) Retrieve the pickup location
                    String location = ro.getValueFromColumnName(PICKUP_COUNTRY);

                    // Create the mandatory detail rows.
                    for (int i = 0; i < detailArray.length; i++) {

                        String value;

                        switch (detailArray[i]) {
                            case PRIVILEGE_CLUB_NUMBER:
                                value = loyaltyNumber;
                                break;
                            case TRANSACTION_DATE:
                                // The transaction date written is the day the report runs, not the
                                // booking date read above.
                                value = getFormattedDate(LocalDate.now());
                                break;
                            case TRANSACTION_TYPE:
                                value = TRANSACTION_TYPE;
                                break;
                            case MILEAGE_CODE:
                                value = MILEAGE_CODE;
                                break;
                            case UNIQUE_PARTNER_TRANSACTION_CODE:
                                value = reservationNumber;
                                break;
                            case TRANSACTION_LOCATION:
                                value = location;
                                break;
                            case MILEAGE_RATE:
                                value = MILEAGE_RATE;
                                break;
                            case TOTAL_SPEND:
                                value = totalSpend;
                                break;
                            case CURRENCY_CODE:
                                value = CURRENCY_CODE;
                                break;
                            case MEMBER_NAME:
                                value = fullName;
                                break;
                            case BASE_MILES_ISSUED:
                                value = milesAccrued;
                                break;
                            default:
                                value = "";
                                break;
                        }
                        // Fields with no case, FILLER, NUMBER_OF_UNITS and BONUS_MILES_ISSUED, get
                        // "" and are padded to spaces or zeros.
                        singleDataRow.put(detailKeys.pollFirst(), value);
                    }

                    // Check the field lengths of the row.
                    if (!validateData(singleDataRow)) {

                        // TOTAL_SPEND is the raw price text, so an amount longer than 12
                        // characters fails here.
                        failedLines.add("Record failed field length validation - reservation number: " + reservationNumber + " Loyalty Number: " + loyaltyNumber);

                    } else {
                        // A valid line is the fields joined in position order with no separator.
                        allReportLines.add(String.join("", singleDataRow.values()));

                    }
                }

            } catch (Exception e) {

                // Any exception, such as a null name or date, drops only this row and the rest
                // continue.
                failedLines.add("Record failed due to an Exception. This must be checked out - reservation number: " +
                        reservationNumber + ". The exception detail was " + e.getMessage());

                e.printStackTrace();
            }
        }

        // If we have any failed reservations, then throw an information
        if (!failedLines.isEmpty()) {

            // Every failed row goes into one Hale so the whole batch is reported at once.
            String info = "The following records were not included in the sent LifeMiles report. Please check these manually.\n\n";

            // Iterate over the list of incorrect records.
            for (String s : failedLines) {
                info = info + s + "\n\n";
            }

            // Passed a null exception since the failures were already gathered as text.
            throwHale("Qatar Report - Generate detail", info, null);
        }

        // Skipped rows are missing here, so the line count can be lower than the row count.
        return allReportLines;
    }




    /**
     * Creates the report footer.
     */
    @Override
    public String generateFooter() {

        // Pull all of the footer arrays into this object.
        QatarProperties[] footerArray = QatarProperties.getFooterArray();
        TreeSet<CobolReportElement> footerKeys = reportFieldUnpacker.unpack(footerArray);
        TreeMap<CobolReportElement, String> footerMap = new TreeMap<>();

        // Populate the footer map with the defaults.
        for (int i = 0; i < footerArray.length; i++) {

            String value;

            switch (footerArray[i]) {
                case FOOTER_IDENTIFIER:
                    value  = FOOTER;
                    break;
                default:
                    value = "";
                    break;

            }

            footerMap.put(footerKeys.pollFirst(), value);
        }

        // The footer constant is already nine characters, so it passes unchanged.
        validateData(footerMap);

        return String.join("", footerMap.values());
    }




    /**
     * Works out the whole miles earned for the given spend, or returns null if the spend can't be parsed.
     */
    public String getMilesAccrued(String moneyTaken) {

        Float f;

        // This is the Qatar car hire total spend.
        try {

            // A null or non-numeric spend makes parseFloat throw, giving null.
            f = Float.parseFloat(moneyTaken);

        } catch (Exception e) {
            return null;

        }

        // Fractions of miles can't be issued, so only the whole part is kept.
        f = (f * MILES_PER_DOLLAR);


        // intValue truncates toward zero, so 10.9 becomes "10" and a negative spend gives a
        // negative count.
        return "" + f.intValue();
    }





    /**
     * Prepares the query for the last month up to today.
     */
    @Override
    public DataObject prepareDataObject() {

        // Set the two dates for the query.
        LocalDate fromDate = LocalDate.now().minusMonths(1);

        // toDate - is optional, and will default to the current date.
        return prepareDataObject(fromDate, LocalDate.now());
    }


    /**
     * Prepares the query for the given dates, falling back to the defaults when they are missing.
     */
    @Override
    public DataObject prepareDataObject(LocalDate from, LocalDate to) {

        // A missing start date discards the given end date and uses the defaults.
        if (from == null) {
            return prepareDataObject();
        }

        // Set the data object.
        DataObject dataObject = new DataObject();

        // Set the query, once again this will be static.
        dataObject.setQuery(query);

        //'from' is non-null so now we can add those paraemters in.
        dataObject.addParameter(1, JDBCType.DATE, from.toString());


        // Likewise, the toDate can also be null; it then defaults to today.
        if (to == null) {
            // A null end date becomes today.
            to = LocalDate.now();
        }


        // Dates are passed as ISO text such as "2024-01-15".
        dataObject.addParameter(2, JDBCType.DATE, to.toString() );

        // Collect the dataobject to whatever sent it
        return dataObject;
    }




    /**
     * Builds the file name for today's date.
     *
     * @return A String filename.
     */
    @Override
    public String generateFileName() {

          // The file name uses the run date, so two runs on one day produce the same name.
          return generateFileName(LocalDate.now());
    }


    /**
     * This accepts a local date.
     *
     * @param date The date to put into the file name.
     * @return A String filename.
     */
    protected String generateFileName(LocalDate date) {
        // With a date of 2024-01-15 this gives "ACRU.RCCQTR_20240115.txt".
        return "ACRU.RCCQTR_" + getFormattedDate(date) + ".txt";
    }



    /**
     * Formats the date as YYYYMMDD.
     */
    protected String getFormattedDate(LocalDate date) {
        // LocalDate.toString gives ISO yyyy-MM-dd, so removing dashes leaves eight digits.
        return date.toString().replace("-", "");
    }




    /**
     * Sends the files via SFTP, and e-mails them instead if that fails.
     *
     * @param fileArray A File object array, which is to be sent with the same protocol.
     */
    @Override
    public void send(List<File> fileArray) {

        // Don't send while running in TEST!
        if (!Constants.SERVER_PROFILE.equalsIgnoreCase("Test")) {

            // Any exception during the transfer, including a bad port number, starts the e-mail
            // fallback.
            try {

                SFTPManager.transfer(
                        fileArray,
                        Constants.QATAR_HOST_IPADDRESS,
                        Constants.QATAR_HOST_PORT,
                        Constants.QATAR_HOST_USERNAME,
                        Constants.QATAR_HOST_PASSWORD,
                        Constants.QATAR_REQUEST_DIRECTORY,
                        new ProxyHTTP(Constants.SFTP_PROXY_IP, Constants.SFTP_PROXY_PORT)
                );

            } catch(Exception e) {

                // The transfer failed, so the reports are e-mailed instead.


                String subject = "FTP error - Qatar report";
                String body = "There was an error sending today's marketing report to Qatar Airways. \n" +
                        "The report was generated correctly, but there was an issue that prevented the report from being sent to Qatar.\n" +
                        "The complete reports are attached to this email for your reference.\n" +
                        "Web Integrations has been notified of this failure, please contact them as needed.\n";


                try {

                    // The same files are attached to the e-mail so the report still reaches
                    // someone.
                    EmailSender.send(CobolReportConstants.AFFILIATE_REPORTING_EMAIL, subject, body, fileArray);

                } catch (EmailException ee) {

                    // Raised only when both the transfer and the e-mail fail.
                    throwHale("Send", "The auto-FTP failed, and so did the auto-send to marketing. This needs to be checked out.", ee);

                }

            }

        }
    }




    /**
     * Nothing needs cleaning up for this report.
     */
    @Override
    public void cleanUp() {

    }

}
