package kd.fi.bcm.formplugin.adjust.spreadvalidator;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.common.cache.BcmThreadCache;

/**
 * The data permission check of the entry's lines: the user needs write permission (for a change)
 * or at least read permission (for a check) on each member of a line, and on the entry's scenario.
 */
public class AdjustCheckDimMemberPermSpreadValidator extends AbstractSpreadValidator {

    private final boolean needWrite;

    /** Dimensions (by number) whose members are not checked. */
    private final Set<String> noCheckDims;

    public AdjustCheckDimMemberPermSpreadValidator(boolean needWrite) {
        this.needWrite = needWrite;
        this.noCheckDims = Collections.emptySet();
    }

    /** The write permission check (a change) of every dimension but those given. */
    public AdjustCheckDimMemberPermSpreadValidator(Set<String> noCheckDims) {
        this.needWrite = true;
        this.noCheckDims = noCheckDims;
    }

    @Override
    protected void beforeValidate() {
    }

    @Override
    protected void dealValidate() {
        PermissionService perm = PermissionServiceImpl.getInstance(getAdjustModel().getModelId());
        check(perm, -1, "Scenario", getAdjustModel().getScenarioId());
        iterator(row -> {
            for (Map.Entry<String, Long> member : getRowDimDataFromCache(row).entrySet()) {
                check(perm, row, "bcm_mergenode".equals(member.getKey()) ? "Entity" : member.getKey(), member.getValue());
            }
        });
    }

    private void check(PermissionService perm, int row, String dimNumber, long memberId) {
        if (noCheckDims.contains(dimNumber)) {
            return;
        }
        Dimension dim = getSctx().getDimensionByNumber(dimNumber);
        if (dim == null) {
            return;
        }
        boolean allowed = needWrite ? perm.hasWritePerm(dim.getId(), memberId) : perm.hasWriteOrReadPerm(dim.getId(), memberId);
        if (!allowed) {
            addErrorMessage(row, String.format(ResManager.loadKDString("没有维度“%1$s”成员“%2$s”的%3$s权限。", "AdjustCheckDimMemberPermSpreadValidator_0",
                    "fi-bcm-formplugin"), dim.getName(), BcmThreadCache.findNodeById(getModelNum(), dimNumber, memberId).getNumber(),
                    needWrite ? ResManager.loadKDString("写", "AdjustCheckDimMemberPermSpreadValidator_1", "fi-bcm-formplugin")
                            : ResManager.loadKDString("读", "AdjustCheckDimMemberPermSpreadValidator_2", "fi-bcm-formplugin")));
        }
    }

    @Override
    protected String getValidatorKey() {
        return "AdjustCheckDimMemberPermSpreadValidator" + needWrite + (noCheckDims.isEmpty() ? "" : noCheckDims.toString());
    }
}
