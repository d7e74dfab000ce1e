package kd.fi.bcm.spread.domain.view.builder.analymodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The fields of an analysis area that meet in one cell: common, row and column fields, and
 * whether the rows or the columns float.
 */
public class CellField implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<CommonField> commonFields = new ArrayList<>(4);

    private final List<RowField> rowFields = new ArrayList<>(4);

    private final List<ColumnField> colFields = new ArrayList<>(4);

    private boolean rowFloat;

    private boolean colFloat;

    public List<CommonField> getCommonFields() {
        return commonFields;
    }

    public List<RowField> getRowFields() {
        return rowFields;
    }

    public List<ColumnField> getColFields() {
        return colFields;
    }

    /**
     * The field with the number (case ignored), common fields first, or null.
     */
    public AbstractField getField(String number) {
        List<AbstractField> all = new ArrayList<>(commonFields);
        all.addAll(rowFields);
        all.addAll(colFields);
        for (AbstractField field : all) {
            if (field.getNumber().equalsIgnoreCase(number)) {
                return field;
            }
        }
        return null;
    }

    /** Common, row and column fields. */
    public List<AbstractField> getAllFields() {
        List<AbstractField> all = new ArrayList<>(commonFields);
        all.addAll(rowFields);
        all.addAll(colFields);
        return all;
    }

    /** The fields shown in the cell. */
    public List<AbstractField> getShowFields() {
        List<AbstractField> shown = new ArrayList<>(4);
        for (AbstractField field : getAllFields()) {
            if (field.isShowField()) {
                shown.add(field);
            }
        }
        return shown;
    }

    /** A cell with no field at all. */
    public boolean isBlank() {
        return commonFields.isEmpty() && rowFields.isEmpty() && colFields.isEmpty();
    }

    public boolean isRowFloat() {
        return rowFloat;
    }

    public void setRowFloat(boolean rowFloat) {
        this.rowFloat = rowFloat;
    }

    public boolean isColFloat() {
        return colFloat;
    }

    public void setColFloat(boolean colFloat) {
        this.colFloat = colFloat;
    }
}
