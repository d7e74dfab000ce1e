/*
 * Builds the report's drill-through context menu and carries out each of its actions: finding
 * reconciliation records, jumping to a configured target form, tracing a cell's data source,
 * listing detail sources and opening the workpaper-style trace. Every public action takes the
 * hosting AbstractMultiReportPlugin and reads the effective sheet, the spread selector and the
 * page and view-point filter domains from it. It then turns them into maps from dimension number
 * to member, which become custom parameters of a FormShowParameter or input to a trace service.
 * linkData chooses the route: a formula trace when the template is not saved by dimension, the
 * external-data form when such data exists, and otherwise openDataTrace. openDataTrace tries
 * several sources in turn before it falls back to the generic bcm_datatrace form. Apart from the
 * static logger, no state is kept here; everything flows through the plugin and the maps passed
 * between the helpers.
 */
package kd.fi.bcm.formplugin.report.helper;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.check.helper.CheckLinkQueryHelper;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.formula.express.FormulaAnalyze;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.service.DataTrace2FromExService;
import kd.fi.bcm.business.integrationnew.service.DataTrace2FromNoDimService;
import kd.fi.bcm.business.integrationnew.service.DataTrace2FromService;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.linkquery.LinkFormulaUtil;
import kd.fi.bcm.business.linkquery.LinkQueryService;
import kd.fi.bcm.business.linkquery.LinkQueryUtil;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.permission.perm.PermPackageList;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.TemplateUtils;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;
import kd.fi.bcm.formplugin.analytics.AnalyticsSolutionHelper;
import kd.fi.bcm.formplugin.extdatatrace.ExtDataTraceHelper;
import kd.fi.bcm.formplugin.intergration.util.LinkExtDataUtil;
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.util.ReportSourceUtil;
import kd.fi.bcm.spread.util.SpreadMemberUtil;

/**
 * 联查追溯
 *
 */
public class ReportLinkDataTraceHelper {

    /**
     * Static logger shared by all helpers; only the EPM trace failure in openDataTrace, the
     * dimension map in OpenEpmPage and date parse errors in getDimension are written to it.
     */
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ReportLinkDataTraceHelper.class);

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private ReportLinkDataTraceHelper() {
    }

    /**
     * Builds the trace menu for templates without dimensional cells. It offers only the form-jump
     * entry, and only when the report is not shown in a new tab. Sub-items are gathered into a
     * list first, and the parent "linkAndForm" entry is registered only when that list has at
     * least one item, so a report in a new tab gets no trace menu at all.
     */
    public static void addContextSubMenuItemWithoutDim(AbstractMultiReportPlugin plugin, SpreadEasyInvoker invoker) {
        List<Map<String, Object>> lindAndFromMenuItems = new ArrayList<>(16);

        if (!plugin.isNewTab()) {
            SpreadEasyInvoker.addContextSubMenuItem("sourcereport",
                    ResManager.loadKDString("表单跳转", "AbstractMultiReportPlugin_862", "fi-bcm-formplugin", new Object[0]),
                    new String[]{"viewport"}, lindAndFromMenuItems);
        }

        if (lindAndFromMenuItems.size() > 0) {
            invoker.addContextMenuItemAndSubMenu("linkAndForm",
                    ResManager.loadKDString("联查追溯", "AbstractMultiReportPlugin_228", "fi-bcm-formplugin", new Object[0]),
                    new String[]{"viewport"}, lindAndFromMenuItems);
        }
    }

    /**
     * Builds the full trace sub-menu in a fixed order: linkData, newLinkData, linkDataSource,
     * sourcereport, then the two reconciliation entries. As in the variant without dimensions,
     * nothing is added for a report in a new tab, and the parent "linkAndForm" entry appears only
     * when the list is not empty.
     */
    public static void addContextSubMenuItem(AbstractMultiReportPlugin plugin, SpreadEasyInvoker invoker) {
        List<Map<String, Object>> lindAndFromMenuItems = new ArrayList<>(16);

        if (!plugin.isNewTab()) {
            SpreadEasyInvoker.addContextSubMenuItem("linkData",
                    ResManager.loadKDString("联查", "AbstractMultiReportPlugin_24", "fi-bcm-formplugin", new Object[0]),
                    new String[]{"viewport"}, lindAndFromMenuItems);
            // The workpaper-style trace entry depends on the per-model boolean parameter CM054.
            // Together with the application check below, the sub-menu ends up with three, four,
            // five or six entries.
            if (ConfigServiceHelper.getBoolParam(plugin.getModelId(), ConfigEnum.CM054.getNumber())) {
                SpreadEasyInvoker.addContextSubMenuItem("newLinkData", ResManager.loadKDString("底稿式追溯", "AbstractMultiReportPlugin_229",
                        "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"}, lindAndFromMenuItems);
            }
            SpreadEasyInvoker.addContextSubMenuItem("linkDataSource",
                    ResManager.loadKDString("联查明细来源", "AbstractMultiReportPlugin_227", "fi-bcm-formplugin", new Object[0]),
                    new String[]{"viewport"}, lindAndFromMenuItems);
            SpreadEasyInvoker.addContextSubMenuItem("sourcereport",
                    ResManager.loadKDString("表单跳转", "AbstractMultiReportPlugin_862", "fi-bcm-formplugin", new Object[0]),
                    new String[]{"viewport"}, lindAndFromMenuItems);
            // 合并应用下提供对账报告联查
            ApplicationTypeEnum app = ModelUtil.queryApp(plugin.getView());
            // The reconciliation-report entries are added only in the CM application. In RPT or
            // any other application the list ends with the form-jump entry.
            if (ApplicationTypeEnum.CM == app) {
                SpreadEasyInvoker.addContextSubMenuItem("linkCheckRecord",
                        ResManager.loadKDString("联查对账报告", "AbstractMultiReportPlugin_864", "fi-bcm-formplugin", new Object[0]),
                        new String[]{"viewport"}, lindAndFromMenuItems);
                SpreadEasyInvoker.addContextSubMenuItem("linkAdjustCheckRecord",
                        ResManager.loadKDString("联查对账并抵销报告", "AbstractMultiReportPlugin_865", "fi-bcm-formplugin", new Object[0]),
                        new String[]{"viewport"}, lindAndFromMenuItems);
            }
        }

        if (lindAndFromMenuItems.size() > 0) {
            invoker.addContextMenuItemAndSubMenu("linkAndForm",
                    ResManager.loadKDString("联查追溯", "AbstractMultiReportPlugin_228", "fi-bcm-formplugin", new Object[0]),
                    new String[]{"viewport"}, lindAndFromMenuItems);
        }
    }

    /**
     * 联查对账报告
     */
    public static void linkCheckRecord(AbstractMultiReportPlugin plugin, boolean isAdjust) {
    	// Function permission check on bcm_checkmainpage for the current user, model and
    	// application. A zero result counts as no permission, but a user with root member
    	// permission on the model is still let through.
    	int is = BcmBasePluginUtil.checkPermission(RequestContext.get().getCurrUserId(), plugin.getModelId(), AppMetadataCache.getAppInfo(plugin.getBizAppId()).getId(), "bcm_checkmainpage", "47150e89000000ac");
    	if (is == 0 && !MemberPermHelper.ifUserHasRootPermByModel(RequestContext.get().getCurrUserId(), String.valueOf(plugin.getModelId()))) {
			plugin.getView().showTipNotification(ResManager.loadKDString("您没有对账记录查询权限。", "ReportLinkDataTraceHelper_3", "fi-bcm-formplugin", new Object[0]));
			return;
		}
        // Both the sheet and the selector come from the plugin, so the cell read below is the
        // selection's start cell on the currently effective sheet.
        Sheet sheet = plugin.getEffectiveSheet();
        SpreadSelector selector = plugin.getSpreadSelector();
        // 当前单元格信息
        Map<String, Pair<Long, String>> cellInfo = new HashMap<>(16);
        // 只支持单一单元格
        if (!(selector.getStartRow() == selector.getEndRow() && selector.getStartCol() == selector.getEndCol())) {
            // A range selection gets only this tip; the lookup runs only in the else branch, so
            // the method does nothing else in that case.
            plugin.getView().showTipNotification(
                    ResManager.loadKDString("联查对账报告仅支持单一单元格。", "ReportLinkDataTraceHelper_1", "fi-bcm-formplugin", new Object[0]));
        } else {
            // 获取当前单元格
            Cell cell = sheet.getCell(selector.getStartRow(), selector.getStartCol());
            // A cell that carries the "p" user object is one the user may not view, so the lookup
            // stops before any member is resolved.
            if (cell.getUserObject("p") != null) {
                plugin.getView().showTipNotification(
                        ResManager.loadKDString("无可查看的数据：用户无权限。", "AbstractMultiReportPlugin_856", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            // Only multidimensional cells with a KEY_DIM_FLAG member list supply row and column
            // members. Page and view-point members are written afterwards, so for a dimension
            // present in both places the filter member replaces the cell member.
            if (cell.isMdDataDomain() && cell.getUserObject("KEY_DIM_FLAG") != null) {
                List<DimMember> dims = (List<DimMember>) cell.getUserObject("KEY_DIM_FLAG");
                for (DimMember mem : dims) {
                    cellInfo.put(mem.getDimension().getNumber(), Pair.onePair(mem.getId(), mem.getNumber()));
                }
                // 获取公用维度和隐藏维度信息
                List<IDimMember> commonMemberList = plugin.getSpreadModel().getFilter().getPageDomain().getAllMembers();
                // The view-point members are appended to the page-domain list so that a single
                // loop covers both filter areas.
                commonMemberList.addAll(plugin.getSpreadModel().getFilter().getViewPointDomain().getAllMembers());
                for (IDimMember mem : commonMemberList) {
                    cellInfo.put(mem.getDimension().getNumber(), Pair.onePair(mem.getId(), mem.getNumber()));
                }
            }
            // An empty map means no member was collected at all, for example for a plain text cell
            // or one without KEY_DIM_FLAG.
            if (cellInfo.isEmpty()) {
                plugin.getView().showTipNotification(
                        ResManager.loadKDString("请选择有效的多维数据单元格后重试。", "AbstractMultiReportPlugin_281", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // Loops over a copy while overwriting entries of cellInfo. Each member number is
            // looked up again in the model's member tree so that the stored ids come from the tree
            // rather than from the spread members. Precondition: every collected number must exist
            // there, because the node is used without a null check.
            Map<String, Pair<Long, String>> cellInfoCopy = new HashMap<>(cellInfo);
            for (Map.Entry<String, Pair<Long, String>> entry : cellInfoCopy.entrySet()) {
                IDNumberTreeNode node = MemberReader.findMemberByNumber(plugin.getModelNumber(), entry.getKey(), entry.getValue().p2);
                Long nodeId = node.getId();
                // 实体与当前真实组织一致时使用真实组织ID
                if (SysDimensionEnum.Entity.getNumber().equals(entry.getKey())
                        && plugin.getRealOrgInfo().p2.equals(node.getNumber())) {
                    nodeId = plugin.getRealOrgInfo().p1;
                }
                cellInfo.put(entry.getKey(), Pair.onePair(nodeId, node.getNumber()));
            }
            // The map handed to the reconciliation query holds member numbers only, never ids.
            Map<String, Object> paramMap = new HashMap<>(16);

            // After numbers are copied, Currency, Process and AuditTrail are removed, so records
            // are matched without those three dimensions. Scenario, Year and Period are also
            // passed separately as ids (p1), so all three must be present in cellInfo or the
            // get(...).p1 calls fail. isAdjust picks CHECKADJUST_CREATE records instead of
            // CHECK_CREATE ones.
            cellInfo.forEach((dimNum, pair) -> paramMap.put(dimNum, pair.p2));
            paramMap.remove(SysDimensionEnum.Currency.getNumber());
            paramMap.remove(SysDimensionEnum.Process.getNumber());
            paramMap.remove(SysDimensionEnum.AuditTrail.getNumber());
            // 执行查询逻辑,验证是否存在对账记录
            List<Long> checkRecordIds = CheckLinkQueryHelper.linkQueryCheckRecord(
                    plugin.getModelId(),
                    cellInfo.get(SysDimensionEnum.Scenario.getNumber()).p1,
                    cellInfo.get(SysDimensionEnum.Year.getNumber()).p1,
                    cellInfo.get(SysDimensionEnum.Period.getNumber()).p1,
                    paramMap, isAdjust ? CheckCreateTypeEnum.CHECKADJUST_CREATE : CheckCreateTypeEnum.CHECK_CREATE);
            // 如果对账记录不存在，提示
            if (checkRecordIds.isEmpty()) {
            	plugin.getView().showTipNotification(ResManager.loadKDString("未查到对账记录。", "ReportLinkDataTraceHelper_2", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // 存在对账记录，打开对账详情页供用户查看
            CheckLinkQueryHelper.openCheckDetailPage(checkRecordIds, plugin.getView());
        }
    }

    /**
     * 表单跳转
     */
    public static void sourcereport(AbstractMultiReportPlugin plugin) {
        // 仅报表和合并应用支持
        ApplicationTypeEnum app = ModelUtil.queryApp(plugin.getView());
        // Unlike linkFormula, an unsupported application here ends the method silently, without a
        // tip.
        boolean isValidataApp = app == ApplicationTypeEnum.RPT || ApplicationTypeEnum.CM == app;
        if (!isValidataApp) {
            return;
        }
        // Only the selection's start cell is used, however large the selection is.
        Cell cell = plugin.getEffectiveSheet().getCell(plugin.getSelectorStartRow(), plugin.getSelectorStartCol());
        // Only the presence of the "s" user object is checked; its value is never read. Without
        // it, no lookup of jump sources is made.
        Object jumpfield = cell.getUserObject().get("s");
        if (jumpfield == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("跳转设置不存在,请检查模板跳转设置。", "AbstractMultiReportPlugin_506", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        Long modelId = plugin.getModelId();
        // Jump sources are first narrowed to this model and template; a coordinate filter that
        // depends on the kind of cell is added further down.
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and(new QFilter("template", "=", plugin.getTemplateId()));
        // param collects page and view-point members by dimension number. It is sent to the target
        // form only when targets exist for the chosen source.
        Map<String, String> param = new HashMap<>(16);
        // 获取公用维度和隐藏维度信息
        List<IDimMember> commonMemberList = plugin.getSpreadModel().getFilter().getPageDomain().getAllMembers();
        commonMemberList.addAll(plugin.getSpreadModel().getFilter().getViewPointDomain().getAllMembers());
        for (IDimMember mem : commonMemberList) {
            String dimNum = mem.getDimension().getNumber();
            param.put(dimNum, mem.getNumber());
        }
        // 获取报表公共维度成员
        Map<DimTypesEnum, Object> numberParam = plugin.getCurrentReportCommonParam("number");
        // The report's common parameters are written after the filter members, so for the same
        // dimension number the common member wins.
        for (Map.Entry<DimTypesEnum, Object> dim2num : numberParam.entrySet()) {
            param.put(dim2num.getKey().getNumber(), dim2num.getValue().toString());
        }

        Map<String, String> rowcolParam = new HashMap<>(16);
        // Maps short dimension numbers to full numbers. The next line inverts it with
        // Collectors.toMap, which throws IllegalStateException if two short numbers map to the
        // same full number.
        Map<String, String> dimensionShortNumber2NumberMap = MemberReader.getDimensionShortNumber2NumberMap(MemberReader.findModelNumberById(modelId));
        Map<String, String> number2shortNum = dimensionShortNumber2NumberMap.entrySet().stream().collect(Collectors.toMap(e -> e.getValue(), e -> e.getKey()));
        // Full dimension numbers are sorted alphabetically, so the position key below is built in
        // a stable order whatever the order of the cell's members.
        List<String> dimByOrder = number2shortNum.keySet().stream().sorted().collect(Collectors.toList());

        if (cell.isMdDataDomain()) {
            //多维单元格
            List<IDimMember> memberFromUserObject = cell.getMemberFromUserObject();
            for (IDimMember iDimMember : memberFromUserObject) {
                rowcolParam.put(iDimMember.getDimension().getNumber(), iDimMember.getNumber());
            }
            int row = cell.getRow();
            int col = cell.getCol();
            // Spreadsheet-style coordinate built from the cell's column and row. Both branches use
            // it as one of the two ways a source can match.
            String position = ExcelUtils.xy2Pos(col, row);


            StringBuilder positionStr = new StringBuilder();
            // Builds a position key from each dimension the cell has a member for, in sorted
            // order, using the short dimension number. Dimensions the cell lacks are skipped, so
            // the key only holds what the cell carries.
            for (String dim : dimByOrder) {
                String mem = rowcolParam.get(dim);
                if (mem == null) {
                    continue;
                }
                TemplateUtils.appendShowNum(positionStr,number2shortNum.get(dim),mem);
            }
            // The final character is dropped when anything was appended, so that the key can be
            // compared with stored positions, which are parsed below as "!"-separated short|member
            // pairs.
            if (positionStr.length() > 0) {
                positionStr.deleteCharAt(positionStr.length() - 1);
            }
            // A source matches either on its plain coordinate or on this dimension position key.
            qf.and(new QFilter("coordinate", "=", position).or("position", "=", positionStr.toString()));
        } else {
            //非多维单元格
            int row = cell.getRow();
            int col = cell.getCol();
            String position = ExcelUtils.xy2Pos(col, row);
            // A non-multidimensional cell has no member key, so both the coordinate and the
            // position fields are compared with the plain cell coordinate.
            qf.and(new QFilter("coordinate", "=", position).or("position", "=", position));
        }

        // Only id, note and position are loaded. Several rows may match, for example one by
        // coordinate and another by position.
        DynamicObject[] sources = BusinessDataServiceHelper.load("bcm_templatesource", "id,note,position", qf.toArray());
        if (sources.length == 0) {
            plugin.getView().showTipNotification(ResManager.loadKDString("跳转设置不存在,请检查模板跳转设置。", "AbstractMultiReportPlugin_506", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // The first match is the default. For multidimensional cells, a later source whose every
        // pair agrees with the cell replaces it, and since the loop never breaks on a match, the
        // last agreeing source wins.
        DynamicObject sourceDy = sources[0];
        if (cell.isMdDataDomain()) {
            //多维单元格
            for (DynamicObject source : sources) {
                boolean isOk = true;
                String positionStr = source.getString("position");
                // Example: a stored position "X|m1!Y|m2" splits into "X|m1" and "Y|m2". Each short
                // number is mapped back to a full dimension number, and the cell's member for that
                // dimension must equal m1 or m2 respectively.
                String[] dim2nums = positionStr.split("!");
                for (String dim2numstr : dim2nums) {
                    String[] dim2num = dim2numstr.split("\\|");
                    // A piece that does not split into exactly two parts, or whose member differs
                    // from the cell's member (including a dimension the cell lacks), rejects the
                    // whole source.
                    if (dim2num.length != 2 || !dim2num[1].equals(rowcolParam.get(dimensionShortNumber2NumberMap.get(dim2num[0])))) {
                        isOk = false;
                        break;
                    }
                }
                if (isOk) {
                    sourceDy = source;
                }
            }
        }
        // The target list opens as a floating form with the chosen source id, its localized note
        // and the cell's current value.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_templatetargetlist");
        parameter.setCustomParam("source", sourceDy.getLong("id"));
        parameter.setCustomParam("note", sourceDy.getLocaleString("note").getLocaleValue());
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        parameter.setCustomParam("value", cell.getValue());
        QFilter qFilter = new QFilter("source", "=", sourceDy.getLong("id"));
        // Model and dimension context are attached only when at least one bcm_templatetarget row
        // refers to this source; otherwise the form gets just id, note and value.
        if (QueryServiceHelper.exists("bcm_templatetarget", qFilter.toArray())) {
            parameter.setCustomParam("model", plugin.getModelId());
            parameter.setCustomParam("param", param);
            parameter.setCustomParam("rowcolParam", rowcolParam);
        }
        plugin.getView().showForm(parameter);
    }

    /**
     * 联查
     */
    public static void linkData(AbstractMultiReportPlugin plugin) {
        // Templates not saved by dimension trace through the cell formula, and any message that
        // comes back is shown as a tip. Otherwise the external-data form is tried first, and
        // openDataTrace runs only when that form was not opened.
        if (!plugin.getTemplateModel().isSaveByDim()) {
            String errorMsg = linkFormula(plugin);
            if (StringUtils.isNotEmpty(errorMsg)) {
                plugin.getView().showTipNotification(errorMsg);
            }
        } else if (!showLinkExtDataForm(plugin)) {
            openDataTrace(plugin);
        }
    }

    /**
     * 联查明细来源
     */
    public static void linkDataSource(AbstractMultiReportPlugin plugin) {
        Sheet sheet = plugin.getEffectiveSheet();
        SpreadSelector selector = plugin.getSpreadSelector();
        // 当前单元格信息
        Map<String, Pair<Long, String>> cellInfo = new HashMap<>(16);
        // 只支持单一单元格
        if (!(selector.getStartRow() == selector.getEndRow() && selector.getStartCol() == selector.getEndCol())) {
            // A range selection is rejected here; everything else runs only in the else branch.
            plugin.getView().showTipNotification(
                    ResManager.loadKDString("联查明细数据来源仅支持单一单元格。", "AbstractMultiReportPlugin_280", "fi-bcm-formplugin", new Object[0]));
        } else {
            // 获取当前单元格
            Cell cell = sheet.getCell(selector.getStartRow(), selector.getStartCol());
            if (cell.getUserObject("p") != null) {
                plugin.getView().showTipNotification(
                        ResManager.loadKDString("无可查看的数据：用户无权限。", "AbstractMultiReportPlugin_856", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            if (cell.isMdDataDomain() && cell.getUserObject("KEY_DIM_FLAG") != null) {
                Map<String, String> commMap = new HashMap<>(16);
                List<DimMember> dims = (List<DimMember>) cell.getUserObject("KEY_DIM_FLAG");
                for (DimMember mem : dims) {
                    String number = mem.getDimension().getNumber();
                    String mNum = mem.getNumber();
                    // cellInfo holds a (member id, member number) pair per dimension number.
                    // Filter members added next replace the cell's member for any shared
                    // dimension.
                    cellInfo.put(mem.getDimension().getNumber(), Pair.onePair(mem.getId(), mem.getNumber()));
                }
                // 获取公用维度和隐藏维度信息
                List<IDimMember> commonMemberList = plugin.getSpreadModel().getFilter().getPageDomain().getAllMembers();
                commonMemberList.addAll(plugin.getSpreadModel().getFilter().getViewPointDomain().getAllMembers());
                for (IDimMember mem : commonMemberList) {
                    cellInfo.put(mem.getDimension().getNumber(), Pair.onePair(mem.getId(), mem.getNumber()));
                }
            }
            if (cellInfo.isEmpty()) {
                plugin.getView().showTipNotification(
                        ResManager.loadKDString("请选择有效的多维数据单元格后重试。", "AbstractMultiReportPlugin_281", "fi-bcm-formplugin", new Object[0]));
                return;
            }


            // Besides resolving ids again, the loop records whether any member of the combination
            // has dynamic storage type; a single dynamic member is enough to go on.
            boolean isDynamic = false;
            Map<String, Pair<Long, String>> cellInfoCopy = new HashMap<>(cellInfo);
            for (Map.Entry<String, Pair<Long, String>> entry : cellInfoCopy.entrySet()) {
                IDNumberTreeNode node = MemberReader.findMemberByNumber(plugin.getModelNumber(), entry.getKey(), entry.getValue().p2);
                Long nodeId = node.getId();
                // 实体与当前真实组织一致时使用真实组织ID
                if (SysDimensionEnum.Entity.getNumber().equals(entry.getKey())
                        && plugin.getRealOrgInfo().p2.equals(node.getNumber())) {
                    nodeId = plugin.getRealOrgInfo().p1;
                }
                cellInfo.put(entry.getKey(), Pair.onePair(nodeId, node.getNumber()));
                if (node.getStorageType() == StorageTypeEnum.DYNAMIC) {
                    isDynamic = true;
                }
            }
            // Detail sources are offered only for combinations with at least one dynamically
            // calculated member, so a combination made only of stored members stops here.
            if (!isDynamic) {
                plugin.getView().showTipNotification(
                        ResManager.loadKDString("联查明细数据来源仅支持动态计算的维度组合。", "AbstractMultiReportPlugin_282", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // DC and EC currency placeholders are replaced by the real currency that
            // transOrgAndCurbyOrgId returns for the entity id, process number and year and period
            // ids. Currency, Entity, Process, Year and Period must therefore all be present in
            // cellInfo at this point.
            if ("DC".equals(cellInfo.get(SysDimensionEnum.Currency.getNumber()).p2)
                    || "EC".equals(cellInfo.get(SysDimensionEnum.Currency.getNumber()).p2)) {
                String cur = TransMemberUtil.transOrgAndCurbyOrgId(plugin.getModelId(),
                        cellInfo.get(SysDimensionEnum.Entity.getNumber()).p1, cellInfo.get(SysDimensionEnum.Process.getNumber()).p2,
                        cellInfo.get(SysDimensionEnum.Currency.getNumber()).p2,
                        cellInfo.get(SysDimensionEnum.Year.getNumber()).p1, cellInfo.get(SysDimensionEnum.Period.getNumber()).p1).p2;
                Pair<Long, String> pair = cellInfo.get(SysDimensionEnum.Currency.getNumber());
                // The translated currency number is resolved to a currency member, so both its id
                // and its number are stored for Currency.
                IDNumberTreeNode node = MemberReader.findCurrencyMemberByNum(plugin.getModelNumber(), cur);
                cellInfo.put(SysDimensionEnum.Currency.getNumber(), Pair.onePair(node.getId(), node.getNumber()));
            }

            // The custom parameters carry the model id, the cell value as "redata" and one entry
            // per dimension number holding its (id, number) pair.
            Map<String, Object> params = new HashMap<>(16);
            params.put("model", plugin.getModelId());
            params.put("redata", cell.getValue());
            params.putAll(cellInfo);
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bcm_sourcedetail");
            parameter.setCustomParams(params);
            // The caption depends on the calling view: a view whose string form contains
            // bcm_workpaper, a report opened with isonlyquery "true", or otherwise report
            // compilation.
            String viewName = plugin.getView().toString();
            if (viewName.contains("bcm_workpaper")) {
                parameter.setCaption(ResManager.loadKDString("工作底稿：联查明细来源", "AbstractMultiReportPlugin_275", "fi-bcm-formplugin", new Object[0]));
            } else if ("true".equalsIgnoreCase((String) plugin.getView().getFormShowParameter().getCustomParam("isonlyquery"))) {
                parameter.setCaption(ResManager.loadKDString("报表查询：联查明细来源", "AbstractMultiReportPlugin_276", "fi-bcm-formplugin", new Object[0]));
            } else {
                parameter.setCaption(ResManager.loadKDString("报表编制：联查明细来源", "AbstractMultiReportPlugin_277", "fi-bcm-formplugin", new Object[0]));
            }
            XkMergeUtils.setMainNewTabPage(plugin.getView().getFormShowParameter().getAppId(), plugin.getView(), parameter);
            plugin.getView().showForm(parameter);
        }
    }

    /**
     * 联查公式，失败时返回提示信息
     */
    private static String linkFormula(AbstractMultiReportPlugin plugin) {
        // 仅报表和合并应用支持
        ApplicationTypeEnum app = ModelUtil.queryApp(plugin.getView());
        // An unsupported application returns a message naming that application, which the callers
        // show as a tip.
        boolean isValidataApp = app == ApplicationTypeEnum.RPT || ApplicationTypeEnum.CM == app;
        if (!isValidataApp) {
            return String.format(ResManager.loadKDString("该功能在当前应用[%s]下暂不支持。", "AbstractMultiReportPlugin_182", "fi-bcm-formplugin", new Object[0]), app.getName());
        }
        Cell cell = plugin.getEffectiveSheet().getCell(plugin.getSelectorStartRow(), plugin.getSelectorStartCol());
        String express = cell.getFormula();
        // With no cell formula, or one containing "@", the expression is rebuilt by
        // fillMemberToFloatFormula for the cell's row and column in this model and template.
        if (StringUtils.isEmpty(express) || express.contains("@")) {
            express = TemplateFloatUtil.fillMemberToFloatFormula(plugin.getSpreadModel(), plugin.getSelectorStartRow(), plugin.getSelectorStartCol(), plugin.getModelId(),
                    plugin.getTemplateId());
        }
        if (StringUtils.isEmpty(express)) {
            return ResManager.loadKDString("不存在联查公式。", "AbstractMultiReportPlugin_183", "fi-bcm-formplugin", new Object[0]);
        }
        // The parsed function list is checked only after the direct data-trace lookup, so an
        // expression that does not parse does not block a recorded source from being linked.
        List<FunctionExpr> lstFormula = FormulaAnalyze.analyticFun(express);
        // 获取组织信息
        String orgNum = plugin.getCurrentOrg().p2;
        // 获取年度信息
        DynamicObject yearDy;
        // Year and period come from the form's own fields when its data entity has them; otherwise
        // their ids are read from the command filter and loaded through the cache.
        DataEntityPropertyCollection properties = plugin.getModel().getDataEntityType().getProperties();
        if (properties.containsKey("bcm_fymembertree")) {
            yearDy = (DynamicObject) plugin.getModel().getValue("bcm_fymembertree");
        } else {
            Long yearId = (Long) plugin.getCommondQFilter().get("bcm_fymembertree").getValue();
            yearDy = BusinessDataServiceHelper.loadSingleFromCache(yearId, "bcm_fymembertree");
        }
        // 获取期间信息
        DynamicObject periodDy;
        if (properties.containsKey("bcm_periodmembertree")) {
            periodDy = (DynamicObject) plugin.getModel().getValue("bcm_periodmembertree");
        } else {
            Long periodId = (Long) plugin.getCommondQFilter().get("bcm_periodmembertree").getValue();
            periodDy = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bcm_periodmembertree");
        }

        // 获取指定单元格的数据来源
        DataTrace2FromNoDimService service = new DataTrace2FromNoDimService(plugin.getModelId(), 0L);
        Map<String, String> memberMap = plugin.getCommonMemberMap();
        Map<DimTypesEnum, Object> commonParam = plugin.getCurrentReportCommonParam("number");
        // putIfAbsent fills Entity, Year, Period and Scenario from the report's common parameters
        // only where the common member map lacks them. DimTypesEnum.ENTITY, YEAR, PERIOD and
        // SCENARIO must all be present, as toString is called on each.
        memberMap.putIfAbsent("Entity", commonParam.get(DimTypesEnum.ENTITY).toString());
        memberMap.putIfAbsent("Year", commonParam.get(DimTypesEnum.YEAR).toString());
        memberMap.putIfAbsent("Period", commonParam.get(DimTypesEnum.PERIOD).toString());
        memberMap.putIfAbsent("Scenario", commonParam.get(DimTypesEnum.SCENARIO).toString());
        // Removes every key other than Scenario, Year, Period, Entity and Currency, so at most
        // five dimensions remain before the cell tags are added.
        Iterator<Map.Entry<String, String>> iterator = memberMap.entrySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next().getKey();
            if ("Scenario".equals(key) || "Year".equals(key) || "Period".equals(key) || "Entity".equals(key) || "Currency".equals(key)) {
                continue;
            }
            iterator.remove();
        }
        plugin.dealCurrency(memberMap);
        // Example: a cell at row 3, column 5 of template 1001 adds row=r3, col=c5 and tmp=t1001 to
        // the lookup map.
        memberMap.put("row", "r" + cell.getRow());
        memberMap.put("col", "c" + cell.getCol());
        memberMap.put("tmp", "t" + plugin.getTemplateId());
        DataTraceFrom dtf = service.queryDataTraceFrom(memberMap);

        // A found source is linked at once, using the pruned map and parameters built from its
        // Entity, Year and Period. A null source falls through to the formula dialog.
        if (dtf != null) {
            LinkQueryService linkService = new LinkQueryService(plugin.getModelId(), plugin.getView());
            Map<String, String> commonMemberMap = plugin.getCommonMemberMap();
            Map<String, Object> commParam = collectCommonParams(plugin, memberMap.get("Entity"), memberMap.get("Year"),
                    memberMap.get("Period"), commonMemberMap);
            linkService.link(dtf, memberMap, plugin.getFormCustomParam("isselectentitytab", true), commParam);
            return null;
        }
        // 打开联查公式界面
        Map<String, Object> cellInfo = plugin.getCellInfo(true, false);
        Map<String, Object> commParam;
        if (cellInfo != null) {
            commParam = collectCommonParams(plugin, orgNum, yearDy.getString("number"), periodDy.getString("number"),
                    (Map<String, String>) cellInfo.get("dimNumber2MembNumber"));
        } else {
            commParam = collectCommonParams(plugin, orgNum, yearDy.getString("number"), periodDy.getString("number"),
                    plugin.getCommonMemberMap());
        }
        // An expression that yields no functions returns this message instead of opening the
        // dialog.
        if (lstFormula.isEmpty()) {
            return ResManager.loadKDString("公式无效。", "AbstractMultiReportPlugin_186", "fi-bcm-formplugin", new Object[0]);
        }
        boolean isEntityTab = plugin.getFormCustomParam("isselectentitytab", true);
        FormShowParameter parameter = LinkFormulaUtil.getLinkQueryParameter(isEntityTab, express, cell.getValue(), orgNum, yearDy.getString("number"),
                periodDy.getString("number"), commParam);
        plugin.getView().showForm(parameter);
        // null means the request was handled. Callers test with isEmpty or isNotEmpty, so both
        // null and "" count as success.
        return null;
    }

    /**
     * Asks the epm/epdm EtlTaskMsService to build a trace report for the member map, and returns
     * true only when a report parameter came back and was shown. When the first call gives nothing
     * and Process is IRpt or EIRpt, Process is swapped to the other value in the caller's map and
     * the call is repeated once; any other process returns false straight away. Exceptions from
     * the remote call are not caught here.
     */
    public static boolean queryEpmDataTrace(AbstractFormPlugin plugin, Map<String, String> memberMap, String app, long modelId, long extModelId) {
        EPDMDataResponse<ReportShowParameter> result =
                (EPDMDataResponse<ReportShowParameter>) DispatchServiceHelper.invokeBizService("epm", "epdm", "EtlTaskMsService",
                        "buildEPMDataTraceForm", new Object[]{memberMap, app, modelId, extModelId});
        ReportShowParameter reportShowParameter = result.getData();
        if (reportShowParameter == null) {
            String process = memberMap.get("Process");
            if ("IRpt".equals(process)) {
                memberMap.put("Process", "EIRpt");
            } else if ("EIRpt".equals(process)) {
                memberMap.put("Process", "IRpt");
            } else {
                return false;
            }
            result = (EPDMDataResponse<ReportShowParameter>) DispatchServiceHelper.invokeBizService("epm", "epdm", "EtlTaskMsService",
                    "buildEPMDataTraceForm", new Object[]{memberMap, app, modelId, extModelId});
            reportShowParameter = result.getData();
        }
        if (reportShowParameter == null) {
            return false;
        }
        plugin.getView().showForm(reportShowParameter);
        return true;
    }

    /**
     * Builds the custom parameters for link forms. It writes org, fy and period by number, then
     * each report common dimension id under its dimension number, then the model id and the
     * caller's member map as "memberMap".
     */
    private static Map<String, Object> collectCommonParams(AbstractMultiReportPlugin plugin, String org, String yearNum,
            String periodNum, Map<String, String> memberMap) {
        // 设置打开表单自定义参数
        Map<String, Object> commParam = new HashMap<>(16);
        commParam.put("org", org);
        commParam.put("fy", yearNum);
        commParam.put("period", periodNum);
        // 添加页面相关自定义参数
        Map<DimTypesEnum, Object> ids = plugin.getCurrentReportCommonParam("id");
        ids.forEach((k, v) -> commParam.put(k.getNumber(), v));
        // 添加模型，公用信息等
        commParam.put("model", plugin.getModelId());
        commParam.put("memberMap", memberMap);
        return commParam;
    }


    /**
     * Opens the external-data link form for a single multidimensional cell when external data
     * exists for its full dimension string. It returns true only in that case, so linkData falls
     * back to openDataTrace for ranges, plain cells or missing data.
     */
    public static boolean showLinkExtDataForm(AbstractMultiReportPlugin plugin) {
        SpreadSelector selector = plugin.getSpreadSelector();
        // 只支持单一单元格
        if (!(selector.getStartRow() == selector.getEndRow() && selector.getStartCol() == selector.getEndCol())) {
            return false;
        } else {
            // 获取当前单元格
            Cell cell = plugin.getEffectiveSheet().getCell(plugin.getSelectorStartRow(), plugin.getSelectorStartCol());
            if (cell == null || !cell.isMdDataDomain()) {
                return false;
            }

            // getCellInfo supplies the cell's merged dimension-to-member map under
            // dimNumber2MembNumber. That map is adjusted in place below before the dimension
            // string is built.
            Map<String, Object> cellInfo = SpreadMemberUtil.getCellInfo(plugin.getSpreadModel(), plugin.getCurrentReportCommonParam("number"), cell, plugin.getModelId(), false);
            Long modelID = plugin.getModelId();
            Map<String, String> selectCellDimMap = (Map<String, String>) cellInfo.get("dimNumber2MembNumber");
            // 调整类流程下实体替换为对应的子实体
            if (LinkExtDataUtil.processByAdj.contains(selectCellDimMap.get("Process"))) {
                Pair<Long, String> orgPair = plugin.getCurrentOrg();
                selectCellDimMap.put(SysDimensionEnum.Entity.getNumber(), LinkExtDataUtil.parent2ChildEntity(modelID, orgPair.p1));

            }

            // 取不到对应的币别，取本位币
            if (selectCellDimMap.get(DimTypesEnum.CURRENCY.getNumber()).equalsIgnoreCase("EC") ||
                    selectCellDimMap.get(DimTypesEnum.CURRENCY.getNumber()).equalsIgnoreCase("DC")) {
                // Both EC and DC are looked up as DC for the current org, with year and period ids
                // of 0. The map must contain Currency, since equalsIgnoreCase is called on its
                // value.
                Pair<Long, String> orgPair = plugin.getCurrentOrg();
                Pair<String, String> currencyPair = TransMemberUtil.transOrgAndCurbyOrgId(MemberReader.findModelNumberById(modelID),
                        orgPair.p1, selectCellDimMap.get(DimTypesEnum.PROCESS.getNumber()),
                        "DC", 0L, 0L);

                selectCellDimMap.put(SysDimensionEnum.Currency.getNumber(), currencyPair.p2);

            }

            // The same dimension string serves as the existence key and as the parameter passed to
            // the link form.
            String dimStr = LinkExtDataUtil.getTotalDimStr(selectCellDimMap, plugin.getModelId());

            if (LinkExtDataUtil.existExtData(dimStr, modelID)) {
                FormShowParameter parameter = LinkExtDataUtil.getLinkExtDataParameter(plugin.getView(), modelID, selectCellDimMap, dimStr);
                plugin.getView().showForm(parameter);
                return true;
            }

        }
        return false;


    }

    /**
     * Main trace for dimension-saved templates. External-data cells come first: show their error,
     * open the EPM page, or open the external trace form. Otherwise it checks common-member
     * permission, adjusts currency and gathers permitted selected cells. A single cell then tries
     * the EPM trace and, when the global IS_SUPPORT_NEWLINK flag is on, the direct data-trace
     * link. Whatever remains opens bcm_datatrace with year, period and scenario ids. Each step
     * either opens a form, shows a tip or passes on to the next.
     */
    public static void openDataTrace(AbstractMultiReportPlugin plugin) {
        // 先判断是不是外部数据
        Map<String, Object> selectedExtCell = ExtDataTraceHelper.getSelectedCell(plugin.getModelId(), plugin.getSpreadModel(),
                plugin.getSpreadSelector(), plugin.getEffectiveSheet());
        // A non-null map means the selection holds an external-data cell. ERROR_MESSAGE must be
        // present in it, because toString is called on the value.
        if (selectedExtCell != null) {
            if (!StringUtils.isEmpty(selectedExtCell.get("ERROR_MESSAGE").toString())) {
                plugin.getView().showTipNotification(selectedExtCell.get("ERROR_MESSAGE").toString());
            } else {
                boolean isOpenEpmPage = OpenEpmPage(plugin, selectedExtCell);
                if (isOpenEpmPage) {
                    return;
                }
                // The current org id is added only for the fallback external trace form, once the
                // EPM attempt has not opened anything.
                selectedExtCell.put("COMMON_ENTITY_ID", plugin.getCurrentOrgId());
                openExtDataTraceForm(plugin, selectedExtCell);
            }
            return;
        }
        // 校验公用维度权限
        Map<String, String> commonMemberMap = plugin.getCommonMemberMap();
        // The first common member without permission ends the trace, and its name appears in the
        // tip.
        String noPermMember = IntegrationUtil.checkDimMemberPerm(commonMemberMap, plugin.getModelId());
        if (noPermMember != null) {
            String message = String.format(ResManager.loadKDString("当前用户对%s成员无权，因此无权联查该成员的数据。", "AbstractMultiReportPlugin_218", "fi-bcm-formplugin", new Object[0]),
                    noPermMember);
            plugin.getView().showTipNotification(message);
            return;
        }
        // 取不到对应的币别，取本位币
        plugin.dealCurrency(commonMemberMap);
        // 获取参数配置是否支持新的联查追溯
        boolean supportNewLink = ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_SUPPORT_NEWLINK.getNumber());
        // 获取选中单元格的信息
        StringBuilder noPermMembers = new StringBuilder();
        // getSelectDimCell fills noPermMembers either with the marker "checkMGStatus" or with
        // items that end in a comma. The trailing comma is cut off before the text is shown.
        List<Map<String, Object>> selectDimCell = getSelectDimCell(plugin, commonMemberMap, noPermMembers);
        // 校验选择的单元格是否有效
        if (selectDimCell.isEmpty()) {
            // An empty list with nothing recorded means no usable multidimensional cell was
            // selected. The new-link setting then lets the formula trace try before a plain tip is
            // shown.
            if (noPermMembers.length() > 0) {
                if ("checkMGStatus".equals(noPermMembers.toString())) {
                	plugin.getView().showTipNotification(
                			ResManager.loadKDString("无权联查此数据。", "AbstractMultiReportPlugin_842", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                String message = String.format(ResManager.loadKDString("当前用户对%s成员无权，因此无权联查该成员的数据。", "AbstractMultiReportPlugin_218", "fi-bcm-formplugin", new Object[0]),
                        noPermMembers.substring(0, noPermMembers.length() - 1));
                plugin.getView().showTipNotification(message);
                return;
            }
            if (supportNewLink) {
                String errorMsg = linkFormula(plugin);
                // linkFormula returns null or "" on success, so only a real message reaches the
                // tip.
                if (!StringUtils.isNotEmpty(errorMsg)) {
					return;
				}
                plugin.getView().showTipNotification(errorMsg);
            } else {
				plugin.getView().showTipNotification(
						ResManager.loadKDString("请选择有效的单元格。", "AbstractMultiReportPlugin_5", "fi-bcm-formplugin", new Object[0]));
			}
        } else {
			// 单个单元格优先尝试EPM数据追溯
			if (selectDimCell.size() == 1) {
                // For exactly one cell, the common members overlaid by the cell's members
                // (cellValue excluded) are sent to the EPM trace. Any failure is logged with a
                // shortened stack trace, and the flow goes on to the other paths.
                try {
                    Map<String, String> memberMap = new HashMap<>(commonMemberMap);
                    selectDimCell.get(0).forEach((k, v) -> {
                        if (!"cellValue".equals(k)) {
                            memberMap.put(k, v.toString());
                        }
                    });
                    if (queryEpmDataTrace(plugin, memberMap, ModelUtil.queryApp(plugin.getView()).appnum, plugin.getModelId(), 0)) {
						return;
					}
                } catch (Throwable e) {
                	log.error(ThrowableHelper.generatekernelMessageInfo(e, 20));
                }
            }
            // The merged map is built again from commonMemberMap and the cell, so a Process swap
            // made in the EPM attempt's own copy does not carry over.
            if (supportNewLink && selectDimCell.size() == 1) {
                Map<String, String> memberMap = new HashMap<>(commonMemberMap);
                selectDimCell.get(0).forEach((k, v) -> {
                    if (!"cellValue".equals(k)) {
                        memberMap.put(k, v.toString());
                    }
                });
                // 获取单元格的数据来源
                String modelNum = plugin.getModelNumber();
                DataTrace2FromService service = new DataTrace2FromService(plugin.getModelId(), 0L);
                // The data-trace source is queried once, before the source type check, and both
                // configuration branches below reuse it.
                DataTraceFrom dtf = service.queryDataTraceFrom(memberMap);
                Set<String> keySet = memberMap.keySet();
                // Only cells whose olap source is empty, F1 or I1 take the direct link path; other
                // source types go straight to the bcm_datatrace form below.
                String sourceType = OlapSourceEnum.getNumber(ReportSourceUtil.getSource(MemberReader.findModelNumberById(plugin.getModelId()), memberMap));
                if (StringUtil.isEmptyString(sourceType) || OlapSourceEnum.F1.getNumber().equals(sourceType)
                    || OlapSourceEnum.I1.getNumber().equals(sourceType)) {
                    LinkQueryService linkService = new LinkQueryService(plugin.getModelId(), plugin.getView());
                    // isselectentitytab defaults to true when the form was opened without it.
                    boolean isEntityTab = plugin.getFormCustomParam("isselectentitytab") == null ? true :
                            (boolean) plugin.getFormCustomParam("isselectentitytab");
                    Map<String, Object> commParam = collectCommonParams(plugin, memberMap.get("Entity"), memberMap.get("Year"),
                            memberMap.get("Period"), memberMap);
                    // With the model parameter isSupportConLink on, the direct link needs a stored
                    // combination, and the formula fallback runs only for a leaf entity. With it
                    // off, every member must be a leaf for either step to run.
                    boolean supportConLink = ConfigServiceHelper.getBoolParam(plugin.getModelId(), "isSupportConLink");
                    if (supportConLink) {
                        if (LinkQueryUtil.isStorage(modelNum, memberMap)) {
                            if (dtf != null) {
                                linkService.link(dtf, memberMap, isEntityTab, commParam);
                                return;
                            }
                            String org = memberMap.get("Entity");
                            IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(modelNum, org);
                            if (orgNode.isLeaf()) {
                                // If linkFormula returns a message here, the message is not shown;
                                // processing moves on to the generic trace form instead.
                                String errorMsg = linkFormula(plugin);
                                if (StringUtils.isEmpty(errorMsg)) {
									return;
								}
                            }
                        }
                    } else {
                        if (LinkQueryUtil.isAllLeaf4DataTrace(modelNum, memberMap)) {
                            if (dtf != null) {
                                linkService.link(dtf, memberMap, isEntityTab, commParam);
                                return;
                            }
                            String errorMsg = linkFormula(plugin);
                            if (StringUtils.isEmpty(errorMsg)) {
								return;
							}
                        }
                    }
                }
            }
            // checkSelectCell rejects the selection when any cell in the start-to-end rectangle is
            // missing or not multidimensional, even though permitted cells were found.
            if (checkSelectCell(plugin)) {
            	plugin.getView().showTipNotification(
            			ResManager.loadKDString("请选择有效的单元格。", "AbstractMultiReportPlugin_5", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setCustomParam("model", plugin.getModelId());
            long schemeId = plugin.getSchemeId();
            showParameter.setCustomParam("schemeId", schemeId);
            // Year, Period and Scenario are resolved in this order. Handling Period can switch the
            // common Year and the year parameter to the cell's year, and running it after Year
            // keeps that correction from being overwritten by the F7 year.
            if (!dealYearPeriodScenario(plugin, selectDimCell, commonMemberMap, showParameter, "Year", "bcm_fymembertree", DimTypesEnum.YEAR.getNumber(),
                    ResManager.loadKDString("财年只能选一个，请重新选择。", "AbstractMultiReportPlugin_84", "fi-bcm-formplugin", new Object[0]))) {
				return;
			}
            if (!dealYearPeriodScenario(plugin, selectDimCell, commonMemberMap, showParameter, "Period", "bcm_periodmembertree", DimTypesEnum.PERIOD.getNumber(),
                    ResManager.loadKDString("期间只能选一个，请重新选择。", "AbstractMultiReportPlugin_85", "fi-bcm-formplugin", new Object[0]))) {
				return;
			}
            if (!dealYearPeriodScenario(plugin, selectDimCell, commonMemberMap, showParameter, "Scenario", "bcm_scenemembertree", DimTypesEnum.SCENARIO.getNumber(),
                    ResManager.loadKDString("情景只能选一个，请重新选择。", "AbstractMultiReportPlugin_86", "fi-bcm-formplugin", new Object[0]))) {
				return;
			}
            // getPeriodNums answers with "" when the selection covers more than one period, which
            // gives the one-period tip. A non-empty value replaces the Period member and the
            // period parameter id, while null leaves both as they are.
            String periodNum = AnalyticsSolutionHelper.getPeriodNums(plugin.getModelId(), plugin.getCurrentReportCommonParam("number", true), plugin.getSpreadModel(),
                    plugin.getSpreadSelector());
            if ("".equals(periodNum)) {
            	plugin.getView().showTipNotification(
            			ResManager.loadKDString("期间只能选一个，请重新选择。", "AbstractMultiReportPlugin_85", "fi-bcm-formplugin", new Object[0]));
                return;
            } else if (org.apache.commons.lang3.StringUtils.isNotEmpty(periodNum)) {
                commonMemberMap.put(PresetConstant.PERIOD_DIM, periodNum);
                IDNumberTreeNode node = BcmThreadCache.findMemberByNum(MemberReader.findModelNumberById(plugin.getModelId()),
                        PresetConstant.PERIOD_DIM, periodNum);
                showParameter.setCustomParam("Period".toLowerCase(Locale.ENGLISH), node.getId());
            }
            // 处理币别
            dealRowColumnCurrency(plugin, selectDimCell, commonMemberMap);
            // 处理实体
            dealRowColumnEntity(plugin, selectDimCell, commonMemberMap);
            // 获取当前组织(只能有一个)
            Map<String, Long> orgNumberIdMap = new HashMap<>(16);
            orgNumberIdMap.put(plugin.getRealOrgInfo().p2, plugin.getRealOrgInfo().p1);
            // 设置联查参数
            showParameter.setCustomParam("orgNumberIdMap", orgNumberIdMap);
            showParameter.setCustomParam("selectDimCell", selectDimCell);
            showParameter.setCustomParam("commonMemberList", commonMemberMap);
            // 判断打开页面的主题
            String viewName = plugin.getView().toString();
            if (viewName.contains("bcm_workpaper")) {
                showParameter.setCaption(ResManager.loadKDString("工作底稿：数据追溯", "AbstractMultiReportPlugin_87", "fi-bcm-formplugin", new Object[0]));
            } else if ("true".equalsIgnoreCase((String) plugin.getView().getFormShowParameter().getCustomParam("isonlyquery"))) {
                showParameter.setCaption(ResManager.loadKDString("报表查询：数据追溯", "AbstractMultiReportPlugin_88", "fi-bcm-formplugin", new Object[0]));
            } else {
                showParameter.setCaption(ResManager.loadKDString("报表编制：数据追溯", "AbstractMultiReportPlugin_89", "fi-bcm-formplugin", new Object[0]));
            }
            showParameter.setFormId("bcm_datatrace");
            XkMergeUtils.setMainNewTabPage(plugin.getView().getFormShowParameter().getAppId(), plugin.getView(), showParameter);
            plugin.getView().showForm(showParameter);
            // The operation log entry is written only when the plugin reports an entity number.
            String bizEntityNumber = plugin.getEntityNumber();
            if (StringUtils.isNotEmpty(bizEntityNumber)) {
                plugin.writeOpLog(OpItemEnum.DATATRACE.getName(), ResultStatusEnum.SUCCESS.getName(), bizEntityNumber);
            }
        }
    }

    /**
     * Handles an external-data selection of exactly one cell; zero or several cells return false.
     * It resolves the extended model by number, builds a typed member map and tries the EPM trace,
     * then the external data-trace-from service. It returns true when either one opened something.
     * The extended model row must exist, since its id is read without a null check.
     */
    private static boolean OpenEpmPage(AbstractMultiReportPlugin plugin, Map<String, Object> selectedExtCell) {
        Long modelId = (Long) selectedExtCell.get("model");
        Map<String, String> commonDim = (Map<String, String>) selectedExtCell.get("COMMON_DIM_INFO");
        List<Map<String, Object>> extDim = (List<Map<String, Object>>) selectedExtCell.get("SELECT_DIM_CELL");
        if (extDim == null || extDim.size() == 0 || extDim.size() > 1) {
            return false;
        }
        String extModel = (String) selectedExtCell.get("SELECT_EXTEND_MODEL");
        QFilter modelQf = new QFilter("model", "=", modelId);
        QFilter numberQf = new QFilter("number", "=", extModel);
        DynamicObject extObj = QueryServiceHelper.queryOne("bcm_extendsmodel", "id",
                new QFilter[]{modelQf, numberQf});
        DataTrace2FromExService service = new DataTrace2FromExService(plugin.getModelId(), extObj.getLong("id"));
        // attrType.p1 holds the numeric attribute columns and p2 the date columns, as the
        // formatting in getDimension shows.
        Pair<Set<String>, Set<String>> attrType = DIIntegrationUtil.getIsNumericalValue(extObj.getLong("id"), modelId);
        Map<String, String> dimension = getDimension(commonDim, extDim.get(0), attrType);
        // EC or DC is replaced by the currency of the entity member named in the map, so Entity
        // must resolve to a member.
        if ("EC".equals(dimension.get("Currency")) || "DC".equals(dimension.get("Currency"))) {
            String modelNumber = MemberReader.findModelNumberById(modelId);
            String value = MemberReader.findEntityMemberByNum(modelNumber, dimension.get("Entity")).getCurrency();
            dimension.put("Currency", value);
        }

        if (queryEpmDataTrace(plugin, dimension, ModelUtil.queryApp(plugin.getView()).appnum, plugin.getModelId(), extObj.getLong("id"))) {
            return true;
        }
        log.info("dimension is :" + JSONObject.toJSONString(dimension));

        DataTraceFrom dtf = service.queryDataTraceFrom(dimension);
        if (dtf == null) {
            return false;
        }
        LinkQueryService linkService = new LinkQueryService(modelId, plugin.getView());
        boolean isEntityTab = false;
        // The link uses only the common dimensions, with the entity tab off and no extra
        // parameters.
        linkService.link(dtf, commonDim, isEntityTab, null);
        return true;
    }

    /**
     * Merges the common dimensions with one external cell's columns, and the cell's columns win
     * for shared keys. Null values become "". Date columns keep the text before the first "." and
     * are stored as epoch milliseconds, or "" when parsing fails. Numeric columns are normalized,
     * for example "12.500" becomes "12.5" and "1.0E+3" becomes "1000". A non-numeric value in a
     * numeric column throws NumberFormatException. All other columns use toString.
     */
    private static Map<String, String> getDimension(Map<String, String> commonDim, Map<String, Object> extMap, Pair<Set<String>, Set<String>> attrType) {
        Map<String, String> dimension = new HashMap<>(16);
        for (Map.Entry<String, String> map : commonDim.entrySet()) {
            dimension.put(map.getKey(), map.getValue());
        }

        for (Map.Entry<String, Object> map : extMap.entrySet()) {
            Object value = map.getValue();
            String col = map.getKey();
            if (value == null) {
                dimension.put(col, "");
                continue;
            }
            if (attrType.p2.contains(col)) {
                // Only the part before the first dot is parsed, so a trailing fractional-seconds
                // suffix does not reach parseDate.
                String[] split = value.toString().split("\\.");
                Date date = new Date();
                try {
                    date = DateTimeUtils.parseDate(split[0]);
                    dimension.put(col, date.getTime() + "");
                } catch (Exception e) {
                    log.error("getDimension error Date:", e);
                    dimension.put(col, "");
                }
            } else {
                if (attrType.p1.contains(col)) {
                    dimension.put(col, new BigDecimal(value.toString()).stripTrailingZeros().toPlainString());
                } else {
                    dimension.put(col, value.toString());
                }
            }
        }
        return dimension;
    }

    /**
     * Opens bcm_extdatatrace with the selected external-cell map itself as the custom parameters.
     * The caption is always the report-compilation one, whatever the calling view.
     */
    private static void openExtDataTraceForm(AbstractMultiReportPlugin plugin, Map<String, Object> selectedExtCell) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCaption(ResManager.loadKDString("报表编制：数据追溯", "AbstractMultiReportPlugin_89", "fi-bcm-formplugin", new Object[0]));
        showParameter.setFormId("bcm_extdatatrace");
        showParameter.setCustomParams(selectedExtCell);
        XkMergeUtils.setMainNewTabPage(plugin.getView().getFormShowParameter().getAppId(), plugin.getView(), showParameter);
        plugin.getView().showForm(showParameter);
    }

    /**
     * 打开底稿式追溯
     */
    public static void openLinkDataTrace(AbstractMultiReportPlugin plugin) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("model", plugin.getModelId());
        XkMergeUtils.setMainNewTabPage(plugin.getView().getFormShowParameter().getAppId(), plugin.getView(), showParameter);
        // 获取spread对象
        SpreadSelector selector = plugin.getSpreadSelector();
        Sheet sheet = plugin.getEffectiveSheet();
        List<Map<String, Object>> selectDimCell = new ArrayList<>(10);

        List<Pair<Integer, Integer>> cells = new ArrayList<>(10);

        // Each selection area is a map with row, col, rowCount and colCount. Positions with a
        // negative row or column are skipped before the sheet is read.
        List<Map<String, Integer>> selectorSelections = selector.getSelections();
        if (selectorSelections != null) {
            for (Map<String, Integer> selection : selectorSelections) {
                for (int row = selection.get("row"); row < selection.get("row") + selection.get("rowCount"); row++) {
                    for (int col = selection.get("col"); col < selection.get("col") + selection.get("colCount"); col++) {
                        if (col < 0 || row < 0) {
                            continue;
                        }
                        Cell cell = sheet.getCell(row, col);
                        addSelectCell(plugin, cell, selectDimCell, row, col, cells);
                    }
                }
            }
        } else {
            for (int r = selector.getStartRow(); r < selector.getEndRow() + 1; r++) {
                for (int c = selector.getStartCol(); c < selector.getEndCol() + 1; c++) {
                    // 获取当前单元格
                    Cell cell = sheet.getCell(r, c);
                    // In this branch every position is recorded in cells before filtering, so
                    // cells can list non-multidimensional positions; the findFirst below filters
                    // them out again.
                    cells.add(Pair.onePair(r, c));
                    addSelectCell(plugin, cell, selectDimCell, r, c, cells);

                }
            }
        }
        if (selectDimCell.isEmpty()) {
            plugin.getView().showTipNotification(
                    ResManager.loadKDString("请选择有效且有权的单元格。", "AbstractMultiReportPlugin_286", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        showParameter.setCustomParam("selectDimCell", selectDimCell);
        String modelNum = MemberReader.findModelNumberById(plugin.getModelId());
        // 判断打开页面的主题
        String viewName = plugin.getView().toString();
        if (viewName.contains("bcm_workpaper")) {
            showParameter.setCaption(ResManager.loadKDString("工作底稿：底稿式追溯", "AbstractMultiReportPlugin_272", "fi-bcm-formplugin", new Object[0]));
        } else if ("true".equalsIgnoreCase((String) plugin.getView().getFormShowParameter().getCustomParam("isonlyquery"))) {
            showParameter.setCaption(ResManager.loadKDString("报表查询：底稿式追溯", "AbstractMultiReportPlugin_273", "fi-bcm-formplugin", new Object[0]));
        } else {
            showParameter.setCaption(ResManager.loadKDString("报表编制：底稿式追溯", "AbstractMultiReportPlugin_278", "fi-bcm-formplugin", new Object[0]));
        }
        showParameter.setFormId("bcm_linkdata");
        Map<String, Pair<Long, String>> pageMemberMap = new LinkedHashMap<>(10);
        // Page and view-point members are taken from the first recorded position that still holds
        // a multidimensional cell; with none, the tip is shown and nothing opens.
        Optional<Pair<Integer, Integer>> first = cells.stream().filter(cell -> sheet.getCell(cell.p1, cell.p2) != null && sheet.getCell(cell.p1, cell.p2).isMdDataDomain()).findFirst();
        if (!first.isPresent()) {
            plugin.getView().showTipNotification(
                    ResManager.loadKDString("请选择有效的单元格。", "AbstractMultiReportPlugin_5", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        Pair<Integer, Integer> curCell = first.get();
        // Precondition: every page and view-point dimension needs a member in this cell's map that
        // exists in the member tree, because each node is used without a null check.
        Map<String, String> dimNumMap = (Map<String, String>) SpreadMemberUtil.getCellInfo(plugin.getSpreadModel(), plugin.getCurrentReportCommonParam("number"), sheet.getCell(curCell.p1, curCell.p2), plugin.getModelId(), false).get("dimNumber2MembNumber");
        plugin.getSpreadModel().getFilter().getPageDomain().getDimensions().forEach(dim -> {
            IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dim.getNumber(), dimNumMap.get(dim.getNumber()));
            pageMemberMap.put(dim.getNumber(), Pair.onePair(node.getId(), node.getNumber()));
        });


        Map<String, Pair<Long, String>> hideMemberMap = new LinkedHashMap<>(10);
        plugin.getSpreadModel().getFilter().getViewPointDomain().getDimensions().forEach(dim -> {
            IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dim.getNumber(), dimNumMap.get(dim.getNumber()));
            hideMemberMap.put(dim.getNumber(), Pair.onePair(node.getId(), node.getNumber()));
        });
        showParameter.setCustomParam("pageMemberMap", pageMemberMap);
        showParameter.setCustomParam("hideMemberMap", hideMemberMap);
        showParameter.setCustomParam("orgId", plugin.getRealOrgInfo().p1);
        plugin.getView().showForm(showParameter);
        plugin.writeOpLog(OpItemEnum.LINKDATA.getName(), ResultStatusEnum.SUCCESS.getName(), plugin.getEntityNumber());

    }

    /**
     * Adds a cell's member map with its value, and records its position, only when the cell is
     * multidimensional, carries KEY_DIM_FLAG and has no "p" marker. When the model parameter
     * isFilterNodataMember is on, the cell must also have a non-null value.
     */
    private static void addSelectCell(AbstractMultiReportPlugin plugin, Cell cell, List<Map<String, Object>> selectDimCell, Integer row, Integer col, List<Pair<Integer, Integer>> cells) {
        if (cell.isMdDataDomain() && cell.getUserObject("KEY_DIM_FLAG") != null) {
            Map<String, Object> map = new HashMap<>(16);
            List<DimMember> dims = (List<DimMember>) cell.getUserObject("KEY_DIM_FLAG");
            for (DimMember mem : dims) {
                map.put(mem.getDimension().getNumber(), mem.getNumber());
            }
            map.put("cellValue", cell.getValue());
            if (ParamSettingServiceHelper.getBoolean(plugin.getModelId(), "isFilterNodataMember") && cell.getValue() == null) {
                return;
            }
            if (cell.getUserObject("p") == null) {
                selectDimCell.add(map);
                cells.add(Pair.onePair(row, col));

            }
        }

    }

    /**
     * Returns true at the first missing or non-multidimensional cell in the selection rectangle,
     * and false when every cell is multidimensional or the rectangle is empty.
     */
    private static boolean checkSelectCell(AbstractMultiReportPlugin plugin) {
        Sheet sheet = plugin.getEffectiveSheet();
        SpreadSelector selector = plugin.getSpreadSelector();
        for (int r = selector.getStartRow(); r < selector.getEndRow() + 1; r++) {
            for (int c = selector.getStartCol(); c < selector.getEndCol() + 1; c++) {
                // 获取当前单元格
                Cell cell = sheet.getCell(r, c);
                if (cell == null || !cell.isMdDataDomain()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取选中的有权限的多维单元格维度信息，无权成员记录到noPermMember
     */
    private static List<Map<String, Object>> getSelectDimCell(AbstractMultiReportPlugin plugin, Map<String, String> commonMemberMap,
            StringBuilder noPermMember) {
        long modelId = plugin.getModelId();
        Sheet sheet = plugin.getEffectiveSheet();
        SpreadSelector selector = plugin.getSpreadSelector();

        List<Map<String, Object>> selectDimCell = new ArrayList<>();
        // Model administrators skip both the org-version check and the member permission checks.
        boolean modelManage = MemberPermHelper.isModelAdmin(modelId);
        // The MG status check result is kept in ThreadCache under a key built from the user id and
        // model id, so repeated calls reuse it; the submit-status result below is cached the same
        // way.
        boolean checkMGStatus = (Boolean) ThreadCache.get("checkMGStatus_" + RequestContext.get().getCurrUserId() + modelId, () -> BcmFunPermissionHelper.needCheckMGStatus(RequestContext.get().getCurrUserId(), modelId));
        if (checkMGStatus) {
            boolean isNoPerm = (Boolean) ThreadCache.get("checkMGStatus_noperm_" + RequestContext.get().getCurrUserId() + modelId, () -> !plugin.checkECSubmitStatus_allCY());
            if (isNoPerm) {
                // A fixed marker instead of member names. openDataTrace recognizes it and shows
                // the general no-permission tip.
                noPermMember.append("checkMGStatus");
                return selectDimCell;
            }
        }
        // 循环选择的所有单元格,且判断是否有对应的权限
        for (int r = selector.getStartRow(); r < selector.getEndRow() + 1; r++) {
            for (int c = selector.getStartCol(); c < selector.getEndCol() + 1; c++) {
                Cell cell = sheet.getCell(r, c);
                if (cell.isMdDataDomain() && cell.getUserObject("KEY_DIM_FLAG") != null) {
                    Map<String, Object> map = new HashMap<>(16);
                    List<DimMember> dims = (List<DimMember>) cell.getUserObject("KEY_DIM_FLAG");
                    boolean noPermCellflag = Boolean.TRUE; // 单元格是否有权限,一个维度没权限,则此单元格无权限
                    // 校验组织版本是否有权限
                    if (!modelManage) {
                        // The entity's permission is checked first, for the version built from
                        // common and cell members. On NOPERM the message is recorded. When
                        // Scenario, Year, Period and Entity are all common members, the scan stops
                        // at once and returns the cells collected so far.
                        Pair<PermEnum, String> result = queryOrgPermVersion(plugin, commonMemberMap, dims);
                        if (result.p1 == PermEnum.NOPERM) {
                            noPermCellflag = false;
                            noPermMember.append(result.p2);
                            if (commonMemberMap.containsKey("Scenario")
                                    && commonMemberMap.containsKey("Year")
                                    && commonMemberMap.containsKey("Period")
                                    && commonMemberMap.containsKey("Entity")) {
                                return selectDimCell;
                            }

                        }

                    }
                    if (noPermCellflag) {
                        for (DimMember mem : dims) {
                            String dimNumber = mem.getDimension().getNumber();
                            String memNumber = mem.getNumber();
                            // Each member is checked for member permission and member-class
                            // permission. The loop does not stop at the first failure, so every
                            // missing member is recorded as "dim|member,".
                            if (!modelManage
                                    && (PermEnum.NOPERM == IntegrationUtil.getMemePerm(modelId, dimNumber, memNumber)
                                            || PermEnum.NOPERM == IntegrationUtil.getMemeClassPerm(modelId, dimNumber, memNumber))) {
                                noPermMember.append(dimNumber).append("|").append(memNumber).append(",");
                                noPermCellflag = false;
                            }
                            map.put(mem.getDimension().getNumber(), mem.getNumber());
                        }
                    }
                    // The cell value travels with the members, but a cell with any missing
                    // permission is dropped from the result.
                    map.put("cellValue", cell.getValue());
                    if (noPermCellflag) {
                        selectDimCell.add(map);
                    }
                }
            }
        }
        return selectDimCell;
    }

    /**
     * Returns the org permission of the cell's entity. For NOPERM it also returns a message of the
     * form "Entity|<entity>（<scenario> <year> <period>)," whose trailing comma matches the cut in
     * openDataTrace. With isNewPermVersion on and the view entity bcm_cslreportprocess, permission
     * comes from the scenario-year-period version; otherwise it comes from the entity dimension's
     * permission set.
     */
    private static Pair<PermEnum, String> queryOrgPermVersion(AbstractMultiReportPlugin plugin, Map<String, String> commonMemberMap,
            List<DimMember> dims) {
        // Cell members override common members, so the entity looked up is the cell's own when it
        // has one.
        Map<String, String> allDimNumMap = new HashMap<>(commonMemberMap);
        dims.forEach(d -> allDimNumMap.put(d.getDimension().getNumber(), d.getNumber()));

        IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(plugin.getModelId()),
                allDimNumMap.get("Entity"));
        PermissionService permService = PermissionServiceImpl.getInstance(plugin.getModelId());
        long dimensionId = plugin.queryDimensionId(plugin.getModelId(), PresetConstant.ENTITY_DIM);
        boolean isParamOpen = ConfigServiceHelper.getBoolParam(plugin.getModelId(), "isNewPermVersion");
        PermPackageList permByVersion = isParamOpen && "bcm_cslreportprocess".equals(plugin.getView().getEntityId())
                ? permService.getOrgPermByVersion(allDimNumMap.get("Scenario"),
                        allDimNumMap.get("Year"), allDimNumMap.get("Period"))
                : permService.getDimPermSet(dimensionId);
        PermEnum permEnum = permByVersion.getPermEnum(orgNode.getId());
        String msg = permEnum == PermEnum.NOPERM
                ? String.format("%s|%s（%s %s %s),", "Entity", allDimNumMap.get("Entity"),
                        allDimNumMap.get("Scenario"), allDimNumMap.get("Year"),
                        allDimNumMap.get("Period"))
                : "";

        return Pair.onePair(permEnum, msg);
    }

    /**
     * When the dimension is a common member, its id comes from the form's F7 field and the result
     * is always true. Otherwise the member is taken from the selected cells, and false means a tip
     * was shown and the trace must stop.
     */
    private static boolean dealYearPeriodScenario(AbstractMultiReportPlugin plugin, List<Map<String, Object>> selectDimCell,
            Map<String, String> commonMemberMap, FormShowParameter showParameter, String dimCellName, String entryName, String entryNum,
            String showDimName) {
        boolean result = true;
        // 判断仅一个财年和期间
        if (commonMemberMap.get(dimCellName) == null) {
            result = doDealYearPeriodScenario(plugin, selectDimCell, commonMemberMap, showParameter, dimCellName, showDimName);
        } else {
            // The F7 value must be set, since its id is read without a null check.
            DynamicObject year = (DynamicObject) plugin.getModel().getValue(plugin.getF7Key(entryName, entryNum));
            showParameter.setCustomParam(dimCellName.toLowerCase(Locale.ENGLISH), year.getLong("id"));
        }
        return result;
    }

    /**
     * Uses the first cell that has the dimension to fix the member. If the start cell's coordinate
     * member differs from the spread member, it replaces that member, and its id goes into the
     * parameter. Later cells must carry the same spread member as the first cell and are rewritten
     * to the real member; any other member shows showDimName and returns false. For Year, the
     * resolved member's parent must be AllYear.
     */
    private static Boolean doDealYearPeriodScenario(AbstractMultiReportPlugin plugin, List<Map<String, Object>> selectDimCell,
            Map<String, String> commonMemberMap, FormShowParameter showParameter, String dimCellName, String showDimName) {
        boolean result = true;
        String memberNum = "";
        String realMemberNum = "";
        for (Map<String, Object> dimCell : selectDimCell) {
            if (dimCell.get(dimCellName) == null) {
                continue;
            }
            if (StringUtils.isEmpty(memberNum)) {
                Map<String,String> cellDim = new HashMap<>(8);
                Sheet sheet = plugin.getEffectiveSheet();
                SpreadSelector selector = plugin.getSpreadSelector();
                // The real member always comes from the selection's start cell, not from the cell
                // being processed.
                Cell cell = sheet.getCell(selector.getStartRow(), selector.getStartCol());
                cellDim = plugin.getCellDimMemberMap(cell, Boolean.TRUE);// 取坐标对应的维度成员
                
                memberNum = (String) dimCell.get(dimCellName);
                QFilter qFilter = new QFilter("model", "=", plugin.getModelId());
                realMemberNum = cellDim.get(dimCellName);
                if (!memberNum.equalsIgnoreCase(realMemberNum)) {
                    // Example: a cell shows P1 but the start cell's coordinate maps to P2. The
                    // query then looks up P2, and every selected cell with P1 is rewritten to P2.
                    qFilter.and("number", "=", realMemberNum);
                    // 切换为实际的成员
                    dimCell.put(dimCellName, realMemberNum);
                    // When Period is corrected and the start cell's Year differs from the common
                    // Year, the common Year and the year parameter are switched to the cell's Year
                    // too.
                    if (dimCellName.equals("Period") && commonMemberMap.get("Year") != null && 
                            cellDim.get("Year") != null
                            && !commonMemberMap.get("Year").equalsIgnoreCase(cellDim.get("Year"))) {
                        commonMemberMap.put("Year", cellDim.get("Year"));
                        IDNumberTreeNode year = MemberReader.findFyMemberByNum(MemberReader.findModelNumberById(plugin.getModelId()),
                                cellDim.get("Year"));
                        showParameter.setCustomParam("Year".toLowerCase(Locale.ENGLISH), year.getId());
                    }
                } else {
                    qFilter.and("number", "=", memberNum);
                }
                // getEntieyNumByNumber picks the member table from the dimension name. The member
                // must exist in this model, since obj is used without a null check.
                DynamicObject obj = QueryServiceHelper.queryOne(DimEntityNumEnum.getEntieyNumByNumber(dimCellName), "id,number,parent",
                        new QFilter[] {qFilter});
                // A Year member whose parent is not AllYear is refused with a tip, and the trace
                // stops.
                if ("Year".equals(dimCellName) && !"AllYear".equals(
                        MemberReader.findFyMemberById(plugin.getModelId(), obj.getLong("parent")).getNumber())) {
                	plugin.getView().showTipNotification(
                			ResManager.loadKDString("请检查系统是否存在该财年。", "AbstractMultiReportPlugin_252", "fi-bcm-formplugin", new Object[0]));
                    result = false;
                    break;
                } else {
                    showParameter.setCustomParam(dimCellName.toLowerCase(Locale.ENGLISH), obj.getLong("id"));
                }
            } else {
                // Later cells are compared with the first spread member (memberNum), not with the
                // real one, and then rewritten to the real member.
                if (memberNum.equalsIgnoreCase((String) dimCell.get(dimCellName))) {
                    dimCell.put(dimCellName, realMemberNum);

                } else {
                    plugin.getView().showTipNotification(showDimName);
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Runs only when Entity is not a common member. Every cell in the selection rectangle supplies
     * its coordinate entity, which may replace the entity of one selected cell.
     */
    private static void dealRowColumnEntity(AbstractMultiReportPlugin plugin, List<Map<String, Object>> selectDimCell,
            Map<String, String> commonMemberMap) {
        // 处理的实体穿透时需要实际实体,判断公用维度是否存在实体
        if (commonMemberMap.get(DimTypesEnum.ENTITY.getNumber()) == null) {
            // 获取资源
            Sheet sheet = plugin.getEffectiveSheet();
            SpreadSelector selector = plugin.getSpreadSelector();
            // 循环当前资源
            for (int r = selector.getStartRow(); r < selector.getEndRow() + 1; r++) {
                for (int c = selector.getStartCol(); c < selector.getEndCol() + 1; c++) {
                    Cell cell = sheet.getCell(r, c);
                    Map<String, String> cellDim = plugin.getCellDimMemberMap(cell, Boolean.TRUE);
                    changeEntity(cellDim, selectDimCell);
                }
            }
        }
    }

    /**
     * For a coordinate entity such as "A_B", the first selected cell whose Entity equals "B" (the
     * second underscore-separated part) is rewritten to "A_B", and only that one cell changes. A
     * coordinate entity without an underscore changes nothing. cellDim must contain Entity,
     * because split is called on it.
     */
    private static void changeEntity(Map<String, String> cellDim, List<Map<String, Object>> selectDimCell) {
        for (Map<String, Object> dimCell : selectDimCell) {
            String entity = cellDim.get(DimTypesEnum.ENTITY.getNumber());
            String[] parent2Entity = entity.split("_");
            if (dimCell.get(DimTypesEnum.ENTITY.getNumber()) != null && parent2Entity.length > 1 && parent2Entity[1].equals(dimCell.get(DimTypesEnum.ENTITY.getNumber()).toString())) {
                dimCell.put(DimTypesEnum.ENTITY.getNumber(), entity);
                break;
            }
        }
    }

    /**
     * Runs only when Currency is not a common member. Each selected cell whose currency is DC or
     * EC, in any case, gets the currency translated for the current org. Process comes from the
     * common members when present, otherwise from the cell itself. Year and period ids are passed
     * as 0 in both branches.
     */
    private static void dealRowColumnCurrency(AbstractMultiReportPlugin plugin, List<Map<String, Object>> selectDimCell, Map<String, String> commonMemberMa) {
        // 处理本位币和本币，取不到对应的币别，取本位币
        // 判断币别是否为公用维度，如果是以公用维度为准
        if (commonMemberMa.get(DimTypesEnum.CURRENCY.getNumber()) == null) {
            String curNum, bpNum;
            // 判断流程是否为公用维度，如果不是，取流程列或者行
            if (commonMemberMa.get(DimTypesEnum.PROCESS.getNumber()) == null) {
                // 取每一个单元格
                for (Map<String, Object> dimCell : selectDimCell) {
                    curNum = (String) dimCell.get(DimTypesEnum.CURRENCY.getNumber());
                    bpNum = (String) dimCell.get(DimTypesEnum.PROCESS.getNumber());
                    if (curNum != null && ("DC".equalsIgnoreCase(curNum) || "EC".equalsIgnoreCase(curNum))) {
                        long orgId = (long) plugin.getCurrentOrg().p1;
                        long modelId = plugin.getModelId();
                        Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(modelId, orgId, bpNum, curNum, 0L, 0L);
                        dimCell.put(DimTypesEnum.CURRENCY.getNumber(), pair.p2);
                    }
                }
            } else {
                // With a common Process, every cell is translated with that same process number,
                // whatever the cell holds.
                bpNum = commonMemberMa.get(DimTypesEnum.PROCESS.getNumber());
                // 取每一个单元格
                for (Map<String, Object> dimCell : selectDimCell) {
                    curNum = (String) dimCell.get(DimTypesEnum.CURRENCY.getNumber());
                    if (curNum != null && ("DC".equalsIgnoreCase(curNum) || "EC".equalsIgnoreCase(curNum))) {
                        long orgId = (long) plugin.getCurrentOrg().p1;
                        long modelId = plugin.getModelId();
                        Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(modelId, orgId, bpNum, curNum, 0L, 0L);
                        dimCell.put(DimTypesEnum.CURRENCY.getNumber(), pair.p2);
                    }
                }
            }
        }
    }

}
