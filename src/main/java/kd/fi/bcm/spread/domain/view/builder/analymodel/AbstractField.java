package kd.fi.bcm.spread.domain.view.builder.analymodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.fi.bcm.spread.model.DimMember;

/**
 * A field (dimension or measure) of an analysis area with what it is limited to: one member,
 * members with scopes, or conditions. A float field repeats its members along the area.
 */
public class AbstractField implements Serializable {

    private static final long serialVersionUID = 1L;

    /** the operator of the condition that asks for an empty value */
    public static final String BLANK_OP = "isnull";

    private final String number;

    private DimMember member;

    private List<FieldScopeInfo> fieldScopeInfos = new ArrayList<>(2);

    private List<RFilter> filters = new ArrayList<>(2);

    private boolean isFloat;

    private int offset;

    private int seq;

    private boolean showField = true;

    private String showConditons;

    public AbstractField(String number) {
        this.number = number;
    }

    protected AbstractField(String number, DimMember member) {
        this(number);
        this.member = member;
    }

    protected AbstractField(String number, List<FieldScopeInfo> scopes) {
        this(number);
        this.fieldScopeInfos = scopes;
    }

    protected AbstractField(String number, boolean isFloat, List<RFilter> filters) {
        this(number);
        this.isFloat = isFloat;
        this.filters = filters;
    }

    public String getNumber() {
        return number;
    }

    public DimMember getMember() {
        return member;
    }

    public List<FieldScopeInfo> getFieldScopeInfos() {
        return fieldScopeInfos;
    }

    public List<RFilter> getFilters() {
        return filters;
    }

    /**
     * Limits the field to an empty value: the member, scopes and conditions give way to one
     * "empty" condition.
     */
    public void setBlankFilter() {
        member = null;
        fieldScopeInfos = new ArrayList<>(0);
        RFilter blank = new RFilter();
        blank.setProp(number);
        blank.setOp(BLANK_OP);
        filters = new ArrayList<>(1);
        filters.add(blank);
        showConditons = null;
    }

    public boolean isFloat() {
        return isFloat;
    }

    public void setFloat(boolean isFloat) {
        this.isFloat = isFloat;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public boolean isShowField() {
        return showField;
    }

    public void setShowField(boolean showField) {
        this.showField = showField;
    }

    /**
     * The text showing what the field is limited to: the set text, else the member, the scoped
     * members or the conditions.
     */
    public String getShowConditons() {
        if (showConditons != null) {
            return showConditons;
        }
        if (member != null) {
            return member.getNumber();
        }
        if (!fieldScopeInfos.isEmpty()) {
            return fieldScopeInfos.stream().map(s -> s.getMember().getNumber()).collect(Collectors.joining(","));
        }
        return filters.stream().map(RFilter::toString).collect(Collectors.joining(" and "));
    }

    public void setShowConditons(String showConditons) {
        this.showConditons = showConditons;
    }
}
