// Stand-in for the host platform's client action helper (kd.bos), written from its callers.
package kd.bos.form;

import kd.bos.form.builder.ListRowStyleBuilder;

public class ClientActions {
    public static ListRowStyleBuilder createRowStyleBuilder() {
        return new ListRowStyleBuilder();
    }
}
