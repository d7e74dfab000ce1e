/*
 * Validates imported rows and saves them as records of the bcm_easmembermap entity.
 * beforeImportData resolves the model by its shownumber and checks, in that model, the dimension,
 * the parent and member numbers and the template number. It stores the model id in the modelId
 * field and in ThreadCache. importData then takes an add, override or add-or-override path
 * according to the "importtype" option, saves one record built by buildDyn and writes an operation
 * log. Lookups, duplicate keys and template resolution all read modelId, so a row must pass
 * validation before importData can find its data in the right model.
 */
package kd.fi.bcm.formplugin.intergration;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.data.DimensionMsgCache;
import kd.fi.bcm.business.dimension.data.MemberMsgCache;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class EasMemberMapImportPlugin extends AbstractBaseFormPlugin implements IImportPlugin{

    /**
     * Set by invalidate from the resolved model and read by getUniqueFilters, buildDyn and
     * getTmlpid; it stays 0 until some row's model is found.
     */
    private Long modelId = 0L;
    /**
     * Assigned only by deleteRepeatData; when it is non-null, buildDyn copies its id, creator and
     * create time into the new record.
     */
    private DynamicObject createData;

    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        // Returning false rejects the row, with exactly one explanatory message added to
        // importlogs.
        return invalidate(data,importlogs);
    }

    /**
     * Runs the checks in a fixed order (model, dimension, members, template) and stops at the
     * first failure, logging one localized message and returning false.
     */
    private boolean invalidate(Map<String, Object> data, List<ImportLogger.ImportLog> importlogs) {
        try {
            JSONObject modelJson = (JSONObject)data.get("model");
            if (modelJson == null || modelJson.isEmpty()) {
                String msg = ResManager.loadKDString("体系不能为空。", "EasMemberMapImportPlugin_0", "fi-bcm-formplugin", new Object[0]);
                importlogs.add(new ImportLogger.ImportLog(msg));
                return false;
            };
            String modelNumber = (String)modelJson.get("shownumber");
            DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("shownumber", "=", modelNumber).toArray());
            if (model == null) {
                String msg = ResManager.loadKDString("体系不存在。", "EasMemberMapImportPlugin_1", "fi-bcm-formplugin", new Object[0]);
                importlogs.add(new ImportLogger.ImportLog(msg));
                return false;
            };
            modelId = model.getLong("id");
            // The resolved id is also cached on the current thread under "getModelId", so code
            // running later on the same thread can read it.
            ThreadCache.put("getModelId", modelId);
            QFilter modelQfilter = new QFilter("model", "=", modelId);
            QFilter dimNumQfilter = new QFilter("number", "=", data.get("dimensionnumber"));
            DynamicObject dimensionDyn = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,membermodel", new QFilter[]{modelQfilter, dimNumQfilter});
            if (dimensionDyn == null) {
                String msg = ResManager.loadKDString("维度不存在。", "EasMemberMapImportPlugin_2", "fi-bcm-formplugin", new Object[0]);
                importlogs.add(new ImportLogger.ImportLog(msg));
                return false;
            };
            // Parent and member numbers are trimmed and queried together with an IN filter; if
            // either key is absent, toString throws NullPointerException and the catch below
            // reports the required-fields message.
            QFilter memberNumQfilter = new QFilter("number","in", new String[]{data.get("parentnumber").toString().trim(), data.get("membernumber").toString().trim()});
            DynamicObjectCollection memberDyn = QueryServiceHelper.query(dimensionDyn.getString("membermodel"), "id,number",
                    new QFilter[]{modelQfilter,memberNumQfilter});
            // Fewer than two rows counts as a missing member; if parent and member numbers are
            // equal, a query matching one member returns one row, so the check fails.
            if(memberDyn == null || memberDyn.size() < 2){
                String msg = ResManager.loadKDString("成员不存在。", "EasMemberMapImportPlugin_3", "fi-bcm-formplugin", new Object[0]);
                importlogs.add(new ImportLogger.ImportLog(msg));
                return false;
            };
            QFilter tmplNumQfilter = new QFilter("number", "=", data.get("tmpnumber"));
            DynamicObjectCollection tmplDyn = QueryServiceHelper.query("bcm_templateentity", "id", new QFilter[]{modelQfilter, tmplNumQfilter});
            if(tmplDyn == null || tmplDyn.size() == 0){
                String msg = ResManager.loadKDString("模板编码不存在。", "EasMemberMapImportPlugin_4", "fi-bcm-formplugin", new Object[0]);
                importlogs.add(new ImportLogger.ImportLog(msg));
                return false;
            };
        } catch (NullPointerException e){
            log.error("EasMemberMapImportPlugin :",e);
            String msg = ResManager.loadKDString("必填参数parentnumber,membernumber可能未填写，请检查导入的文件。", "EasMemberMapImportPlugin_9", "fi-bcm-formplugin", new Object[0]);
            importlogs.add(new ImportLogger.ImportLog(msg));
            return false;
        }
        return true;
    }

    @Override
    public List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        // A null importtype makes the String switch throw NullPointerException; an unrecognised
        // value imports nothing and returns an empty list.
        String action = (String)option.get("importtype");
        switch (action) {
            // "overridenew" updates the row when its key already exists and inserts it otherwise.
            case "overridenew":
                return overridenew(data,option,importlogs);
            case "override":
                return override(data,option,importlogs);
            case "new":
                return addNew(data,option,importlogs);
            default:
                return new ArrayList<>();
        }
    }

    private List<Object> addNew(Map<String, Object> data, Map<String, Object> option,List<ImportLogger.ImportLog> importlogs) {
        List<Object> success = new ArrayList<>();
        // The duplicate lookup uses the same key as override, so "new" refuses any row whose key
        // is already stored.
        DynamicObjectCollection temp = QueryServiceHelper.query("bcm_easmembermap", "id", getUniqueFilters(data));
        try (TXHandle tx = TX.required()) {
            // 查询数据若存在，则导入失败
            if (temp != null && !temp.isEmpty()) {
                String msg = ResManager.loadKDString("本条数据已存在，无法新增。", "EasMemberMapImportPlugin_5", "fi-bcm-formplugin", new Object[0]);
                importlogs.add(new ImportLogger.ImportLog(msg));
            } else {// 若不存在 新增
                DynamicObject newDyn = buildDyn(data, option,importlogs,false);
                // save returns the saved objects; the id of the first one is what the caller
                // receives as the imported id.
                DynamicObject[] sucessIds = SaveServiceHelper.save(new DynamicObject[]{newDyn});
                success.add(sucessIds[0].get("id"));
            }
        } catch (Exception e) {
            // Failures become log entries instead of propagating; the try-with-resources block
            // closes the transaction either way.
            importlogs.add(new ImportLogger.ImportLog(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20)));
        }
        // 写日志
        writeMultiLangLogWithEntityNumber("bcm_easmembermap", new OpNameMultiLangEnumBridge("导入", "EasMemberMapImportPlugin_7", "fi-bcm-formplugin", "addNew"),
                new OPDescMultiLangEnumBridge("体系", "EasMemberMapImportPlugin_8", "fi-bcm-formplugin"));
        return success;
    }

    private List<Object> override(Map<String, Object> data, Map<String, Object> option,List<ImportLogger.ImportLog> importlogs) {
        List<Object> success = new ArrayList<>();
        // The delete done by deleteRepeatData and the following save share this transaction.
        TXHandle tx = TX.required();
        try {
            // 查询重复数据，存在则删除
            if(deleteRepeatData(data)){
                DynamicObject newDyn =  buildDyn(data,option,importlogs,true);
                DynamicObject[] sucessIds = SaveServiceHelper.save(new DynamicObject[]{newDyn});
                success.add(sucessIds[0].get("id"));
            }else {
                String msg = ResManager.loadKDString("本条数据不存在，覆盖失败。", "EasMemberMapImportPlugin_6", "fi-bcm-formplugin", new Object[0]);
                importlogs.add(new ImportLogger.ImportLog(msg));
            }
        } catch (Exception e) {
            importlogs.add(new ImportLogger.ImportLog(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20)));
            // Rolling back undoes the delete as well, so a failed save does not lose the old
            // record.
            tx.markRollback();
        } finally {
            tx.close();
        }
        // 写日志
        writeMultiLangLogWithEntityNumber("bcm_easmembermap", new OpNameMultiLangEnumBridge("导入", "EasMemberMapImportPlugin_7", "fi-bcm-formplugin", "override"),
                new OPDescMultiLangEnumBridge("体系", "EasMemberMapImportPlugin_8", "fi-bcm-formplugin"));
        return success;
    }

    /**
     * Loads one record matching the unique key into createData, then deletes every record matching
     * that key, and reports whether a match existed.
     */
    public boolean deleteRepeatData(Map<String, Object> data){
        QFilter[] filters = getUniqueFilters(data);
        createData = BusinessDataServiceHelper.loadSingle("bcm_easmembermap", "id,creator,createtime", filters);
        if(createData != null){
            DeleteServiceHelper.delete("bcm_easmembermap", filters);
            return true;
        }
        return false;
    }

    private List<Object> overridenew(Map<String, Object> data, Map<String, Object> option,List<ImportLogger.ImportLog> importlogs) {
        List<Object> success = new ArrayList<>();
        TXHandle tx = TX.required();
        try {
            // 查询重复数据，存在则删除
            boolean isModify = deleteRepeatData(data);
            DynamicObject newDyn =  buildDyn(data,option,importlogs,isModify);
            DynamicObject[] sucessIds = SaveServiceHelper.save(new DynamicObject[]{newDyn});
            success.add(sucessIds[0].get("id"));
        } catch (Exception e) {
            importlogs.add(new ImportLogger.ImportLog(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20)));
            tx.markRollback();
        } finally {
            tx.close();
        }
        // 写日志
        writeMultiLangLogWithEntityNumber("bcm_easmembermap", new OpNameMultiLangEnumBridge("导入", "EasMemberMapImportPlugin_7", "fi-bcm-formplugin", "overridenew"),
                new OPDescMultiLangEnumBridge("体系", "EasMemberMapImportPlugin_8", "fi-bcm-formplugin"));
        return success;
    }

    /**
     * Fills a new record from the row. Dimension and member names and ids come from caches scoped
     * to modelId, and the member cache is narrowed to the member and parent numbers of this
     * dimension, reading only id and name.
     */
    private DynamicObject buildDyn(Map<String, Object> data,Map<String, Object> option,List<ImportLogger.ImportLog> importlogs,boolean isModify) {
        String dimnum = data.get("dimensionnumber").toString().trim();
        DimensionMsgCache dim = new DimensionMsgCache(modelId);
        MemberMsgCache members = new MemberMsgCache(modelId);
        members.setSelectfiled(dimnum,"id,name");
        members.setFilter(dimnum, "number", data.get("membernumber"));
        members.setFilter(dimnum, "number", data.get("parentnumber"));

        DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("bcm_easmembermap");
        if(createData != null){
            // Reusing the deleted record's id saves the replacement under the same id.
            dyn.set("id",createData.getLong("id"));
            dyn.set("creator",createData.getLong("creator.id"));
            dyn.set("createtime",createData.getDate("createtime"));
        }
        dyn.set("model",modelId);
        dyn.set("easname",data.get("easname").toString().trim());
        dyn.set("membernumber", data.get("membernumber").toString().trim());
        dyn.set("dimensionnumber",dimnum);
        dyn.set("parentnumber", data.get("parentnumber").toString().trim());
        dyn.set("tmpnumber", data.get("tmpnumber").toString().trim());
        dyn.set("tmpname", data.get("tmpname"));
        dyn.set("dimensionname", dim.getName(data.get("dimensionnumber").toString()));
        dyn.set("membername", members.getMsg(dimnum, data.get("membernumber").toString(), "name"));
        dyn.set("dimension", dim.getDimId(dimnum));
        dyn.set("floatarea",data.get("floatarea"));
        if(data.get("parentnumber") != null){
            dyn.set("parentid", members.getMsg(dimnum, data.get("parentnumber").toString(), "id"));
            dyn.set("parentname", members.getMsg(dimnum, data.get("parentnumber").toString(), "name"));
        }
        // The template id comes from the row's tmplid when that is valid, otherwise from the
        // latest version of the numbered template.
        dyn.set("tmplid", getTmlpid(data.get("tmpnumber").toString(),data.get("tmplid")));
        dyn.set("memberid", members.getMsg(dimnum, data.get("membernumber").toString(), "id"));
        dyn.set("modifytime", TimeServiceHelper.now());
        dyn.set("modifier", RequestContext.get().getUserId());
        // Only new records get a creation stamp; modified ones keep the values copied from
        // createData above.
        if(!isModify){
            dyn.set("createtime", TimeServiceHelper.now());
            dyn.set("creator", RequestContext.get().getUserId());
        }
        return dyn;
    }

    /**
     * A non-zero tmplid that exists in bcm_templateentity wins. Otherwise the templates with this
     * number in the model are sorted by versionnumber descending, so with versions 1 and 2 the id
     * of version 2 is returned. If none match, get() throws NoSuchElementException, which the
     * caller's catch logs; a non-numeric tmplid throws NumberFormatException.
     */
    private Long getTmlpid(String tmplnumber, Object tmpid) {
        if (tmpid != null && Long.parseLong(tmpid.toString()) != 0L &&
                QueryServiceHelper.exists("bcm_templateentity", tmpid))
            return Long.parseLong(tmpid.toString());
        DynamicObjectCollection tmps = QueryServiceHelper.query("bcm_templateentity", "id,number,versionnumber", new QFilter[]{QFilter.of("model=?", new Object[]{this.modelId}), new QFilter("number", "=", tmplnumber)}, "versionnumber desc");
        return tmps.stream().findFirst().get().getLong("id");
    }

    /**
     * Builds the record key from the model plus trimmed easname, dimension number, template number
     * and parent number. The member number is not part of it, so two rows differing only in
     * membernumber match the same record.
     */
    private QFilter[] getUniqueFilters(Map<String, Object> data) {
        QFilter modelFilter = new QFilter("model", "=", modelId);
        String easname = data.get("easname").toString().trim();
        String dimensionnumber = data.get("dimensionnumber").toString().trim();
        String tmpnumber = data.get("tmpnumber").toString().trim();
        String parentnumber = data.get("parentnumber").toString().trim();
        QFilter nameQf = new QFilter("easname", "=", easname).and("dimensionnumber", "=", dimensionnumber).
                and("tmpnumber", "=", tmpnumber).and("parentnumber", "=", parentnumber);
        return new QFilter[]{modelFilter, nameQf};
    }
}
