package kd.fi.bcm.formplugin.invest;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.model.LogFileManager;
import kd.fi.bcm.business.invest.function.PentaConsumer;
import kd.fi.bcm.business.invest.helper.InvRelationSetHelper;
import kd.fi.bcm.business.invest.helper.InvRelationTypeHelper;
import kd.fi.bcm.business.invest.invratio.InvRelationSearchService;
import kd.fi.bcm.business.invest.invstructuretable.InvDynamicStockService;
import kd.fi.bcm.business.invest.relation.InvRelationLogContext;
import kd.fi.bcm.business.invest.relation.InvRelationLogService;
import kd.fi.bcm.business.invest.shareholder.InvCalculateShareRelaService;
import kd.fi.bcm.business.invest.shareholder.model.InvRelationSearchConfig;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ZipFileUtil;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.util.FormShowUtil;

/**
 * Equity relation search page: toolbar actions for saving static and dynamic share ratios, merge
 * data and merge structure, share ratio recalculation, import and export, and the change log.
 */
public class InvRelationSearchPlugin extends AbstractInvShareBasePlugin implements BeforeF7SelectListener,
        TabSelectListener, TreeNodeClickListener, IRefreshList, RowClickEventListener, EntryGridBindDataListener {



    /**
     * 执行股比重算
     */
    private boolean calculateShareRela(boolean isCalcStaticStock, boolean isCalcDynamicStock, int calcType, int calcRange, boolean checkCtrlOrgSetting) {
        String model = this.getPageCache().get("KEY_MODEL_ID");
        Long scenario = (Long) getModel().getValue("scenario_id");
        Long year = (Long) getModel().getValue("year_id");
        Long period = (Long) getModel().getValue("period_id");
        String selectedNodeId = this.getPageCache().get("nodeSelected");

        //判断是否存在自身未控股的组织，不允许执行股比重算
        if (checkCtrlOrgSetting && StringUtils.isNotEmpty(selectedNodeId) && QueryServiceHelper.exists("bcm_entitymembertree",
                QFilter.of("id = ?", Long.valueOf(selectedNodeId)).and("ctrlorg", "=", Long.valueOf(0L)).toArray())) {
            this.getView().showTipNotification(ResManager.loadKDString("当前组织未设置控股公司。", "InvRelationSearchPlugin_10", "fi-bcm-formplugin"));
            return false;
        }

        TreeModel<? extends AbstractTreeNode<Object>> treeModel = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
        Set<Long> orgNodes = new HashSet<>(16);
        orgNodes.add(LongUtil.toLong(selectedNodeId));
        // With includeSub, every descendant in the cached tree is added. Nodes with an empty id
        // are filtered out, so the set holds only the selected org and real child orgs.
        if (calcRange == InvDynamicStockService.CalcRangeEnum.includeSub.getCode()) {
            //包含下级
            orgNodes.addAll(treeModel.seekAllChildren(selectedNodeId, p -> StringUtils.isNotEmpty(p.getId())).stream().map(t -> LongUtil.toLong(t.getId())).collect(Collectors.toSet()));
        }
        //若存在是否检查组织直接计入无权限组织列表
        Long modelId = LongUtil.toLong(model);
        // The org set is handed to the permission, period and submit checks before the service is
        // built, so the service gets the set as those checks leave it.
        InvRelationSearchService.dealNoPermOrg(orgNodes, modelId);
        //若存在是否检查组织直接计入期间关闭列表
        InvRelationSearchService.dealPeriodOpen(modelId, orgNodes, scenario, year, period);
        //若是否检查组织直接计入未提交列表
        if (!ConfigServiceHelper.getBoolParam(Long.valueOf(this.getModelId()), "isStructNotCheckSubmitStatus")) {
            InvRelationSearchService.dealOrgSubmit(modelId, orgNodes, scenario, year, period);
        }
        //构造重算的对象
        InvRelationSearchConfig config = new InvRelationSearchConfig(
                LongUtil.toLong(model),
                scenario,
                year,
                period,
                LongUtil.toLong(selectedNodeId));

        InvCalculateShareRelaService reCalService = new InvCalculateShareRelaService(config, isCalcStaticStock, isCalcDynamicStock, calcType, calcRange, orgNodes);
        //开启日志切开关为true，则记录详细日志
        DynamicObject relationSet =  InvRelationSetHelper.queryRelationSet(this.getModelId());
        reCalService.setLogDetailMsg(relationSet != null && relationSet.getBoolean("isprintlog"));
        //检查
        List<String> checkRs = reCalService.doCheck();
        // Any check message stops the run before anything is calculated, and the method returns
        // false.
        if (!checkRs.isEmpty()) {
            this.getView().showTipNotification(String.join("\n", checkRs));
            return false;
        }
        //执行重算
        List<String> calculateRs = reCalService.doCalculate();
        // The package-and-upload step runs only when the thread cache holds a process id and the
        // relation set has detailed logging on.
        Object processId = ThreadCache.get("cache_node_prefix");
        if (processId != null && reCalService.isLogDetailMsg()) {
            //计算产生的日志文件,打包并上传文件
            File directoryFile = LogFileManager.getDirectory(processId.toString());
            if (directoryFile.exists()) {
                File zipFile = new File(directoryFile.getPath(), ResManager.loadKDString("股比计算日志.zip", "InvRelationSearchPlugin_122", "fi-bcm-formplugin"));
                ZipFileUtil.zip(directoryFile.getPath(), zipFile.getPath());
                String url = LogFileManager.uploadFile(zipFile);
                // The download is offered only when the upload returned a URL.
                if (url != null) {
                    downloadFile(url, "bcm_invrelation_search", "1GL+56M159N1");
                }
                //删除打包的文件
                LogFileManager.deleteDirectory(directoryFile);
            }
        }
        //添加日志
        Long mergeOrgId = LongUtil.toLong(selectedNodeId);
        // The log context uses the base tree node id of the entity member, not the selected node
        // id itself.
        InvRelationLogContext logContext = new InvRelationLogContext(modelId, scenario, year, period, MemberReader.findEntityMemberById(modelId, mergeOrgId).getBaseTreeNode().getId());
        InvRelationLogService invRelationLogService = InvRelationLogService.logWithoutStaticChange(logContext);
        invRelationLogService.logReCalculate(isCalcStaticStock, isCalcDynamicStock, calcType, calcRange, reCalService.isSupportRuleExc());
        invRelationLogService.saveLogs(InvRelationLogService.OperationEnum.CALCULATE);
        this.getView().showSuccessNotification(String.join("\n", calculateRs));
        // Returns true only after the recalculation log has been saved.
        return true;
    }

    /**
     * 与是否有组织无关的item，toolbar的key加入此名单
     */
    private static final List<String> ORG_AGNOSTIC_WHITE_LIST = Lists.newArrayList("btn_mergemethod", "bar_invrelation",
            "set_invrelation", "btn_relationlog", "btn_exit");

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Keys outside the white list need a real organisation selected. Picking the tree root is
        // rejected before any branch runs.
        if (!ORG_AGNOSTIC_WHITE_LIST.contains(itemKey) && selectedIsRoot()) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择“组织”。", "InvRelationSearchPlugin_115", "fi-bcm-formplugin"));
            return;
        }

        if ("btn_save".equals(itemKey)) {
            // Write permission and an open period are checked first, so no edit status or data
            // validation runs for a node the user cannot change.
            if (!focusNodeWritePerm() || !checksNodePeriodOpen()) {
                return;
            }
            //-------校验合并节点是否允许修改
            if (checkMergeNodeStatus()) {
                this.getModel().deleteEntryData("mergeentry");
                loadMergeData();
                this.getView().showTipNotification(ResManager.loadKDString("该组织的默认币已提交或已归档，不能修改合并数据来源。", "MergeDataSetListPlugin_3", "fi-bcm-formplugin"));
                return;
            }
            List<String> validateDynamicRs = validateDynamicStockRadio();
            List<String> validateStaticRs = validateStaticStockRadio();
            // Dynamic and static messages are gathered into one list, so the user sees every
            // problem in a single notice.
            if (!validateDynamicRs.isEmpty() || !validateStaticRs.isEmpty()) {
                List<String> validateMsg = new ArrayList<>(validateDynamicRs);
                validateMsg.addAll(validateStaticRs);
                showValidateMsg(this.getView(), validateMsg);
                return;
            }
            // A true result means the merge structure failed validation and the save stops.
            if (validateMergeStruct()) {
                return;
            }
            //保存事务
            saveOp();
        } else if ("btn_refresh".equals(itemKey)) {
            // With unsaved data the refresh is deferred. The "refreshPage" callback key carries
            // the OK answer back to this plugin.
            if (getDataChanged()) {
                String msg = ResManager.loadKDString("有未保存的数据，是否继续操作", "InvRelationSearchPlugin_6", "fi-bcm-formplugin");
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("refreshPage", this));
                return;
            }
            refreshPage();
        } else if ("btn_recalculate".equals(itemKey)) {
            //股比重算
            String selectedNodeId = this.getPageCache().get("nodeSelected");
            // The root is tested here as well, since recalculation needs one concrete org whose id
            // becomes the config's merge node.
            if (null == selectedNodeId || StringUtils.isEmpty(selectedNodeId) ||
                    TreeModel.toTreeModel(
                            getPageCache(), "cache_treeentity").getRoot().getId().equals(selectedNodeId)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择重算的组织。", "InvRelationSearchPlugin_42", "fi-bcm-formplugin"));
                return;
            }
            // At least one static relation type must be in use, or there is nothing to
            // recalculate.
            if (!InvRelationTypeHelper.haveUsingStaticRlt(this.getModelId())) {
                this.getView().showTipNotification(ResManager.loadKDString("股权查询参数配置：预置持股类型或自定义持股类型不能全为空，至少选择一项。", "InvRelationSearchPlugin_61", "fi-bcm-formplugin"));
                return;
            }

            //-------校验合并节点是否允许修改
            if (checkMergeNodeStatus()) {
                this.getView().showTipNotification(ResManager.loadKDString("该组织的默认币已提交或已归档，不能操作。", "MergeDataSetListPlugin_14", "fi-bcm-formplugin"));
                return;
            }

            //股比重算，弹出界面展示配置选项
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_recalculateform");
            showParameter.setCloseCallBack(new CloseCallBack(this, "bcm_recalculateform"));
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            FormShowUtil.openDynamicPage(this.getView(), "bcm_recalculateform", null, new CloseCallBack(this, "bcm_recalculateform"));
        } else if ("btn_mergemethod".equals(itemKey)) {
            //体系合并方法追加
            if (null == this.getModel().getValue("model")) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择“体系”。", "InvRelationSearchPlugin_57", "fi-bcm-formplugin"));
                return;
            }
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("model", this.getModelId());
            FormShowUtil.openDynamicPage(this.getView(), "bcm_methodsetting", paramMap, new CloseCallBack(this, "bcm_methodsetting"));
        } else if ("btn_import".equals(itemKey)) {
            //股权数据导入
            checkF7();
            String str = ResManager.loadKDString("股权关系查询-静态股比", "InvRelationSearchPlugin_13", "fi-bcm-formplugin");
            super.invokeOperation("bcm_invrelation", InvRelationSearchImportNewPlugin.class.getName(), str, "importdataback");
        } else if ("btn_export".equals(itemKey)) {
            //股权数据导出,静态股比、动态股比
            super.exportData("bcm_invrelation", getQFilter(), "bcm_invrelation_search", "1G2FW/G3YIL8");
            super.exportData("bcm_dynamicstockratio", getQfBuilder().toArray(), "bcm_invrelation_search", "1G2FW/G3YIL8");
        } else if ("dyshareholdingimport".equals(itemKey)) {
            //动态股比导入
            checkF7();
            String str = ResManager.loadKDString("股权关系查询-动态股比", "InvRelationSearchPlugin_4", "fi-bcm-formplugin");
            super.invokeOperation("bcm_dynamicstockratio", "kd.fi.bcm.formplugin.invest.InvDynamicStockRadioImportPlugin", str, "importdataback");
        } else if ("structimport".equals(itemKey)) {
            //合并架构信息导入
            checkF7();
            String str = ResManager.loadKDString("合并架构信息", "InvRelationSearchPlugin_18", "fi-bcm-formplugin");
            super.invokeOperation("bcm_mergestructinfo", "kd.fi.bcm.formplugin.invest.MergeStructImportNewPlugin", str, "mergestructimportdataback");
        } else if ("structexport".equals(itemKey)) {
            //合并架构信息导出
            String title = ResManager.loadKDString("合并架构信息导出", "InvRelationSearchPlugin_52", "fi-bcm-formplugin");
            FormShowUtil.openDynamicPage(this.getView(), title, "bcm_mergeinfoexport", null, new CloseCallBack(this, "structexport_confirm"));
        } else if ("nodeimport".equals(itemKey)) {
            //合并节点信息导入
            String str = ResManager.loadKDString("合并节点信息", "InvRelationSearchPlugin_50", "fi-bcm-formplugin");
            super.invokeOperation("bcm_mergesetentity", "kd.fi.bcm.formplugin.invest.MergeNodeImportPlugin", str, "importdataback");

        } else if ("nodeexport".equals(itemKey)) {
            //合并节点信息导出
            String title = ResManager.loadKDString("合并节点信息导出", "InvRelationSearchPlugin_51", "fi-bcm-formplugin");
            FormShowUtil.openDynamicPage(this.getView(), title, "bcm_mergeinfoexport", null, new CloseCallBack(this,
                    "nodeexport_confirm"));
        } else if ("btn_exit".equals(itemKey)) {
            this.getView().close();
        } else if (itemKey.startsWith("addentry")) {
            //静态股比 增行、插入行
            checkDim();
            addRow(itemKey);
        } else if (itemKey.startsWith("btn_linktemp")) {
            //关联模板编辑弹窗
            openEffectTempConfig(itemKey);
        } else if ("btn_copydata".equals(itemKey)) {
            // checkDim runs before the year and period objects are read to build the title.
            checkDim();
            //从其他期间复制到
            DynamicObject dyYear = (DynamicObject) ((DynamicObject) getModel().getValue("year"));
            DynamicObject dyPeriod = (DynamicObject) ((DynamicObject) getModel().getValue("period"));
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_mergestructcopy");
            String title = String.format(ResManager.loadKDString("从其他期间复制到%1$s%2$s", "InvRelationSearchPlugin_14", "fi-bcm-formplugin"), dyYear.getString("name"), dyPeriod.getString("name"));
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("model", this.getModelId());
            paramMap.put("scenario", (Long) getModel().getValue("scenario_id"));
            paramMap.put("year", (Long) getModel().getValue("year_id"));
            paramMap.put("period", (Long) getModel().getValue("period_id"));
            FormShowUtil.openDynamicPage(this.getView(), title, "bcm_mergestructcopy", paramMap, new CloseCallBack(this,
                    "bcm_mergestructcopy"));
        } else if ("showdelete100".equals(itemKey)) {
            //动态股比 删除行
            openDeleteStockRadioList();
        } else if (itemKey.startsWith("showdelete")) {
            openDeleteList(itemKey);
        } else if ("bar_invrelation".equals(itemKey)) {
            openInvRelation();
        } else if ("set_invrelation".equals(itemKey)) {
            openInvRelation();
        } else if ("btn_relationlog".equals(itemKey)) {
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setFormId("bcm_invrelationloglist");
            IFormView parentView = this.getView().getParentView();
            // The log list opens on the parent view when there is one, otherwise on this view.
            openPage(listShowParameter, parentView == null ? this.getView() : parentView);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Both the plugin flag and the model flag are checked. Either one cancels the close and
        // asks first, and the "exitTip" callback handles the answer.
        if (this.getDataChanged() || this.getModel().getDataChanged()) {
            this.getView().showConfirm(ResManager.loadKDString("有未保存的数据，是否继续操作", "InvRelationSearchPlugin_6", "fi-bcm-formplugin"),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("exitTip", this));
            e.setCancel(true);
        }
    }

    /**
     * 校验参数
     */
    private void checkF7() {
        String selectedNodeId = this.getPageCache().get("nodeSelected");
        Long selectedOrgId = LongUtil.toLong(selectedNodeId);
        String checkRs;
        // Turns the check message into a business exception, which ends the calling toolbar
        // handler.
        if ((checkRs = this.checkF7(selectedOrgId)) != null) {
            throw new KDBizException(checkRs);
        }
    }

    /**
     * 基于F7基础信息的回调
     */
    private void consumerF7(PentaConsumer<DynamicObject, DynamicObject, DynamicObject, DynamicObject, String> consumer) {
        String selectedNodeId = this.getPageCache().get("nodeSelected");
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");

        // The consumer runs only when model, scenario, year, period and the selected node are all
        // present. Otherwise nothing happens and no message is shown.
        if (Objects.nonNull(model) && Objects.nonNull(scenario) && Objects.nonNull(year) && Objects.nonNull(period)
                && Objects.nonNull(selectedNodeId)) {
            consumer.accept(model, scenario, year, period, selectedNodeId);
        }
    }

    /**
     * 保存一组操作
     */
    private void saveOp() {
        // One log service is shared by the static and dynamic saves, so both write their entries
        // in the single saveLogs call below.
        InvRelationLogService logService = getInvRelationLogService();
        saveData(logService);
        saveMergeDataSet();
        saveMergeStructInfo();
        saveDynamicStockRadio(logService);
        logService.saveLogs(InvRelationLogService.OperationEnum.PAGE_SAVE);
        //重新构造对象
        rebuildList();
        this.getModel().setDataChanged(false);
    }

    /**
     * 清除关联模板中非引用变动类型的模板
     */
    private void clearNotRefTemplation() {
        DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity100");
        Map<Long, DynamicObject> tempsMap = getTemplationMap(rows);
        StringJoiner linkNums = new StringJoiner(",");
        StringJoiner linkIds = new StringJoiner(";");
        // Inside forEach, return only skips the current row.
        rows.stream().forEach(row -> {
            String linktempids = row.getString("linktempid100");
            if (StringUtils.isBlank(linktempids)) {
                return;
            }
            String[] ids = linktempids.split(";");
            Set<Long> idsets = Arrays.stream(ids).map(id -> LongUtil.toLong(id)).collect(Collectors.toSet());
            String changetype = row.getString("changetype.number");
            idsets.stream().forEach(id -> {
                DynamicObject temp = tempsMap.get(id);
                // A template is kept only if its relation type category is change type and its
                // type number equals the row's change type number. For a row with change type "A"
                // and linked ids "11;12", only the template whose type number is "A" stays.
                if (InvRelationTypeConstant.CatalogEnum.change_type.getCode().equals(temp.getString("invrelatypebase.categorized")) &&
                        !StringUtils.isBlank(changetype) && changetype.equals(temp.getString("invrelatypebase.number"))
                ) {
                    linkNums.add(temp.getString("number"));
                    linkIds.add(String.valueOf(temp.getLong("id")));
                    return;
                }
            });
            row.set("linktempid100", linkNums.toString());
            row.set("linktemptxt100", linkIds.toString());
        });
    }

    private Map<Long, DynamicObject> getTemplationMap(DynamicObjectCollection rows) {
        Set<Long> tempIds = new HashSet<Long>(16);
        rows.stream().forEach(row -> {
            //关联模板
            String linktempids = row.getString("linktempid100");
            if (StringUtils.isBlank(linktempids)) {
                return;
            }
            // Linked template ids are separated by ";". Duplicate ids in one row collapse into a
            // set.
            String[] ids = linktempids.split(";");
            Set<Long> idsets = Arrays.stream(ids).map(id -> LongUtil.toLong(id)).collect(Collectors.toSet());
            tempIds.addAll(idsets);
        });

        //查询信息
        DynamicObjectCollection temps = QueryServiceHelper.query("bcm_invelimtemplate",
                "id,billno,invrelatypebase,invrelatypebase.id,invrelatypebase.number,invrelatypebase.categorized",
                new QFilter[]{new QFilter("id", "in", tempIds)});
        // When the same id comes back more than once, the first row is kept.
        Map<Long, DynamicObject> tempsMap = temps.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (v1, v2) -> {
            return v1;
        }));
        return tempsMap;
    }

}
