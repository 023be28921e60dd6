package com.syralor.cobolreports.dao;

import java.sql.JDBCType;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class DataObject {

    private String query = "";
    /**
     * Types and values share one position key, so adding to an existing position replaces both.
     */
    private TreeMap<Integer, JDBCType> fields = new TreeMap<>();
    private TreeMap<Integer, String> parameters = new TreeMap<>();

    public void addParameter(int position, JDBCType field, String parameter){
        fields.put(position, field);
        parameters.put(position, parameter);
    }

    /**
     * Validates the number of arguments represent by the question marks in the query against the highest parameter position in the TreeMap
     *
     * @return boolean True if the highest field position == number of question marks (?)
     */
    public boolean validateArgs() {
        // validate Positions and number of question marks in the query?
        if(fields.isEmpty()) {
            // no fields so valid query?!
            return true;
        }
        int fieldsLength = fields.lastEntry().getKey();
        if ( StringUtils.countMatches(query, "?") == fieldsLength ) {
            return true;
        }
        return false;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public TreeMap getOrderedFields() {
        return fields;
    }

    public TreeMap getOrderedValues() {
        return parameters;
    }

    /**
     * Returns the highest position rather than the size, so a gap still counts: keys {1,3} give 3.
     */
    public int getNumberOfArgs() {
        if(fields.isEmpty()) {
            return 0;
        } else {
            return fields.lastKey();
        }
    }

    public JDBCType getFieldAt(int position) {
        return fields.get(position);
    }

    public String getValueAt(int position) {
        return parameters.get(position);
    }
}
