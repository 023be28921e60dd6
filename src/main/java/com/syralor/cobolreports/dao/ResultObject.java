package com.syralor.cobolreports.dao;

import java.util.TreeMap;

public class ResultObject {

    /**
     * Both maps are keyed by column position, so the name and value for a column share the same
     * key.
     */
    private TreeMap<Integer, String> columns = new TreeMap<>();
    private TreeMap<Integer, String> values = new TreeMap<>();

    /**
     * Add a column and value to the result object
     *
     * @param position Column position
     * @param columnName Column name or label
     * @param value Value in that field
     */
    public void addParameter(int position, String columnName, String value){
        columns.put(position, columnName);
        values.put(position, value);
    }

    /**
     * Get a sorted map of the columns
     *
     * @return TreeMap
     */
    public TreeMap getOrderedFields() {
        return columns;
    }

    /**
     * Get a sorted map of the values
     *
     * @return TreeMap
     */
    public TreeMap getOrderedValues() {
        return values;
    }

    /**
     * Gets the number of columns in this resultset
     *
     * @return integer
     */
    public int getNumberOfArgs() {
        if(columns.isEmpty()) {
            return 0;
        } else {
            return columns.lastKey();
        }
    }

    /**
     * Get the column at this position
     *
     * @return String
     */
    public String getColumnNameAt(int position) {
        return columns.get(position);
    }

    /**
     * Get the value at this position
     *
     * @return String
     */
    public String getValueAt(int position) {
        return values.get(position);
    }

    /**
     * Gets the value of the field with the corresponding name
     *
     * @return String
     */
    public String getValueFromColumnName(String columnName) {
        for (int i = 1; i <= columns.size(); i++){
            if (columns.get(i).equalsIgnoreCase(columnName)){
                return values.get(i);
            }
        }
        return "";
    }
}
