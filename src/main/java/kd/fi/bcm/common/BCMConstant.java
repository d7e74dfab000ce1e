package kd.fi.bcm.common;

import kd.bos.db.DBRoute;

/**
 * Constants of the application.
 */
public class BCMConstant {

    /** The database route of the application's tables. */
    public static final DBRoute DBROUTE = DBRoute.of("bcm");

    private BCMConstant() {
    }
}
