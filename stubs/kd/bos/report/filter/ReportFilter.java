// Stand-in for the host platform's report filter panel (kd.bos), written from its callers.
package kd.bos.report.filter;

import kd.bos.form.control.Control;

public class ReportFilter extends Control {
    public void search() {
        show("search", "");
    }
}
