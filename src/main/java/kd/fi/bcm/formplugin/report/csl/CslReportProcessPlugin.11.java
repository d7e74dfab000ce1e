package kd.fi.bcm.formplugin.report.csl;

import java.util.EventObject;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.BcmDLockUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.rule.ExecBizRuleActionEnum;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin;
import kd.fi.bcm.formplugin.report.CHKMultiTabReportProcessPlugin;
import kd.fi.bcm.formplugin.report.IReportConstant;
import kd.fi.bcm.formplugin.report.model.ITableChangeTrackerSupplier;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class CslReportProcessPlugin extends CHKMultiTabReportProcessPlugin implements  MainPage, IReportConstant,ITableChangeTrackerSupplier {


    /**
     * Builds the lock key from org, template, scenario, year, period, currency and the isonlyquery
     * flag, then hashes it with MD5. Any view that differs in one of these gets its own lock. A
     * missing dimension in the number map throws a NullPointerException here.
     */
    private String getMutexKey() {
        Map<DimTypesEnum, Object> map = getCurrentReportCommonParam("number");
        String org = map.get(DimTypesEnum.ENTITY).toString();
        String template = String.valueOf(getTemplateId());
        String scenario = map.get(DimTypesEnum.SCENARIO).toString();
        String year = map.get(DimTypesEnum.YEAR).toString();
        String period = map.get(DimTypesEnum.PERIOD).toString();
        String currency = map.get(DimTypesEnum.CURRENCY).toString();
        // EC and DC are swapped for the org's actual currency number for that year and period. A
        // view opened with EC or DC therefore shares a lock with a view opened on that concrete
        // currency.
        if("EC".equals(currency) || "DC".equals(currency)) {
            Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
            DynamicObject memberTree = OrgCurrencyServiceHelper.getOrgModelAndCurrency(Long.valueOf(ids.get(DimTypesEnum.ENTITY).toString()), year, Long.valueOf(ids.get(DimTypesEnum.PERIOD).toString()));
            currency = memberTree.getString("currency.number");
        }
        // A null flag is formatted as the text "null", so it still yields a stable key.
        String isOnlyQuery = (String) getView().getFormShowParameter().getCustomParam("isonlyquery");
        return kd.fi.bcm.fel.common.StringUtils.stringToMD5(String.format("%s,%s,%s,%s,%s,%s,%s", org, template, scenario, year, period, currency, isOnlyQuery));
    }

    /**
     * Toolbar and sheet are locked only when the lock was refused and the current user has open
     * sessions from more than one IP. Otherwise a refused lock leaves the page editable.
     */
    @Override
    protected void mutexControl() {
        if(!isNeedMutexLock()) {
            return;
        }
		final String mutexKey = getMutexKey();
        boolean success = requestMutex(mutexKey);
        if (!success && isCurUserMultiIPLogin()) {
            lockToolbar(success);
            lockSheet(!success);
        }
    }

    /**
     * Reports a lock only if requestMutex marked this key in the page cache and the holder is
     * another user, or the same user logged in from several IPs. Any exception is logged and
     * treated as "not locked", so calculation goes on.
     */
    protected boolean isMutexLock() {
        try {
            if(!isNeedMutexLock()) {
                return false;
            }
            String mutexKey = getMutexKey();
            String lock = getPageCache().get(mutexKey);
            if (StringUtil.isEmptyString(lock)) {
                return false;
            }
            String opDesc = ResManager.loadKDString("修改","MultiViewTemplateProcess_62", "fi-bcm-formplugin",new Object[0]);
            Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(mutexKey, "bcm_reportentity", opDesc);
            // The same user counts as locked out only when logged in from more than one IP.
            if (lockInfo != null && lockInfo.get("userid") != null && !(lockInfo.get("userid").equals(RequestContext.getOrCreate().getUserId()) && !isCurUserMultiIPLogin())) {
                String tips = String.format(ResManager.loadKDString("已被 %s 锁定，只能查看。", "MultiViewTemplateProcess_63", "fi-bcm-formplugin", new Object[0]), UserServiceHelper.getUsernameByUserid(lockInfo.get("userid")));
                getView().showTipNotification(tips, Integer.valueOf(3000));
                return true;
            }
        } catch (Exception e){
            log.error(e);
        }
        return false;
    }

    /**
     * Checks run in a fixed order and stop at the first failure, each showing its own tip.
     * isMutexLock shows its tip itself, so its branch only returns.
     */
    public void execcalculate() {

        if (isBigData()) {
            getView().showTipNotification(getBigDataTip());
            return;
        }
        boolean tableAdj = getPageCache().get("bcm_tableadjustment") != null;
        if (tableAdj) {
            getView().showTipNotification(ResManager.loadKDString("当前状态不支持该操作，请先关闭“快捷表式调整”弹窗。", "AbstractMultiReportPlugin_394", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (isMutexLock()) {
            return;
        }

        if (isOnlyRead()) {
            getView().showTipNotification(ResManager.loadKDString("当前用户无操作权限。", "AbstractMultiReportPlugin_848", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // Calculation works on saved data, so unsaved edits must be saved first.
        if (isModified()) {
            getView().showTipNotification(ResManager.loadKDString("数据已发生变化，请先保存后再执行报表计算。", "AbstractMultiReportPlugin_821", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (checkPeriodCanNotSave()) {
            getView().showTipNotification(ResManager.loadKDString("期间管理状态未开启或已关闭，不能执行报表计算。", "AbstractMultiReportPlugin_838", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        AbstractMultiReportPlugin.OrgFlowArchiveStatus orgCommit2Archive = checkECSubmitStatus();
        if (orgCommit2Archive.isStageArchive) {
            getView().showTipNotification(ResManager.loadKDString("当前情景财年期间已归档，不允许执行计算。", "AbstractMultiReportPlugin_852", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (orgCommit2Archive.isFlowCommit) {
            getView().showTipNotification(ResManager.loadKDString("当前组织的智能合并默认币流程已锁定，不允许执行计算。", "AbstractMultiReportPlugin_839", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (orgCommit2Archive.isFlowArchive) {
            getView().showTipNotification(ResManager.loadKDString("当前组织的智能合并默认币流程已归档，不允许执行计算。", "AbstractMultiReportPlugin_8391", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        // The sheet is refreshed after the rule runs so that calculated values appear.
        execBizRule(ExecBizRuleActionEnum.CALCULATE.getValue(), false);
        itemClickFresh();
    }

    /**
     * Looks at sessions with no logout time, up to 10000 rows, and counts distinct login IPs. More
     * than one counts as a multi-IP login. A null IP still counts as one distinct value.
     */
    private boolean isCurUserMultiIPLogin() {
        long currUserId = RequestContext.getOrCreate().getCurrUserId();
        QFilter logouttimeFilter = new QFilter("logouttime", "=", null);
        QFilter userFilter = new QFilter("userid", "=", Long.valueOf(currUserId));
        DynamicObjectCollection onlineRecords = QueryServiceHelper.query("bos_smc_onlinesession_his", "userid,username,loginip,client,logintime", new QFilter[]{logouttimeFilter, userFilter}, "logintime desc", 10000);
        Set<String> ips = onlineRecords.stream().map(m -> m.getString("loginip")).collect(Collectors.toSet());
        log.info(String.join(",", ips));
        if (ips.size() > 1) return true;
        return false;
    }

    /**
     * Re-requesting the key this tab already holds counts as success even if the service refuses
     * it.
     */
    private boolean requestMutex(String mutexKey) {
        String oldkey = getLocalMutexKey();
        String opDesc = ResManager.loadKDString("修改","MultiViewTemplateProcess_62", "fi-bcm-formplugin",new Object[0]);
        boolean mutex = MutexServiceHelper.request(mutexKey, "bcm_reportentity", opDesc) ||
                mutexKey.equals(oldkey);
        // The old key must be released before pageCache_locked is set. After that flag is set,
        // releaseOldMutexLock does nothing.
        if (!mutex) {
            releaseOldMutexLock(oldkey);
            getPageCache().put("pageCache_locked", "true");
            Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(mutexKey, "bcm_reportentity", opDesc);
            if (lockInfo != null && isCurUserMultiIPLogin()) {
                String tips = String.format(ResManager.loadKDString("已被 %s 锁定，只能查看。", "MultiViewTemplateProcess_63", "fi-bcm-formplugin", new Object[0]), UserServiceHelper.getUsernameByUserid(lockInfo.get("userid")));
                // This page-cache entry is what isMutexLock looks for. It is written only for
                // multi-IP logins.
                getPageCache().put(mutexKey, "true");
                getView().showTipNotification(tips, Integer.valueOf(3000));
            }
        } else {
            setLocalMutexKey(mutexKey);
            // Switching to a new key gives up the previous one, so a tab holds at most one key.
            if (!mutexKey.equals(oldkey)) {
                releaseOldMutexLock(oldkey);
            }
        }
        return mutex;
    }

    /**
     * Releasing happens between lockOpenReport and canUnlockOpenReport on this page id. Both the
     * current tab's key and the closed tab's key are released.
     */
    @Override
    protected void closeTab(String key) {
        BcmDLockUtil.lockOpenReport(getView().getPageId());
        if (key != null && !key.isEmpty()) {
            String mutexHolder = getLocalMutexKey();
            if (mutexHolder != null) {
                releaseOldMutexLock();
                String opDesc = ResManager.loadKDString("修改","MultiViewTemplateProcess_62", "fi-bcm-formplugin",new Object[0]);
                releaseMutexLock(getLocalMutexKey(key), opDesc);
            }
        }
        super.closeTab(key);
        BcmDLockUtil.canUnlockOpenReport(getView().getPageId());
    }

    private void releaseMutexLock(String key, String opDesc) {
        if (key != null) {
            MutexServiceHelper.release(key, "bcm_reportentity", opDesc);
            getPageCache().remove(key);
        }
    }

    /**
     * The key is stored in the main view's page cache under page id + number + suffix. The number
     * is the template number when sorted by entity, otherwise the org number. Every
     * getLocalMutexKey overload and releaseAllMutex must build the same cache key.
     */
    @Override
    protected void setLocalMutexKey(String mutexKey) {
        String number;
        if (isSortByEntity()) {
            number = getTemplateModel().getNumber();
        } else {
            Map<DimTypesEnum, Object> numberMap = getCurrentReportCommonParam("number");
            String orgNumber = (String) numberMap.get(DimTypesEnum.ENTITY);
            number = orgNumber;
        }
        getView().getMainView().getPageCache().put(getView().getPageId() + number + "pageCache_oldMutexKey", mutexKey);
    }

    @Override
    protected String getLocalMutexKey() {
        String number = getMutexLockNumber();
        return getView().getMainView().getPageCache().get(getView().getPageId() + number + "pageCache_oldMutexKey");
    }

    /**
     * Resolves the org number from the tab's org id. An unknown tab key throws here.
     */
    protected String getLocalMutexKey(String tabKey) {
        ReportTabInfo tabInfo = getReportTabInfoManager().searchTab(tabKey);
        String tmpNum = ModelDataProvider.getTemplateModel(tabInfo.getTemplateId()).getNumber();
        String orgId = tabInfo.getOrg();
        IDNumberTreeNode node = MemberReader.findEntityMemberById(Long.valueOf(getModelId()), Long.valueOf(orgId));
        String number = getMutexLockNumber(tmpNum, node.getNumber());
        return getView().getMainView().getPageCache().get(getView().getPageId() + number + "pageCache_oldMutexKey");
    }

    protected String getLocalMutexKey(String tmpNumber, String orgNumber) {
        String number = getMutexLockNumber(tmpNumber, orgNumber);
        return getView().getMainView().getPageCache().get(getView().getPageId() + number + "pageCache_oldMutexKey");
    }

    private String getMutexLockNumber() {
        String number;
        if (isSortByEntity()) {
            number = getTemplateModel().getNumber();
        } else {
            Map<DimTypesEnum, Object> numberMap = getCurrentReportCommonParam("number");
            String orgNumber = (String) numberMap.get(DimTypesEnum.ENTITY);
            number = orgNumber;
        }
        return number;
    }
    private String getMutexLockNumber(String tmpNumber, String orgNumber) {
        String number;
        if (isSortByEntity()) {
            number = tmpNumber;
        } else {
            number = orgNumber;
        }
        return number;
    }

    /**
     * Only a true result is cached. A false result deserializes the postman again on every call. A
     * missing reportpostman parameter throws.
     */
    @Override
    protected boolean isSortByEntity() {
        if (getPageCache().get("isSortByEntity") != null) {
            return true;
        }
        String postmanSerial = (String) getFormCustomParam("reportpostman");
        if (StringUtils.isEmpty(postmanSerial)) {
            throw new KDBizException("not found ReportPostman Info!");
        } else {
            AbstractReportPostman postman = (AbstractReportPostman) deSerializedBytes(postmanSerial);
            if (postman.isSortByEntity()) {
                getPageCache().put("isSortByEntity", "1");
            }
            return postman.isSortByEntity();
        }
    }

    /**
     * Locking applies only when this is not a source view, global parameter P001 is on, a
     * mutexisolation key was passed, and a main view exists.
     */
    @Override
    protected boolean isNeedMutexLock() {
        if(isSource()) {
            return false;
        }
        if(!ConfigServiceHelper.getGlobalBoolParam("P001")) {
            return false;
        }
        if (StringUtils.isEmpty(getMutexCacheKey())) {
            return false;
        }
        return !ObjectUtils.isEmpty(getView().getMainView());
    }

    /**
     * Does nothing while this page is marked as having failed to get its lock, so such a page
     * never releases a key held by someone else. The stored key is cleared only if it is the one
     * just released.
     */
    protected void releaseOldMutexLock(String key) {
        String locked = getPageCache().get("pageCache_locked");
        if (StringUtils.isNotEmpty(key) && StringUtils.isEmpty(locked)) {
            if(!isNeedMutexLock()) {
                return;
            }
            String opDesc = ResManager.loadKDString("修改","MultiViewTemplateProcess_62", "fi-bcm-formplugin",new Object[0]);
            releaseMutexLock(key, opDesc);
            if (key.equals(getLocalMutexKey())) {
                setLocalMutexKey((String) null);
            }
        }
    }

    /**
     * The confirm box appears only if the isolation cache map in the app cache holds the current
     * key.
     */
    @Override
    public void forceReleaseMutex() {
        if(!isNeedMutexLock()) {
            return;
        }
        Map<String, String> mutexCache = (Map) AppCacheServiceHelper.get(getMutexCacheKey(), Map.class);
        if (mutexCache != null && mutexCache.containsKey(getMutexKey())) {
            getView().showConfirm(ResManager.loadKDString("请确认是否强制解锁。", "AbstractMultiReportPlugin_0", "fi-bcm-formplugin", new Object[0]), "", MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("forceReleaseMutex", this));
        }
    }

    @Override
    protected String getMutexCacheKey() {
        return (String) getView().getFormShowParameter().getCustomParam("mutexisolation");
    }

    @Override
    public void pageRelease(EventObject e) {
        releaseAllMutex();
        closeDataSetCache();
    }

    /**
     * Releases every tab's stored key when the page is released. A missing main view or a false
     * isNeedMutexLock ends the whole loop, not just the current tab.
     */
    private void releaseAllMutex() {
        for (ReportTabInfo tab : getReportTabInfoManager().getTabs()) {
            TemplateModel templateModel = ModelDataProvider.getTemplateModel(tab.getTemplateId());
            String tmpNumber = templateModel.getNumber();
            String orgNum =  MemberReader.findMemberById(getModelId(),
                    "bcm_entitymembertree", Long.valueOf(tab.getOrg())).getNumber();
            IFormView mainView = getView().getMainView();
            if( mainView== null ) {
                return;
            }
            String mutexHolder = mainView.getPageCache().get(getView().getPageId() + getMutexLockNumber(tmpNumber, orgNum) + "pageCache_oldMutexKey");
            if (mutexHolder != null) {
                String locked = getPageCache().get("pageCache_locked");
                if (StringUtils.isNotEmpty(mutexHolder) && StringUtils.isEmpty(locked)) {
                    if (!isNeedMutexLock()) {
                        return;
                    }
                    String opDesc = ResManager.loadKDString("修改", "MultiViewTemplateProcess_62", "fi-bcm-formplugin", new Object[0]);
                    releaseMutexLock(mutexHolder, opDesc);
                    // Writing null clears the stored key, so a later release finds nothing to
                    // free.
                    mainView.getPageCache().put(getView().getPageId() + getMutexLockNumber(tmpNumber, orgNum) + "pageCache_oldMutexKey", null);
                }
            }
        }
    }

	@Override
	@SdkDeprecated
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // After a successful forced release, editing is restored and the lock is requested again
        // for this page.
        if ("forceReleaseMutex".equals(callBackId)) {
            String mutexCacheKey = getMutexKey();
            String opDesc = ResManager.loadKDString("修改","MultiViewTemplateProcess_62", "fi-bcm-formplugin",new Object[0]);
            boolean success = MutexServiceHelper.release(getMutexKey(), "bcm_templateentity", opDesc);
            getPageCache().remove(mutexCacheKey);
            if (success) {
                lockToolbar(true);
                lockSheet(false);
                requestMutex(mutexCacheKey);
                setLocalMutexKey(mutexCacheKey);
                getView().showTipNotification(ResManager.loadKDString("已成功强制解锁。", "AbstractMultiReportPlugin_120", "fi-bcm-formplugin", new Object[0]));
            }
        }

    }

    /**
     * Covers the whole sheet, from cell 0,0 to its maximum row and column counts.
     */
    private void lockSheet(boolean islock) {
        Sheet sheet = getEffectiveSheet();
        if (islock)
            new SpreadEasyInvoker(this.getClientViewProxy(), "report").lockCell(0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
        else
            new SpreadEasyInvoker(this.getClientViewProxy(), "report").unlockCell(0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
    }
    /**
     * True when the currency derived from entity, process and currency differs from the org's own
     * currency for the year and period. If no org currency is found, the result is true. Without
     * the currency or process fields, the ids or the entity, the superclass decides.
     */
    @Override
    protected boolean isPC() {
        DynamicObject currency = getModel().getDataEntity().getDataEntityType().getProperties().containsKey("bcm_currencymembertree") ?
                (DynamicObject)getModel().getDataEntity().getDynamicObject("bcm_currencymembertree") : null;
        DynamicObject process = getModel().getDataEntity().getDataEntityType().getProperties().containsKey("bcm_processmembertree") ?
                (DynamicObject)getModel().getDataEntity().getDynamicObject("bcm_processmembertree") : null;
        Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
        if(currency == null || process == null || ids == null) {
            return super.isPC();
        }
        String queryCurrency = null;
        Object entity = ids.get(DimTypesEnum.ENTITY);
        if(entity != null) {
            DynamicObject orgCurrency = getCurrencyDynaObjByOrgId(Long.parseLong(entity.toString()), Long.parseLong(ids.get(DimTypesEnum.YEAR).toString()), Long.parseLong(ids.get(DimTypesEnum.PERIOD).toString()));
            if( orgCurrency != null ){
                queryCurrency = orgCurrency.getString("number");
            }
            Pair<String, String> OrgAndCurbyOrgId = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), ((Long) entity).longValue(), process.getString("number"), currency.getString("number"), 0L, 0L);
            return !((String) OrgAndCurbyOrgId.p2).equals(queryCurrency);
        }else {
            return super.isPC();
        }
    }

}
