package com.syralor.cobolreports.reports.base;

import java.util.TreeSet;

/**
 * Turns property arrays into position-ordered elements used as map keys by the reports.
 */
public class ReportFieldUnpacker {



    /**
     * Takes in all values of a particular enumerator, and then unpacks them to a cre list.
     *
     * @param properties A list of all values
     * @return A list of all unpacked elements.
     */
    public TreeSet<CobolReportElement> unpack(CobolReportProperties[] properties) {

        // Iterate over all unpacked elements from a particular field.
        TreeSet<CobolReportElement> creList = new TreeSet<CobolReportElement>();


        // Iterate over the array for unpacking.
        for (CobolReportProperties property : properties) {

            // Create the new object
            CobolReportElement cre = new CobolReportElement(property.getJustification(), property.getLength(), getPosition(property, properties));


            // Add the element to the list.
            creList.add(cre);
        }

        // Finally, return the creList which is now populated with all values.
        return creList;
    }


    /**
     * Returns the position of the property among all values of its own type.
     */
    public int getPosition(CobolReportProperties property) {
        // Uses the full value list, so positions can differ from those given by unpack on a
        // sub-array.
        return getPosition(property, property.getAllValues());
    }


    /**
     * Custom method into position which accepts a variable number of properties as the second argument. This makes for a more tidy approach
     * to the individual arrays of the enum, and saves having to create enums for constants or Maps.
     *
     * @param property The property that's being requested.
     * @param propertyArray A variable array of properties.
     * @return An integer position of this field, or -1 if it isn't present.
     */
    // Private - this should only be used from within this object.
    private int getPosition(CobolReportProperties property, CobolReportProperties... propertyArray) {

        // From all of the parameters
        int i = 0;

        // A null or empty array gives -1.
        if (propertyArray != null && propertyArray.length > 0) {


            // Iterate over each individual value of this enum.
            for (CobolReportProperties lmpValue : propertyArray) {

                // Check if this value is equal to the value passed in.
                if (property.equals(lmpValue)) {
                    // Positions are zero-based indexes within the given array; only the first
                    // match is used.
                    return i;
                }
                i++;
            }
        }
        // Final fall-through case. Outcome should never run.
        return -1;
    }
}
