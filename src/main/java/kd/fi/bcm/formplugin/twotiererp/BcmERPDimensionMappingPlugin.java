/*
 * Builds a grid that maps each source dimension to-do item of a batch onto a dimension of the
 * target model. When new data is created, it reads the model id, batch id and tenant id from the
 * show parameters and keeps the model id in the page cache. It then fills the rows from the to-do
 * list, taking a mapping from the parent view's cached JSON first and from a target dimension with
 * the same number second. The dimension picker is limited to the model and ordered by dseq, and
 * each dimension change rechecks all rows for duplicates. On close, the rows are written back to
 * the parent page cache under the dimension strategy number, which is the key the next load reads.
 */
package kd.fi.bcm.formplugin.twotiererp;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.erp.BcmTodoListHelper;
import kd.fi.bcm.business.erp.TwoTierERPHelper;
import kd.fi.bcm.business.erp.transform.model.DimReceiveModel;
import kd.fi.bcm.business.erp.transform.model.ReceiveModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.twotier.BcmERPMappingViewEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * 维度映射plugin
 */
public class BcmERPDimensionMappingPlugin extends AbstractBaseFormPlugin {
    private static final String ENTRY_ENTITY = "entryentity";

    @Override
    public void initialize() {
        super.initialize();
        BasedataEdit dimension = (BasedataEdit) getControl("dimension");
        dimension.setF7BatchFill(false);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit fieldEdit = this.getView().getControl("dimension");
        // Registers this plugin for the dimension picker, so beforeF7Select can narrow the list
        // before it opens.
        fieldEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("dimension".equals(key)) {
            // All rows are rechecked, not just the edited one, because a change can create or
            // clear a duplicate with any other row.
            checkStatus();
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // loadEntryEntity compares the model id and batch id with zero, so both must be supplied
        // as Long values.
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        this.getView().getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        Long batchId = (Long) this.getView().getFormShowParameter().getCustomParam("batchId");
        String tenantId = (String) this.getView().getFormShowParameter().getCustomParam("tenantId");
        loadEntryEntity(modelId, tenantId, batchId);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String key = beforeF7SelectEvent.getProperty().getName();
        // 只能选同模型下的维度
        if ("dimension".equals(key)) {
            ListFilterParameter listFilterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
            // The filter uses the same KEY_MODEL_ID parameter read by getModelId, so only
            // dimensions of the current model can be picked.
            listFilterParameter.setFilter(new QFilter("model", "=", getModelId()));
            listFilterParameter.setOrderBy("dseq");
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The current rows are stored in the parent page cache under the dimension strategy
        // number, the same key loadEntryEntity reads, so edits survive closing and reopening this
        // form from the same parent.
        TwoTierERPHelper.cacheDimReceiveModel(getParentView().getPageCache(), this.getModel().getEntryEntity(ENTRY_ENTITY), BcmERPMappingViewEnum.DIMENSION.getStrategyNumber());
    }

    /**
     * 加载映射数据，优先级：缓存，目标模型维度
     *
     * @param modelId
     */
    private void loadEntryEntity(Long modelId, String tenantId, Long batchId) {
        // The grid is cleared first, so a reload never appends to old rows.
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        // If either id is zero or negative, the grid stays empty.
        if (modelId > 0 && batchId > 0) {
            List<DimReceiveModel> receiveModels = new ArrayList<>(10);
            String cache = getParentView().getPageCache().getBigObject(BcmERPMappingViewEnum.DIMENSION.getStrategyNumber());
            // 缓存
            if (cache != null) {
                // The cache holds a JSON array of DimReceiveModel written by beforeClosed.
                receiveModels = JSON.parseArray(cache, DimReceiveModel.class);
            }
            // 目标模型维度类型
            Map<String, DynamicObject> targetModelDimensionMap = MemberReader.getDimDyoByModelId(modelId);
            // 源端待办
            List<DimReceiveModel> mcToDoListBeans = BcmTodoListHelper.queryDimensionToDoList(tenantId, batchId);
            // Cached mappings are keyed by source id, and Collectors.toMap throws
            // IllegalStateException if two cached entries share an id.
            Map<Long, DimReceiveModel> exists = receiveModels.stream().collect(Collectors.toMap(ReceiveModel::getId, mcToDoListBean -> mcToDoListBean));
            // With no to-do items the method returns, and the grid stays empty after the earlier
            // clear.
            if (mcToDoListBeans.isEmpty()) {
                return;
            }
            int i = 0;
            // All rows are created up front, and the counter i then fills them by index in to-do
            // order.
            this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, mcToDoListBeans.size());
            // Values set between beginInit and endInit count as loading, so filling rows here does
            // not run checkStatus once per row.
            this.getModel().beginInit();
            for (DimReceiveModel mcToDoListBean : mcToDoListBeans) {
                String srcNum = mcToDoListBean.getNumber();
                this.getModel().setValue("number", srcNum, i);
                this.getModel().setValue("name", mcToDoListBean.getName(), i);
                this.getModel().setValue("bizid", mcToDoListBean.getId(), i);
                // 如果已存在
                if (exists.containsKey(mcToDoListBean.getId())) {
                    // A cached choice wins over a number match; for example, source "Entity"
                    // cached to target id 123 keeps 123 even if a target dimension is also
                    // numbered "Entity".
                    this.getModel().setValue("dimension", exists.get(mcToDoListBean.getId()).getTarId(), i);
                } else if (targetModelDimensionMap.containsKey(srcNum)) {
                    // 不存在的情况下，如果维度存在则自动匹配上
                    this.getModel().setValue("dimension", targetModelDimensionMap.get(srcNum).getLong("id"), i);
                } else {
                    // 不存在的情况下, 如果维度不存在则状态为'未匹配'
                    this.getModel().setValue("checkstatus", "0", i);
                }
                i++;
            }
            this.getModel().endInit();
            // The grid is refreshed once, after every row is filled.
            this.getView().updateView(ENTRY_ENTITY);
        }
    }

    /**
     * 检查数据
     *
     */
    private void checkStatus() {
        // Marks each row "1" if it has a dimension and "0" if not, clears its tip, then marks
        // every pair of rows sharing a dimension id as "0" with a tip naming both rows.
        DynamicObjectCollection dataList = this.getModel().getEntryEntity(ENTRY_ENTITY);
        List<Pair<Integer, Integer>> repeatList = new ArrayList<>(10);
        // With fewer than two rows no duplicates are checked; a single row is only reset.
        if (dataList.size() < 2) {
            if (dataList.size() == 1) {
                DynamicObject onlyDim = dataList.get(0).getDynamicObject("dimension");
                this.getModel().setValue("checkstatus", onlyDim == null ? "0" : "1", 0);
                this.getModel().setValue("tipinfo", "", 0);
            }
            return;
        }
        // 如果存在相同的维度则为0，不存在则为1
        for (int i = 0; i < dataList.size(); i++) {
            // Each pair i<j is visited once, with j counting down from the last row; for three
            // rows the order is (0,2), (0,1), (1,2).
            for (int j = dataList.size() - 1; i < j; j--) {
                DynamicObject iDim = dataList.get(i).getDynamicObject("dimension");
                DynamicObject jDim = dataList.get(j).getDynamicObject("dimension");
                // Rows without a dimension are never counted as duplicates, and the comparison is
                // by id.
                if (iDim != null && jDim != null && iDim.getLong("id") == jDim.getLong("id")) {
                    repeatList.add(new Pair<>(i, j));
                }
                this.getModel().setValue("checkstatus", iDim == null ? "0" : "1", i);
                this.getModel().setValue("tipinfo", "", i);
                this.getModel().setValue("checkstatus", jDim == null ? "0" : "1", j);
                this.getModel().setValue("tipinfo", "", j);
            }
        }
        // Duplicates are applied only after all resets, so a later reset in the pair loop cannot
        // overwrite them. A row in several pairs keeps the tip of the last pair.
        for (Pair<Integer, Integer> pair : repeatList) {
            this.getModel().setValue("checkstatus", "0", pair.p1);
            this.getModel().setValue("checkstatus", "0", pair.p2);
            // The tip shows 1-based row numbers, so the pair (0,2) reads as rows 1 and 3.
            String tipInfo = String.format(ResManager.loadKDString("第%1$s行与%2$s行维度重复，请重新配置。",
                    "BcmERPDimensionMappingPlugin_1", "fi-bcm-formplugin"), pair.p1 + 1, pair.p2 + 1);
            this.getModel().setValue("tipinfo", tipInfo, pair.p1);
            this.getModel().setValue("tipinfo", tipInfo, pair.p2);
        }
    }

    @Override
    public long getModelId() {
        // Reads the model id from the show parameters and unboxes it, so the parameter must be
        // present.
        return (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
    }
}
