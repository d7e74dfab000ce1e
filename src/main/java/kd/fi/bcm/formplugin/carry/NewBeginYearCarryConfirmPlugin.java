/*
 * Drives a dialog that sets up and runs the year-opening carry-forward for a set of organisations.
 * When the dialog's data is created, it fills the entry grid with one row per requested current
 * period. Each row's last scenario and last period come from a saved bcm_carrymap setting if one
 * exists, or else from a computed default. F7 pickers are narrowed to leaf scenarios and to the
 * chosen scenario's periods, and changing a row's last scenario clears its last period. On OK, the
 * selected rows are validated and organisations with a submitted status are refused. Then
 * CarryServiceHelper.simpleCarry runs for each row, log entries are written, one bcm_carryentity
 * record is built per row and organisation, and all records are saved before "finish" is returned
 * to the parent view.
 */
package kd.fi.bcm.formplugin.carry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.carry.CarryServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * Description: 序时簿界面 建立年初期初结转基础数据
 */
public class NewBeginYearCarryConfirmPlugin extends AbstractBaseFormPlugin {

    /**
     * Field keys of the form model; keys such as scenario, year, lastscenario and lastperiod are
     * read and written both as header keys and, with a row index, as columns of the entryentity
     * grid.
     */
    private static final String MODEL = "model";
    private static final String ID = "id";
    private static final String SCENARIO = "scenario";
    private static final String YEAR = "year";
    private static final String PERIOD = "period";
    private static final String LAST_SCENARIO = "lastscenario";
    private static final String LAST_YEAR = "lastyear";
    private static final String LAST_PERIOD = "lastperiod";
    private static final String CURRENCY = "currency";
    private static final String BTN_OK = "btn_ok";
    private static final String ACCOUNT = "account";
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String ENTRYENTITY_CURPERIOD = "entryentity.curperiod";
    private static final String ENTRYENTITY_LASTYEAR = "entryentity.lastyear";
    private static final String ENTRYENTITY_LASTSCENARIO = "entryentity.lastscenario";
    private static final String ENTRYENTITY_LASTPERIOD = "entryentity.lastperiod";
    private static final String FBASEDATAID = "fbasedataid";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String M_M13 = "M_M13";
    private static final String M_Q5 = "M_Q5";
    private static final String ORGIDS = "orgids";
    private static final String SCOPE = "scope";
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(NewBeginYearCarryConfirmPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        // The two F7 listeners let beforeF7Select narrow the pick lists of the last-period and
        // last-scenario columns before they open.
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
        BasedataEdit lastPeriod = this.getControl(LAST_PERIOD);
        lastPeriod.addBeforeF7SelectListener(this);
        BasedataEdit lastScenario = this.getControl(LAST_SCENARIO);
        lastScenario.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Rows are built from the caller's custom parameters as soon as the dialog's data is
        // created, so the grid is filled before the user sees it.
        refreshEntry();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        BasedataEdit bs = (BasedataEdit) e.getSource();
        String key = bs.getKey();
        // The F7 belongs to the grid's current row, so that row's last scenario and last year
        // decide which periods may be picked.
        int rowIndex = getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);

        if (key.equals(LAST_PERIOD)) {
            // Without a last scenario on the row, the period list opens with no scenario-based
            // filter, because the allowed ids come from the scenario's period set.
            if (this.getModel().getValue(LAST_SCENARIO, rowIndex) != null) {
                setF7QFilter(e, rowIndex);
            }

        } else if (key.equals(LAST_SCENARIO)) {
            // Only leaf scenario members of the current model may be chosen as the last scenario.
            QFilter qFilter = new QFilter("model", "=", getModelId());
            qFilter.and("isleaf", "=", true);
            ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
            ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
            listFilterParameter.setFilter(qFilter);
        }
    }

    /**
     * 上年情景-期间初始化条件 组织编码据模型限定
     *
     * @param e
     * @param rowIndex
     */
    private void setF7QFilter(BeforeF7SelectEvent e, int rowIndex) {
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter(MODEL, "=", getModelId()));
        // The allowed period ids start as the period members listed in the chosen scenario's
        // sceneperiod collection.
        Long scenarioId = ((DynamicObject) (getModel().getValue(LAST_SCENARIO, rowIndex))).getLong(ID);
        QFilter filter1 = new QFilter(ID, "=", scenarioId);
        DynamicObject dot = BusinessDataServiceHelper.loadSingle("bcm_scenemembertree", "sceneperiod", new QFilter[]{filter1});
        List<Long> ids = new ArrayList<>();
        DynamicObjectCollection sceneperiod = dot.getDynamicObjectCollection("sceneperiod");
        sceneperiod.forEach(p -> ids.add(p.getDynamicObject(FBASEDATAID).getLong("id")));
        // All period members of the model are read so that adjusting periods can be found and
        // checked against the year.
        DynamicObjectCollection members = QueryServiceHelper.query("bcm_periodmembertree", "id,isleaf,isadjust,useyear,dseq", new QFilter(MODEL + ".id", "=", getModelId()).toArray(), "level,dseq");
        for (DynamicObject member : members) {
            if (member.getBoolean("isadjust")) {
                // An adjusting period stays only if its useyear text contains the row's last-year
                // number; Long.valueOf makes List.remove remove by value rather than by index.
                if (!member.getString("useyear").contains(((DynamicObject) (getModel().getValue(LAST_YEAR, e.getRow()))).getString(NUMBER))) {
                    ids.remove(Long.valueOf(member.getLong("id")));
                }
            }
        }
        // setQFilters sets the whole filter list at once: the model condition plus the surviving
        // ids, and the list is ordered by dseq.
        qFilters.add(new QFilter("id", "in", ids));
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
        listFilterParameter.setQFilters(qFilters);
        listFilterParameter.setOrderBy("dseq");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        int rowIndex = getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
        // A new last scenario makes the row's last period stale, because that period was picked
        // from the old scenario's period set.
        if (LAST_SCENARIO.equals(propertyName)) {
            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            // Clearing the scenario is refused by writing the old id back; the early return keeps
            // the existing last period in place.
            if (newValue == null && oldValue != null) {
                // 不允许清空上年情景，恢复原值
                this.getModel().setValue(e.getProperty().toString(), (Long) oldValue.getLong("id"));
                return;
            }
            // The period is reset to null so the user must pick again, and validatorCondition will
            // block OK until a period is chosen.
            getModel().setValue(LAST_PERIOD, null, rowIndex);
            getView().updateView(LAST_PERIOD, rowIndex);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // validatorCondition throws on the first selected row that lacks a last period, so nothing
        // is carried in that case.
        if (key.equals(BTN_OK)) {
            // 校验条件
            validatorCondition();
            String result = null;
            try {
                result = carryOperationInMenu();
            } catch (Exception e) {
                throw new KDBizException(String.format(ResManager.loadKDString("年结执行失败:%s", "BeginYearCarryConfirmPlugin_10", "fi-bcm-formplugin", new Object[0]), e.getMessage()));
            }
            // A non-empty result is a user-facing reason such as "no rows selected"; the dialog
            // stays open so the rows can be corrected.
            if (StringUtils.isNotEmpty(result)) {
                this.getView().showTipNotification(result);
                return;
            }
            this.getView().returnDataToParent("finish");
            this.getView().close();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent cb) {
        super.closedCallBack(cb);
    }

    /**
     * 校验结转基础数据设置
     */
    private void validatorCondition() {
        // Only selected rows are checked; the row number is shown 1-based, so grid index 2 is
        // reported as row 3.
        EntryGrid treeEntry = this.getControl(ENTRY_ENTITY);
        int[] selectRows = treeEntry.getSelectRows();
        for (int row : selectRows) {
            if (this.getModel().getValue(LAST_PERIOD, row) == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%s行“上年期间”为空。", "BeginYearCarryConfirmPlugin_11", "fi-bcm-formplugin", new Object[0]), row + 1));
            }
        }
    }

    /**
     * 根据场景期间设置添加现有结转设置
     */
    private void refreshEntry() {
        //当前模型 场景 年度 期间 上年
        Long modelId = (Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        // Model, scenario, year and period ids come from the caller's custom parameters and are
        // not read from the grid.
        Long sceneId = (Long) getView().getFormShowParameter().getCustomParam("bcm_scenemembertree");
        Long yearId = (Long) getView().getFormShowParameter().getCustomParam("bcm_fymembertree");
        Long periodId = (Long) getView().getFormShowParameter().getCustomParam("bcm_periodmembertree");
        QueryServiceHelper.queryOne("bcm_periodmembertree", "dseq", new QFilter("id", "=", periodId).toArray());
        // The periods parameter is a JSON string turned into a set of period ids; a missing
        // parameter leaves it null, which takes the empty branch below.
        Set<Long> filterPeriods = getView().getFormShowParameter().getCustomParam("periods") == null ? null : SerializationUtils.fromJsonString((String) getView().getFormShowParameter().getCustomParam("periods"), Set.class);
        // Existing rows are removed first, so a later insert starts at index 0 and repeated
        // refreshes do not pile up rows.
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        if (!CollectionUtils.isEmpty(filterPeriods)) {
            // Saved carry settings for this model, scenario and year come back as one result row
            // per entry line of bcm_carrymap.
            DynamicObjectCollection periods = QueryServiceHelper.query("bcm_carrymap", "id,entryentity.curyear,entryentity.curperiod,entryentity.lastscenario,entryentity.lastyear,entryentity.lastperiod,entryentity.seq", new QFilter[]{new QFilter("model", "=", modelId), new QFilter("scenario", "=", sceneId), new QFilter("year", "=", yearId)});
            Map<Long, Pair<Long, Long>> periodToSetting = new HashMap<>(16);

            if (!periods.isEmpty()) {
                for (DynamicObject carry : periods) {
                    // Maps a current period id to the pair (last scenario id, last period id).
                    // putIfAbsent keeps the first setting found when a period appears more than
                    // once.
                    periodToSetting.putIfAbsent(carry.getLong("entryentity.curperiod"), new Pair<>(carry.getLong("entryentity.lastscenario"), carry.getLong("entryentity.lastperiod")));
                }
            }
            // The requested period ids are put into the model's period-member order, so the grid
            // rows follow the period tree order.
            List<DynamicObject> orderPeriods = DimensionUtil.getOrderedMembers(modelId, "bcm_periodmembertree",  new HashSet<>(filterPeriods));
            insertEntry(orderPeriods, yearId, sceneId, (Long) getView().getFormShowParameter().getCustomParam("lastyearid"), periodToSetting);
        } else {
            // Reached when no period ids were passed; the grid stays empty after the delete above.
            this.getView().showTipNotification(ResManager.loadKDString("所选组织期间未开启，请到期间管理页面开启期间。", "BeginYearCarryPlugin_4", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Appends one grid row per requested period and fills each row's current fields from the
     * arguments. Last scenario and last period come from periodToSetting when the period has a
     * saved entry, or else from the current scenario and a computed default period.
     */
    private void insertEntry(List<DynamicObject> periods, Long year, Long scenario, Long lastYear, Map<Long, Pair<Long, Long>> periodToSetting) {
        if (periods.isEmpty()) {
            // An empty ordered list means none of the requested ids resolved to period members, so
            // no rows are created.
            this.getView().showTipNotification(ResManager.loadKDString("选择的组织中不存在大于等于当前期间的开启期间。", "NewBeginYearCarryConfirmPlugin_0", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        String modelNum = MemberReader.findModelNumberById(getModelId());

        DynamicObject scenarioEntity = BusinessDataServiceHelper.loadSingle(scenario, "bcm_scenemembertree");
        // The start period is "Q_Q1" when the scenario number contains "QRpt" and "M_M01"
        // otherwise; PeriodUtils.getLastPeriod resolves it against the current year with the flag
        // true first.
        Optional<String> lastPeriod = PeriodUtils.getLastPeriod(modelNum, MemberReader.findFyMemberById(modelNum, year).getNumber(),scenarioEntity.getString("number").contains("QRpt") ? "Q_Q1" : "M_M01", true);
        //情景的上个期间为开始期间
        DynamicObject lastYearEntity = BusinessDataServiceHelper.loadSingle(lastYear, "bcm_fymembertree");
        DynamicObject defaultLastPeriod = null;
        String lastP = null;
        // If the first lookup gives nothing, the same lookup is repeated with the flag false;
        // lastP stays null if both are empty.
        if(!lastPeriod.isPresent()){
            Optional<String> optional = PeriodUtils.getLastPeriod(modelNum, MemberReader.findFyMemberById(modelNum, year).getNumber(),scenarioEntity.getString("number").contains("QRpt") ? "Q_Q1" : "M_M01", false);
            lastP = optional.orElse(null);
        }else {
            lastP = lastPeriod.get();
        }
        Set<Long> ids = new HashSet<>();//情景期间数据
        Map<String, DynamicObject> periodMap = new HashMap<>(16);//情景期间数据集合
        // periodMap (number to period basedata) and ids are both built from the scenario's own
        // period list; the fallback below reads from periodMap.
        DynamicObjectCollection scenePeriod = scenarioEntity.getDynamicObjectCollection("sceneperiod");
        scenePeriod.forEach(p->{
            periodMap.put(p.getDynamicObject(FBASEDATAID).getString("number"), p.getDynamicObject(FBASEDATAID));
            ids.add(p.getDynamicObject(FBASEDATAID).getLong("id"));
        });
        List<DynamicObject> orderPeriods = DimensionUtil.getOrderedMembers(getModelId(), "bcm_periodmembertree",
                new HashSet<>(ids));
        String lastYearNum = lastYearEntity.getString(NUMBER);
        // Adjusting periods whose useyear lacks the last-year number cannot serve as a last-year
        // period, so they leave the candidate list.
        orderPeriods.removeIf(m -> m.getBoolean("isadjust") && (!m.getString("useyear").contains(lastYearNum)));

        // The default last period is the scenario period whose number equals lastP; it stays null
        // if lastP is null or not among the candidates.
        for (DynamicObject orderPeriod : orderPeriods) {
            if(orderPeriod.getString("number").equals(lastP)) {
                defaultLastPeriod = orderPeriod;
            }
        }
        // Fallback is the last candidate in period order. For example, if the candidates end with
        // M_M12 and lastP did not match, rows default to M_M12. The value is taken from periodMap,
        // so the scenario's basedata object is set, not the ordered member object.
        if(defaultLastPeriod==null&&!orderPeriods.isEmpty()) {
            defaultLastPeriod = periodMap.get(orderPeriods.get(orderPeriods.size()-1).getString("number"));
        }

        String yearNumber = MemberReader.findFyMemberById(modelNum, year).getNumber();
        // Adjusting periods that do not apply to the current year are dropped from the requested
        // periods, so no grid row is made for them.
        periods.removeIf(m -> m.getBoolean("isadjust") && (!m.getString("useyear").contains(yearNumber)));
        if (!periods.isEmpty()) {
            // Rows are appended after the delete in refreshEntry, so indexes 0 to size-1 match the
            // new rows filled below.
            this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, periods.size());
            int i = 0;
            for (DynamicObject obj : periods) {
                long period = obj.getLong("id");
                this.getModel().setValue(YEAR, year, i);
                this.getModel().setValue(PERIOD, period, i);
                this.getModel().setValue(SCENARIO, scenario, i);
                this.getModel().setValue(LAST_YEAR, lastYear, i);
                // 期间取之前保存过的设置
                if (periodToSetting.get(period) != null) {
                    this.getModel().setValue(LAST_SCENARIO, periodToSetting.get(period).p1, i);
                    this.getModel().setValue(LAST_PERIOD, periodToSetting.get(period).p2, i);
                } else {
                    this.getModel().setValue(LAST_SCENARIO, scenario, i);
                    this.getModel().setValue(LAST_PERIOD, defaultLastPeriod, i);
                }
                i++;
            }
            // Repaints the whole grid once after all setValue calls instead of once per cell.
            this.getView().updateView(ENTRY_ENTITY);
        }
    }

    /**
     * 执行结转
     *
     * @return
     */
    private String carryOperationInMenu() {

        Long modelId = getModelId();

        // 序时簿上下文的组织
        List<String> orgIds = getFormCustomParam(ORGIDS, Collections.emptyList());
        Set<String> orgNumbers = new HashSet<>();

        Set<Long> ids = ConvertUtil.convertListToLong(orgIds);
        List<IDNumberTreeNode> nodes = new ArrayList<>(10);
        List<IDNumberTreeNode> children = new ArrayList<>(10);
        // Ids that do not resolve to an entity member are skipped; a non-leaf organisation also
        // brings in its direct children.
        for (Long id : ids) {
            IDNumberTreeNode member = MemberReader.findEntityMemberById(modelId, id);
            if (member != IDNumberTreeNode.NotFoundTreeNode) {
                nodes.add(member);
                if (!member.isLeaf()) {
                    children.addAll(member.getChildren());
                }
            }
        }
        Map<Long, IDNumberTreeNode> idMap = nodes.stream().collect(Collectors.toMap(re -> re.getId(), Function.identity()));
        nodes.forEach(re -> orgNumbers.add(re.getNumber()));
        // Children are added as parent number joined to child number with "_". For example, org
        // G01 with child C01 adds "G01" and "G01_C01" to the carry scope.
        children.forEach(re -> orgNumbers.add(re.getParent().getNumber() + "_" + re.getNumber()));
        // With no resolvable organisation the dialog is closed here and an empty result is
        // returned, which click treats as success.
        if (orgNumbers.isEmpty()) {
            this.getView().close();
            return "";
        }

        // 获取选择行
        EntryGrid treeEntry = this.getControl(ENTRY_ENTITY);
        int[] selectIndexs = treeEntry.getSelectRows();
        if (selectIndexs.length == 0) {
            return ResManager.loadKDString("请先选择要执行的行。", "BeginYearCarryPlugin_5", "fi-bcm-formplugin", new Object[0]);
        }
        // Parallel arrays indexed by position in the selection, not by grid row index; position i
        // in every array describes the same row.
        String[] curYearNums = new String[selectIndexs.length];
        String[] curYearIds = new String[selectIndexs.length];
        String[] curPeriodNums = new String[selectIndexs.length];
        String[] curPeriodIds = new String[selectIndexs.length];
        String[] lastSenarioNums = new String[selectIndexs.length];
        String[] lastSenarioIds = new String[selectIndexs.length];
        String[] lastYearNums = new String[selectIndexs.length];
        String[] lastYearIds = new String[selectIndexs.length];
        String[] lastPeriodNums = new String[selectIndexs.length];
        String[] lastPeriodIds = new String[selectIndexs.length];
        // 记录行数据
        for (int i = 0; i < selectIndexs.length; i++) {
            int index = selectIndexs[i];
            // defaultIfNull gives null for an empty cell and otherwise reads the number or id
            // string from the basedata object.
            String curYearNum = defaultIfNull(this.getModel().getValue(YEAR, index), null, v -> ((DynamicObject) v).getString(NUMBER));
            String curYearId = defaultIfNull(this.getModel().getValue(YEAR, index), null, v -> ((DynamicObject) v).getString(ID));

            String curPeriodNum = defaultIfNull(this.getModel().getValue(PERIOD, index), null, v -> ((DynamicObject) v).getString(NUMBER));
            String curPeriodId = defaultIfNull(this.getModel().getValue(PERIOD, index), null, v -> ((DynamicObject) v).getString(ID));

            String lastScenarioNum = defaultIfNull(this.getModel().getValue(LAST_SCENARIO, index), null, v -> ((DynamicObject) v).getString(NUMBER));
            String lastScenarioId = defaultIfNull(this.getModel().getValue(LAST_SCENARIO, index), null, v -> ((DynamicObject) v).getString(ID));

            String lastYearNum = defaultIfNull(this.getModel().getValue(LAST_YEAR, index), null, v -> ((DynamicObject) v).getString(NUMBER));
            String lastYearId = defaultIfNull(this.getModel().getValue(LAST_YEAR, index), null, v -> ((DynamicObject) v).getString(ID));

            String lastPeriodNum = defaultIfNull(this.getModel().getValue(LAST_PERIOD, index), null, v -> ((DynamicObject) v).getString(NUMBER));
            String lastPeriodId = defaultIfNull(this.getModel().getValue(LAST_PERIOD, index), null, v -> ((DynamicObject) v).getString(ID));
            // A row with any missing number stops the whole run before any carry or save, and
            // returns a message instead.
            if (curYearNum == null || curPeriodNum == null || lastScenarioNum == null || lastYearNum == null || lastPeriodNum == null) {
                return ResManager.loadKDString("请填写完整要执行的行。", "BeginYearCarryPlugin_6", "fi-bcm-formplugin", new Object[0]);
            }
            curYearNums[i] = curYearNum;
            curYearIds[i] = curYearId;
            curPeriodNums[i] = curPeriodNum;
            curPeriodIds[i] = curPeriodId;
            lastSenarioNums[i] = lastScenarioNum;
            lastSenarioIds[i] = lastScenarioId;
            lastYearNums[i] = lastYearNum;
            lastYearIds[i] = lastYearId;
            lastPeriodNums[i] = lastPeriodNum;
            lastPeriodIds[i] = lastPeriodId;
        }

        String cube = MemberReader.findModelNumberById(modelId);
        // Current scenario and year come from the custom parameters; only the periods come from
        // the selected rows.
        String scenarioId = getView().getFormShowParameter().getCustomParam("bcm_scenemembertree").toString();
        String scenario = MemberReader.findScenaMemberById(cube, LongUtil.toLong(scenarioId)).getNumber();
        String year = getView().getFormShowParameter().getCustomParam("bcm_fymembertree").toString();
        // 已提交或已归档的组织不允许结转
        Map<Long, McStatus> mcStatusMap = new HashMap<>(16);
        // Status is fetched for all resolved organisations in each selected current period and
        // merged into one map.
        for (String period : curPeriodIds) {
            mcStatusMap.putAll(McStatus.batchGetMcStatus(modelId, ids, scenarioId, year, LongUtil.toLong(period)));
        }

        // If any merged status reports a submitted flow, the run is refused before any carry.
        if (mcStatusMap.values().stream().anyMatch(m -> m.getFlow().isSubmit())) {
            return ResManager.loadKDString("选中记录中包含已提交或者已归档的组织，无法执行此操作。", "BeginYearCarryPlugin_7", "fi-bcm-formplugin", new Object[0]);
        }

        // Holds one record per selected row per organisation id; dynIndex fills the array exactly.
        // For example, 2 rows and 3 organisations give 6 records.
        DynamicObject[] dyns = new DynamicObject[selectIndexs.length * orgIds.size()];

        //特殊结转设置
        Map<String, Map<String, List<String>>> carrySpecialSetting = CarryServiceHelper.getCarrySpecialSetting(cube, scenario, curYearNums[0]);
        int dynIndex = 0;
        // 单笔结转
        for (int i = 0; i < selectIndexs.length; i++) {
            String lastYearNum = lastYearNums[i];
            String lastPeriodNum = lastPeriodNums[i];
            String lastScenario = lastSenarioNums[i];
            String curYearNum = curYearNums[i];
            String curPeriodNum = curPeriodNums[i];
            // 执行结转逻辑
            StringBuilder builder = CarryServiceHelper.simpleCarry(modelId, cube, lastScenario, lastYearNum, lastPeriodNum, scenario, curYearNum, curPeriodNum, orgNumbers, Collections.emptySet(),null);
            String yearPeriod = curYearNum + "." + curPeriodNum;
            //此处：结转日志
            if (builder.length() > 0) {
                for (IDNumberTreeNode res : nodes) {
                    String prefix = res.getNumber() + " " + res.getName() + " " + yearPeriod + " ";
                    writeMultiLangLog(getOperationBeginningOfTheYear(),
                            OPDescMultiLangEnumBridge.genUnTransBridge(prefix + builder + getOperationStstusSuccess()));
                }
            } else {
                for (IDNumberTreeNode res : nodes) {
                    writeOperationLog(new OpNameMultiLangEnumBridge("年初结转", "BeginYearCarryPlugin_0", "fi-bcm-formplugin", "Carry Forward"), res.getNumber() + " " + res.getName(), yearPeriod, getOperationStstusSuccess());
                }

            }

            // 特殊结转数据
            Map<String, List<String>> specials = carrySpecialSetting.get(curPeriodNum);
            // One record is built for each entry of the original organisation id list, using the
            // same scenario, year and period ids for every organisation.
            for (int j = 0; j < orgIds.size(); j++) {
                String orgId = orgIds.get(j);
                DynamicObject carryObj = BusinessDataServiceHelper.newDynamicObject("bcm_carryentity");
                carryObj.set(MODEL, modelId);
                carryObj.set("scene", scenarioId);
                carryObj.set("lastscene", lastSenarioIds[i]);
                carryObj.set(YEAR, LongUtil.toLong(year));
                carryObj.set(PERIOD, curPeriodIds[i]);
                carryObj.set("lastperiod", lastPeriodIds[i]);
                carryObj.set("org", orgId);
                // 已结转
                carryObj.set("carrystatus", "1");
                // The modifier is set to the current user and the modify date to the server time.
                carryObj.set("modifier", RequestContext.get().getUserId());
                carryObj.set("modifydate", TimeServiceHelper.now());
                // Special entries are attached only when the carry produced output and this period
                // has special settings.
                if (builder.length() > 0 && specials != null) {
                    DynamicObjectCollection colls = carryObj.getDynamicObjectCollection("entryentity");
                    for (Map.Entry<String, List<String>> entry : specials.entrySet()) {
                        String key = entry.getKey();
                        List<String> val = entry.getValue();

                        // A key splits on "|": "S1|M_M12" gives scene S1 and period M_M12, while
                        // "M_M12" gives period M_M12 and an empty scene.
                        String[] splits = key.split("\\|");
                        String period = "";
                        String scene = "";
                        // 有情景维
                        if (splits.length == 2) {
                            scene = splits[0];
                            period = splits[1];
                        } else {
                            period = splits[0];
                        }
                        // A key naming the row's own last period and last scenario is skipped; a
                        // period-only key has an empty scene, so it matches here only if the last
                        // scenario number is also empty.
                        if (period.equals(lastPeriodNum) && scene.equals(lastScenario)) {
                            continue;
                        }

                        for (String v : val) {
                            Map<String, List<Pair<Long, String>>> sourcePeriod = new HashMap<>(16);
                            Pair<Long, Integer> entityScope = null;

                            // Each rule is a JSON object that maps a dimension sign to a list of
                            // maps holding "id" and "scope".
                            Map<String, List<Map<String, String>>> tempMapList = SerializationUtils.fromJsonString(v, Map.class);

                            List<Map<String, String>> entityList = tempMapList.get(SysDimensionEnum.Entity.getSign());
                            // 主体过滤
                            if (!CollectionUtils.isEmpty(entityList)) {
                                // Each listed entity is expanded by its scope through
                                // MembRangeItem into member numbers. If the current organisation's
                                // number is among them, entityScope becomes (id, scope). For
                                // example, entity 100 expanding to {A, B} with organisation B
                                // gives (100, scope), and a later matching entity overwrites it.
                                for (Map<String, String> map : entityList) {
                                    Long id = Long.valueOf(map.get("id"));
                                    String scope = map.get("scope");
                                    Set<String> tempEntities = new HashSet<>(16);
                                    String entityNum = MemberReader.findMemberById(modelId.longValue(),"bcm_entitymembertree",id).getNumber();

                                    new MembRangeItem("bcm_entitymembertree", id, entityNum, RangeEnum.getRangeByVal(Integer.parseInt(scope)), false, modelId).matchItems(c -> tempEntities.add(c.getNumber()));

                                    String orgNum = MemberReader.findEntityMemberById(modelId, LongUtil.toLong(orgId)).getNumber();
                                    if (tempEntities.contains(orgNum)) {
                                        entityScope = Pair.onePair(id, Integer.parseInt(scope));
                                    }
                                }
                            }

                            // 主体满足或者不控制在根据科目范围过滤
                            if (CollectionUtils.isEmpty(entityList) || entityScope != null) {
                                //科目
                                if (tempMapList.get(SysDimensionEnum.Account.getSign()) != null) {
                                    // Every listed account is paired with its scope under the
                                    // key's single period.
                                    for (Map<String, String> map : tempMapList.get(SysDimensionEnum.Account.getSign())) {
                                        List<Pair<Long, String>> pairs = sourcePeriod.computeIfAbsent(period, k -> new ArrayList<>(10));
                                        pairs.add(new Pair<>(Long.valueOf(map.get("id")), map.get("scope")));
                                    }
                                    // 此处的科目也添加到分录上
                                } else {
                                    // 没有控制科目控制主体和期间，存入批量导入要用
                                    sourcePeriod.put(period, null);
                                }
                            }

                            // A key without a scene uses the current scenario number before it is
                            // resolved to a member id.
                            if (!sourcePeriod.isEmpty()) {
                                if (StringUtils.isEmpty(scene)) {
                                    scene = scenario;
                                }
                                // 实际保存的期间
                                Long sceneId = MemberReader.findScenaMemberByNum(MemberReader.findModelNumberById(modelId), scene).getId();
                                for (Map.Entry<String, List<Pair<Long, String>>> listEntry : sourcePeriod.entrySet()) {
                                    String per = listEntry.getKey();
                                    List<Pair<Long, String>> pairs = listEntry.getValue();
                                    Long periodId = MemberReader.findPeriodMemberByNum(cube, per).getId();
                                    // A matched entity rule with no accounts produces one entry
                                    // holding the source period, the scenario and entityscope as
                                    // "id|scope", for example "100|2".
                                    if (CollectionUtils.isEmpty(pairs) && entityScope != null) {
                                        DynamicObject temp = new DynamicObject(colls.getDynamicObjectType());
                                        temp.set("sourceperiod", periodId);
                                        temp.set("scenario", sceneId);
                                        temp.set("entityscope", entityScope.p1 + "|" + entityScope.p2);
                                        colls.add(temp);
                                    } else {
                                        Set<String> exists = new HashSet<>(16);
                                        for (Pair<Long, String> pair : pairs) {
                                            // The deduplication key joins the account pair with
                                            // the entity scope, so a repeated account and scope
                                            // inside one rule yields a single entry.
                                            String exist = pair.toString() + entityScope;
                                            if (exists.add(exist)) {
                                                DynamicObject temp = new DynamicObject(colls.getDynamicObjectType());
                                                temp.set("account", pair.p1);
                                                temp.set("scope", pair.p2);
                                                temp.set("scenario", sceneId);
                                                temp.set("sourceperiod", periodId);
                                                if (entityScope != null) {
                                                    temp.set("entityscope", entityScope.p1 + "|" + entityScope.p2);
                                                }
                                                colls.add(temp);
                                            }

                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                dyns[dynIndex] = carryObj;
                dynIndex++;
            }
        }

        // All records are saved in one call only after every row has been carried; a save failure
        // is wrapped by click into a business exception.
        SaveServiceHelper.save(dyns);
        return "";
    }


    private String transOldScope(String accountScope) {
        Map<String, List<Map<String, String>>> map = new HashMap<>(2);
        List<Map<String, String>> tempList = SerializationUtils.fromJsonString(accountScope, List.class);
        map.put(SysDimensionEnum.Account.getSign(), tempList);
        return SerializationUtils.toJsonString(map);
    }

    /**
     * 移除汇率类科目
     *
     * @param modelId     模型
     * @param accountNums 科目
     */
    private void removeExchangeAccount(Long modelId, Map<String, Pair<Set<String>, Set<String>>> accountNums) {
        Set<String> allAccount = new HashSet<>();
        for (Pair<Set<String>, Set<String>> nums : accountNums.values()) {
            if (!nums.p2.isEmpty()) {
                allAccount.addAll(nums.p2);
            }
        }
        // 只保留非汇率类型的明细科目
        QFBuilder qb = new QFBuilder();
        qb.add("number", "in", allAccount);
        qb.add("accounttype", "!=", AccountTypeEnum.EXCHANGERATE.index);
        qb.add("model", "=", modelId);
        qb.add("isleaf", "=", true);
        DynamicObjectCollection cols = QueryServiceHelper.query("bcm_accountmembertree", "number", qb.toArray());
        if (CollectionUtils.isEmpty(cols)) {
            accountNums = Collections.emptyMap();
        } else {
            Set<String> contains = cols.stream().map(col -> col.getString("number")).collect(Collectors.toSet());
            for (Pair<Set<String>, Set<String>> pair : accountNums.values()) {
                if (!pair.p2.isEmpty()) {
                    pair.p2.retainAll(contains);
                }
            }
        }
    }

    /**
     * 组装简单结转数据查询条件
     *
     * @param model
     * @param orgNumbers
     * @param scenario
     * @param year
     * @param periods
     * @param statusField
     * @return
     */
    private QFilter[] getPeriodQFilter(Long model, Set<String> orgNumbers, String scenario, String year, String[] periods,
                                       String statusField) {
        QFilter qfModel = new QFilter(MODEL, "=", model);
        QFilter qfOrg = new QFilter("orgnumber", "in", orgNumbers);
        QFilter qfScenario = new QFilter(SCENARIO, "=", LongUtil.toLong(scenario));
        QFilter qfYear = new QFilter(YEAR, "=", LongUtil.toLong(year));
        QFilter qfPeriod = new QFilter(PERIOD, "in", LongUtil.toLongList(Arrays.asList(periods)));
        QFilter qfStatus = new QFilter(statusField, "=", "A");
        return new QFilter[]{qfModel, qfOrg, qfScenario, qfYear, qfPeriod, qfStatus};
    }

    private static OpNameMultiLangEnumBridge getOperationBeginningOfTheYear() {
        return new OpNameMultiLangEnumBridge("年初结转", "BeginYearCarryPlugin_0", "fi-bcm-formplugin",
                "Carry Forward");
    }

    /**
     * Returns the localised success text that is appended to every carry log entry.
     */
    private static final String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "BeginYearCarryPlugin_1", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * 自定义默认值功能
     */
    private <R> R defaultIfNull(Object v, R defaultValue, Function<Object, R> f) {
        // The null check runs before f, so callers can cast v inside f without testing for null.
        Predicate<Object> p = t -> t == null;
        if (p.test(v)) {
            return defaultValue;
        }
        return f.apply(v);
    }
}
