/*
 * Describes a list for an F7 picker: the column descriptors, the three columns that give each
 * row's id, name and number, and a two-dimensional array of row values.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.List;

/**
 * A dynamic F7 list for the Excel add-in: the columns, the id/name/number columns and the rows in column order.
 */
public class DynamicListF7Model {

    private List<FieldProp> heads;

    private FieldProp idField;

    private FieldProp nameField;

    private FieldProp numberField;

    /**
     * The array is kept and returned without copying, so writes made through the getter's result
     * change this model. It is null until setDatas is called.
     */
    private Object[][] datas;

    public List<FieldProp> getHeads() {
        return heads;
    }

    public void setHeads(List<FieldProp> heads) {
        this.heads = heads;
    }

    public FieldProp getIdField() {
        return idField;
    }

    public void setIdField(FieldProp idField) {
        this.idField = idField;
    }

    public FieldProp getNameField() {
        return nameField;
    }

    public void setNameField(FieldProp nameField) {
        this.nameField = nameField;
    }

    public FieldProp getNumberField() {
        return numberField;
    }

    public void setNumberField(FieldProp numberField) {
        this.numberField = numberField;
    }

    public Object[][] getDatas() {
        return datas;
    }

    public void setDatas(Object[][] datas) {
        this.datas = datas;
    }
}
