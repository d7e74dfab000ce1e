package kd.fi.bcm.formplugin.batch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * Fills an entry of a page with many rows at once: one new row per data item, its fields taken in
 * order from the values the mapper gives for the item (an item given no values gets no row).
 */
public class BatchInsertService<T> {

    private final String entryKey;

    private final String[] fields;

    public BatchInsertService(String entryKey, String... fields) {
        this.entryKey = entryKey;
        this.fields = fields;
    }

    public void batchCreateNewEntryRow(IFormView view, Collection<T> datas, Function<T, Object[]> rowMapper) {
        if (datas == null || datas.isEmpty()) {
            return;
        }
        // an item the mapper gives no values for (an empty array) gets no row
        List<Object[]> rowValues = new ArrayList<>(datas.size());
        for (T data : datas) {
            Object[] values = rowMapper.apply(data);
            if (values != null && values.length > 0) {
                rowValues.add(values);
            }
        }
        if (rowValues.isEmpty()) {
            return;
        }
        IDataModel model = view.getModel();
        model.beginInit();
        try {
            int[] rows = model.batchCreateNewEntryRow(entryKey, rowValues.size());
            int index = 0;
            for (Object[] values : rowValues) {
                for (int i = 0; i < fields.length && i < values.length; i++) {
                    model.setValue(fields[i], values[i], rows[index]);
                }
                index++;
            }
        } finally {
            model.endInit();
        }
        view.updateView(entryKey);
    }
}
