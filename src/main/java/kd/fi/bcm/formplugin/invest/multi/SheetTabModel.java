package kd.fi.bcm.formplugin.invest.multi;

import kd.bos.form.IPageCache;
import kd.fi.bcm.formplugin.report.multi.ReportTabModel;

/**
 * The spreadsheet of one paper tab, kept as a report tab's is, with the model and the name of the
 * paper (or of its template while there is no paper).
 */
public class SheetTabModel extends ReportTabModel {

    private static final long serialVersionUID = 1L;

    private Object modelid;

    private String name;

    public SheetTabModel(String tabKey, IPageCache pageCache) {
        super(tabKey, pageCache);
    }

    public Object getModelid() {
        return modelid;
    }

    public void setModelid(Object modelid) {
        this.modelid = modelid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
