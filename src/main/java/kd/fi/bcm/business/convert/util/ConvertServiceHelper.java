package kd.fi.bcm.business.convert.util;

import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * The currency conversion paths of the orgs.
 */
public class ConvertServiceHelper {

    private ConvertServiceHelper() {
    }

    /**
     * The conversion path (currency member id, number) of the fixed item's org: its own currency
     * first, then the target, which is the PC currency when one is given, else the parent's
     * currency. Empty when the org has no target or the target is its own currency.
     */
    public static PairList<Long, String> getOrgConvertPath(FixedItem fixedItem, String pcCurrencyNumber) {
        PairList<Long, String> path = new PairList<>();
        String modelNumber = fixedItem.getModelNum();
        IDNumberTreeNode org = MemberReader.findEntityMemberById(modelNumber, fixedItem.getOrgId());
        String target = pcCurrencyNumber;
        if (target == null || target.isEmpty()) {
            IDNumberTreeNode parent = org.getParent();
            target = parent == null ? null : parent.getCurrency();
        }
        if (target == null || target.isEmpty() || target.equals(org.getCurrency())) {
            return path;
        }
        IDNumberTreeNode source = MemberReader.findCurrencyMemberByNum(modelNumber, org.getCurrency());
        IDNumberTreeNode dest = MemberReader.findCurrencyMemberByNum(modelNumber, target);
        return path.addPair(source.getId(), source.getNumber()).addPair(dest.getId(), dest.getNumber());
    }
}
