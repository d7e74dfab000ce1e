// Stand-in for the host platform's date column type (kd.bos), written from its callers.
package kd.bos.algo.datatype;

import java.util.Date;

import kd.bos.algo.DataType;

public class DateType extends DataType {
    private static final long serialVersionUID = 1L;

    public DateType() {
        super("Date", Date.class);
    }
}
