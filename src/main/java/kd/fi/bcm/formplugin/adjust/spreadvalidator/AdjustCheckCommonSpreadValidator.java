/*
 * Validates an adjustment entry before a tempsave, save, submit, audit, back, ratify or cancel
 * operation. It works on the entry's stored record and the spreadsheet model. beforeValidate maps
 * the operation key to a target status and loads the stored record, and dealValidate then runs
 * four checks in a fixed order, stopping at the first that fails. The checks are status
 * transition, name and number, sheet content with share and sort restrictions, and linked-source
 * audit state. Each failing check adds one sheet-level error, with row -1, and returns false.
 */
package kd.fi.bcm.formplugin.adjust.spreadvalidator;

import java.util.Arrays;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.QFBuilder;

public class AdjustCheckCommonSpreadValidator extends AbstractSpreadValidator {

    /**
     * Target status of the requested operation; it stays null for operation keys that are not
     * listed in beforeValidate.
     */
    private RptAdjustStatusEnum rptAdjustStatusEnum;
    /**
     * Stored record of the entry being edited, loaded once per validation; checkLinked may replace
     * it with the linked source entry.
     */
    private DynamicObject adjust;


    @Override
    protected void beforeValidate() {
        switch (getOperationKey()) {
            case "btn_tempsave":
                rptAdjustStatusEnum = RptAdjustStatusEnum.TEMPSAVE;
                break;

            case "btn_save":
                rptAdjustStatusEnum = RptAdjustStatusEnum.SAVE;
                break;

            case "btn_submit":
                rptAdjustStatusEnum = RptAdjustStatusEnum.COMMIT;
                break;

            case "btn_audit":
                rptAdjustStatusEnum = RptAdjustStatusEnum.AUDIT;
                break;

            case "btn_back":
                rptAdjustStatusEnum = RptAdjustStatusEnum.BACK;
                break;

            case "btn_ratify":
                rptAdjustStatusEnum = RptAdjustStatusEnum.RATIFY;
                break;

            case "btn_cancel_submit":
                rptAdjustStatusEnum = RptAdjustStatusEnum.CANCEL_COMMIT;
                break;

            case "btn_cancel_ratify":
                rptAdjustStatusEnum = RptAdjustStatusEnum.CANCEL_RATIFY;
                break;
            default:

                break;
        }

        // Loads the stored record through the cache by the model's id; a null result means the
        // entry has no stored record, which checkStatus treats as allowed.
        adjust = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(getAdjustModel().getId()), "bcm_rptadjust");
    }

    @Override
    protected void dealValidate() {
        // 依次校验，前一项不通过则不再继续
        boolean boolan = checkStatus() && checkNameAndNumber() && checkCommon() && checkLinked();
    }


    /**
     * Checks that the sheet has content and that shared or sorted entries are not edited; returns
     * true when none of these rules is broken.
     */
    private boolean checkCommon() {
        // A max row count below 2 is treated as an empty entry, so at least two rows must exist
        // before any operation.
        if (getEffectiveSheet().getMaxRowCount() < 2) {
            addErrorMessage(-1, ResManager.loadKDString("分录不存在，禁止操作。", "AdjustCheckCommonSpreadValidator_0",
                    "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        // Only a tempsave requires at least one Entity member among the spread dimension members.
        if (RptAdjustStatusEnum.TEMPSAVE == rptAdjustStatusEnum) {
            Set<Long> entitySet = getSpreadMemIdSetByDimNumFromCache("Entity");
            if (entitySet.isEmpty()) {
                addErrorMessage(-1, ResManager.loadKDString("请至少输入一家组织。", "AdjustCheckCommonSpreadValidator_1",
                        "fi-bcm-formplugin", new Object[0]));
                return false;
            }
        }

        // Every operation except back is refused for shared or shared-linkage entries, and for a
        // linked page after a debit/credit sort flag was set in the context.
        if (RptAdjustStatusEnum.BACK != rptAdjustStatusEnum) {
            if (ElimHeaderSourceEnum.SHARE.getValue().equals(getAdjustModel().getEntrySource())
                    || ElimHeaderSourceEnum.SHARE_LINKAGE.getValue().equals(getAdjustModel().getEntrySource())) {
                addErrorMessage(-1, ResManager.loadKDString("共享类型的分录不能单独保存或者提交。",
                        "AdjustCheckCommonSpreadValidator_2",
                        "fi-bcm-formplugin", new Object[0]));
                return false;
            }

            if (isLinkPage() && getCtx().getProperty("sortFlag") != null) {
                addErrorMessage(-1, ResManager.loadKDString("借贷排序后，需刷新或重新打开后编辑。",
                        "AdjustCheckCommonSpreadValidator_3", "fi-bcm-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }


    /**
     * Passes only when the requested status is one of canOpEnum; otherwise it reports the stored
     * status text and the requested operation text.
     */
    private boolean validateStatus(RptAdjustStatusEnum... canOpEnum) {
        if (!Arrays.stream(canOpEnum).anyMatch(e -> e == rptAdjustStatusEnum)) {
            addErrorMessage(-1,
                    String.format(ResManager.loadKDString("当前分录是%1$s状态,不可执行%2$s操作。", "AdjustCheckCommonSpreadValidator_4",
                            "fi-bcm-formplugin", new Object[0]),
                            RptAdjustStatusEnum.getStatusEnumBy(adjust.getString("status")).text(),
                            rptAdjustStatusEnum.text()));
            return false;
        }
        return true;
    }

    /**
     * Allowed transitions depend on the stored status. For example, a stored SAVE status with
     * btn_audit gives AUDIT, which is not in {SAVE, TEMPSAVE, COMMIT}, so the check fails with a
     * status error.
     */
    private boolean checkStatus() {
        // No stored record means any operation passes this check.
        if (adjust == null) {
            return true;
        }
        String status = adjust.getString("status");
        if (RptAdjustStatusEnum.TEMPSAVE.status().equals(status)) {
            return validateStatus(RptAdjustStatusEnum.SAVE, RptAdjustStatusEnum.TEMPSAVE);
        } else if (RptAdjustStatusEnum.SAVE.status().equals(status) || RptAdjustStatusEnum.BACK.status().equals(status)) {
            return validateStatus(RptAdjustStatusEnum.SAVE, RptAdjustStatusEnum.TEMPSAVE, RptAdjustStatusEnum.COMMIT);
        } else if (RptAdjustStatusEnum.COMMIT.status().equals(status)) {
            // For a submitted entry, only ratify is allowed when isHwApp holds; otherwise only
            // audit or back is allowed.
            return ConfigServiceHelper.isHwApp() ? validateStatus(RptAdjustStatusEnum.RATIFY)
                    : validateStatus(RptAdjustStatusEnum.AUDIT, RptAdjustStatusEnum.BACK);
        } else if (RptAdjustStatusEnum.RATIFY.status().equals(status)) {
            return validateStatus(RptAdjustStatusEnum.AUDIT, RptAdjustStatusEnum.CANCEL_RATIFY);
        } else if (RptAdjustStatusEnum.AUDIT.status().equals(status)) {
            return validateStatus(RptAdjustStatusEnum.BACK);
        } else if (RptAdjustStatusEnum.CANCEL_COMMIT.status().equals(status)) {
            return validateStatus(RptAdjustStatusEnum.COMMIT);
        } else if (RptAdjustStatusEnum.CANCEL_RATIFY.status().equals(status)) {
            return validateStatus(RptAdjustStatusEnum.RATIFY);
        }
        // An unrecognized stored status fails without adding a message, which still stops the
        // remaining checks.
        return false;
    }

    /**
     * On a linked page, the save, audit or submit of a linkage entry requires its source entry to
     * be audited.
     */
    private boolean checkLinked() {
        if (adjust != null && isLinkPage()) {
            boolean isLinkageHeader = adjust.getString("entrysource").equals(ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue()) || adjust.getString("entrysource").equals(ElimHeaderSourceEnum.SHARE_LINKAGE.getValue());
            if (isLinkageHeader) {
                // For linkage headers, the entry is replaced by its source record, queried with
                // only number, name and status, and the audit test below then applies to that
                // source.
                long linkAdjustId = adjust.getLong("linkagelinksource");
                adjust = QueryServiceHelper.queryOne("bcm_rptadjust", "number,name,status", new QFBuilder("id", "=", linkAdjustId).toArray());
            }
            // A missing source record counts as not audited.
            boolean isAudit = adjust != null && adjust.getString("status").equals(RptAdjustStatusEnum.AUDIT.status());
            if (!isAudit) {
                addErrorMessage(-1, ResManager.loadKDString("拆分状态下联动分录保存、审核或者提交都需要源分录为审核状态。", "AdjustCheckCommonSpreadValidator_5", "fi-bcm-formplugin", new Object[0]));
                return false;
            }
        }

        return true;
    }

    /**
     * A missing context flag is read as false; otherwise the stored value is cast to Boolean.
     */
    private boolean isLinkPage() {
        return getCtx().getProperty("isLinkPage") == null ? Boolean.FALSE : (Boolean) getCtx().getProperty("isLinkPage");
    }

    /**
     * Name and number rules apply only to tempsave and save; every other operation passes straight
     * through.
     */
    private boolean checkNameAndNumber() {
        if (RptAdjustStatusEnum.TEMPSAVE != rptAdjustStatusEnum && RptAdjustStatusEnum.SAVE != rptAdjustStatusEnum) {
            return true;
        }

        if (StringUtils.isEmpty(getAdjustModel().getName())) {
            addErrorMessage(-1, ResManager.loadKDString("名称不能为空。", "AdjustCheckCommonSpreadValidator_7",
                    "fi-bcm-formplugin", new Object[0]));
            return false;
        }

        String updateNumber = getAdjustModel().getNumber();
        if (StringUtils.isEmpty(updateNumber)) {
            addErrorMessage(-1, ResManager.loadKDString("编码不能为空。", "AdjustCheckCommonSpreadValidator_8",
                    "fi-bcm-formplugin", new Object[0]));
            return false;
        }

        // The number must also pass BCMNumberRule's format check before it is tested for
        // uniqueness.
        if (!BCMNumberRule.checkNumber(updateNumber)) {
            addErrorMessage(-1,
                    ResManager.loadKDString(
                            "模板编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。",
                            "AdjustCheckCommonSpreadValidator_10", "fi-bcm-formplugin", new Object[0]));
            return false;
        }

        // Uniqueness is checked through AdjustmentServiceHelper, which receives the model itself
        // along with the number.
        if (AdjustmentServiceHelper.adjustNumberIsExist(getAdjustModel(), getAdjustModel().getNumber())) {
            addErrorMessage(-1, ResManager.loadKDString("“编码”已存在。", "AdjustCheckCommonSpreadValidator_9",
                    "fi-bcm-formplugin", new Object[0]));
            return false;
        }

        return true;
    }

    @Override
    protected String getValidatorKey() {
        return null;
    }
}
