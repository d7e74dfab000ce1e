package kd.fi.bcm.formplugin.template.multiview;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.convertor.CvtInfluenceConvertor;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserServiceHelper;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.MembSettingBaseDetail;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.reportenum.ReportAreaEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.ICommunicateBtwForm;
import kd.fi.bcm.formplugin.template.multiview.validators.TemplateVerification;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.template.util.TemplateSeqUtil;
import kd.fi.bcm.formplugin.util.MarkSpecialCell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;

import org.apache.commons.collections.CollectionUtils;

public class MultiViewTemplateProcess extends AbstractTemplateBasePlugin implements IAfterEventHandle,
    ICommunicateBtwForm, MainPage {
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(MultiViewTemplateProcess.class);

    //打开浮动区弹窗
    private void openFloat(String pageType, ReportAreaEnum areaEnum) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_template_areasetting");
        formShowParameter.setCustomParam("type", pageType);
        formShowParameter.setCustomParam("area", getSpreadSelector().getRect());
        formShowParameter.setCustomParam(KEY_SPREAD_MODEL, getSpreadModelSerial());
        formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        CloseCallBack closeCallBack;
        // The callback key tells the close handler whether an analysis area or a float area was
        // edited.
        if (areaEnum == ReportAreaEnum.ANALY) {
            closeCallBack = new CloseCallBack(this, "analyarea");
        } else {
            closeCallBack = new CloseCallBack(this, "areafloat");
        }
        formShowParameter.setCloseCallBack(closeCallBack);
        // The child page id is cached so it can be found again later.
        getPageCache().put("pageId", formShowParameter.getPageId());
        getView().showForm(formShowParameter);
        // The visible controls stay disabled while the floating dialog is open.
        getView().setEnable(false, getVisibleCtrlKeys());
    }

    /**
     * 处理模板发生了变化，没有保存的情况下，是否需要进行保存。
     * 
     * @param e beforeClosed事件类
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // 带有只读参数时直接return，不提示保存。
        if (this.getFormCustomParam("read") != null) {
            return;
        }

        if (isTemplateChanged()) {
            getView().showConfirm(
                ResManager.loadKDString("模板发生了变化，是否进行保存？", "MultiViewTemplateProcess_61", "fi-bcm-formplugin",
                    new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("save_comfirm", this));
            // The close is cancelled so the save_comfirm confirm callback decides what happens
            // next.
            e.setCancel(true);
        } else {
            // When opened from a list page, that list is refreshed on a clean close so it shows
            // the latest template state.
            String listPageID = (String)getFormCustomParam("listPageID");
            if (kd.bos.util.StringUtils.isNotEmpty(listPageID)) {
                IFormView view = getView();
                if (view == null) {
                    log.info("View is null.");
                    return;
                }
                if (view.getMainView() == null) {
                    log.info("MainView is null.");
                    return;
                }
                IFormView listView = view.getMainView().getView(listPageID);
                if (listView != null) {
                    FormViewPluginProxy pluginProxy = (FormViewPluginProxy)listView.getService(FormViewPluginProxy.class);
                    pluginProxy.getPlugIns().forEach(p -> {
                        if (IRefreshList.class.isAssignableFrom(p.getClass())) {
                            IRefreshList.class.cast(p).refreshList();
                        }
                    });
                    // Sends the list view's pending actions to the client; without this the
                    // refresh would not appear.
                    this.getView().sendFormAction(listView);
                }
            }
        }
    }

    /**
     * Operator precedence matters here: && binds tighter than ||, so this is true only when this
     * page holds the edit lock, and then if the spread was modified without the close_window flag
     * set, or a formula edit or the isModified flag is cached.
     */
    private boolean isTemplateChanged() {
        return getPageCache().get("pageCache_oldMutexKey") != null && (this.getSpreadModel().hasModified(false)
            && !this.isTrueFlagInCache("close_window") || getPageCache().get("formulaedit") != null
            || getPageCache().get("isModified") != null);
    }

    /**
     * 进入模板录入页面时，互斥控制，允许只读进入。
     */
    public void mutexControl() {
        // With no organisation member and global parameter P001 off, a holder value is cached up
        // front, so the check below treats the page as editable without requesting any lock.
        if (this.getOrgMemId() == 0L && !ConfigServiceHelper.getGlobalBoolParam("P001")) {
            getPageCache().put("pageCache_oldMutexKey", "P001");
        }
        boolean success;
        String locked = getPageCache().get("pageCache_locked");
        String mutexKey = getPageCache().get("pageCache_oldMutexKey");
        // Only the first entry requests the lock; later calls reuse the cached outcome: a cached
        // holder means editable, a cached locked flag alone means read-only.
        if (locked == null && mutexKey == null) {
            // 互斥申请
            success = requestMutex();
        } else {
            // 不是第一次进入，直接只读
            success = mutexKey != null;
        }
        if (!success) {
            // Read-only mode disables the edit buttons, locks the spread toolbar and locks every
            // sheet cell.
            this.lockToolbar(false);
            SpreadClientInvoker.invokeLockOrUnlockWholeToolbar(getClientViewProxy(), "template_spread", true);
            this.lockSheet();
        }
    }

    private boolean requestMutex() {
        boolean success;
        String opDesc = ResManager.loadKDString("修改", "MultiViewTemplateProcess_62", "fi-bcm-formplugin", new Object[0]);
        String mutexKey = this.getMutexKey();
        success = MutexServiceHelper.request(mutexKey, "bcm_templateentity", opDesc);
        if (!success) {
            this.hasLock(mutexKey, opDesc);
        } else {
            long orgId = getOrgMemId();
            long modelId = getModelId();
            // 是个体模板，且是新版个体模板，需要增加申请个体模板锁
            if (orgId > 0 && ConfigServiceHelper.getBoolParam(modelId, "isSupportNewMytemplate")) {
                String mutexKey1 = String.valueOf(getTemplateModel().getId());
                success = MutexServiceHelper.request(mutexKey1, "bcm_templateentity", opDesc);
                if (!success) {
                    // If the second lock fails, the first one is released so a read-only page does
                    // not keep holding it.
                    MutexServiceHelper.release(mutexKey, "bcm_templateentity", opDesc);
                    hasLock(mutexKey1, opDesc);
                } else {
                    // The holder is cached only after every required lock is granted, and
                    // releaseOldMutexLock depends on this value being present.
                    getPageCache().put("pageCache_oldMutexKey", getView().getPageId());
                }
            } else {
                getPageCache().put("pageCache_oldMutexKey", getView().getPageId());
            }
        }
        return success;
    }
    public String getMutexKey() {
        return getTemplateModel().getId() + "";
    }

    private void hasLock(String mutexKey, String opDesc) {
        // The locked flag is set even when no lock info comes back, so later mutexControl calls
        // stay read-only without asking again.
        getPageCache().put("pageCache_locked", "true");
        Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(mutexKey, "bcm_templateentity", opDesc);
        // The notice naming the lock owner is shown only when lock info is available.
        if (lockInfo != null) {
            String tips = String.format(ResManager
                    .loadKDString("已被 %s 锁定，只能查看。", "MultiViewTemplateProcess_63", "fi-bcm-formplugin", new Object[0]),
                UserServiceHelper.getUsernameByUserid(lockInfo.get("userid")));
            this.getView().showTipNotification(tips, 3000);
        }
    }

    /**
     * 锁定模板区域
     */
    private void lockSheet() {
        Sheet sheet = getEffectiveSheet();
        // Locks the whole sheet range, from cell 0,0 to the sheet's maximum row and column counts.
        new SpreadEasyInvoker(getClientViewProxy(), "template_spread").lockCell(0, 0, sheet.getMaxRowCount(),
            sheet.getMaxColumnCount());
    }

    private void unLockSheet() {
        Sheet sheet = getEffectiveSheet();
        new SpreadEasyInvoker(getClientViewProxy(), "template_spread").unlockCell(0, 0, sheet.getMaxRowCount(),
            sheet.getMaxColumnCount());
    }

    private void lockToolbar(boolean success) {
        // Passing false disables all listed buttons, which is how read-only mode is applied.
        getView().setEnable(success,
            new String[] {"btn_save", "btn_baseinfo", "btn_rptparam", "btn_weaveexplain", "btn_weaveinfo",
                "btn_dimsetting", "btn_areasetting", "btn_deletearea", "btn_membsetting", "btn_floatsetting",
                "btn_circularsetting", "btn_clearcross", "btn_restorecross", "btn_modifycross", "btn_clearformula",
                "btn_restoreformula", "btn_modifyformula", "btn_yearvar", "btn_stylefill", "bar_formulaview",
                "btn_restacctformula", "btn_extdatacalsetting", "btn_extendareasetting", "btn_more", "btn_seqsetting",
                "redirect", "bar_language", "bar_exportlang", "bar_importlang"});
    }

    public void releaseOldMutexLock() {
        String mutexHolder = getPageCache().get("pageCache_oldMutexKey");
        // Only a page that cached a holder releases locks, so a page opened read-only never
        // releases a lock owned by another user.
        if (mutexHolder != null) {
            String opDesc = ResManager.loadKDString("修改", "MultiViewTemplateProcess_62", "fi-bcm-formplugin", new Object[0]);
            MutexServiceHelper.release(this.getMutexKey(), "bcm_templateentity", opDesc);
            // 是个体模板并且打开了新版个体模板的开关，需要释放之前增加的新版个体模板的锁
            if (this.getOrgMemId() > 0 && ConfigServiceHelper.getBoolParam(getModelId(), "isSupportNewMytemplate")) {
                String mutexKey1 = String.valueOf(getTemplateModel().getId());
                MutexServiceHelper.release(mutexKey1, "bcm_templateentity", opDesc);
            }
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        // Locks are released when the page is released, however the page was closed.
        this.releaseOldMutexLock();
    }

    @Override
    public IClientViewProxy getClientViewProxy() {
        return (IClientViewProxy)getView().getService(IClientViewProxy.class);
    }

    @Override
    public void dealMsg(CommandParam com) {

        if ("changeMark".equals(com.getOperation())) {
            String returnpositioninfo = getPageCache().get("returnpositioninfo");
            List<Map<String, Object>> values = new ArrayList<>(16);
            SpreadManager sm = (SpreadManager)com.getParam().get(0);
            // Area positions come from the cached returnpositioninfo JSON when it exists,
            // otherwise from the current spread model.
            SpreadManager spreadManager =
                returnpositioninfo == null ? getSpreadModel() : JsonSerializerUtil.toSpreadManager(returnpositioninfo);
            SpreadManager lastsm = getLastOPSpreadManager();
            for (PositionInfo ps : spreadManager.getAreaManager().getPostionInfoSet()) {
                PositionInfo current_positioninfo = null;
                PositionInfo last_positioninfo = null;
                if (ps != null) {
                    current_positioninfo = ps;
                }
                // The previous state of the same area is matched by equals, so its old marks and
                // locks can be cleared before the area is marked again.
                for (PositionInfo pif : lastsm.getAreaManager().getPostionInfoSet()) {
                    if (pif != null && pif.equals(current_positioninfo)) {
                        last_positioninfo = pif;
                        break;
                    }
                }

                // 设置浮动区域单元格锁定
                TemplateFloatUtil.setFloatAreaCellLock(getView(), "template_spread", current_positioninfo,
                    last_positioninfo);
                // 清除上次区域的标记
                if (last_positioninfo != null) {
                    MarkSpecialCell.markSpecialCells(last_positioninfo, false, getView(), "template_spread");
                }
                if (current_positioninfo != null) {
                    // 标记当前区域
                    MarkSpecialCell.markSpecialCells(current_positioninfo, true, getView(), "template_spread");
                    List<Map<String, Object>> lockCells = TemplateFloatUtil.getAbountCells(current_positioninfo);
                    Sheet sheet = sm.getBook().getSheet(0);
                    String startpoint = current_positioninfo.getStartPosition();
                    for (Map<String, Object> m : lockCells) {
                        int r = (int)m.get("r");
                        int c = (int)m.get("c");
                        String point = ExcelUtils.xy2Pos(c, r);
                        // The area's start cell keeps its cell but loses only the start-point
                        // member; every other surrounding cell has all of its members cleared.
                        if (startpoint.equals(point)) {
                            boolean directHoriz = current_positioninfo.getAnalyPosInfo() != null
                                ? current_positioninfo.getAnalyPosInfo().isDirectHoriz()
                                : ((BasePointInfo)current_positioninfo.getBasePoints().get(0)).isDirectHoriz();
                            TemplateFloatUtil.removeStartPointMem(sheet.getCell(r, c),
                                getAreaByStratpoint(startpoint), directHoriz);
                            sheet.getCell(r, c).removeUserObject("cross_nums");
                            // Only start cells are sent back to the client for display; the other
                            // cleared cells change only in the model.
                            values.add(SpreadEasyInvoker.packedUpdateCellMap(r, c, sheet.getCell(r, c).displayDimMsg()));
                            continue;
                        }
                        if (sheet.getCell(r, c).getMemberFromUserObject() != null) {
                            sheet.getCell(r, c).getMemberFromUserObject().clear();
                            sheet.getCell(r, c).removeUserObject("cross_nums");
                        }
                    }

                }
            }
            // The incoming model is cached even when no cell needed a client update.
            cacheSpreadModel(sm);
            if (CollectionUtils.isNotEmpty(values)) {
                SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "template_spread", values);
            }
        } else if ("changeSeq".equals(com.getOperation())) { // 排序
            SpreadManager lastsm = getSpreadModel();
            SpreadManager sm = (SpreadManager)com.getParam().get(0);
            // The sheet flag is moved into the page cache as isModified and then cleared, so the
            // close prompt sees the change and the flag is not kept in the cached model.
            if (sm.getBook().getSheet(0).getUserObject("templateisModified") != null) {
                getPageCache().put("isModified", "true");
                sm.getBook().getSheet(0).putUserObject("templateisModified", null);
            }
            TemplateSeqUtil.updateSeqArea(lastsm, sm, new SpreadEasyInvoker(getClientViewProxy(), "template_spread"));
            cacheSpreadModel(sm);
            cacheTemplateModel();
        }
    }

    /**
     * The first area whose start position matches is returned; if none matches, a KDBizException
     * is thrown.
     */
    private AreaRangeEntry getAreaByStratpoint(String sp) {
        for (AreaRangeEntry ar : getTemplateModel().getAreaRangeEntries()) {
            if (ar.getStartPosition().equals(sp)) {
                return ar;
            }
        }
        throw new KDBizException(
            ResManager.loadKDString("找不到区域", "MultiViewTemplateProcess_64", "fi-bcm-formplugin", new Object[0]));
    }

    private void saveBopOfTemplate(long templateId) {
        QFilter filter = new QFilter("model", "=", getModelId());
        filter.and("template", "=", templateId);
        // All rows for this model and template are deleted first, so the saved rows always match
        // the current areas.
        DeleteServiceHelper.delete("bcm_beginperioddims", new QFilter[] {filter});
        // Sets are built per area, so values repeat within an area only once, but the same pair
        // can be saved again for another area.
        getTemplateModel().getAreaRangeEntries().forEach(e -> {
            Set<String> changeTypes = new HashSet<>();
            Set<Long> accountIds = new HashSet<>();
            e.getRowDimEntries().forEach(r -> {
                setAreaRangeValue(changeTypes, accountIds, r);
            });

            e.getColDimEntries().forEach(c -> {
                setAreaRangeValue(changeTypes, accountIds, c);
            });

            // Areas missing either accounts or change types add no rows. Rows are the cross
            // product: 2 change types and 3 accounts give 6 records.
            if (!changeTypes.isEmpty() && !accountIds.isEmpty()) {
                List<DynamicObject> beginPeriodDims = new ArrayList<>();
                changeTypes.forEach(changeTyp -> accountIds.forEach(accountId -> {
                    DynamicObject beginPeriodDim = BusinessDataServiceHelper.newDynamicObject("bcm_beginperioddims");
                    beginPeriodDim.set("model", getModelId());
                    beginPeriodDim.set("template", templateId);
                    beginPeriodDim.set("changetype", changeTyp);
                    beginPeriodDim.set("account", accountId);
                    beginPeriodDims.add(beginPeriodDim);
                }));
                SaveServiceHelper.save(beginPeriodDims.toArray(new DynamicObject[] {}));

            }
        });
    }

    private void setAreaRangeValue(Set<String> changeTypes, Set<Long> accountIds, MembSettingBaseDetail cell) {
        String dimNum = cell.getDimension().getNumber();
        if (PresetConstant.ACCOUNT_DIM.equals(dimNum)) {
            cell.getMembers().forEach(m -> accountIds.add(m.getId()));
        } else if (PresetConstant.CHANGETYPE_DIM.equals(dimNum)) {
            cell.getMembers().forEach(m -> {
                // Members count only when the model has a change type dimension; this check runs
                // again for each member.
                if (MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(getModelId()))) {
                    // The increase, decrease and difference members of each group map to one
                    // category value; other members are ignored.
                    if ("BOP".equals(m.getNumber())) {
                        changeTypes.add(CvtInfluenceConvertor.ChangeTypeSort.BOP.getValue());
                    } else if ("CPIncrease".equals(m.getNumber()) || "CPDecrease".equals(m.getNumber())
                        || "CPTraDif".equals(m.getNumber())) {
                        changeTypes.add(CvtInfluenceConvertor.ChangeTypeSort.CPCHANGES.getValue());
                    } else if ("FYIncrease".equals(m.getNumber()) || "FYDecrease".equals(m.getNumber())
                        || "FYTraDif".equals(m.getNumber())) {
                        changeTypes.add(CvtInfluenceConvertor.ChangeTypeSort.FYCHANGES.getValue());
                    }
                }
            });
        }
    }

    /**
     * 打开模板同步界面
     */
    public void syncFormulas() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_sync_template");
        param.setCaption(
            ResManager.loadKDString("模板同步", "MultiViewTemplateProcess_72", "fi-bcm-formplugin", new Object[0]));
        param.setCloseCallBack(new CloseCallBack(this, "bcm_sync_template"));
        param.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(param);
    }

    public void doSyncByModel() {
        SpreadManager sm = getSpreadModel();
        TemplateModel tm = getTemplateModel();
        String tips = ResManager.loadKDString("数据区域前后一致，无需同步。", "TemplateVerification_4", "fi-bcm-formplugin", new Object[0]);
        // Both models are cached only when the sync reports a change; otherwise only the no-change
        // tip is shown.
        if (TemplateVerification.syncAreaRangeByModel(sm, tm)) {
            cacheTemplateModel(tm);
            cacheSpreadModel(sm);
            tips = ResManager.loadKDString("按照后台模型同步模板数据区域成功。", "TemplateVerification_3", "fi-bcm-formplugin", new Object[0]);
        }
        this.getView().showTipNotification(tips);
    }

    public void doSyncFormulasBySample(String json) {
        SpreadManager spreadManager = getSpreadModel();
        String tips = ResManager.loadKDString("公式同步成功。", "MultiViewTemplateProcess_65", "fi-bcm-formplugin", new Object[0]);
        // An empty result from the formula sync means no differences were found; the spread model
        // is cached either way.
        if (kd.bos.util.StringUtils.isEmpty(TemplateVerification.syncFormulaToSm(json, spreadManager, getTemplateModel().getName()))) {
            tips = ResManager.loadKDString("前后端公式不存在差异，不需要同步。", "MultiViewTemplateProcess_67", "fi-bcm-formplugin", new Object[0]);
        }
        this.getView().showSuccessNotification(tips);
        cacheSpreadModel(spreadManager);
    }

    public void doSyncValueAndMember(String json) {
        SpreadManager spreadManager = getSpreadModel();
        // The spread model is cached whether or not the sync changed anything.
        boolean b = TemplateVerification.syncValueToSm(json, spreadManager, this.getTemplateModel());
        String tips =
            b ? ResManager.loadKDString("值和维度成员组合同步成功。", "MultiViewTemplateProcess_73", "fi-bcm-formplugin", new Object[0])
                : ResManager.loadKDString("值和维度成员组合不存在差异，不需要同步。", "MultiViewTemplateProcess_66", "fi-bcm-formplugin",
                    new Object[0]);
        this.getView().showSuccessNotification(tips);
        cacheSpreadModel(spreadManager);
    }

    public String getPageDimension() {
        List<PageDimensionEntry> list = getTemplateModel().getPageDimensionEntries();
        List<Map<String, String>> pageDimensions = new ArrayList<>();

        // 没有页面维度
        if (kd.bos.orm.util.CollectionUtils.isEmpty(list)) {
            return JacksonUtils.toJson(pageDimensions);
        }

        list.forEach(e -> {
            Map<String, String> map = new HashMap<>();
            map.put("dim_id", String.valueOf(e.getDimension().getId()));
            // The number is read by property name, while the other fields use typed getters.
            map.put("dim_number", e.getDimension().get("number"));
            map.put("memberentitynumber", e.getDimension().getMemberEntityNumber());
            map.put("dataentitynumber", e.getDimension().getDataEntityNumber());
            pageDimensions.add(map);
        });
        return JacksonUtils.toJson(pageDimensions);
    }

    @Override
    public boolean isDeleteLockedSendRequest() {
        return true;
    }

}
