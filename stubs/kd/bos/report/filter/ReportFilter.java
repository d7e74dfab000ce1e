// Stand-in for the host platform's report filter panel (kd.bos): a search runs the report's data plugin.
package kd.bos.report.filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.AbstractFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportFilter extends Control {
    /**
     * The report runs: beforeQuery on the report plugins, the data plugin named by the layout
     * ("reportDataPlugin") queries, the rows are shown, then afterQuery.
     */
    /** A multi-select field's value as a filter: the chosen base data themselves, not the field's rows. */
    private static DynamicObjectCollection baseData(DynamicObjectCollection rows) {
        DynamicObjectCollection chosen = new DynamicObjectCollection();
        for (DynamicObject row : rows) {
            Object b = row.get("fbasedataid");
            if (b instanceof DynamicObject) {
                chosen.add((DynamicObject) b);
            }
        }
        return chosen;
    }

    public void search() {
        List<AbstractReportFormPlugin> plugins = new ArrayList<>();
        for (IFormPlugin p : view.getService(FormViewPluginProxy.class).getPlugIns()) {
            if (p instanceof AbstractReportFormPlugin) {
                plugins.add((AbstractReportFormPlugin) p);
            }
        }
        ReportQueryParam param = plugins.isEmpty() ? new ReportQueryParam() : plugins.get(0).getQueryParam();
        if (plugins.isEmpty()) {
            // no report form plugin fills the query: the filter panel's fields (the screen's head fields) are the
            // filter, and the screen's custom parameters go along as the query's custom parameters
            IDataModel model = view.getModel();
            for (IDataEntityProperty p : model.getDataEntityType().getProperties()) {
                Object value = p instanceof EntryProp || "id".equals(p.getName()) || standin.RefIdProperty.is(p)
                        ? null : model.getValue(p.getName());
                // a field left empty is no filter
                if (value != null && !"".equals(value) && !(value instanceof Collection && ((Collection<?>) value).isEmpty())) {
                    param.getFilter().addFilterItem(p.getName(), p instanceof MulBasedataProp
                            ? baseData((DynamicObjectCollection) value) : value);
                }
            }
            view.getFormShowParameter().getCustomParams().forEach(param.getCustomParam()::putIfAbsent);
        }
        plugins.forEach(p -> p.beforeQuery(param));
        String cls = view instanceof AbstractFormView ? ((AbstractFormView) view).getLayout().setting("reportDataPlugin") : null;
        if (cls == null) {
            show("search", "no report data plugin in the layout");
            return;
        }
        try {
            AbstractReportListDataPlugin data = (AbstractReportListDataPlugin) Class.forName(cls).getDeclaredConstructor().newInstance();
            data.setQueryParam(param);
            // a batched report: the keys queryBatchBy hands back are queried as one batch
            DataSet batch = data.queryBatchBy(param);
            if (batch != null) {
                List<Row> keys = param.byBatchInfo().getCurrentBatchRows();
                keys.clear();
                for (Row r : batch) {
                    keys.add(r);
                }
            }
            List<String> rows = new ArrayList<>();
            try (DataSet ds = data.query(param, null)) {
                String[] names = ds.getRowMeta().getFieldNames();
                for (Row r : ds) {
                    StringBuilder line = new StringBuilder();
                    for (String n : names) {
                        line.append(line.length() == 0 ? "" : ", ").append(n).append('=').append(r.get(n));
                    }
                    rows.add(line.toString());
                }
            }
            show("rows", rows.size());
            rows.forEach(r -> show("row", r));
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException("report query failed: " + e, e);
        }
        plugins.forEach(p -> p.afterQuery(param));
    }
}
