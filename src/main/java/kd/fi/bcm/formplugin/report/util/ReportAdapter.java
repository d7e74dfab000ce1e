package kd.fi.bcm.formplugin.report.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * Turns a template dimension and a chosen member row (id, number, name) into the sheet's
 * dimension carrying that one member, as the page and filter domains of a report keep it.
 */
public class ReportAdapter {

    private ReportAdapter() {
    }

    /**
     * The sheet dimension with the member by number and name.
     */
    public static IDimension DyMemberToFilterDim(Dimension dimension, DynamicObject member) {
        kd.fi.bcm.spread.model.Dimension dim = new kd.fi.bcm.spread.model.Dimension(dimension.getName(),
                dimension.getNumber(), dimension.getMemberEntityNumber());
        dim.setId(dimension.getId());
        String simpleName = member.containsProperty("simplename") ? member.getString("simplename") : member.getString("name");
        dim.addMember(new DimMember(member.getString("name"), member.getString("number"), simpleName, dim));
        return dim;
    }

    /**
     * As DyMemberToFilterDim, the member also carrying its id.
     */
    public static IDimension dyMemberToFilterDimHasId(Dimension dimension, DynamicObject member) {
        IDimension dim = DyMemberToFilterDim(dimension, member);
        IDimMember dimMember = dim.getMembers().get(0);
        dimMember.setId(member.getLong("id"));
        return dim;
    }
}
