package com.syralor.cobolreports.reports.base;

/**
 * Implementations give each field a justification code and a fixed output length.
 */
public interface CobolReportProperties {

    // Justification - this literally is the alignment of the field, sensitive data fields will be align to the 'left'.
    int getJustification();

    // Length - every field is associated to a length. This will make sure that all data sent is of the appropriate length.
    int getLength();

    /**
     * Positions are worked out from the order of this array, so its order must match the record
     * layout.
     */
    CobolReportProperties[] getAllValues();

}
