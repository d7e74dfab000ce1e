/*
 * Compares the data lock scopes of one model as stored in the relational table bcm_lockscope with
 * those held in the OLAP store, lists the scopes that differ in the entry grid, and pushes the
 * relational settings to OLAP for the rows the user picks. The compare button runs compare, which
 * matches scopes by name, builds a dimension-to-members map for each side and adds a grid row for
 * each scope found on one side only or whose members differ. The sync button needs a selected row
 * and a confirmation; confirmCallBack then runs sync, writes an operation log with the synced
 * names and reruns compare. The rectype and dbcontent columns written by compare are what sync
 * reads back to choose between drop, create and update.
 */
package kd.fi.bcm.formplugin.dimension.datalock;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.datalock.DataLockHelper;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.LockScopeTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

public class DataLockComparePlugin extends AbstractBaseListPlugin {

    private static final WatchLogger LOGGER = BcmLogFactory.getWatchLogInstance(true, DataLockComparePlugin.class);

    /**
     * Row kinds written to the rectype column by compare and read back by sync: 1 means the scope
     * name exists only in the relational table (sync creates it in OLAP), 2 only in OLAP (sync
     * drops it), 3 on both sides with differing members (sync updates OLAP).
     */
    private static final String TYPE_ONLY_IN_DB = "1";
    private static final String TYPE_ONLY_IN_OLAP = "2";
    private static final String TYPE_NORMAL = "3";


    private static final String ENTRYENTITY ="entryentity";

    @Override
    public void initialize(){
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model field is checked by itemClick before any button key is handled, so when this
        // parameter is absent the user must pick a model before comparing or syncing.
        getModel().setValue("model",getFormCustomParam("KEY_MODEL_ID"));
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();

        if(getModel().getValue("model")==null){
            getView().showErrorNotification(ResManager.loadKDString("请选择“体系”。","DataLockComparePlugin_1",
                "fi-bcm-formplugin", new Object[0]));
            return;
        }


        switch (key) {
            case "btn_compare":
                compare();
                break;
            case "btn_sycn":
                EntryGrid eg = this.getControl(ENTRYENTITY);
                // This only checks that something is selected; sync reads the selection again
                // after the user confirms instead of receiving these indexes.
                int[] selectRows =   eg.getSelectRows();
                if(selectRows==null||selectRows.length==0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要同步的数据。","DataLockComparePlugin_12",
                        "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // The callback id "sync" ties this dialog to the branch in confirmCallBack; any
                // answer other than Yes leaves both stores untouched.
                getView().showConfirm(ResManager.loadKDString("该操作会把关系库的锁定设置覆盖到多维库，确定操作？","DataLockComparePlugin_13",
                    "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("sync",this));
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        if ("sync".equals(callBackId) && MessageBoxResult.Yes == evt.getResult()) {
            // sync returns the names of every scope it dropped, created or updated; they are
            // joined with commas into the log text.
            Set<String> scopeNames =    sync();
            getView().showSuccessNotification(ResManager.loadKDString("操作成功。","DataLockComparePlugin_14",
                "fi-bcm-formplugin", new Object[0]));
            OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge(
                    "分阶段锁定关系库同步多维库", "DataLockComparePlugin_15", "fi-bcm-formplugin","stageLockRelDbSyncOlap");
            OPDescMultiLangEnumBridge opDes = new OPDescMultiLangEnumBridge("锁定名称：%s成功同步到多维库。",
                "DataLockComparePlugin_16", "fi-bcm-formplugin",OPDescMultiLangEnumBridge.genBridgeArgs(scopeNames.stream().collect(Collectors.joining(","))));
            writeMultiLangLog(opName, opDes);
            // compare runs last so the grid is rebuilt from both stores after the change and
            // synced scopes that now match no longer appear.
            this.compare();
        }
    }

    /**
     * Splits the selected rows by rectype into drop, create and update batches and sends each
     * non-empty batch to OLAP in one call, returning the union of the names sent.
     */
    private Set<String>   sync() {
        Set<String>  reulst = new HashSet<>(16);
        DynamicObjectCollection entryData = this.getModel().getEntryEntity(ENTRYENTITY);
        EntryGrid eg = this.getControl(ENTRYENTITY);
        int[] selectRows =   eg.getSelectRows();

        Map<String, Map<String, String[]>> insertScopeMap = new HashMap<>(16);
        Map<String, Map<String, String[]>> updateScopeMap = new HashMap<>(16);
        Set<String> deleteScopes = new HashSet<>(16);

        // Selected indexes address the entry collection directly, so the grid must still hold the
        // rows built by the last compare.
        for (int i : selectRows) {
            DynamicObject dyn = entryData.get(i);
            if(TYPE_ONLY_IN_OLAP.equals(dyn.getString("rectype"))){
                deleteScopes.add(dyn.getString("scopename"));
            }else{
                // dbcontent was written by createRowData as the JSON of a dimension-to-member-set
                // map, so each set comes back as a JSON array read as a list. The TreeMap orders
                // dimensions by key and turns each list into an array; keys of a parsed map are
                // unique, so the merge function never decides anything here.
                Map<String, List<String>> dbcontent = SerializationUtils.fromJsonString(dyn.getString("dbcontent"), Map.class);
                TreeMap<String, String[]> lockScope = dbcontent.entrySet().stream().collect(
                        Collectors.toMap(Map.Entry::getKey, v -> v.getValue().toArray(new String[] {}), (e1, e2) -> e2, TreeMap::new));
                if(TYPE_ONLY_IN_DB.equals(dyn.getString("rectype"))){
                    insertScopeMap.put(dyn.getString("scopename"),lockScope);
                }else{
                    updateScopeMap.put(dyn.getString("scopename"),lockScope);
                }
            }
        }

        // Drops run first, then creates, then updates. Each scope name sits in one batch only,
        // because compare gives each name exactly one row of one kind.
        String modelNUm = MemberReader.findModelNumberById(this.getModelId());
        if(!CollectionUtil.isEmpty(deleteScopes)){
            reulst.addAll(deleteScopes);
            OlapServiceHelper.dropLockDataScope(modelNUm,deleteScopes);
        }
        if(!insertScopeMap.isEmpty()){
            reulst.addAll(insertScopeMap.keySet());
            OlapServiceHelper.createLockDataScope(modelNUm,insertScopeMap);
        }
        if(!updateScopeMap.isEmpty()){
            reulst.addAll(updateScopeMap.keySet());
            OlapServiceHelper.updateLockDataScope(modelNUm,updateScopeMap);
        }
        return reulst;
    }

    private void compare (){

        // The grid is cleared first, so a compare that finds no difference leaves it empty; the
        // fill step below is skipped for an empty list.
        this.getModel().deleteEntryData(ENTRYENTITY);
        List<Map<String, String>> rowDataList = new ArrayList<>(16);

        //查询关系库区间锁定数据, 以及区间锁定数据的id,实体id至机构对照。
        long modelId = this.getModelId();
        // All lock scopes of the model come from one query; createDbContent later reads each field
        // name from getLockDimNumber2FiledMappings on these records, so those fields must be among
        // the selected columns.
        DynamicObjectCollection lockScopeDoc = QueryServiceHelper.query("bcm_lockscope", "id,scene,year,period,currency,scopename,type,lockdim,account,audittrail,changetype,multigaap,datasort,dim1,dim2,dim3,dim4,dim5,dim6,dseq",
                new QFilter[]{new QFilter("model", "=", Long.valueOf(modelId))});


        // 先取归档的范围；与归档范围的情景、财年、期间重复的数据不再处理。
        Map<String, DynamicObject> dbScopeMap= new HashMap<>(16);
        Set<String> archScopes= new HashSet<>(16);
        // First pass keeps archiving scopes by name and collects their scene/year/period keys. The
        // second pass keeps other records only when their key is not in that set, so archiving
        // scopes are not added twice and a scope sharing an archived scene, year and period never
        // reaches the comparison. With duplicate scope names the later record wins.
        lockScopeDoc.stream().filter(e-> LockScopeTypeEnum.ARCHIVING.getValue().equals(e.getString("type"))).forEach(e->{
            dbScopeMap.put(e.getString("scopename"),e);
            archScopes.add(LockScopeServiceHelper.getCombineKey(e.getString("scene"),e.getString("year"),e.getString("period"),null));
        });
        Set<Long >  archScopeIds = new HashSet<>(16);
        lockScopeDoc.stream().filter(e->!archScopes.contains(LockScopeServiceHelper.getCombineKey(e.getString("scene"),e.getString("year"),e.getString("period"),null))).forEach(e->
        {
            dbScopeMap.put(e.getString("scopename"),e);
            // Collects the ids of records kept by the second pass; only these need organisation
            // members, since archiving scopes get "*" for Entity in createDbContent.
            archScopeIds.add(e.getLong("id"));
        });
        Map<Long, Set<String>> lockOrgMap = LockScopeServiceHelper.getLockOrgNums(archScopeIds);




        // 获取多维库锁定范围名称。
        String modelNUm = MemberReader.findModelNumberById(modelId);
        Set<String> lockNames = getOlapLockNames(modelNUm);
        // Scopes are matched by scopename only. A name only in OLAP becomes a row with empty
        // content; a name only in the DB keeps its DB content for sync. Names on both sides are
        // compared member by member below.
        Set<String> onlyInDb = new HashSet<>(dbScopeMap.keySet());
        onlyInDb.removeAll(lockNames);
        Set<String> onlyInOlap = new HashSet<>(lockNames);
        onlyInOlap.removeAll(dbScopeMap.keySet());
        // Maps each extra lock dimension number to the record field holding its members; the same
        // mapping decides which keys createDbContent builds and which keys compareContent checks.
        Map<String, String> lockDimNumber2Filed = DataLockHelper.getLockDimNumber2FiledMappings(modelId);
        // Only-in-relational rows carry the relational content so sync can create the scope from
        // it; only-in-OLAP rows carry empty maps because sync drops them by name alone. The label
        // passed third is what the dbdiff column shows.
        onlyInDb.forEach(e-> rowDataList.add(createRowData(TYPE_ONLY_IN_DB,e, ResManager.loadKDString("只存在关系库","DataLockComparePlugin_2", "fi-bcm-formplugin", new Object[0]),"",Collections.emptyMap(),createDbContent(modelNUm,dbScopeMap.get(e),lockOrgMap,lockDimNumber2Filed))));
        onlyInOlap.forEach(e->rowDataList.add(createRowData(TYPE_ONLY_IN_OLAP,e,ResManager.loadKDString("只存在多维库", "DataLockComparePlugin_3","fi-bcm-formplugin", new Object[0]),"",Collections.emptyMap(),Collections.emptyMap())));


        Set<String> common = new HashSet<>(dbScopeMap.keySet());
        common.retainAll(lockNames);

        //获取关系库与多维库都有的范围名称，进行数据比较。
        for(String scopName : common){
            Map<String, Set<String>> olapContent = anlysisOlapScope(OlapServiceHelper.queryLockScopeDetail(modelNUm, scopName));
            Map<String,Set<String>> dbContent = createDbContent(modelNUm,dbScopeMap.get(scopName),lockOrgMap,lockDimNumber2Filed);

            Map<String, String> dbDiff = new HashMap<>(16);
            Map<String, String> olapDiff = new HashMap<>(16);
            compareContent(dbContent,olapContent,dbDiff,olapDiff,lockDimNumber2Filed);

            // 关系库或者多维库部分有区别，存在差集成员，则为不一致的，需要同步。且记录下两个库的具体内容。
            if (dbDiff.isEmpty() && olapDiff.isEmpty()) {
                continue;
            }
            // Both diff maps are stored as their toString text, for example the Year label mapped
            // to "[B]" when only OLAP holds member B.
            rowDataList.add(createRowData(TYPE_NORMAL,scopName,dbDiff.toString(),olapDiff.toString(),olapContent,dbContent));
        }

        if(!CollectionUtil.isEmpty(rowDataList)) {
            // Rows are created in one batch and filled field by field between beginInit and
            // endInit; each row map's keys are used as entry field names, so createRowData's keys
            // must match the grid fields.
            this.getModel().beginInit();
            this.getModel().batchCreateNewEntryRow(ENTRYENTITY, rowDataList.size());
            int rowIndex =0;
            for(Map<String,String> row:rowDataList){
                DynamicObject rowObj = this.getModel().getEntryRowEntity(ENTRYENTITY, rowIndex);
                row.forEach(rowObj::set);
                rowIndex++;
            }
            this.getModel().endInit();
            this.getView().updateView(ENTRYENTITY);
        }
    }

    /**
     * Reports a dimension-count mismatch as the same generic message on both sides and stops;
     * otherwise compares the five fixed dimensions and then every mapped lock dimension. Example:
     * a relational map with the five fixed keys plus one lock dimension has six entries, so an
     * OLAP detail listing five dimensions yields only the generic message. A failed OLAP parse
     * returns an empty map and so also lands in this branch.
     */
    private  void compareContent(Map<String,Set<String>> dbContent,Map<String,Set<String>> olapContent,Map<String, String> dbDiff,Map<String, String> olapDiff,Map<String, String> lockDimNumber2Filed){
        if(dbContent.size()!=olapContent.size()){
            dbDiff.put(ResManager.loadKDString("关系库与多维库锁定维度不一致，数据有误。","DataLockComparePlugin_4",
                "fi-bcm-formplugin", new Object[0]), ResManager.loadKDString("请手工查看对比。","DataLockComparePlugin_5",
                "fi-bcm-formplugin", new Object[0]));

            olapDiff.put(ResManager.loadKDString("关系库与多维库锁定维度不一致，数据有误。","DataLockComparePlugin_4",
                "fi-bcm-formplugin", new Object[0]), ResManager.loadKDString("请手工查看对比。","DataLockComparePlugin_5",
                "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // dbContent.get has no null guard; for scopes reaching here createDbContent has put every
        // fixed key and every mapped lock dimension. A dimension missing on the OLAP side counts
        // as an empty set, so every relational member then shows as extra.
        compareSet(ResManager.loadKDString("情景多了成员","DataLockComparePlugin_6", "fi-bcm-formplugin", new Object[0]), dbContent.get("Scenario"), olapContent.getOrDefault("Scenario",new HashSet<>(1)),dbDiff,olapDiff);
        compareSet(ResManager.loadKDString("财年多了成员","DataLockComparePlugin_7", "fi-bcm-formplugin", new Object[0]), dbContent.get("Year"), olapContent.getOrDefault("Year",new HashSet<>(1)),dbDiff,olapDiff);
        compareSet(ResManager.loadKDString("期间多了成员","DataLockComparePlugin_8", "fi-bcm-formplugin", new Object[0]), dbContent.get("Period"), olapContent.getOrDefault("Period",new HashSet<>(1)),dbDiff,olapDiff);
        compareSet(ResManager.loadKDString("币别多了成员","DataLockComparePlugin_9", "fi-bcm-formplugin", new Object[0]), dbContent.get("Currency"), olapContent.getOrDefault("Currency",new HashSet<>(1)),dbDiff,olapDiff);
        compareSet(ResManager.loadKDString("组织多了成员","DataLockComparePlugin_10", "fi-bcm-formplugin", new Object[0]), dbContent.get("Entity"), olapContent.getOrDefault("Entity",new HashSet<>(1)),dbDiff,olapDiff);
        lockDimNumber2Filed.forEach((lockDimNum,lockDimName)->{
            compareSet(ResManager.loadKDString("锁定维度多了成员","DataLockComparePlugin_11", "fi-bcm-formplugin", new Object[0]), dbContent.get(lockDimNum),
                    olapContent.getOrDefault(lockDimNum,new HashSet<>(1)),dbDiff,olapDiff);
        });

    }

    /**
     * Puts the members present on only one side under the same tipName key in that side's map; a
     * side with no extra members gets no entry. Example: relational {A, B} against OLAP {B, C}
     * puts "[A]" in dbDiff and "[C]" in olapDiff. Both inputs are copied before removeAll, so the
     * shared "*" set from createDbContent stays unchanged.
     */
    private  void compareSet(String tipName,  Set<String> dbMems, Set<String> olapMems,Map<String, String> dbDiff,Map<String, String> olapDiff){
        // 先找出关系库多的成员
        Set<String> onlyInDb = new HashSet<>(dbMems);
        onlyInDb.removeAll(olapMems);
        if(!CollectionUtil.isEmpty(onlyInDb)){
            dbDiff.put(tipName,onlyInDb.toString());
        }
        Set<String> onlyInOlap = new HashSet<>(olapMems);
        onlyInOlap.removeAll(dbMems);
        if(!CollectionUtil.isEmpty(onlyInOlap)){
            olapDiff.put(tipName,onlyInOlap.toString());
        }
    }



    /**
     * Expects a JSON list whose first element holds the parallel lists "dimensions" and "members",
     * pairing them by index. Any exception, such as unparsable text, an empty list or fewer member
     * lists than dimensions, is only logged; the entries filled up to that point are returned and
     * compared like any other content.
     */
    private Map<String, Set<String>> anlysisOlapScope(String olapScopeDetail){
        Map<String, Set<String>> result = new HashMap<>(16);
        try {
            List<Map<String, Object>> olapList = SerializationUtils.fromJsonString(olapScopeDetail, List.class);
            List<String> dimensions = (List<String>) olapList.get(0).get("dimensions");
            List<List<String>>  members =  (List<List<String>>) olapList.get(0).get("members");
            for(int i =0;i<dimensions.size();i++){
                result.put(dimensions.get(i),new HashSet<>(members.get(i)));
            }
        }catch (Exception e){
            LOGGER.error("解释多维库锁定范围报错，olapScopeDetail="+olapScopeDetail);
        }
        return result;
    }

    /**
     * Builds one grid row keyed by entry field names; note olapContent precedes dbContent in the
     * parameters. dbcontent holds the relational map as JSON because sync parses it back;
     * olapcontent holds the JSON of the OLAP map's toString text and is not read by sync.
     */
    private  Map<String, String> createRowData(String recType,String scopeName,String dbDiff,String olapDiff, Map<String, Set<String>> olapContent,Map<String, Set<String>> dbContent){
        Map<String, String> result = new HashMap<>(16);
        result.put("rectype",recType);
        result.put("scopename",scopeName);
        result.put("dbdiff",dbDiff);
        result.put("olapdiff",olapDiff);
        result.put("dbcontent",SerializationUtils.toJsonString(dbContent));
        result.put("olapcontent",SerializationUtils.toJsonString(olapContent.toString()));
        return  result;
    }

    /**
     * Turns a relational lock record into the dimension-to-members shape used for comparison and
     * sync; a null record gives an empty map. Scenario, Year and Period become a one-member set,
     * or an empty set when blank. Archiving records get "*" for Currency, Entity and each mapped
     * lock dimension; other records take the currency, the organisations expanded by
     * getParentChilds, and each lock dimension's JSON member set, where an empty set means "*".
     */
    private Map<String, Set<String>> createDbContent(String modelNUm,DynamicObject dbDyn,Map<Long, Set<String>> lockOrgMap,Map<String, String> dimNumber2FiledMappings){
        Map<String, Set<String>> result = new HashMap<>(16);
        if(dbDyn!=null){
            result.put("Scenario",StringUtils.isBlank( dbDyn.getString("scene"))?new HashSet<>(1): Sets.newHashSet(dbDyn.getString("scene")));
            result.put("Year",StringUtils.isBlank( dbDyn.getString("year"))?new HashSet<>(1):  Sets.newHashSet( dbDyn.getString("year")));
            result.put("Period",StringUtils.isBlank( dbDyn.getString("period"))?new HashSet<>(1): Sets.newHashSet(dbDyn.getString("period")));

            // One set instance is shared by every key meaning all members, so callers must not
            // change its contents.
            Set<String> all = Sets.newHashSet("*");
            if(LockScopeTypeEnum.ARCHIVING.getValue().equals(dbDyn.getString("type"))){
                result.put("Currency",all);
                result.put("Entity",all);
                dimNumber2FiledMappings.forEach((dimNumber,fieldName)->{
                    result.put(dimNumber,all);
                });
            }else{
                result.put("Currency",StringUtils.isBlank( dbDyn.getString("currency"))?new HashSet<>(1): Sets.newHashSet(dbDyn.getString("currency")));
                // Records without organisations in lockOrgMap pass an empty set to
                // getParentChilds.
                result.put("Entity", LockScopeServiceHelper.getParentChilds(modelNUm,lockOrgMap.getOrDefault(dbDyn.getLong("id"),new HashSet<>(1))));
                dimNumber2FiledMappings.forEach((dimNumber, fieldName) -> {
                    String memberScopeStr = dbDyn.getString(fieldName);
                    Set<String> memberScope = StringUtils.isNotEmpty(memberScopeStr)?SerializationUtils.fromJsonString(memberScopeStr,Set.class) : new HashSet<>(16);
                    result.put(dimNumber,memberScope.isEmpty()?all:memberScope);
                });
            }
        }
        return  result;
    }


    /**
     * A blank reply from OLAP means it holds no scopes, so every relational scope is then listed
     * as existing only in the relational store.
     */
    private  Set<String> getOlapLockNames(String modelNUm){
        String olapNames = OlapServiceHelper.queryLockScope(modelNUm);
        if(StringUtils.isBlank(olapNames)){
            return new HashSet<>(1);
        }
        return SerializationUtils.fromJsonString(olapNames, Set.class);
    }


}
