package kd.fi.bcm.business.olap;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * The org members of a sheet opened on a main org: an org below the main org keeps its data as it stands under
 * the main org ("main_org"), any other org under its own merge parent ("parent_son").
 */
public class OrgRelaMembSupplier implements IRelaMembSupplier<String, String> {

    private final long _mainOrgId;
    private final String _mainOrgNumber;
    private final long _modelId;

    public OrgRelaMembSupplier(long mainOrgId, String mainOrgNumber, long modelId) {
        this._mainOrgId = mainOrgId;
        this._mainOrgNumber = mainOrgNumber;
        this._modelId = modelId;
    }

    public long get_mainOrgId() {
        return _mainOrgId;
    }

    public String get_mainOrgNumber() {
        return _mainOrgNumber;
    }

    public long get_modelId() {
        return _modelId;
    }

    @Override
    public String access(String orgNumber) {
        if (orgNumber == null || orgNumber.contains("_")) {
            return orgNumber;
        }
        IDNumberTreeNode org = MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(_modelId), orgNumber);
        if (org == null) {
            return orgNumber;
        }
        if (org.getParent() != null && org.getParent().getNumber().equals(_mainOrgNumber)) {
            return _mainOrgNumber + "_" + orgNumber;
        }
        return org.getVirtualEntity();
    }
}
