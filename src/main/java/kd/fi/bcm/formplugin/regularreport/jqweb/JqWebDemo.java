/*
 * Declares an empty public class with no fields, methods or behavior of its own.
 */
package kd.fi.bcm.formplugin.regularreport.jqweb;

public class JqWebDemo {
}
