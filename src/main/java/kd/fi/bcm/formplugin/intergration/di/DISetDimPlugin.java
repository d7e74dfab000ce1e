/*
 * Runs a dimension-picking dialog with two grids. When the form is created it reads the model id,
 * scheme id, preselected ids and a type from the show parameters. It fills the left grid with
 * candidate dimensions and the right grid with the preselected ones, in their given order. Buttons
 * copy the focused left row to the right, delete a right row, or return the right rows to the
 * parent as SelectDimDTO objects. The "$metric$" entry is kept out of both grids: handleMerObj
 * stores it in the page cache at creation, so addMer can append it when the dialog is confirmed.
 */
package kd.fi.bcm.formplugin.intergration.di;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.intergration.util.DISchemeUtil;

/**
 * 设置维度
 *
 */
public class DISetDimPlugin extends AbstractBaseFormPlugin{

    /**
     * Left grid of candidate dimensions, whose rows carry the fields id, number and name.
     */
    protected static final String                 entryentity ="entryentity";
    /**
     * Right grid of chosen dimensions, whose rows carry the fields mid1, mnum1 and mname1; these
     * rows are what btnok returns.
     */
    protected static final String                 entryentity1 ="entryentity1";
    private static final String                   DIM_IDS = "dimids";
    /**
     * Serves both as a show-parameter key and as a model field, so click can read the type again
     * after creation.
     */
    private static final String                   TYPE = "type";
    /**
     * The tagdim type makes queries read bcm_dimension filtered by model; srcdim makes them read
     * bcm_isbaseentlist filtered by scheme.
     */
    private static final String   				  TAG_DIM = "tagdim";
    private static final String   				  SRC_DIM = "srcdim";
    private static final String  				  SCHEME = "scheme";

    @Override
    public void initialize() {
        super.initialize();
    }
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addListeners();
    }

    private void addListeners(){
        // Every key registered here is handled by a case in click; an unregistered key would never
        // reach click.
        addClickListeners("addoneb","deloneb","imageup","imagedown", "btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String modelId  = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        String schemeId = (String) this.getView().getFormShowParameter().getCustomParam(SCHEME);
        String dimIds = (String) this.getView().getFormShowParameter().getCustomParam(DIM_IDS);
        String type = (String) this.getView().getFormShowParameter().getCustomParam(TYPE);
        // Stored in the model because click reads the type with getValue(TYPE) rather than from
        // the show parameters.
        this.getModel().setValue(TYPE,type);
        String[] tagIdsStr = null;
        List<Long> ids = new ArrayList<>(4);
        // The parameter is comma-separated, so "101,205" becomes [101, 205]; a null or empty value
        // leaves ids as an empty list.
        if(StringUtils.isNotEmpty(dimIds)){
            tagIdsStr = dimIds.split(",");
            ids = Arrays.stream(tagIdsStr).map(s -> LongUtil.toLong(s)).collect(Collectors.toList());
        }
        //处理度量对象:从已选维度中移除指标,并放入缓存
        handleMerObj(ids, schemeId);
        // Must be called before the grids are filled, because handleMerObj has to remove the
        // metric id before setDimOrder2View places ids into the right grid.
        this.getPageCache().put("KEY_MODEL_ID",modelId);
        // Without a model id both grids stay empty, although the metric may still have been
        // cached.
        if(!kd.bos.dataentity.utils.StringUtils.isEmpty(modelId)){
            this.setDimDate2View(modelId, type, schemeId);
            this.setDimOrder2View(modelId, ids, type, schemeId);
            // Caches a JSON snapshot of the right-grid rows as they are right after prefilling.
            this.getPageCache().put(entryentity1, SerializationUtils.toJsonString(this.getModel().getEntryEntity(entryentity1)));
        }

    }

    /**
     * 处理度量对象:从已选维度中移除指标,并放入缓存
     * @param ids
     * @param schemeId
     */
    private void handleMerObj(List<Long> ids,String schemeId) {
        // With no scheme nothing is removed and merObjStr is never cached, so addMer later adds
        // nothing.
        if(schemeId == null) {
            return;
        }
        // A scheme id that is not numeric makes Long.parseLong throw before any grid is filled.
        List<DynamicObject> baseEntLists = DIIntegrationUtil.getBaseEntListBySchemeId(Long.parseLong(schemeId), true);
        for (DynamicObject oj : baseEntLists) {
            String number = oj.getString("number");
            if("$metric$".equals(number)) {
                Long id = oj.getLong("id");
                String name = oj.getString("name");
                // Passing a Long object selects remove(Object), so the id is removed by value
                // rather than being taken as a list index.
                ids.remove(id);
                // The cached format is "id;number;name", which addMer splits on ";". If several
                // rows had the metric number, the last one would overwrite the earlier ones.
                this.getPageCache().put("merObjStr", id + ";" + number + ";" + name);
            }
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        IDataModel model = this.getModel();
        String modelid = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        String type = this.getModel().getValue(TYPE).toString();
        EntryGrid eg = this.getControl(entryentity);
        // The addoneb case copies the focused left row into the right grid, deloneb removes the
        // focused right row, and btnok returns the right grid to the parent.
        switch (key) {
            case "addoneb":
                //判断行对象
                int row  = eg.getEntryState().getFocusRow();
                Long id = LongUtil.toLong(model.getValue("id",row));
                if(row < 0){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择需要操作的维度。", "DISetDimPlugin_1", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                //获取对应维度
                String selectFields = "id,number,name";
                DynamicObject queryResult =  new DynamicObject();
                // If the type is neither value, queryResult stays an empty DynamicObject instead
                // of null, so the not-found check below does not catch it.
                if(TAG_DIM.equals(type)){
                    queryResult = QueryServiceHelper.queryOne("bcm_dimension", selectFields, new QFilter[]{new QFilter("id","=",id)});
                }else if(SRC_DIM.equals(type)){
                    queryResult = QueryServiceHelper.queryOne("bcm_isbaseentlist",selectFields, new QFilter[]{new QFilter("id","=",id)});
                }
                if(queryResult == null){
                    this.getView().showTipNotification(ResManager.loadKDString("数据库中未找到该维度。", "DISetDimPlugin_2", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                //判断是否只允许单个维度
                String isMulti = (String) this.getView().getFormShowParameter().getCustomParam("ismulti");
                int entryRowCount = this.getModel().getEntryRowCount(entryentity1);
                // Boolean.parseBoolean returns false for a missing ismulti parameter, so by
                // default only one dimension may be chosen. For example, with one right row
                // already present, a second add is refused.
                if(!Boolean.parseBoolean(isMulti) && entryRowCount > 0){
                    this.getView().showTipNotification(ResManager.loadKDString("拓展维集成，只允许选择1个维度。", "DISetDimPlugin_10", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                //维度去重
                String dimId = queryResult.getString("id");
                // Compares ids as strings against the mid1 value of each right row, so the same
                // dimension cannot be added twice.
                if(checkRepeatDim(dimId)){
                    this.getView().showTipNotification(ResManager.loadKDString("该维度已选，不可重复添加。", "DISetDimPlugin_6", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                EntryGrid entryGrid = (EntryGrid) this.getView().getControl(entryentity1);
                Map<String, Object> state = entryGrid.getEntryState().getState();
                Object rowObj = state.get("row");
                Object selRows = state.get("selRows");
                List<Integer> selRowsList = new ArrayList<>();
                if (selRows instanceof ArrayList) {
                    for (Object o : (List<?>) selRows) {
                        selRowsList.add(Integer.class.cast(o));
                    }
                }
                // When no rows are selected in the right grid, the position passed is
                // entryRowCount - 1 (that is -1 for an empty grid). Otherwise it is the "row"
                // value from the grid state.
                row = selRowsList.size() == 0 ? entryRowCount - 1 : (Integer) rowObj;
                int[] rows = model.appendEntryRow(entryentity1,row,1);
                int index = 0;
                // Only one row is appended, so rows[0] is that new row.
                model.setValue("mid1",queryResult.getString("id"),rows[index]);
                model.setValue("mnum1",queryResult.getString("number"),rows[index]);
                model.setValue("mname1",queryResult.getString("name"),rows[index]);
                break;
            case "deloneb":
                EntryGrid eg1 = this.getControl(entryentity1);
                // The focus row is -1 when the user has not focused any row.
                int delRow = eg1.getEntryState().getFocusRow();
                if(delRow<0)
                {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "SetOrderPlugin_3", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                model.deleteEntryRow(entryentity1, delRow);
                break;
            case "btnok":
                DynamicObjectCollection doc = model.getEntryEntity(entryentity1);
                List<SelectDimDTO> selectDimDTOList = new ArrayList<>(doc.size());
                // An empty right grid shows a tip and keeps the dialog open, so an empty list is
                // never returned.
                if (doc.size() > 0) {
                    doc.stream().forEach(obj -> {
                        SelectDimDTO selectDimDTO = new SelectDimDTO();
                        selectDimDTO.setId(obj.getString("mid1"));
                        selectDimDTO.setName(obj.getString("mname1"));
                        selectDimDTO.setNumber(obj.getString("mnum1"));
                        selectDimDTO.setType(type);
                        selectDimDTOList.add(selectDimDTO);
                    });
                    //返回已选维度时,追加度量对象
                    addMer(type,selectDimDTOList);

                    this.getView().returnDataToParent(selectDimDTOList);
                    this.getView().close();
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("已选列表为空，请选择后重试。", "SetOrderPlugin_7", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
            default:
                break;
        }
    }

    /**
     * 返回已选维度时,追加度量对象
     * @param type
     * @param selectDimDTOList
     */
    private void addMer(String type, List<SelectDimDTO> selectDimDTOList) {
        String mappedtype = (String) this.getView().getFormShowParameter().getCustomParam("mappedtype");
        String merObjStr = this.getPageCache().get("merObjStr");
        // The metric is added only for the srcdim type, only when mappedtype is "4" or "6", and
        // only if handleMerObj cached it.
        if(SRC_DIM.equals(type) && ("4".equals(mappedtype) || "6".equals(mappedtype)) && merObjStr!=null) {
            String[] split = merObjStr.split(";");
            SelectDimDTO selectDimDTO = new SelectDimDTO();
            // The split indices follow the cache format: [0] is the id, [1] the number and [2] the
            // name.
            selectDimDTO.setId(split[0]);
            selectDimDTO.setName(split[2]);
            selectDimDTO.setNumber(split[1]);
            selectDimDTO.setType(type);
            selectDimDTOList.add(selectDimDTO);
        }
    }

    private boolean checkRepeatDim(String dimId) {
        // Reads the rows from the data entity, so it sees rows added earlier in this session as
        // well as the prefilled ones.
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(entryentity1);
        List<String> ids  = entryEntity.stream().map(dyn -> dyn.getString("mid1")).collect(Collectors.toList());
        if(ids.contains(dimId)){
            return Boolean.TRUE;
        }else{
            return Boolean.FALSE;
        }
    }

    /**
     * 设置左侧列维度的值
     * @param modelid
     */
    private void setDimDate2View(String modelid,String type,String schemeId) {
        IDataModel model = this.getModel();
        DynamicObjectCollection temlist = getDimColls(modelid,type,schemeId);
        // An empty candidate list creates no rows; otherwise the new rows are filled in the order
        // the query returned them.
        if(temlist.size() > 0) {
            int[] rowsAll = model.batchCreateNewEntryRow(entryentity, temlist.size());
            int indexAll  = 0;
            for (DynamicObject template : temlist)
            {
                model.setValue("number", template.getString("number"),rowsAll[indexAll]);
                model.setValue("name", template.getString("name"),rowsAll[indexAll]);
                model.setValue("id",template.getString("id"),rowsAll[indexAll]);
                indexAll++;
            }
        }
    }

    /**
     * 设置维度的顺序
     * @param modelId
     * @param ids
     * @param type
     * @param schemeId
     * */
    private void setDimOrder2View(String modelId,List<Long> ids,String type,String schemeId) {
        IDataModel model = this.getModel();
        String selectFields = "id,name,number";
        DynamicObjectCollection sortDimData = new DynamicObjectCollection();
        // The "in" filter returns the matching rows in database order, which is why they are
        // re-sorted by ids below.
        if(TAG_DIM.equals(type)){
            sortDimData = QueryServiceHelper.query("bcm_dimension", selectFields, new QFilter[]{new QFilter("model","=",LongUtil.toLong(modelId)).and("id","in",ids)});
        }else if(SRC_DIM.equals(type)){
            // For srcdim the rows are restricted to the scheme rather than the model; any other
            // type leaves sortDimData empty and adds no rows.
            sortDimData = QueryServiceHelper.query("bcm_isbaseentlist", selectFields, new QFilter[]{new QFilter("scheme","=",LongUtil.toLong(schemeId)).and("id","in",ids)});
        }
        Map<Long,DynamicObject> objMap = getObjMap(sortDimData);
        // Restores the caller's order. For example, ids [7, 3, 9] with a query that returns only 3
        // and 7 gives rows 7 then 3, and 9 is dropped.
        sortDimData = afterSortDimData(ids,objMap);
        if(sortDimData.size() > 0) {
            int[] rowsAll = model.batchCreateNewEntryRow(entryentity1, sortDimData.size());
            int indexAll  = 0;
            for (DynamicObject template : sortDimData) {
                model.setValue("mnum1", template.getString("number"), rowsAll[indexAll]);
                model.setValue("mname1", template.getString("name"), rowsAll[indexAll]);
                model.setValue("mid1", template.getString("id"), rowsAll[indexAll]);
                indexAll++;
            }
        }
    }

    private Map<Long, DynamicObject> getObjMap(DynamicObjectCollection sortDimData) {
        Map<Long,DynamicObject> dimMap = new HashMap<>(sortDimData.size());
        sortDimData.stream().forEach( dyn -> {
            // The map is keyed by id, so if the same id appeared twice the later row would replace
            // the earlier one.
            DynamicObject object = dimMap.put(dyn.getLong("id"),dyn);
        });
        return dimMap;
    }

    /**
     * Repeated ids produce repeated rows: [5, 5] yields dimension 5 twice.
     */
    private DynamicObjectCollection afterSortDimData(List<Long> ids,Map<Long, DynamicObject> objMap) {
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        for(Long id : ids){
            // Result positions follow the order of ids, skipping ids that the query did not return.
            if(objMap.get(id) != null){
                dynamicObjects.add(objMap.get(id));
            }
        }
        return dynamicObjects;
    }


    /**
     * 获取主数据维度的集合
     * @param modelId 模型id
     * @return DynamicObjectCollection
     */
    private DynamicObjectCollection getDimColls(String modelId,String type,String schemeId)
    {
        QFilter filterModelId = new QFilter("model","=",LongUtil.toLong(modelId));
        QFilter filterSchemeId = new QFilter("scheme","=",LongUtil.toLong(schemeId));
        String selectFields = "id,number,name";
        DynamicObjectCollection queryResult = new DynamicObjectCollection();
        if(TAG_DIM.equals(type)){
            // Target dimensions are all those of the model, ordered by their dseq field.
            queryResult = QueryServiceHelper.query("bcm_dimension", selectFields, new QFilter[] {filterModelId}, "dseq asc");
        }else if(SRC_DIM.equals(type)){
            // Source entries whose numbers are text metrics of the scheme are left out of the
            // candidates.
            Set<String> textMetricList = DISchemeUtil.getSchemeTextMetric(LongUtil.toLong(schemeId));
            if(textMetricList.size() > 0){
                QFilter excludeNumber = new QFilter("number", "not in",textMetricList);
                filterSchemeId.and(excludeNumber);
            }
			// Leaves the metric out of the left grid as well, so users can never pick it; addMer
			// alone puts it back on confirm.
			QFilter metrQf = new QFilter("number","!=","$metric$");
            // Source candidates are sorted by number, while target candidates are sorted by dseq.
            queryResult = QueryServiceHelper.query("bcm_isbaseentlist", selectFields, new QFilter[] {filterSchemeId,metrQf}, "number");
        }
        // Copies the query rows into a new collection; for an unknown type the result is empty and
        // the left grid gets no rows.
        DynamicObjectCollection result = new DynamicObjectCollection();
        queryResult.forEach(c->{
            result.add(c);
        });
        return  result;
    }
}
