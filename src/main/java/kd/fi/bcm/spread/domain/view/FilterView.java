package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.bcm.spread.domain.Domain;
import kd.fi.bcm.spread.domain.FilterDimDomain;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.RCFilterDimDomian;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.UserObject;

/**
 * The dimensions that hold for a whole sheet: view point, page and filter.
 */
public class FilterView implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ViewPointDimDomain viewPointDomain;

    private final PageDimDomain pageDomain;

    private final FilterDimDomain filterDomain;

    public FilterView(ViewPointDimDomain viewPointDomain, PageDimDomain pageDomain) {
        this(viewPointDomain, pageDomain, new FilterDimDomain());
    }

    public FilterView(ViewPointDimDomain viewPointDomain, PageDimDomain pageDomain, FilterDimDomain filterDomain) {
        this.viewPointDomain = viewPointDomain;
        this.pageDomain = pageDomain;
        this.filterDomain = filterDomain;
    }

    public ViewPointDimDomain getViewPointDomain() {
        return viewPointDomain;
    }

    public PageDimDomain getPageDomain() {
        return pageDomain;
    }

    public FilterDimDomain getFilterDomain() {
        return filterDomain;
    }

    /**
     * The number of the member of a dimension that holds for the whole sheet (view point, page or
     * filter), or null.
     */
    public String getDimMember(String dimNumber) {
        IDimMember member = getCommonMember(dimNumber);
        return member == null ? null : member.getNumber();
    }

    private IDimMember getCommonMember(String dimNumber) {
        for (Domain domain : new Domain[] {viewPointDomain, pageDomain, filterDomain}) {
            if (domain == null) {
                continue;
            }
            for (IDimension dim : domain.getDimensions()) {
                if (dim.getNumber().equals(dimNumber) && !dim.getMembers().isEmpty()) {
                    return dim.getMembers().get(0);
                }
            }
        }
        return null;
    }

    public boolean isInCommonFilter(String dimNumber) {
        return getDimMember(dimNumber) != null;
    }

    public boolean isDimInCommonFilter(String dimNumber) {
        return isInCommonFilter(dimNumber);
    }

    public String getCommonFilterNum(String dimNumber) {
        return getDimMember(dimNumber);
    }

    /**
     * The id of the member fixed for the whole sheet; 0 for a member given by its number only (callers then find it
     * by number), null when the sheet fixes no member of the dimension.
     */
    public Long getCommonFilterId(String dimNumber) {
        IDimMember member = getCommonMember(dimNumber);
        return member == null ? null : member.getId() == null ? Long.valueOf(0L) : member.getId();
    }

    /**
     * Dimension number to member number for every dimension that holds for the whole sheet.
     */
    public Map<String, String> getCommonFilterDim2MembNums() {
        return dim2MembNums(viewPointDomain, pageDomain, filterDomain);
    }

    /**
     * Dimension number to member number for the dimensions of the page and the filter (not the view
     * point).
     */
    public Map<String, String> getPageFilterDim2MembNums() {
        return dim2MembNums(pageDomain, filterDomain);
    }

    /** Dimension number to the number of its first member, over the given domains (the first one naming a dimension holds). */
    private static Map<String, String> dim2MembNums(Domain... domains) {
        Map<String, String> numbers = new LinkedHashMap<>(8);
        for (Domain domain : domains) {
            if (domain == null) {
                continue;
            }
            for (IDimension dim : domain.getDimensions()) {
                if (!dim.getMembers().isEmpty()) {
                    numbers.putIfAbsent(dim.getNumber(), dim.getMembers().get(0).getNumber());
                }
            }
        }
        return numbers;
    }

    /**
     * Sets the page dimension to the given one (with its chosen member).
     */
    public void changePageDim(IDimension dimension) {
        pageDomain.replaceDimension(dimension);
    }

    /**
     * Sets the filter dimension to the given one (with its member); the cells of the sheet that
     * stand for a member of that dimension take the new member.
     */
    public void changeFilterDim(IDimension dimension, SpreadManager sm) {
        filterDomain.replaceDimension(dimension);
        if (dimension.getMembers().isEmpty()) {
            return;
        }
        IDimMember member = dimension.getMembers().get(0);
        sm.getEffectiveSheet().iteratorCells(cell -> {
            if (cell.getUserObject().containsKey(UserObject.MEMBERS) && cell.getMemberFromUserObject().stream()
                    .anyMatch(m -> m != null && m.getDimension() != null && dimension.getNumber().equals(m.getDimension().getNumber()))) {
                cell.replaceDims2UserObject(member);
            }
        });
    }

    /** The row/column filter of a float, or null. */
    private RCFilterDimDomian rcFilterDimDomian;

    /** Whether some member of the sheet is redirected to a fixed member (my-company redirect). */
    private boolean hasReactFixMember;

    public RCFilterDimDomian getRcFilterDimDomian() {
        return rcFilterDimDomian;
    }

    public void setRcFilterDimDomian(RCFilterDimDomian rcFilterDimDomian) {
        this.rcFilterDimDomian = rcFilterDimDomian;
    }

    public boolean isExitRCFilterDimDomian() {
        return rcFilterDimDomian != null && rcFilterDimDomian.getCurBaseInfo() != null;
    }

    public boolean isHasReactFixMember() {
        return hasReactFixMember;
    }

    public void setHasReactFixMember(boolean hasReactFixMember) {
        this.hasReactFixMember = hasReactFixMember;
    }
}
