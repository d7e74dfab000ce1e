/*
 * Holds the options a member picker is opened with. Model id and dimension number are fixed by the
 * constructor and have no setters. Every other option is a plain field that the caller sets before
 * handing the object over, and the setters store values as given with no checks or copies. Unset
 * options keep Java defaults, except includeRateCslScheme and multiSelect, which start as true.
 */
package kd.fi.bcm.formplugin.dimension.memberf7;

import java.util.Collection;
import java.util.List;

import kd.epm.epbs.common.member.f7.SelectedData;

/**
 * What the member picker (NewF7Utils) is opened with: model and dimension, the view, how members are shown, filtered, preselected and returned.
 */
public class BcmMemberF7Parameter {

    private final long modelId;

    private final String dimensionNumber;

    private String orderBy;

    private boolean showCustomProperty;

    /**
     * Zero unless setShowType is called.
     */
    private int showType;

    private boolean showView;

    private boolean enableView;

    /**
     * Starts as true, unlike the other flags, so a caller must call setIncludeRateCslScheme(false)
     * to turn it off.
     */
    private boolean includeRateCslScheme = true;

    /**
     * Boxed, so null means no view was given, which differs from an id of 0.
     */
    private Long viewId;

    private String returnClassName;

    /**
     * Stored by reference in setSelectIds, so later changes the caller makes to the collection
     * show through here.
     */
    private Collection<Long> selectIds;

    /**
     * Also kept by reference; it is independent of selectIds, and nothing here keeps the two in
     * step.
     */
    private List<SelectedData> selectedMembers;

    private boolean mustSelected;

    /**
     * Starts as true, so selection is multiple unless setMultiSelect(false) is called.
     */
    private boolean multiSelect = true;

    private boolean newReturn;

    private String customFilters;

    private String customCommFilters;

    /**
     * Neither argument is checked, so a null dimension number is stored as is.
     */
    public BcmMemberF7Parameter(long modelId, String dimensionNumber) {
        this.modelId = modelId;
        this.dimensionNumber = dimensionNumber;
    }

    public long getModelId() {
        return modelId;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public boolean getShowCustomProperty() {
        return showCustomProperty;
    }

    public void setShowCustomProperty(boolean showCustomProperty) {
        this.showCustomProperty = showCustomProperty;
    }

    public int getShowType() {
        return showType;
    }

    public void setShowType(int showType) {
        this.showType = showType;
    }

    public boolean getShowView() {
        return showView;
    }

    public void setShowView(boolean showView) {
        this.showView = showView;
    }

    public boolean getEnableView() {
        return enableView;
    }

    public void setEnableView(boolean enableView) {
        this.enableView = enableView;
    }

    public boolean getIncludeRateCslScheme() {
        return includeRateCslScheme;
    }

    public void setIncludeRateCslScheme(boolean includeRateCslScheme) {
        this.includeRateCslScheme = includeRateCslScheme;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public String getReturnClassName() {
        return returnClassName;
    }

    public void setReturnClassName(String returnClassName) {
        this.returnClassName = returnClassName;
    }

    public Collection<Long> getSelectIds() {
        return selectIds;
    }

    public void setSelectIds(Collection<Long> selectIds) {
        this.selectIds = selectIds;
    }

    public List<SelectedData> getSelectedMembers() {
        return selectedMembers;
    }

    public void setSelectedMembers(List<SelectedData> selectedMembers) {
        this.selectedMembers = selectedMembers;
    }

    public boolean getMustSelected() {
        return mustSelected;
    }

    public void setMustSelected(boolean mustSelected) {
        this.mustSelected = mustSelected;
    }

    public boolean getMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean getNewReturn() {
        return newReturn;
    }

    public void setNewReturn(boolean newReturn) {
        this.newReturn = newReturn;
    }

    public String getCustomFilters() {
        return customFilters;
    }

    public void setCustomFilters(String customFilters) {
        this.customFilters = customFilters;
    }

    public String getCustomCommFilters() {
        return customCommFilters;
    }

    public void setCustomCommFilters(String customCommFilters) {
        this.customCommFilters = customCommFilters;
    }
}
