/*
 * Drives a multi-tab report panel: it adds report tabs delivered by a postman, activates tabs,
 * fills header text cells, and decides whether closing the page needs a save prompt.
 * increaseReportTab turns each postman pair into a ReportTabInfo, registers it with the tab
 * manager, rebuilds the tab control and then re-caches the manager; subclasses adjust the result
 * through the CHK hooks and dealReportTabInfo. State is shared through page-cache flags such as
 * is_modify, ISVISIBLE_RPT_TAB, isClosePageConfirm and refresh_list. On close, beforeClosed either
 * routes through the save-confirmation check or sends changed list records back to the parent list
 * page once.
 */
package kd.fi.bcm.formplugin.report;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.WeaveInfoEnum;
import kd.fi.bcm.common.enums.report.ReportType;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.multi.ReportCacheService;
import kd.fi.bcm.formplugin.report.multi.ReportModelTypeEnum;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.multi.ReportTabManager;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.style.ReportStyleHandle;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * 多页签报表面板基础插件
 */
public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements MainPage, IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {

    protected ReportCacheService cacheService;


    /**
     * Adds one tab per postman pair, keeps the key of the first tab that was really new, then
     * redraws and activates tabs, applies values carried in from a CHK drill-through, and finally
     * pushes the cache.
     */
    @Override
    public void increaseReportTab(AbstractReportPostman postman) {
        // Maps each pair's sort primary key to a row whose name becomes the tab title and, when
        // the sort is not by entity, also the entity filter.
        Map<Object, DynamicObject> names = collectSortNameByIds(postman);
        List<String> newTabSelKey = new ArrayList<>(1);  //需要展现的新增的第一个页签tabkey
        Cell chkReportFixCell = this.getCHKReportFixCell();
        // Starts at 0L and ends up holding the template id of the last processed tab; the check
        // after the loop relies on that value.
        Recorder<Object> switchTabKey = new Recorder<>(0L);
        postman.getPairs().forEach(e -> {
            ReportTabInfo tabInfo = new ReportTabInfo(postman.getTabKey(e), names.get(postman.querySortPrimaryPK(e)).getString("name"), e.p2,
                    postman.getTemplatePK(e), this.getLoadReportModelType());
            // When tabs are not sorted by entity, each tab gets an entity filter: on the CHK
            // settings form it comes from the org custom parameter, otherwise the sorted row
            // itself is used as the entity member.
            if (!postman.isSortByEntity()) {
                //当是CHK页面时，当前维度为公司时的处理
                if ("bcm_chksettingrpt".equals(this.getView().getFormShowParameter().getFormId())) {
                    if (getFormCustomParam("org") != null) {
                        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(
                                Long.valueOf(getFormCustomParam("org").toString()), "bcm_entitymembertree", "id,name,number,isleaf");
                        tabInfo.putFilter("bcm_entitymembertree", convertDyna2Map(org));
                    }
                } else {
                    tabInfo.putFilter("bcm_entitymembertree", convertDyna2Map(names.get(postman.querySortPrimaryPK(e))));
                }
            }
            // Subclass hook runs before the tab is registered, so any changes it makes are stored
            // with the tab.
            dealReportTabInfo(postman, tabInfo);
            switchTabKey.setRecord((Long) tabInfo.getTemplateId());
            //设置选中格
            if (chkReportFixCell != null && !switchTabKey.getRecord().equals(getCurrentReportTabInfo().getTemplateId())) {
                tabInfo.setSelectCell(chkReportFixCell.getRow(), chkReportFixCell.getCol());
            }
            // The manager reports whether the tab was really added, so tabs that already exist
            // never become the tab to activate.
            boolean hasAdd = getReportTabInfoManager().addReportTabInfo4List(tabInfo);
            if (hasAdd && newTabSelKey.isEmpty()) {
                newTabSelKey.add(tabInfo.getTabKey());
            }
        });
        // Uses the last tab's template id: if it matches the current tab, the fixed cell is
        // selected there instead of on a new tab.
        if (chkReportFixCell != null && switchTabKey.getRecord().equals(getCurrentReportTabInfo().getTemplateId())) {
            getCurrentReportTabInfo().setSelectCell(chkReportFixCell.getRow(), chkReportFixCell.getCol());
        }
        //重置当前报表页签管理器
        cacherReportTabManager();

        //构建报表页签界面
        if (!newTabSelKey.isEmpty()) {
            // The tab control is rebuilt only when something was added; then the first new tab is
            // activated.
            contructReportTab();
            //选中第一个新增的页签
            Tab reporttab = this.getControl("reporttab");
            reporttab.activeTab(newTabSelKey.get(0));
        }
        //调整表，或非报表样式展示且没有新增页签时，选中第一个页签
        if (isAdjust() || !isReportStyleShow() && newTabSelKey.isEmpty()) {
            Tab reporttab = this.getControl("reporttab");
            reporttab.activeTab(postman.getTabKey(postman.getPairs().get(0)));
        }
        // isFromChkReport代表是从chk模型单元格联查过来
        if (null != ThreadCache.get("isFromChkReport")) {
            // Tab keys are split on "|" and only the first two segments are compared, e.g. "a|b|x"
            // matches "a|b|y"; each key must have at least two segments.
            String[] selectStrs = postman.getTabKey(postman.getPairs().get(0)).split("\\|");
            // A new service is built over the page cache so the lookup sees the tab list just
            // cached above.
            ReportCacheService cacheService = new ReportCacheService(getView().getService(IPageCache.class));
            for (ReportTabInfo tab : cacheService.getReportTabInfoManager().getTabs()) {
                String[] strs = tab.getTabKey().split("\\|");
                // 找到所点击的单元格展开的页签
                if (selectStrs[0].equals(strs[0]) && selectStrs[1].equals(strs[1])) {
                    if (tab.getTabKey().equals(getCurrentReportTabInfo().getTabKey())) {
                        Map<String, String> numMaps;
                        // Member numbers per dimension come from the form parameter when present,
                        // otherwise from the thread cache.
                        if (getFormCustomParam("numtomems") == null) {
                            numMaps = (Map<String, String>) ThreadCache.get("numtomems");
                        } else {
                            numMaps = (Map<String, String>) getFormCustomParam("numtomems");
                        }
                        List<IDimension> pageDims = this.getSpreadModel().getFilter().getPageDomain().getDimensions();
                        // 跳转过来时要修改的值
                        Map<String, Long> needChangeMap = new LinkedHashMap<>(16);
                        HashMap<String, Integer> sortMap = new HashMap<>(2);
                        sortMap.put(DimTypesEnum.SCENARIO.getNumber(), 1);
                        sortMap.put(DimTypesEnum.PERIOD.getNumber(), 2);
                        // Dimensions not listed get 0, scenario 1 and period 2; List.sort is
                        // stable, so [PERIOD, ENTITY, SCENARIO] becomes [ENTITY, SCENARIO,
                        // PERIOD], and the scenario is checked before the period.
                        Comparator<IDimension> comparator = Comparator.comparingInt(o -> sortMap.getOrDefault(o.getNumber(), 0));
                        pageDims.sort(comparator);
                        boolean isScenChange = false;
                        for (IDimension dim : pageDims) {
                            String dimNumber = dim.getNumber();
                            if (numMaps.containsKey(dimNumber)) {
                                // A dimension is changed only when it has members and its first
                                // member's number differs from the incoming number.
                                if (!dim.getMembers().isEmpty() && !((IDimMember) dim.getMembers().get(0)).getNumber().equals(numMaps.get(dimNumber))) {
                                    if (DimTypesEnum.SCENARIO.getNumber().equals(dimNumber)) {
                                        isScenChange = true;
                                    }
                                    needChangeMap.put(sugarF7Key(MemberReader.getEntityNumberByDim(getModelNumber(), dimNumber), dimNumber), MemberReader.findMemberByNumber(getModelNumber(), dimNumber, numMaps.get(dimNumber)).getId());
                                }
                                // If the scenario changed, the period is set again even when its
                                // number is the same, so the period value follows the new
                                // scenario.
                                if (DimTypesEnum.PERIOD.getNumber().equals(dimNumber) && isScenChange) {
                                    needChangeMap.put(sugarF7Key(MemberReader.getEntityNumberByDim(getModelNumber(), dimNumber), dimNumber), MemberReader.findMemberByNumber(getModelNumber(), dimNumber, numMaps.get(dimNumber)).getId());
                                }
                            }
                        }
                        // LinkedHashMap keeps insertion order, so values are set scenario before
                        // period, matching the sorted order above.
                        needChangeMap.entrySet().forEach(e -> getModel().setValue(e.getKey(), e.getValue()));
                        this.getView().updateView();
                        fixCellPosition();
                    } else {
                        // When the matched tab is not the current one, it is activated in the
                        // control and also marked as selected in the manager so both agree.
                        Tab tabCtrl = this.getControl("reporttab");
                        tabCtrl.activeTab(tab.getTabKey());
                        getReportTabInfoManager().setSelectReportTabInfo(tab.getTabKey());
                    }
                    break;
                }
            }
        }

        //只有一个页签时，直接选中第一个页签
        if (getReportTabInfoManager().getTabCount() == 1) {
            //如果只有一个页签，则直接选中
            getReportTabInfoManager().getFirstReportTabInfo().setSelected(true);
            //构建当前报表页签信息
            cacheCurrentTabModel();
            //重置当前报表页签管理器
            cacherReportTabManager();
        }
        // Runs on every path, after all tab and cache updates above.
        forcePushCache();
    }

    /**
     * 不需要使用,chk模型重写此方法后使用
     */
    public Cell getCHKReportFixCell() {
        // The default null turns off every fixed-cell selection step in increaseReportTab.
        return null;
    }

    /**
     * 不需要使用,chk模型重写此方法后使用
     */
    public void fixCellPosition() {

    }

    /**
     * 供子类加工新增的报表页签信息
     */
    protected void dealReportTabInfo(AbstractReportPostman postman, ReportTabInfo tabInfo) {
        
    }

    /**
     * 按页签名称激活指定报表页签
     */
    @Override
    public void activeReportTab(String tab) {
        // Matches on the displayed tab name, not the key; the first match wins and an unknown name
        // changes nothing.
        ReportTabManager reportTabManager = getReportTabInfoManager();
        List<ReportTabInfo> tabsInfo = reportTabManager.getTabs();

        for (ReportTabInfo tabInfo : tabsInfo) {
            if (tab.equals(tabInfo.getTabName())) {
                Tab reportTab = this.getControl("reporttab");
                reportTab.activeTab(tabInfo.getTabKey());
                break;
            }
        }
    }

    /**
     * Passed to every ReportTabInfo built in increaseReportTab.
     */
    protected ReportModelTypeEnum getLoadReportModelType() {
        return ReportModelTypeEnum.REPORT;
    }

    protected void showMessageBeoforeColose(BeforeClosedEvent e) {
        // The close is cancelled first and re-allowed only when no save prompt applies; otherwise
        // the answer arrives through the change_confirm callback.
        e.setCancel(true);
        // 已提示过关闭确认, 不再校验
        cacheTrueOrFalseFlag("isClosePageConfirm", true);
        if (isReadOnlyByOrgVersioning() || !isCanSave() || isOrgRead() || !isTipSaveConfirm()) {
            e.setCancel(false);
            return;
        }
        this.showConfirm(ResManager.loadKDString("数据已经发生变化,是否保存当前报表？", "AbstractMultiReportPlugin_82", "fi-bcm-formplugin", new Object[]{}),
                "change_confirm");
    }

    public boolean isTipSaveConfirm() {
        return true;
    }

    /**
     * The page is read-only when the orgpermvalue custom parameter equals the string form of the
     * read-only permission value, or when the template is used only for queries.
     */
    public boolean isOrgRead() {
        boolean isOnlyRead = false;
        String orgPermValue = (String) this.getView().getFormShowParameter().getCustomParam("orgpermvalue");
        if (String.valueOf(PermEnum.READONLY.getValue()).equals(orgPermValue) || isUsageQueryTemplate())
            isOnlyRead = true;
        return isOnlyRead;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // A page needing auto-save gets the prompt once and only when the user has permission; a
        // page that does not need saving handles list refresh instead.
        if (needAutoSave()) {
            if (!(this.isTrueFlagInCache("isClosePageConfirm")) && isHasPerm()) {
                showMessageBeoforeColose(e);
            }
        } else {
            String parentFormId = getView().getFormShowParameter().getParentFormId();
            // Pages opened from these two parent forms return early and never send records back.
            if ("bcm_unrefreshreport".equals(parentFormId) || "bcm_report_workbenchback".equals(parentFormId)) {
                return;
            }
            String listPageID = (String) getFormCustomParam("listPageID");
            String hasRefreshList = this.getPageCache().get("hasRefreshList");
            boolean needRefressList = false;
            // Refresh is needed when it has not already been done (flag empty or not true) and
            // refresh_list has been set.
            if ((!StringUtils.isNotEmpty(hasRefreshList) || !Boolean.parseBoolean(hasRefreshList)) && isTrueFlagInCache("refresh_list")) {
                needRefressList = true;
            }
            // The parent page id is pointed at the list page so returned data reaches that list.
            this.getView().getFormShowParameter().setParentPageId(listPageID);

            if (needRefressList) {
                //需要刷新前台列表记录
                Map<Long, Map<String, Object>> refressRecords = new HashMap<>(16);
                this.getReportTabInfoManager().iterator().forEachRemaining(tab -> {
                    // Only tabs whose list record was modified are sent, keyed by the record's id;
                    // an empty map is not returned at all.
                    if (tab.isModifiedReportListRecord()) {
                        refressRecords.put((Long) tab.getListRecordInfo().get("id"), tab.getListRecordInfo());
                    }
                });
                if (refressRecords.size() > 0) {
                    this.getView().returnDataToParent(refressRecords);
                }

            }
            // Marked after every non-returning close attempt so records are sent at most once.
            this.getPageCache().put("hasRefreshList", Boolean.TRUE.toString());
        }

    }


    /**
     * Auto-save applies only when data was modified and can be saved, the page is not a view, an
     * individual adjustment table is still editable, the flow is neither committed nor archived,
     * and the report is neither committed nor complete.
     */
    protected boolean needAutoSave() {
        boolean isModified = isModified();
        if (isModified && isCanSave()) {
            OrgFlowArchiveStatus orgCommit2Archive = checkECSubmitStatus();
            return !isView() && checkCSTECanEdit() && !orgCommit2Archive.isFlowCommit && !orgCommit2Archive.isFlowArchive && !orgCommit2Archive.isStageArchive && !isCommitOrComplete();
        }
        return false;
    }

    private boolean checkCSTECanEdit() {
        if (isCSTE()) {
            //个别调整表：页面维度齐全且对应报表已提交时不可编辑
            Map<String, Pair<Long/**id**/, String/**number**/>> pageViewMemberMap = getPageViewMember();
            // If any of the five page dimensions is missing, editing is allowed without a lookup.
            if (!pageViewMemberMap.containsKey(DimTypesEnum.SCENARIO.getNumber()) || !pageViewMemberMap.containsKey(DimTypesEnum.YEAR.getNumber())
                    || !pageViewMemberMap.containsKey(DimTypesEnum.PERIOD.getNumber()) || !pageViewMemberMap.containsKey(DimTypesEnum.ENTITY.getNumber())
                    || !pageViewMemberMap.containsKey(DimTypesEnum.CURRENCY.getNumber()))
                return true;
            QFilter model = new QFilter("model", "=", getModelId());
            QFilter org = new QFilter("entity", "=", pageViewMemberMap.get(DimTypesEnum.ENTITY.getNumber()).p1);
            QFilter scenario = new QFilter("scene", "=", pageViewMemberMap.get(DimTypesEnum.SCENARIO.getNumber()).p1);
            QFilter year = new QFilter("fyear", "=", pageViewMemberMap.get(DimTypesEnum.YEAR.getNumber()).p1);
            QFilter period = new QFilter("period", "=", pageViewMemberMap.get(DimTypesEnum.PERIOD.getNumber()).p1);
            QFilter currency = new QFilter("currency", "=", pageViewMemberMap.get(DimTypesEnum.CURRENCY.getNumber()).p1);
            QFilter temfilter = new QFilter("template", "=", getTemplateModel().getId());
            // Looks up the report entry for the same page members, model and template but excludes
            // CSTE entries; no entry or a status other than commit leaves the table editable.
            QFilter type = new QFilter("reporttype", "!=", ReportType.CSTE.index);
            DynamicObject dot = QueryServiceHelper.queryOne("bcm_reportentity", "reportstatus", new QFilter[]{org, scenario, year, period, currency, model, temfilter, type});
            return null == dot || !dot.getString("reportstatus").equals(ReportStatusEnum.COMMIT.status());
        }
        return true;
    }

    private boolean isCommitOrComplete() {
        return new ReportStyleHandle(this).isCommitOrCompleteForReport();
    }

    protected boolean isModified() {
        // Both cache flags must be true and an entity must be present, so an unsaved change with
        // no entity never counts as modified.
        return this.isTrueFlagInCache("ISVISIBLE_RPT_TAB") && this.isTrueFlagInCache("is_modify") && !noEntity();
    }


    protected void setModified(boolean isModified) {
        this.cacheTrueOrFalseFlag("is_modify", isModified);
    }


    public void intWeaveInfo() {
        // Cleared first so unit position and info describe only the sheet scanned now; only a
        // currency cell puts them back.
        getPageCache().remove("positionOfUnit");
        getPageCache().remove("CurrencyUnitInfo");
        Sheet sheet = getEffectiveSheet();
        Map<DimTypesEnum, Object> namemap = getCurrentReportCommonParam("name");
        sheet.iteratorCells(cell -> {
            String formlua;
            String cellvalue;
            if (cell != null) {
                formlua = cell.getFormula();
                // Cells with no formula, an empty formula or the literal text "null" are skipped.
                if (formlua == null || "".equals(formlua) || "null".equals(formlua))
                    return;
                cellvalue = null;
                if (formlua.startsWith(WeaveInfoEnum.UNIT.getFormlua())) {
                    // Drops the first five characters and the last one of the formula and appends
                    // the entity name.
                    String ss = formlua.substring(5, formlua.length() - 1);
                    cellvalue = ss + " " + namemap.get(DimTypesEnum.ENTITY);
                } else if (formlua.startsWith(WeaveInfoEnum.DATE.getFormlua())) {
                    String ss = formlua.substring(5, formlua.length() - 1);
                    cellvalue = ss + " " + namemap.get(DimTypesEnum.YEAR) + namemap.get(DimTypesEnum.PERIOD);
                } else if (formlua.startsWith(WeaveInfoEnum.CURRENCY.getFormlua())) {
                    String ss = formlua.substring(9, formlua.length() - 1);
                    String curname = namemap.get(DimTypesEnum.CURRENCY).toString();
                    // When the currency name is the default-currency label, the real currency is
                    // loaded from the entity, year and period ids; if none is found the label
                    // stays.
                    if (ResManager.loadKDString("默认币", "AbstractMultiReportPlugin_145", "fi-bcm-formplugin", new Object[0]).equals(curname)) {
                        Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
                        DynamicObject cur = getCurrencyDynaObjByOrgId(Long.parseLong(ids.get(DimTypesEnum.ENTITY).toString()), Long.parseLong(ids.get(DimTypesEnum.YEAR).toString()), Long.parseLong(ids.get(DimTypesEnum.PERIOD).toString()));
                        if (cur != null) {
                            curname = cur.getString("name");
                        }
                    }
                    if (ResManager.loadKDString("人民币", "AbstractMultiReportPlugin_146", "fi-bcm-formplugin", new Object[0]).equals(curname)) {
                        // The localized RMB name is shown as the yuan unit instead.
                        curname = ResManager.loadKDString("元", "AbstractMultiReportPlugin_147", "fi-bcm-formplugin", new Object[0]);
                    }
                    cellvalue = ss + " " + curname;
                    // Stored as column:row; if several currency cells exist, the last one scanned
                    // wins.
                    getPageCache().put("positionOfUnit", cell.getCol() + ":" + cell.getRow());
                    getPageCache().put("CurrencyUnitInfo", ss + "UNIT-INFO" + curname);
                }
                // The value is written only when it differs, so unchanged cells are not marked as
                // changed.
                if (cellvalue != null && !cellvalue.equals(cell.getValue())) {
                    cell.setChangeVal(true); //批注信息不变更但公式变更时，添加此行解决修改情况
                    cell.setValue(cellvalue);
                }
            }
        });
    }

    private Set<String> getAllMemberNumbers(String ctrlKey) {
        DynamicObjectCollection doc = getAllMemberIdsByRange(ctrlKey);
        // Duplicate numbers collapse into one entry of the set.
        Set<String> allMemberNumbers = (Set<String>) doc.stream().map(d -> d.getString("number")).collect(Collectors.toSet());
        return allMemberNumbers;
    }

    private DynamicObjectCollection getAllMemberIdsByRange(String ctrlKey) {
        String entityNumber;
        // Every key starting with the user-defined member tree prefix queries that single entity;
        // any other key is used as the entity name itself.
        if (ctrlKey.startsWith("bcm_userdefinedmembertree")) {
            entityNumber = "bcm_userdefinedmembertree";
        } else {
            entityNumber = ctrlKey;
        }
        QFilter filter = getAllMemberByRange(ctrlKey);
        DynamicObjectCollection doc = QueryServiceHelper.query(entityNumber, "id,number", new QFilter[]{filter});
        return doc;
    }


}
