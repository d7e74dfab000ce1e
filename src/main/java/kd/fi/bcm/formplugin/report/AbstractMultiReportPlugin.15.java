/*
 * Drives two parts of a multi-report form: the shortcut combo that picks a report data selection
 * scheme, and the colouring of intercompany members in floating report areas. The shortcut path
 * builds options from a per-thread cached scheme filtered by template, organisation leaf status
 * and merge structure, then sets the field to the current scheme or to "custom". The colouring
 * path runs once per thread cache: it collects intercompany cells for each floating area and sorts
 * each member into merging child, non-merging intercompany entity or other. It then merges
 * adjacent same-colour cells on a stack and sends the resulting style list to the spread client.
 */
package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.config.IcTypeEnum;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.model.BackgroundColorInfo;
import kd.fi.bcm.formplugin.report.model.FloatReportInternalCompanyInfo;
import kd.fi.bcm.formplugin.report.util.ReportDataSchemeUtil;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * description:抽象报表基类<br>
 */
public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements MainPage, IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {



    private boolean isNewDisplayStyle = false;



    /**
     * setShortcutSelectItem  Description : 设置快捷查询组合
     *
     * @param items
     */
    private void setShortcutSelectItem(List<ComboItem> items) {
        // An existing current scheme number is kept as is; only when it is empty is one derived
        // from the process member below.
        String combine = ReportDataSelectScheme.getCurrentSchemeNum();
        if (StringUtils.isEmpty(combine)) {
            try {
                // Any exception thrown while deriving the value ends in the catch below with
                // "custom", and setRPTEnable is then not reached.
                String process = getModel().getDataEntity().getDynamicObject("bcm_processmembertree").getString("number");
                // For the CWP port process the value is the process number plus "#" plus either
                // the audit-trail member number, when the model has that dimension, or the literal
                // CWP; e.g. process P1 without audit trail gives "P1#CWP".
                if (isCWPPortProcess()) {
                    if (MemberReader.isExistAuditTrailDimension(getModelId())) {
                        String audittrial = getModel().getDataEntity().getDynamicObject("bcm_audittrialmembertree").getString("number");
                        combine = process + "#" + audittrial;
                    } else {
                        if (isCWPPortProcess()) {
                            combine = process + "#CWP";
                        }
                    }
                } else {
                    // Other processes take the value from loadReportDataSelectScheme, called with
                    // null and false.
                    combine = loadReportDataSelectScheme(null, false);
                }
                setRPTEnable(!noEntity(), "shortcut_select");
            } catch (Throwable t) {
                combine = "custom";
            }
        }
        // 校验当前的方案，不在可选项中时恢复为custom
        boolean isContain = false;
        for (ComboItem i : items) {
            if (i.getValue().equals(combine)) {
                isContain = true;
                break;
            }
        }
        // equals on a null combine never matches, so a null value also ends as "custom"; the field
        // is therefore only set to a value that exists among the items.
        if (combine == null || !isContain) {
            combine = "custom";
        }
        // The value is written back only in the new display style, and only if the entity type
        // defines shortcut_select, so entities without that field are left untouched.
        if (isNewDisplayStyle()) {// 新风格
            MainEntityType mainEntityType = getModel().getDataEntityType();
            DataEntityPropertyCollection props = mainEntityType.getProperties();
            if (props.containsKey("shortcut_select")) {
                getModel().getDataEntity().set("shortcut_select", combine);
                getView().updateView("shortcut_select");
            }
        }
    }

    /**
     * getShortcutSelectItems  Description : 获取组合options
     *
     * @return java.util.List<kd.bos.form.field.ComboItem>
     */
    private List<ComboItem> getShortcutSelectItems() {
        List<ComboItem> list = new ArrayList<>();
        // The offered options depend on three flags passed to getComboItems: currency conversion
        // (isPC), whether the current entity is a leaf, and isDC.
        boolean isCvtCurreny = isPC();
        boolean isleaf = isLeafNodeOfEntity();
        ReportDataSelectScheme rdss = getAndFilterReportDataSelectScheme();
        list.addAll(rdss.getComboItems(isCvtCurreny, isleaf, isDC()));
        // "custom" is always appended last, matching the fallback value that setShortcutSelectItem
        // uses when the current scheme is not among the options.
        list.add(new ComboItem(new LocaleString(ResManager.loadKDString("自定义组合", "AbstractMultiReportPlugin_35", "fi-bcm-formplugin", new Object[0])), "custom"));
        return list;
    }

    private ReportDataSelectScheme getAndFilterReportDataSelectScheme() {
        // The scheme is narrowed in three steps: by template model, by whether the current org
        // node is a leaf, and by the org's merge structure for the current scenario, year and
        // period ids.
        ReportDataSelectScheme rdss = getReportDataSelectScheme(getSchemeContext(getModelId(), getTemplateId()), getReportDataSelectSchemeType());
        ReportDataSelectScheme.filterByTemplate(getTemplateModel(), rdss);
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(getModelNumber(), (Long) getCurrentOrgInfo().p1);
        ReportDataSelectScheme.filterByOrg(orgNode.isLeaf(), rdss);
        Map<DimTypesEnum, Object> params = getCurrentReportCommonParam("id");
        ReportDataSelectScheme.filterByOrgMergeStructure(orgNode.getId(), rdss, getModelId(), params.get(DimTypesEnum.SCENARIO), params.get(DimTypesEnum.YEAR), params.get(DimTypesEnum.PERIOD));
        return rdss;
    }

    /**
     * Type "2" is used in view mode, "1" otherwise.
     */
    protected String getReportDataSelectSchemeType() {
        return isView() ? "2" : "1";
    }

    /**
     * Cached in ThreadCache under a fixed key, so within one thread the first loaded scheme is
     * returned to later calls whatever context or type they pass.
     */
    protected ReportDataSelectScheme getReportDataSelectScheme(final SchemeContext schemeContext, final String type) {
        return ThreadCache.get("getReportDataSelectScheme", () -> ReportDataSchemeUtil.getReportDataSelectScheme(schemeContext, type));
    }

    /**
     * Cached per thread under a key built only from the template id; a later call with the same
     * template id returns the first context even if it passes another model id.
     */
    public SchemeContext getSchemeContext(final Long modelId, final Long tempId) {
        return ThreadCache.get("getSchemeContext" + tempId, () -> new SchemeContext(modelId, tempId));
    }

    /**
     * Empty overrides: this class adds no work after page or shortcut initialisation, and
     * subclasses may override them again.
     */
    @Override
    protected void afterInitPage() {
    }

    @Override
    protected void afterInitShortCut() {
    }

    /**
     * setICMemeberBackgroundColor  Description : 给浮动区域中的白名单内部公司成员着色
     */
    protected void setICMemeberBackgroundColor() {
        // The ThreadCache flag makes colouring run at most once per thread cache; it is set before
        // any other check, so the early returns below also count as a run.
        if (ThreadCache.exists("setICMemeberBackgroundColor")) {
            return;
        }
        ThreadCache.put("setICMemeberBackgroundColor", 1);
        // Colouring needs the report style view and a process dimension among the template's page
        // dimensions.
        if (isReportStyleShow() && TemplateUtil.isProcessInPageDim(getTemplateModel().getPageDimensionEntries())) {
            Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
            Long orgId = Long.valueOf(ids.get(DimTypesEnum.ENTITY).toString());
            DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,name,number,isleaf,longnumber", new QFilter[]{new QFilter("model", "=", getModelId()), new QFilter("id", "=", orgId)});
            // Only a non-leaf organisation is coloured, and only when the CM041 switch is on.
            Boolean orgFlag = !(Boolean) org.get("isleaf");
            if (orgFlag.booleanValue()) {
                boolean floatColorConfig = ConfigServiceHelper.getBoolParam(getModelId(), "CM041");
                if (!floatColorConfig) {
                    return;
                }
                Long scenarioId = Long.valueOf(ids.get(DimTypesEnum.SCENARIO).toString());
                Long yearId = Long.valueOf(ids.get(DimTypesEnum.YEAR).toString());
                Long periodId = Long.valueOf(ids.get(DimTypesEnum.PERIOD).toString());
                // Children of the current org, fetched by RangeEnum.VALUE_50 and then cut to the
                // org version valid for the selected year, period and scenario; they are the
                // candidates for the merge colour.
                List<DynamicObject> childrenList = QueryMemberDetailsHelper.queryMemberByRange("bcm_entitymembertree", (Long) getCurrentOrgInfo().p1, RangeEnum.VALUE_50.getValue(), String.valueOf(getModelId()), DetailTypeEnum.OTHERS);
                EntityVersioningUtil.filterVersionOrgTree(childrenList, getModelId(), yearId, periodId, scenarioId);
                // Org numbers excluded from merging for this org and period; isMergeTest rejects
                // any child whose number is in this set.
                Set<String> notMergeSet = MergeControlHelper.getallNoMergeOrgWithChildrenByNumber(getModelId(), getModelNumber(), scenarioId, yearId, periodId, org.getString("number"), org.getString("longnumber"));
                Predicate<DynamicObject> isMergeTest = dy -> {
                    if (notMergeSet.contains(dy.getString("number"))) {
                        return false;
                    }
                    return true;
                };
                JSONObject config = ParamSettingServiceHelper.getJSON(getModelId(), "CM041");
                // The three colours are read from the CM041 JSON under "color" plus the IcTypeEnum
                // index: merged white-list, non-merged white-list and outside intercompany.
                String finaliWithMerColor = config.getString("color" + IcTypeEnum.ICTYPE_WHITMERGER.getIndex());
                String finaliWithOutMerColor = config.getString("color" + IcTypeEnum.ICTYPE_WHITOUTMER.getIndex());
                String finalOutIcColor = config.getString("color" + IcTypeEnum.ICTYPE_OUT.getIndex());
                // Recorder holders are used because the lambdas below can only capture effectively
                // final locals, while these flags change when isIgnoreWhite is set. A flag that is
                // true makes cells of that category be skipped rather than coloured.
                Recorder<Boolean> finaliWithMerColorEmpty = new Recorder<>(StringUtils.isEmpty(finaliWithMerColor));
                Recorder<Boolean> finaliWithOutMerColorEmpty = new Recorder<>(StringUtils.isEmpty(finaliWithOutMerColor));
                Recorder<Boolean> outIcColorEmpty = new Recorder<>(StringUtils.isEmpty(finalOutIcColor));
                // With isIgnoreWhite on, a configured "#ffffff" counts the same as an empty
                // colour, so such cells keep their existing background.
                if (ParamSettingServiceHelper.getBoolean(getModelId(), "isIgnoreWhite")) {
                    finaliWithMerColorEmpty.setRecord(finaliWithMerColorEmpty.getRecord() || "#ffffff".equals(finaliWithMerColor));
                    finaliWithOutMerColorEmpty.setRecord(finaliWithOutMerColorEmpty.getRecord() || "#ffffff".equals(finaliWithOutMerColor));
                    outIcColorEmpty.setRecord(outIcColorEmpty.getRecord() || "#ffffff".equals(finalOutIcColor));
                }
                Set<PositionInfo> positionInfoSet = getSpreadModel().getAreaManager().getPostionInfoSet();
                List<FloatReportInternalCompanyInfo> icMembreList = new ArrayList<>();
                // Both invalid lists are fetched once, outside the per-area loop, for the current
                // scenario, year and period.
                List<String> invalidIcNums = this.getInvalidInnerIcNums(scenarioId, yearId, periodId, "ICEntity");
                List<String> invalidOIcNums = this.getInvalidInnerIcNums(scenarioId, yearId, periodId, "ICOEntity");
                for (PositionInfo positionInfo : positionInfoSet) {
                    // The same list is reused for every area, so it must be cleared before that
                    // area's members are collected.
                    icMembreList.clear();
                    this.collectPositionICMemberList(icMembreList, positionInfo);
                    // Member numbers are deduplicated before the tree lookups; a null number from
                    // a cell without a member is looked up here too.
                    Set<String> numberList = new HashSet<>();
                    icMembreList.forEach(e -> numberList.add(e.getMemberNumber()));
                    String cube = this.getModelNumber();
                    List<IDNumberTreeNode> ics = new ArrayList();
                    for (String icNumber : numberList) {
                        IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(cube, DimTypesEnum.INTERCOMPANY.getNumber(), icNumber);
                        ics.add(memberByNumber);
                    }
                    Set<String> icEntitySet = new HashSet();
                    for (IDNumberTreeNode ic : ics) {
                        // Members not found in the intercompany dimension, or without a parent,
                        // are skipped.
                        if (ic == IDNumberTreeNode.NotFoundTreeNode || ic.getParent() == null) {
                            continue;
                        }
                        String parentNumber = ic.getParent().getNumber();
                        String number = ic.getNumber();
                        // Direct children of ICEntity count as intercompany entities unless they
                        // are in the ICEntity invalid list.
                        if ("ICEntity".equals(parentNumber) && !invalidIcNums.contains(number)) {
                            icEntitySet.add(number);
                        } else if ("ICOEntity".equals(parentNumber) && invalidOIcNums.contains(number)) {
                            icEntitySet.add(number);
                        }
                    }
                    // remove is the key step: a child that is both merging and an intercompany
                    // entity moves out of icEntitySet into childrenSet. After this filter the two
                    // sets never share a number, so the else-if below sees only non-merging
                    // entities. The filter must run before the colouring lambda for this to hold.
                    Set<String> childrenSet = childrenList.stream().filter(c -> {
                        // 只保留参与合并
                        if (!isMergeTest.test(c)) {
                            return false;
                        }
                        // 同时属于内部公司实体
                        if (icEntitySet.remove(c.getString("number"))) {
                            return true;
                        }
                        return false;
                    }).map(c -> c.getString("number")).collect(Collectors.toSet());
                    String areaRange = positionInfo.getAreaRange();
                    RangeModel areaModel_pos = new RangeModel(areaRange);
                    Stack<BackgroundColorInfo> infoStack = new Stack<>();
                    // Returning from the lambda skips only the current cell. Direct 2 is the
                    // up-down layout: each cell becomes a one-row strip anchored at its column
                    // shifted back by the cell's offset.
                    icMembreList.forEach(t -> {
                        if (t.getDirect() == 2) {
                            int dynaRangeColCount = new RangeModel(t.getDynamicRange()).getColSize();
                            String colorStr;
                            // Colours are chosen in order: merging child, then other intercompany
                            // entity, then the rest; in the last branch a cell with no member
                            // number gets "#ffffff" even when the outside colour is empty.
                            if (childrenSet.contains(t.getMemberNumber())) {
                                if (finaliWithMerColorEmpty.getRecord()) {
                                    return;
                                }
                                colorStr = finaliWithMerColor;
                            } else if (icEntitySet.contains(t.getMemberNumber())) {
                                if (finaliWithOutMerColorEmpty.getRecord()) {
                                    return;
                                }
                                colorStr = finaliWithOutMerColor;
                            } else {
                                if (t.getMemberNumber() == null) {
                                    colorStr = "#ffffff";
                                } else {
                                    if (outIcColorEmpty.getRecord()) {
                                        return;
                                    }
                                    colorStr = finalOutIcColor;
                                }
                            }
                            BackgroundColorInfo colorInfo;
                            // In an extended area the strip width is the dynamic range's column
                            // count alone; there the dynamic range is the area range itself, so an
                            // area 6 columns wide gives width 6. Otherwise it is the area's column
                            // count plus the dynamic range's, e.g. 4 + 3 = 7.
                            if (positionInfo.getExtendInfo() != null) {
                                colorInfo = new BackgroundColorInfo(t.getRow(), t.getCol() - t.getOffset(), 1, dynaRangeColCount, colorStr);
                            } else {
                                colorInfo = new BackgroundColorInfo(t.getRow(), t.getCol() - t.getOffset(), 1, areaModel_pos.getColSize() + dynaRangeColCount, colorStr);
                            }
                            colorInfo.setDynamicRange(t.getDynamicRange());
                            this.pushToColorStack(colorInfo, infoStack, t.getDirect());
                        } else {
                            // Any other direct is treated as left-right: the row is shifted back
                            // by the offset, and the height is the area's row count plus the
                            // dynamic range's row count, e.g. 3 + 2 = 5.
                            int dynaRangeRowCount = new RangeModel(t.getDynamicRange()).getRowSize();
                            String colorStr;
                            if (childrenSet.contains(t.getMemberNumber())) {
                                if (finaliWithMerColorEmpty.getRecord()) {
                                    return;
                                }
                                colorStr = finaliWithMerColor;
                            } else if (icEntitySet.contains(t.getMemberNumber())) {
                                if (finaliWithOutMerColorEmpty.getRecord()) {
                                    return;
                                }
                                colorStr = finaliWithOutMerColor;
                            } else {
                                if (t.getMemberNumber() == null) {
                                    colorStr = "#ffffff";
                                } else {
                                    if (outIcColorEmpty.getRecord()) {
                                        return;
                                    }
                                    colorStr = finalOutIcColor;
                                }
                            }
                            BackgroundColorInfo colorInfo = new BackgroundColorInfo(t.getRow() - t.getOffset(), t.getCol(), areaModel_pos.getRowSize() + dynaRangeRowCount, 1, colorStr);
                            colorInfo.setDynamicRange(t.getDynamicRange());
                            this.pushToColorStack(colorInfo, infoStack, t.getDirect());
                        }
                    });
                    // The client is called once per area, and only when at least one strip was
                    // produced.
                    List<Map<String, Object>> colors = convertColorList(infoStack);
                    if (!colors.isEmpty()) {
                        SpreadClientInvoker.invokeSetCellStyleMethod(getClientViewProxy(), "report", colors);
                    }
                }
            }
        }
    }

    /**
     * Fills icMembreList with one entry per intercompany cell of the area: extended areas read one
     * sheet column row by row, while other areas walk the floated, visible intercompany lines of
     * each base point.
     */
    private void collectPositionICMemberList(List<FloatReportInternalCompanyInfo> icMembreList, PositionInfo positionInfo) {
        // Extended areas take part only when the CM041 JSON holds an isuseinext key set to true; a
        // missing key returns with nothing collected.
        if (positionInfo.getExtendInfo() != null) {// 处理扩展区域的情况
            JSONObject config = ParamSettingServiceHelper.getJSON(getModelId(), "CM041");
            if (!config.containsKey("isuseinext")) {
                return;
            } else {
                boolean isuseinext = config.getBoolean("isuseinext");
                if (!isuseinext) {
                    return;
                }
            }
            Map<Integer, String> index2DimNums = this.getSpreadModel().getExtFloatDimInfo(positionInfo);
            if (index2DimNums.values().contains(DimTypesEnum.INTERCOMPANY.getNumber())) {
                RangeModel rangeModel = new RangeModel(positionInfo.getAreaRange());
                // If several float dimensions are intercompany, the last one iterated wins;
                // icIndex stays -1 only if none is, which the containment check above rules out.
                int icIndex = -1;
                for (Map.Entry<Integer, String> entry : index2DimNums.entrySet()) {
                    if (entry.getValue().equals(DimTypesEnum.INTERCOMPANY.getNumber())) {
                        icIndex = entry.getKey().intValue();
                    }
                }
                Sheet sheet = getEffectiveSheet();
                // Every extended entry uses direct 2, offset 0 and the area's start column, with
                // the area range as its dynamic range; a cell without members yields a null
                // number, which is later coloured white.
                for (int i = rangeModel.getY_start(); i <= rangeModel.getY_end(); i++) {
                    Cell cell = sheet.getCell(i, icIndex);
                    List<IDimMember> icMembs = cell.getNotNullMemberUserObject();
                    if (!icMembs.isEmpty()) {
                        icMembreList.add(new FloatReportInternalCompanyInfo(cell.getRow(), rangeModel.getX_start(), 0, 2, positionInfo.getAreaRange(), icMembs.get(0).getNumber()));
                    } else {
                        icMembreList.add(new FloatReportInternalCompanyInfo(cell.getRow(), rangeModel.getX_start(), 0, 2, positionInfo.getAreaRange(), null));
                    }
                }
            }
            return;
        }
        List<BasePointInfo> basePointInfoList = positionInfo.getBasePoints();
        for (BasePointInfo basePointInfo : basePointInfoList) {
            List<BasePointInnerLineInfo> basePointInnerLineInfoList = basePointInfo.getBasePointInnerLineInfo();
            for (BasePointInnerLineInfo basePointInnerLineInfo : basePointInnerLineInfoList) {
                if (basePointInnerLineInfo.isFloated() && !basePointInnerLineInfo.isIshide()) {
                    if (basePointInnerLineInfo.getDimension().getNumber().equals(DimTypesEnum.INTERCOMPANY.getNumber())) {
                        String dynaRange = basePointInfo.getDynaRange();
                        // dynaRange is an A1-style range with a colon; the pos2XY results are read
                        // with index 0 as the column and index 1 as the row.
                        String[] range = dynaRange.split(":");
                        int[] startXy = ExcelUtils.pos2XY(range[0]);
                        int[] endXy = ExcelUtils.pos2XY(range[1]);
                        int direct = basePointInfo.getDirect();
                        // For direct 2 the line's offset fixes a column and the rows are walked
                        // from start to end; otherwise the offset fixes a row and the columns are
                        // walked.
                        if (direct == 2) {// 上下结构
                            int c = startXy[0] + basePointInnerLineInfo.getOffset();
                            for (int r = startXy[1]; r <= endXy[1]; r++) {
                                Cell cell = getEffectiveSheet().getCell(r, c);
                                Map<String, String> members = cell.getMemberFromUserObjectDimNumbers();
                                icMembreList.add(new FloatReportInternalCompanyInfo(r, c, basePointInnerLineInfo.getOffset(), direct, dynaRange, members.get(DimTypesEnum.INTERCOMPANY.getNumber())));
                            }
                        } else {
                            int r = startXy[1] + basePointInnerLineInfo.getOffset();
                            for (int c = startXy[0]; c <= endXy[0]; c++) {
                                Cell cell = getEffectiveSheet().getCell(r, c);
                                Map<String, String> members = cell.getMemberFromUserObjectDimNumbers();
                                icMembreList.add(new FloatReportInternalCompanyInfo(r, c, basePointInnerLineInfo.getOffset(), direct, dynaRange, members.get(DimTypesEnum.INTERCOMPANY.getNumber())));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps the stack compact by growing the top strip instead of pushing, when the new strip has
     * the same colour and dynamic range and continues it exactly. For direct 2 the new strip must
     * start at the top's row plus its row length, in the same column and with the same width. E.g.
     * a top at row 5 with length 1, column 2 and width 4, followed by a strip at row 6, column 2,
     * width 4, grows to length 2; a strip at row 8 is pushed as new.
     */
    private void pushToColorStack(BackgroundColorInfo colorInfo, Stack<BackgroundColorInfo> infoStack, int direct) {
        if (infoStack.isEmpty()) {
            infoStack.add(colorInfo);
            return;
        }
        BackgroundColorInfo topEntry = infoStack.peek();
        if (colorInfo.getColor().equals(topEntry.getColor())) {// 相同颜色进行合并处理
            if (direct == 2) {// 上下结构
                if (StringUtil.equals(colorInfo.getDynamicRange(), topEntry.getDynamicRange()) && colorInfo.getRow() == topEntry.getRow() + topEntry.getrLength() && colorInfo.getCol() == topEntry.getCol() && colorInfo.getcLength() == topEntry.getcLength()) {// 向下合并区域
                    BackgroundColorInfo mergeEntry = infoStack.pop();
                    mergeEntry.setrLength(mergeEntry.getrLength() + 1);
                    infoStack.push(mergeEntry);
                    return;
                }
            } else if (direct == 1) {// 左右结构
                // The left-right merge mirrors this: the strip must start at the column after the
                // top's last column, in the same row and with the same height, and the top's
                // column length grows by one.
                if (StringUtil.equals(colorInfo.getDynamicRange(), topEntry.getDynamicRange()) && colorInfo.getCol() == topEntry.getCol() + topEntry.getcLength() && colorInfo.getRow() == topEntry.getRow() && colorInfo.getrLength() == topEntry.getrLength()) {
                    BackgroundColorInfo mergeEntry = infoStack.pop();
                    mergeEntry.setcLength(mergeEntry.getcLength() + 1);
                    infoStack.push(mergeEntry);
                    return;
                }
            }
        }
        infoStack.add(colorInfo);
    }

    /**
     * Pops the stack, so the style maps come out in reverse order of pushing and the stack is
     * empty afterwards.
     */
    private List<Map<String, Object>> convertColorList(Stack<BackgroundColorInfo> infoStack) {
        List<Map<String, Object>> colorList = new ArrayList<>(10);
        while (!infoStack.isEmpty()) {
            BackgroundColorInfo colorInfo = infoStack.pop();
            colorList.add(AdjustModelUtil.packedUpdateCellBackColorMap(colorInfo.getRow(), colorInfo.getCol(), colorInfo.getrLength(), colorInfo.getcLength(), colorInfo.getColor()));
        }
        return colorList;
    }



}
