package kd.fi.bcm.common;

/**
 * Separators of the texts the project builds from member numbers, e.g. a cell's member
 * combination "Account:A01#Entity:B".
 */
public final class SystemSeparatorChar {

    /** between a dimension number and its member number */
    public static final String COLON_SPLIT = ":";

    /** between two "dimension:member" pairs */
    public static final String S_SPLIT = "#";

    private SystemSeparatorChar() {
    }
}
