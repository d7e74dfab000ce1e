/*
 * Rejects rows whose import operation or member type the current dimension does not allow, reading
 * the entity name and import type from ImportContextHolder. The checks run in a fixed order, and
 * the first failure's message is returned. The entity tree accepts only NEW and OVERRIDE, and the
 * account root "Account" accepts only NEW. The change-type root "ChangeType" is refused whenever
 * the model has a change-type dimension, and share members are refused outside canAddShareDim.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * 判断按钮所提供的新增覆盖等操作是否可行
 *
 */
public class SupportValidator extends AbstractDimensionImportValidator {

    /**
     * Entity names of the dimensions in which shared members may be imported; the set cannot be
     * changed after it is built.
     */
    private static final Set<String> canAddShareDim = Collections.unmodifiableSet(Sets.newHashSet(
            "bcm_entitymembertree",//组织
            "bcm_accountmembertree",//科目
            "bcm_changetypemembertree",//变动
            "bcm_datasortmembertree",//数据类型
            "bcm_userdefinedmembertree"//自定义
            ));



    @Override
    public Optional<String> validate(ImportBillData billData) {
        DimensionImportContext context = ImportContextHolder.getImportContext();
        String dataNumber = billData.getData().getString("number");
        ImportOperateType importType = context.getImportType();
        // This check does not depend on the row, so in the entity tree every row fails under any
        // import type other than NEW or OVERRIDE.
        if("bcm_entitymembertree".equals(context.getEntityName()) && ImportOperateType.NEW != importType
                && ImportOperateType.OVERRIDE != importType){
            return Optional.of(ImportMsgUtils.orgOnlySupportNewAndOverride());//组织维度只支持新增、覆盖导入
        }
        // The root number is compared case-sensitively, so only an exact "Account" row is limited
        // to NEW.
        if (ImportOperateType.NEW != importType && "bcm_accountmembertree".equals(context.getEntityName())
                && "Account".equals(dataNumber)) {
            return Optional.of(ImportMsgUtils.rootNodeNotSupportOverrideImport());//科目根节点仅支持新增方式导入
        }
        // The model number is looked up from the id on each row. No import type is tested here, so
        // the "ChangeType" root is refused even for NEW.
        if ("bcm_changetypemembertree".equals(context.getEntityName()) &&
                MemberReader.isExistChangeTypeDimension(
                        MemberReader.findModelNumberById(getModelId()))
                && "ChangeType".equals(dataNumber)) {
            return Optional.of(ImportMsgUtils.rootNodeNotSupportOverrideImport());//变动类型根节点不支持导入
        }
        //校验当前维度是否支持共享成员
        boolean canShare = canAddShareDim.contains(context.getEntityName());
        if (!canShare){
            // Only rows that ImportHelper.isShareType marks as share members are refused; ordinary
            // members of these dimensions pass.
            if (ImportHelper.isShareType(billData.getData())){
                return Optional.of(ImportMsgUtils.curDimensionNotSupportShareMem());//当前维度不支持新增共享成员
            }
        }

        return Optional.empty();
    }
}
