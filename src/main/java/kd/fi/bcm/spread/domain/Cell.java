package kd.fi.bcm.spread.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.analymodel.CellField;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.UserObject;

/**
 * One cell of a sheet: its place (row, column from 0), value, formula, and the user object with
 * the dimension members the cell stands for and the other facts screens put on it.
 */
public class Cell implements Serializable {

    private static final long serialVersionUID = 1L;

    private int row;

    private int col;

    private Object value;

    private String formula;

    private int cellId = -1;

    private boolean changeVal;

    private boolean mdDataDomain;

    private final UserObject userObject = new UserObject();

    private final List<IDimension> dimensions = new ArrayList<>(2);

    private Map<String, CellField> cellFields;

    private boolean hasReactMember;

    /** A cell not yet placed; setRowAndCol places it. */
    public Cell() {
    }

    public Cell(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public void setRowAndCol(int row, int col) {
        this.row = row;
        this.col = col;
    }

    /**
     * The position written the Excel way ("B3").
     */
    public String getExcelAxis() {
        return ExcelUtils.xy2Pos(col, row);
    }

    /**
     * The id the cell was given on its sheet, -1 before it has one.
     */
    public int getCellId() {
        return cellId;
    }

    public void setCellId(int cellId) {
        this.cellId = cellId;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Puts the value; true when it differs from the one held before, and the cell is then marked
     * changed (what a save writes).
     */
    public boolean setValue(Object value) {
        boolean changed = !Objects.equals(this.value, value);
        this.value = value;
        if (changed) {
            changeVal = true;
        }
        return changed;
    }

    public Variant getVariant() {
        return new Variant(value);
    }

    public boolean isNullValue() {
        return value == null || "".equals(value);
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public boolean hasFormula() {
        return formula != null && !formula.isEmpty();
    }

    public boolean isChangeVal() {
        return changeVal;
    }

    public void setChangeVal(boolean changeVal) {
        this.changeVal = changeVal;
    }

    /**
     * Whether the cell shows a value of the model's cube.
     */
    public boolean isMdDataDomain() {
        return mdDataDomain;
    }

    public void setMdDataDomain(boolean mdDataDomain) {
        this.mdDataDomain = mdDataDomain;
    }

    public UserObject getUserObject() {
        return userObject;
    }

    public Object getUserObject(String key) {
        return userObject.get(key);
    }

    /**
     * The value kept under the key, or the default when there is none.
     */
    public Object getUserObject(String key, Object defaultValue) {
        Object v = userObject.get(key);
        return v == null ? defaultValue : v;
    }

    public void setUserObject(String key, Object v) {
        userObject.put(key, v);
    }

    public void removeUserObject(String key) {
        userObject.remove(key);
    }

    public void clearAllUserObject() {
        userObject.clear();
    }

    /**
     * The column of an extension area the cell belongs to ("ext_col"), "" for none.
     */
    public String getEXTColNumber() {
        Object v = userObject.get("ext_col");
        return v == null ? "" : v.toString();
    }

    /** The extension column of the cell, as getEXTColNumber. */
    public String getEXTUserObject() {
        return getEXTColNumber();
    }

    /** The names of the cell's members (displayDimMsg with the default pattern). */
    public String displayDimMsg() {
        return displayDimMsg(0);
    }

    /**
     * The id of the extension data row the cell shows ("extrowpkid").
     */
    public Long getEXTROWPKID() {
        Object v = userObject.get("extrowpkid");
        if (v == null || v.toString().isEmpty()) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
    }

    /**
     * The data the cell holds.
     */
    public CellData getCellData() {
        return new CellData(getVariant());
    }

    /**
     * The number format the sheet on the page shows the cell with ("cellstyle"), null when none.
     */
    public Object getCellFormatter() {
        return userObject.get("cellstyle");
    }

    public List<IDimMember> getMemberFromUserObject() {
        return userObject.getMemberFromUserObject();
    }

    public List<IDimMember> getNotNullMemberUserObject() {
        List<IDimMember> members = new ArrayList<>(getMemberFromUserObject());
        members.removeIf(Objects::isNull);
        return members;
    }

    /**
     * The member the cell stands for in the dimension, or null.
     */
    public DimMember getMemb4UserObject(String dimNumber) {
        for (IDimMember m : getMemberFromUserObject()) {
            if (m != null && m.getDimension() != null && dimNumber.equals(m.getDimension().getNumber())) {
                return (DimMember) m;
            }
        }
        return null;
    }

    /**
     * Dimension number to the number of the member the cell stands for in it.
     */
    public Map<String, String> getMemberFromUserObjectDimNumbers() {
        Map<String, String> numbers = new HashMap<>(8);
        for (IDimMember m : getMemberFromUserObject()) {
            if (m != null && m.getDimension() != null) {
                numbers.put(m.getDimension().getNumber(), m.getNumber());
            }
        }
        return numbers;
    }

    public void clearMembersOfUserObject() {
        userObject.remove(UserObject.MEMBERS);
    }

    public void addDim2UserObject(IDimMember member) {
        getMemberFromUserObject().add(member);
    }

    public void addDims2UserObject(List<? extends IDimMember> members) {
        getMemberFromUserObject().addAll(members);
    }

    /**
     * Puts the member in place of the member of its dimension, or adds it.
     */
    public void replaceDims2UserObject(IDimMember member) {
        List<IDimMember> members = getMemberFromUserObject();
        String dim = member.getDimension() == null ? null : member.getDimension().getNumber();
        for (int i = 0; i < members.size(); i++) {
            IDimMember m = members.get(i);
            if (m != null && m.getDimension() != null && Objects.equals(m.getDimension().getNumber(), dim)) {
                members.set(i, member);
                return;
            }
        }
        members.add(member);
    }

    public void replaceDims2UserObject(List<? extends IDimMember> members) {
        members.forEach(this::replaceDims2UserObject);
    }

    public boolean isMembUserObjContainMember(IDimMember member) {
        return getMemberFromUserObject().contains(member);
    }

    public boolean isMembUserObjContainMember(List<? extends IDimMember> members) {
        return getMemberFromUserObject().containsAll(members);
    }

    /**
     * Whether the cell shows a member of a floating line ("floatmember").
     */
    public boolean isFloatMember() {
        return Boolean.TRUE.equals(userObject.get("floatmember"));
    }

    /**
     * Whether the cell is locked ("locked").
     */
    public boolean isLock() {
        return Boolean.TRUE.equals(userObject.get("locked"));
    }

    /**
     * Whether a member of the cell is a system variable resolved at run time.
     */
    public boolean hasReactMember() {
        return hasReactMember;
    }

    public void setHasReactMember(boolean hasReactMember) {
        this.hasReactMember = hasReactMember;
    }

    public List<IDimension> getDimensions() {
        return dimensions;
    }

    public IDimension getDimension(int index) {
        return dimensions.get(index);
    }

    public void addDimension(IDimension dimension) {
        dimensions.add(dimension);
    }

    /**
     * The fields of an analysis area that meet in this cell.
     */
    public CellField getCellField(PositionInfo pos) {
        if (cellFields == null) {
            cellFields = new HashMap<>(2);
        }
        return cellFields.computeIfAbsent(pos.getAreaRange(), k -> new CellField());
    }

    public void setCellField(PositionInfo pos, CellField field) {
        if (cellFields == null) {
            cellFields = new HashMap<>(2);
        }
        cellFields.put(pos.getAreaRange(), field);
    }

    public void clear() {
        value = null;
        formula = null;
        changeVal = false;
        userObject.clear();
    }

    @Override
    public String toString() {
        return getExcelAxis() + "=" + value;
    }

    /**
     * The text of the cell's members by a display pattern given as its ordinal plus one (1 name,
     * 2 number, 3 number and name, 4 simple name; 0 name); several members are joined by a space.
     */
    public String displayDimMsg(int pattern) {
        StringBuilder sb = new StringBuilder();
        for (IDimMember m : getNotNullMemberUserObject()) {
            String text;
            switch (pattern) {
                case 2:
                    text = m.getNumber();
                    break;
                case 3:
                    text = m.getNumber() + "|" + m.getName();
                    break;
                case 4:
                    text = m.getSimpleName() == null || m.getSimpleName().isEmpty() ? m.getName() : m.getSimpleName();
                    break;
                default:
                    text = m.getName();
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(text);
        }
        return sb.toString();
    }
}
