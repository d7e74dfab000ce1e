// Stand-in for the host platform's date property (kd.bos), written from its callers.
package kd.bos.entity.property;

import java.util.Date;

public class DateTimeProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public DateTimeProp() {
        setPropertyType(Date.class);
        setDefaultValue(null);
    }
}
