/*
 * Declares a public class that has no fields, constructors or methods yet.
 */
package com.syralor.cobolreports.reports.base;

public class CobolReader {

}
