/*
 * Blocks deleting organisation members when any id in the context's full member-id list is the org
 * of a check-formula setting in the same model; members of any other tree always pass.
 */
package kd.fi.bcm.formplugin.dimension.deletemember.validator;

import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;

/**
 * @Description 组织被勾稽公式引用校验
 */
public class ChkCheckValidator extends AbstractDeleteMemberValidator {

    public ChkCheckValidator(DelMembContext ctx) {
        super(ctx);
    }

    @Override
    Optional<String> validate() {
        if("bcm_entitymembertree".equals(ctx.getEntityId())) {
            Long modelId = ctx.getModelId();
            QFilter qf = new QFilter("model", "=", modelId);
            //勾稽设置
            qf.and("org", "in", ctx.getAllMemberIds());
            // exists stops at the first matching row, so one reference or many give the same
            // single message.
            if(QueryServiceHelper.exists( "bcm_chkformulasetting", qf.toArray() ) ){
                return Optional.of(ResManager.loadKDString("成员或者下级成员被勾稽设置创建组织引用，删除失败。" ,
                        "ChkCheckValidator_1", "fi-bcm-formplugin",  new Object[0]));
            }
        }
        return Optional.empty();
    }

}
