package com.syralor.cobolreports.reports.base;

/**
 * Justification codes FIXED, LEFT and RIGHT must stay distinct, as padData and validateData
 * compare them by value.
 */
public class CobolReportConstants {

    // Holds important constants that are often used across all COBOL reports.

    public static final String AFFILIATE_REPORTING_EMAIL = "partner-desk@mail.example";

    /***************         Justification and padding constants       ********************/

    public static final int FIXED = 0;

    /**
     * Left-justified values are padded with spaces on the right.
     */
    public static final int LEFT = 1;

    /**
     * Right-justified values are padded with zeros on the left.
     */
    public static final int RIGHT = 2;

    public static final String SPACE = " ";

    public static final String ZERO = "0";




    /***************         String Constants         ********************/

    public static final String LIFEMILES = "lifemiles";

    public static final String AIRMILES = "airmiles";

    public static final String QATAR_AIRWAYS = "qatar";

}
