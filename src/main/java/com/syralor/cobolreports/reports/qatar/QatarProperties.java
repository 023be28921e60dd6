package com.syralor.cobolreports.reports.qatar;

import com.syralor.cobolreports.reports.base.CobolReportConstants;
import com.syralor.cobolreports.reports.base.CobolReportProperties;

/**
 * Declaration order is the order of values(), which sets each field's position when positions come
 * from getAllValues.
 */
public enum QatarProperties implements CobolReportProperties {

    // Fixed, length 1
    RECORD_TYPE(CobolReportConstants.FIXED, 1),

    // All fields for a particular report. These are fixed, left or right constants which must be outputted to file.
    // Right, length 9
    PARTNER_ID(CobolReportConstants.RIGHT, 9),

    // Left, length of 9
    PRIVILEGE_CLUB_NUMBER(CobolReportConstants.LEFT, 9),

    // Fixed, length 8
    TRANSACTION_DATE(CobolReportConstants.FIXED, 8),

    // Left, length 10
    TRANSACTION_TYPE(CobolReportConstants.LEFT, 10),

    // Left, length 10
    MILEAGE_CODE(CobolReportConstants.LEFT, 10),

    // Left, length 14
    UNIQUE_PARTNER_TRANSACTION_CODE(CobolReportConstants.LEFT, 14),

    // Left, length 10
    TRANSACTION_LOCATION(CobolReportConstants.LEFT, 10),

    // Left, length 16
    FILLER(CobolReportConstants.LEFT, 16),

    // Right, length 2
    NUMBER_OF_UNITS(CobolReportConstants.RIGHT, 2),

    // Right, length 12
    MILEAGE_RATE(CobolReportConstants.RIGHT, 12),

    // Right, length 12
    TOTAL_SPEND(CobolReportConstants.RIGHT, 12),

    // Fixed, length 2
    CURRENCY_CODE(CobolReportConstants.FIXED, 2),

    // Left, 20 length. Name of the member.
    MEMBER_NAME(CobolReportConstants.LEFT, 20),

    // Right, 9 length. This is the miles recieved from a transaction.
    BASE_MILES_ISSUED(CobolReportConstants.RIGHT, 9),

    // Right, 9 length. This is the extra miles from a transaction.
    BONUS_MILES_ISSUED(CobolReportConstants.RIGHT, 9),

    // Fixed, length 9
    FOOTER_IDENTIFIER(CobolReportConstants.FIXED, 9);




    // Justification
    private int justification;


    // Length of the squence
    private int length;


    // Private constructor to ensure that it's fields can't be messed with.
    QatarProperties(int justification, int length) {
        // Justification must be one of the CobolReportConstants codes FIXED, LEFT or RIGHT.
        this.justification = justification;
        this.length = length;
    }

    // Default getter methods

    @Override
    public int getJustification() { return this.justification; }

    /**
     * The record width is the sum of its fields' lengths: header 1 + 9 = 10, footer 9.
     */
    @Override
    public int getLength() {
        return this.length;
    }

    /**
     * Returning values() makes the position of each constant its declaration index.
     */
    @Override
    public CobolReportProperties[] getAllValues() { return values(); }


    /**
     * The fields making up the header record, in order.
     */
    public static QatarProperties[] getHeaderArray() {
        // Positions come from this array's order, so RECORD_TYPE is written before PARTNER_ID.
        return new QatarProperties[]{
                RECORD_TYPE,
                PARTNER_ID
        };
    }

    /**
     * The fields making up a detail record, in order.
     */
    public static QatarProperties[] getDetailArray() {
        // Detail widths add up to 9+8+10+10+14+10+16+2+12+12+2+20+9+9 = 154 characters per line.
        return new QatarProperties[] {
                PRIVILEGE_CLUB_NUMBER,
                TRANSACTION_DATE,
                TRANSACTION_TYPE,
                MILEAGE_CODE,
                UNIQUE_PARTNER_TRANSACTION_CODE,
                TRANSACTION_LOCATION,
                FILLER,
                NUMBER_OF_UNITS,
                MILEAGE_RATE,
                TOTAL_SPEND,
                CURRENCY_CODE,
                MEMBER_NAME,
                BASE_MILES_ISSUED,
                BONUS_MILES_ISSUED
        };
    }


    /**
     * The fields making up the footer record, in order.
     */
    public static QatarProperties[] getFooterArray() {
        // A single fixed nine character field closes the file.
        return new QatarProperties[] {
                FOOTER_IDENTIFIER
        };
    }
}
