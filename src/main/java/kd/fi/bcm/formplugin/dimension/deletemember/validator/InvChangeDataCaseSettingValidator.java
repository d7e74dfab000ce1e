/*
 * Blocks deleting members used by organisation-change data handling. It first checks case entries
 * whose single-map rows name the context's dimension and any of its member ids. Then, only when
 * the dimension number is Entity, it checks records whose org or target org is one of those ids.
 * Either hit returns its own localized message; otherwise the result is empty.
 */
package kd.fi.bcm.formplugin.dimension.deletemember.validator;

import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;

/**
 * @Description 组织变动数据处理模板及记录引用校验
 */
public class InvChangeDataCaseSettingValidator extends AbstractDeleteMemberValidator {

    public InvChangeDataCaseSettingValidator(DelMembContext ctx) {
        super(ctx);
    }

    @Override
    Optional<String> validate(){
        Long modelId = ctx.getModelId();
        Long dimensionId = ctx.getDimensionId();
        List<Long> memberIds = ctx.getAllMemberIds();
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId)
                .and("issinglemapentry.dimid", "=", dimensionId)
                .and("issinglemapentry.membid", "in", memberIds);
        if(QueryServiceHelper.exists( "bcm_invchangecaseentry", qfBuilder.toArray() ) ){
            return Optional.of(ResManager.loadKDString("成员或者下级成员被组织变动数据处理模板引用，删除失败。" ,
                    "InvChangeDataCaseSettingValidator_1", "fi-bcm-formplugin",  new Object[0]));
        }

        if ("Entity".equals(ctx.getDimensionNum())) {
            qfBuilder = new QFBuilder("model", "=", modelId)
                    .and(new QFilter("org", "in", memberIds).or("tarorg", "in", memberIds));
            if(QueryServiceHelper.exists( "bcm_invcasepagedim", qfBuilder.toArray() ) ){
                return Optional.of(ResManager.loadKDString("成员或者下级成员被组织变动数据处理记录引用，删除失败。" ,
                        "InvChangeDataCaseSettingValidator_2", "fi-bcm-formplugin",  new Object[0]));
            }
        }
        return Optional.empty();
    }
}
