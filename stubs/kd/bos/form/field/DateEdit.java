// Stand-in for the host platform's date edit (kd.bos), written from its callers.
package kd.bos.form.field;

import java.util.Date;

public class DateEdit extends FieldEdit {
    private Date minDate;

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }
}
