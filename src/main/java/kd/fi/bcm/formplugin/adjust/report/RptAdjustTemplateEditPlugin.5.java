package kd.fi.bcm.formplugin.adjust.report;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ArrayListMultimap;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.inputReader.DimMemberNode;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDimMemValidator;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.Permission.UserTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.adjust.servicehelper.AdjustModelBuildServiceHelper;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.model.IDimension;
import kd.sdk.epm.cm.adjust.model.node.SimpleDimMemberNode;

public class RptAdjustTemplateEditPlugin extends AbstractAdjustBasePlugin
        implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle, MainPage {

    /**
     * Returns true for a model administrator. It returns false if the template catalog is in the
     * "1" or "2" permission lists. It returns true if the template has no permission class, and
     * otherwise true only when the data permission equals "3".
     */
    private boolean getAdjustPermClassStyle() {
        // 模型管理员
        boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(getModelId());
        if (modelManage) {
            return true;
        }

        // 无权限的模板不允许编辑
        ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_papertemplatecatalog",
                String.valueOf(getModelId()), String.valueOf(getUserId()));
        List<Long> noPermIds = map.get("1");
        if (!CollectionUtils.isEmpty(noPermIds) && noPermIds.contains(getRptAdjustTemplateModel().getTemplateCatalog().getId())) {
            return false;
        }

        // 只读权限无法保存模板
        List<Long> readOnlyIds = map.get("2");
        if (!CollectionUtils.isEmpty(readOnlyIds) && readOnlyIds.contains(getRptAdjustTemplateModel().getTemplateCatalog().getId())) {
            return false;
        }

        if (getRptAdjustTemplateModel().getPermClass() == null) {
            return true;
        }

        String permission = PermClassEntityHelper.getDataPermission(RequestContext.get().getUserId(), UserTypeEnum.USER.getIndex(),
                ((JSONObject) getRptAdjustTemplateModel().getPermClass()).getString("id"),
                String.valueOf(getModelId()));

        return "3".equals(permission);
    }

    /**
     * These dimensions are exempt from the common-dimension permission check in
     * checkCommDimDataPermStyle.
     */
    public static final Set<String> noCheckDimSet = Collections.unmodifiableSet(new HashSet<String>() {
        private static final long serialVersionUID = 1L;

        {
            add("Year");
            add("Period");
            add("Scenario");
            add("Entity");
        }
    });

    /**
     * A new template, or a model administrator, gets READWRITE. Everyone else gets the most
     * restrictive of the common-dimension and per-row member permissions, and numeric columns on
     * rows with a no-permission member are masked.
     */
    private void refreshAdjustDataPermStyle() {
        if (isAddNew()) {
            setDataPerm(PermEnum.READWRITE.getValue());
            return;
        }

        // 模型管理员
        boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(getModelId());
        if (modelManage) {
            setDataPerm(PermEnum.READWRITE.getValue());
        } else {
            // 成员控管
            Set<Integer> bigicmalColSet = getBigicmalColSet();
            int comPerm = checkCommDimDataPermStyle();
            int spreadPerm = PermEnum.READWRITE.getValue();
            List<SpreadDimensionEntry> spreadDims = getRptAdjustTemplateModel().getSpreadDimensionEntries();
            int maxRow = getEffectiveSheet().getMaxRowCount();
            // Rows start at 1, so row 0 is never checked or masked. Empty rows are skipped.
            for (int row = 1; row <= maxRow; row++) {
                if (isEmptyRow(row)) {
                    continue;
                }
                int finalRow = row;
                // Entity must be filtered out here because checkCellPerm returns true for Entity
                // whatever permission is asked for, so leaving it in would mask every row.
                if (comPerm == PermEnum.NOPERM.getValue() || spreadDims.stream().filter(dim -> !"Entity".equals(dim.getDimension().getNumber()))
                        .anyMatch(dim -> checkCellPerm(finalRow, dim.getDimension().getNumber(), PermEnum.NOPERM))) {
                    // 用星号遮盖该行的数值列
                    for (int col : bigicmalColSet) {
                        // The formula is cleared before the mask text is written, so the cell
                        // holds only the asterisks.
                        getAdjustSheetHandler().setFormula(row, col, null);
                        getAdjustSheetHandler().setCellValue(row, col,
                                "********************************************************************************", true);
                    }
                    spreadPerm = PermEnum.NOPERM.getValue();
                } else {
                    // The downgrade to READONLY happens only while the result is still READWRITE,
                    // so a NOPERM set by an earlier row is never weakened by a later row.
                    if (spreadPerm == PermEnum.READWRITE.getValue()
                            && spreadDims.stream().filter(dim -> !"Entity".equals(dim.getDimension().getNumber()))
                            .anyMatch(dim -> checkCellPerm(finalRow, dim.getDimension().getNumber(), PermEnum.READONLY))) {
                        spreadPerm = PermEnum.READONLY.getValue();
                    }
                }
            }

            // The two results are merged by taking the larger value, which relies on PermEnum
            // values growing as access narrows: READWRITE is the start, and NOPERM must outrank
            // READONLY.
            setDataPerm(Math.max(comPerm, spreadPerm));
        }

    }

    private boolean checkCellPerm(int row, String dimNum, PermEnum targetEnum) {
        // Entity short-circuits to true for any target permission. Otherwise the member id is read
        // from the cell's "membid" user object in the column mapped to this dimension.
        return ("Entity".equals(dimNum) || targetEnum.getValue() == AdjustmentServiceHelper
                .getDimensionNoPermAndRead(
                        getModelId(), LongUtil.toLong(getEffectiveSheet().getCell(row, createOrGetIndexMap().get(dimNum)).getUserObject("membid")),
                        dimNum));
    }

    private Set<Integer> getBigicmalColSet() {
        return createOrGetIndexMap().entrySet().parallelStream()
                .filter(indexEntry -> AdjustmentServiceHelper.isBigicmalCol(indexEntry.getKey()))
                .map(indexEntry -> indexEntry.getValue())
                .collect(Collectors.toSet());
    }

    /**
     * Dimensions in noCheckDimSet and dimensions with no member chosen are skipped. With no
     * checked dimension, the result is READWRITE.
     */
    private int checkCommDimDataPermStyle() {
        // AtomicInteger is used only because the forEach lambda cannot reassign a local.
        AtomicInteger perm = new AtomicInteger(PermEnum.READWRITE.getValue());
        getRptAdjustTemplateModel().getCommDimensionEntries().forEach(com -> {
            if (!noCheckDimSet.contains(com.getDimension().getNumber())
                    && com.getMember() != null) {
                int dimPerm = AdjustmentServiceHelper.getDimensionNoPermAndRead(getModelId(), com.getMember().getId(),
                        com.getDimension().getNumber());
                if (PermEnum.NOPERM.getValue() == dimPerm) {
                    // A member with no permission stays selected by id, but its number and name
                    // show as "***" in the F7 field.
                    DynamicObject memberDyna = BusinessDataServiceHelper.newDynamicObject((com.getDimension().getMemberEntityNumber()));
                    memberDyna.set("id", Long.valueOf(com.getMember().getId()));
                    memberDyna.set("number", "***");
                    memberDyna.set("name", "***");
                    getModel().setValue(sugarF7Key(com.getDimension().getMemberEntityNumber(), com.getDimension().getNumber()), memberDyna);
                }
                perm.set(Math.max(perm.get(), dimPerm));
            }
        });
        return perm.get();
    }

    @Override
    protected String sugarF7Key(String memberEntityNumber, String dimNumber) {
        // Locale.ENGLISH keeps the lowercasing independent of the server locale. For example,
        // "Abc_Member" and "Account" give "abc_member_account".
        return (memberEntityNumber + '_' + dimNumber).toLowerCase(Locale.ENGLISH);
    }

    private String unpackEntityNumber(String f7Key) {
        // The split is at the last underscore because entity numbers may contain underscores:
        // "abc_member_account" gives "abc_member". This assumes the dimension part has none, and
        // the result is lowercased.
        return f7Key.substring(0, f7Key.lastIndexOf('_'));
    }

    protected void handleDimCellValueStyle(Cell cell, DimMemberNode memberNode) {
        IDimension dim = this.getHeader(cell.getCol()).getDimension(0);
        kd.fi.bcm.business.template.model.Dimension dimCopy = new kd.fi.bcm.business.template.model.Dimension();
        dimCopy.setName(dim.getName());
        dimCopy.setNumber(dim.getNumber());
        dimCopy.setShortNumber(dim.getUqCode());
        dimCopy.setMemberEntityNumber(DimensionServiceHelper.getDimMembEntityNumByDimNum(dim.getNumber()));
        String number = (String) cell.getUserObject("membnumber");
        AdjustModelBuildServiceHelper.setDimensionCellValue(getModelId(), this.getAdjustSheetHandler(), cell.getRow(), cell.getCol(), dimCopy,
                memberNode.getId());
        // If the first write left no member id (-1 default) but the cell carries a member number,
        // the member is looked up by number and written again. The display text is then always set
        // to the node's text.
        if ((Long) cell.getUserObject("membid", -1L) == -1 && !StringUtils.isEmpty(number)) {
            IDNumberTreeNode node = MemberReader
                    .findMemberByNumber(MemberReader.findModelNumberById(getModelId()), dim.getNumber(), number);
            if (node != IDNumberTreeNode.NotFoundTreeNode) {
                AdjustModelBuildServiceHelper.setDimensionCellValue(getModelId(), this.getAdjustSheetHandler(), cell.getRow(), cell.getCol(),
                        dimCopy, node.getId());
            }
        }
        this.getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), memberNode.toString());
    }

    /**
     * Returns null for empty input without a message. Every other rejection records a message
     * against the row first. Checks run in this order: resolve, redirect, drop label members,
     * MyCompany variables, write permission, then per-dimension rules.
     */
    private DimMemberNode resolveMemberMsgByInput(Object input, String dimNumber, int row) {
        if (input == null || StringUtils.isEmpty(input.toString())) {
            return null;
        }
        Set<DimMemberNode> dimMemSet = getInputMemberReader().resolveDimMemInputValue(dimNumber, input);
        if (dimMemSet == null || dimMemSet.isEmpty()) {
            getErrorCatcher().collectMsg(row, String.format(
                    ResManager.loadKDString("%1$s 下的维度成员 %2$s 无法解析。", "RptAdjustTemplateEditPlugin_17", "fi-bcm-formplugin"),
                    dimNumber, input));
            return null;
        }
        List<DimMemberNode> nodes = dimMemSet.stream().map(e -> e.getRedirectMemberNode(getModelId(), dimNumber))
                .collect(Collectors.toList());
        // The first resolved node is kept before filtering so the error messages below can still
        // name a member after the list is emptied.
        DimMemberNode dimmember = nodes.get(0);
        nodes = nodes.stream().filter(member -> checkDimMemberStoragetype(dimNumber, member.getNumber()))
                .collect(Collectors.toList());
        if (nodes.isEmpty()) {
            getErrorCatcher().collectMsg(row, String
                    .format(ResManager.loadKDString("维度“%1$s”下的成员“%2$s”不能为标签成员。", "RptAdjustTemplateEditPlugin_19",
                            "fi-bcm-formplugin"), dimNumber, dimmember.getNumber() + "|" + dimmember.getName()));
            return null;
        }
        // On MyCompany, the only dimension variable accepted is RELATE_ENTITY.
        if (DimTypesEnum.MYCOMPANY.getNumber().equals(dimNumber) && nodes.stream()
                .anyMatch(e -> SystemVarsEnum.isDimVarsByNumber(e.getNumber()) && !SystemVarsEnum.RELATE_ENTITY.getNumber().equals(e.getNumber()))) {
            getErrorCatcher().collectMsg(row, String
                    .format(ResManager.loadKDString("%1$s 下的维度成员 %2$s 不符合分录要求。", "RptAdjustTemplateEditPlugin_49",
                            "fi-bcm-formplugin"), dimNumber, dimmember.getNumber() + "|" + dimmember.getName()));
            return null;
        }
        // 非模型管理员只能录入有写权限的成员
        boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(getRptAdjustTemplateModel().getModelId());
        if (!modelManage) {
            Set<Long> writePermSet = PermissionServiceImpl.getInstance(getRptAdjustTemplateModel().getModelId()).matchWritePermMembers(
                    MemberReader.getDimensionIdByNum(getRptAdjustTemplateModel().getModelId(), dimNumber),
                    DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNumber),
                    nodes.stream().map(SimpleDimMemberNode::getId).collect(Collectors.toSet()));

            // RELATE_ENTITY on MyCompany is exempt from the write-permission filter.
            nodes.removeIf(member -> {
                if (DimTypesEnum.MYCOMPANY.getNumber().equals(dimNumber) && SystemVarsEnum.RELATE_ENTITY.getNumber()
                        .equals(member.getNumber())) {
                    return false;
                }
                return !writePermSet.contains(member.getId());
            });
            if (nodes.isEmpty()) {
                getErrorCatcher().collectMsg(row, String.format(
                        ResManager.loadKDString("%1$s下的维度成员%2$s不能为“无权”或者“只读”成员。", "RptAdjustTemplateEditPlugin_20",
                                "fi-bcm-formplugin"), dimNumber, dimmember.getNumber() + "|" + dimmember.getName()));
                return null;
            }

        }

        boolean ischeck = true;
        // Only the first surviving node is used. The order comes from the resolved Set.
        dimmember = nodes.get(0);
        if (dimNumber.equals("Currency")) {
            // A Currency that is non-leaf, DC or EC is rejected without any message.
            ischeck = dimmember.isLeaf() && !dimmember.getNumber().equalsIgnoreCase("DC")
                    && !dimmember.getNumber().equalsIgnoreCase("EC");
        } else if ("AuditTrail".equals(dimNumber)) {
            if (!"3".equals(dimmember.getProperty("datasource").toString())) {
                getErrorCatcher().collectMsg(row, ResManager.loadKDString("只能录入数据来源为分录调整的审计线索。",
                        "AbstractRptAdjustDraftBasePlugin_101", "fi-bcm-formplugin"));
                return null;
            }
        } else if (dimNumber.equals("Account")) {
            // The Account checks do not return early. One input can collect several messages for
            // the same row before null is returned.
            if (!dimmember.isLeaf()) {
                ischeck = false;
                getErrorCatcher().collectMsg(row, ResManager.loadKDString("%s 维度请选择明细成员。",
                        "RptAdjustTemplateEditPlugin_21", "fi-bcm-formplugin", dimNumber));
            }

            if (DrCRDirectEnum.NONE.getOIndex().equals(dimmember.getProperty("drcrdirect"))) {
                ischeck = false;
                getErrorCatcher().collectMsg(row, AdjustCheckDimMemValidator.acctDirectTextmessage());
            }
            if ("1".equals(dimmember.getStorageType().index)) {
                ischeck = false;
                getErrorCatcher().collectMsg(row, ResManager.loadKDString("%s是标签类成员，不可编辑当前借贷方单元格。",
                        "RptAdjustTemplateEditPlugin_22", "fi-bcm-formplugin", dimmember.getNumber()));
            }
            if (DataTypeEnum.TXT.index.equals(dimmember.getProperty("datatype"))
                    || DataTypeEnum.DATETP.index.equals(dimmember.getProperty("datatype"))
                    || DataTypeEnum.ENUMTP.index.equals(dimmember.getProperty("datatype"))) {
                ischeck = false;
                getErrorCatcher().collectMsg(row, String
                        .format(ResManager.loadKDString("%1$s是%2$s成员，不可生成数据。",
                                "RptAdjustTemplateEditPlugin_23", "fi-bcm-formplugin"),
                                dimmember.getNumber(),
                                DataTypeEnum.getDataTypeEnumByIndex(dimmember.getProperty("datatype").toString())
                                        .getName()));
            }
            IDNumberTreeNode accNode = MemberReader.findMemberByNumber(
                    MemberReader.findModelNumberById(getAdjustModel().getModelId()),
                    "Account", dimmember.getNumber());
            // The iscaltype property is unboxed directly, so the account must be found in the
            // model tree.
            boolean isCalType = (Boolean) accNode.getProperty("iscaltype");
            if (isCalType) {
                ischeck = false;
                getErrorCatcher().collectMsg(row, String
                        .format(ResManager.loadKDString("%1$s是%2$s成员，不可生成数据。",
                                "RptAdjustTemplateEditPlugin_23", "fi-bcm-formplugin"),
                                dimmember.getNumber(),
                                ResManager.loadKDString("计算类", "RptAdjustTemplateEditPlugin_46",
                                        "fi-bcm-formplugin")));
            }
        } else if (!dimmember.isLeaf()) {
            ischeck = false;
            getErrorCatcher().collectMsg(row, ResManager.loadKDString("%s 维度请选择明细成员。",
                    "RptAdjustTemplateEditPlugin_21", "fi-bcm-formplugin", dimNumber));
        }
        return ischeck ? dimmember : null;
    }

    /**
     * 校验成员是否为标签成员，标签成员不允许录入；找不到的成员视为通过
     * 
     * @param dimNumber
     * @param number
     */
    private boolean checkDimMemberStoragetype(String dimNumber, String number) {
        String modelNum = MemberReader.findModelNumberById(getRptAdjustTemplateModel().getModelId());
        IDNumberTreeNode tree = MemberReader.findMemberByNumber(modelNum, dimNumber, number);
        if (IDNumberTreeNode.NotFoundTreeNode.equals(tree)) {
            return true;
        }
        return tree.getStorageType() != StorageTypeEnum.LABEL;
    }

    /**
     * Only Year, Scenario and Period are skipped here; Entity is still required. Row 0 is never
     * blocked.
     */
    protected boolean checkIfSpreadCanBeInput(int row) {
        for (CommDimensionEntry com : getRptAdjustTemplateModel().getCommDimensionEntries()) {
            if (("Year".equals(com.getDimension().getNumber())) || ("Scenario".equals(com.getDimension().getNumber()))
                    || ("Period".equals(com.getDimension().getNumber()))) {
                continue;
            }
            if (com.getMember() == null && row > 0) {
                // The tip is shown at most once per dimension key for each thread cache, so a
                // multi-row paste warns only once.
                if (isCanAddTipNotification(com.getNumber())) {
                    getView().showTipNotification(String.format(
                            ResManager.loadKDString("请先给通用维度 %s 选择成员。", "RptAdjustTemplateEditPlugin_26",
                                    "fi-bcm-formplugin"),
                            com.getDimension().getName()));
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true only the first time a key is seen in the thread cache, and marks it as seen.
     */
    private boolean isCanAddTipNotification(String key) {
        if (ThreadCache.exists(key)) {
            return false;
        }
        ThreadCache.put(key, 1);
        return true;
    }

    @Override
    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        handleUpdateSingleValueAfterEvent(arg.getR(), arg.getC(), arg.getNumber());
        // The cell is updated first, so the after-event handling sees the new member.
        doAfterSpreadEventHandle();
    }

    protected void showFromView(String tab, String form) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(tab);
        formShowParameter.setFormId(form);
        formShowParameter.setPageId(getPageIdAndCache(getPageCache(), "bcm_adjusttemplate_tmp", true));
        formShowParameter.setCustomParam("frompage", "bcm_adjustpapertempedit");
        formShowParameter.setCustomParam("KEY_MODEL_ID", getRptAdjustTemplateModel().getModelId());
        // The model id is passed under both "KEY_MODEL_ID" and "model", so the opened form can
        // read either key.
        formShowParameter.setCustomParam("model", getRptAdjustTemplateModel().getModelId());
        formShowParameter.setCustomParam("notshoworgtab", false);
        formShowParameter.setCustomParam("iscross", true);
        getView().showForm(formShowParameter);
    }

}
