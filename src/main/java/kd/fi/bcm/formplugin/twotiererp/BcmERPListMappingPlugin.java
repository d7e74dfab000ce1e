/*
 * Shows the source to-do items of one strategy, chosen by the strategyNumber parameter, and maps
 * each to a number and id in the target model. On load, it reads stored mappings from the mapping
 * service, the numbers already used in the target model, and the to-do list for the tenant and
 * batch, and builds the rows in one batch. Editing number_receive checks the new number against
 * the target numbers and the stored mapping, then sets status, id_receive and tip. The ignore and
 * notupdate operations set status "2" and "4". On close, the rows are cached in the parent page
 * cache under the strategy number.
 */
package kd.fi.bcm.formplugin.twotiererp;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.erp.BcmTodoListHelper;
import kd.fi.bcm.business.erp.TwoTierERPHelper;
import kd.fi.bcm.business.erp.service.BcmErpMappingService;
import kd.fi.bcm.business.erp.transform.model.ListReceiveModel;
import kd.fi.bcm.business.erp.transform.model.ReceiveModel;
import kd.fi.bcm.common.enums.twotier.BcmERPMappingViewEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.batch.BatchInsertService;

public class BcmERPListMappingPlugin extends AbstractBaseFormPlugin {
    protected static final String NUMBER_RECEIVE = "number_receive";
    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * Column order for batch row creation; addEntryRow emits one value per name in this exact
     * order, so adding or moving a name needs a matching case in its switch.
     */
    private static final List<String> PROPS = Lists.newArrayList("id", "number", "name",
            "number_receive", "id_receive", "tip", "status", "optype",
            "modifyuser", "modifytime_src", "modifytime");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Validation acts on the grid's current row, which is taken to be the row whose number
        // changed.
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
        if (key.equals(NUMBER_RECEIVE)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            // 选择忽略后不用校验
            if (Objects.equals("2", this.getModel().getValue("status", currentRowIndex))) {
                return;
            }
            // A blank or whitespace-only number marks the row "0" and drops its target id.
            if (newValue == null || newValue.toString().trim().isEmpty()) {
                this.getModel().setValue("status", "0", currentRowIndex);
                this.getModel().setValue("id_receive", null, currentRowIndex);
                this.getModel().setValue("tip", ResManager.loadKDString("编码为空。", "BcmERPListMappingPlugin_2", "fi-bcm-formplugin"), currentRowIndex);
            } else {
                // Both lookups run queries on every edit, so the check always sees the current
                // target numbers and stored mappings.
                Map<String, List<Long>> numberToIdsMap = getTarModelNumberToIdsMap(getModelId());
                Map<Long, ListReceiveModel> exists = getExistsMap();
                Long id = LongUtil.toLong(this.getModel().getValue("id", currentRowIndex));
                // 如果是已存在的数据
                if (exists.containsKey(id)) {
                    ListReceiveModel receiveModel = exists.get(id);
                    // For a mapped row, a number is rejected only if it differs from the stored
                    // target number and already exists in the target model. For example, with
                    // stored "T01", typing an existing "T02" gives "0", while typing "T01" again
                    // gives "1".
                    if (!Objects.equals(receiveModel.getTarNumber(), newValue) && numberToIdsMap.containsKey(newValue.toString().trim())) {
                        this.getModel().setValue("status", "0", currentRowIndex);
                        this.getModel().setValue("id_receive", null, currentRowIndex);
                        this.getModel().setValue("tip", ResManager.loadKDString("已存在编码。", "BcmERPListMappingPlugin_1", "fi-bcm-formplugin"), currentRowIndex);
                    } else {
                        this.getModel().setValue("status", "1", currentRowIndex);
                        // The stored target id is kept for the stored number; another accepted number gets a new global id.
                        if (Objects.equals(receiveModel.getTarNumber(), newValue)) {
                            // Going back to the stored number restores the stored receive id, so
                            // the mapping keeps pointing at the same target record.
                            this.getModel().setValue("id_receive", receiveModel.getReceiveId(), currentRowIndex);
                        } else {
                            this.getModel().setValue("id_receive", GlobalIdUtil.genGlobalLongId(), currentRowIndex);
                        }
                        this.getModel().setValue("tip", "", currentRowIndex);
                    }
                } else if (numberToIdsMap.containsKey(newValue.toString().trim())) {
                    this.getModel().setValue("status", "0", currentRowIndex);
                    this.getModel().setValue("id_receive", null, currentRowIndex);
                    this.getModel().setValue("tip", ResManager.loadKDString("已存在编码。", "BcmERPListMappingPlugin_1", "fi-bcm-formplugin"), currentRowIndex);
                } else {
                    // A free number gets status "1" and a newly generated global id.
                    this.getModel().setValue("status", "1", currentRowIndex);
                    this.getModel().setValue("id_receive", GlobalIdUtil.genGlobalLongId(), currentRowIndex);
                    this.getModel().setValue("tip", "", currentRowIndex);
                }
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        this.getView().getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        Long batchId = (Long) this.getView().getFormShowParameter().getCustomParam("batchId");
        String tenantId = (String) this.getView().getFormShowParameter().getCustomParam("tenantId");
        // Model id, tenant id and batch id come from the show parameters, as in the dimension
        // mapping form.
        loadEntryEntity(modelId, tenantId, batchId);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
        if ("ignore".equals(operateKey)) {
            // 忽略
            this.getModel().setValue("status", "2", currentRowIndex);
            this.getModel().setValue(NUMBER_RECEIVE, null, currentRowIndex);
        } else if ("notupdate".equals(operateKey)) {
            // 不更新
            this.getModel().setValue("status", "4", currentRowIndex);
            this.getModel().setValue("tip", ResManager.loadKDString("不更新", "BcmERPListMappingPlugin_3", "fi-bcm-formplugin"), currentRowIndex);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The list entity number is derived from the same strategy number that is used as the
        // cache key.
        TwoTierERPHelper.cacheListReceiveModel(getParentView().getPageCache(),
                this.getModel().getEntryEntity(ENTRY_ENTITY), getStrategyNum(), TwoTierERPHelper.getListEntityNumberByStrategyNum(getStrategyNum()));
    }

    /**
     * 加载映射数据：已存在映射、目标模型编码、待办明细
     *
     * @param modelId
     * @param tenantId
     * @param batchId
     */
    private void loadEntryEntity(Long modelId, String tenantId, Long batchId) {
        // Rows are rebuilt from scratch, with stored mappings taken from the mapping service
        // rather than from the page cache.
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        Map<Long, ListReceiveModel> exists = getExistsMap();
        Map<String, List<Long>> numberToIdsMap = getTarModelNumberToIdsMap(modelId);
        addEntryRow(BcmTodoListHelper.queryListToDoList(tenantId, batchId, getStrategyNum()), exists, numberToIdsMap);
    }

    /**
     * 已存在映射
     */
    private Map<Long, ListReceiveModel> getExistsMap() {
        // Each mapping is cast to ListReceiveModel and keyed by source id; if two share an id, the
        // later one replaces the earlier.
        List<ReceiveModel> receiveModels = BcmErpMappingService.getInstance().getMapping(getModelId(), getStrategyNum(), getEntityNum());
        Map<Long, ListReceiveModel> exists = new HashMap<>(16);
        for (ReceiveModel receiveModel : receiveModels) {
            ListReceiveModel listReceiveModel = (ListReceiveModel) receiveModel;
            exists.put(listReceiveModel.getId(), listReceiveModel);
        }
        return exists;
    }


    /**
     * 添加明细信息
     *
     * @param datas         待办业务数据
     * @param exists        已存在映射数据
     * @param numberToIdsMap 编码到ID集合映射，编码可能对应多个ID，取第一个
     */
    protected void addEntryRow(List<ListReceiveModel> datas, Map<Long, ListReceiveModel> exists,
                               Map<String, List<Long>> numberToIdsMap) {
        // With an empty to-do list no rows are created; the grid was already cleared by the
        // caller.
        if (!datas.isEmpty()) {
            BatchInsertService<ListReceiveModel> bs = new BatchInsertService<>(ENTRY_ENTITY, PROPS.toArray(new String[0]));
            bs.batchCreateNewEntryRow(this.getView(), datas, data -> {
                List<Object> mcRowData = new ArrayList<>(10);
                ListReceiveModel newData;
                // 存在映射覆盖下
                if (exists.get(data.getId()) != null) {
                    newData = exists.get(data.getId());
                    newData.setSourceModifyTime(data.getSourceModifyTime());
                    // 源修改日期晚于最近修改日期，将操作类型改为4，状态改为3
                    if (newData.getSourceModifyTime() != null && newData.getModifyTime() != null
                            && newData.getSourceModifyTime().after(newData.getModifyTime())) {
                        newData.setStatus("3");
                        newData.setOpType("4");
                    }
                } else {
                    // 不存在映射
                    newData = data;
                    // An unmapped item proposes its own source number as the target number, with
                    // status "1".
                    newData.setTarNumber(newData.getNumber());
                    newData.setStatus("1");
                    if (numberToIdsMap.containsKey(newData.getTarNumber())) {
                        // 目标存在编码，新增改成编辑模式
                        newData.setReceiveId(numberToIdsMap.get(newData.getTarNumber()).get(0));
                        newData.setOpType("2");
                    } else {
                        // 目标不存在编码，生成新的ID并赋值到ID
                        newData.setReceiveId(GlobalIdUtil.genGlobalLongId());
                        newData.setOpType("1");
                    }
                }
                PROPS.forEach(p -> {
                    switch (p) {
                        case "id":
                            mcRowData.add(newData.getId());
                            break;
                        case "number":
                            mcRowData.add(newData.getNumber());
                            break;
                        case "name":
                            // The name comes from the to-do item, not the stored mapping, so the
                            // current source name is shown.
                            mcRowData.add(data.getName());
                            break;
                        case NUMBER_RECEIVE:
                            mcRowData.add(newData.getTarNumber());
                            break;
                        case "id_receive":
                            mcRowData.add(newData.getReceiveId());
                            break;
                        case "tip":
                            mcRowData.add(newData.getTip());
                            break;
                        case "status":
                            mcRowData.add(newData.getStatus());
                            break;
                        case "optype":
                            mcRowData.add(newData.getOpType());
                            break;
                        case "modifyuser":
                            mcRowData.add(newData.getModifyUser());
                            break;
                        case "modifytime_src":
                            mcRowData.add(newData.getSourceModifyTime());
                            break;
                        case "modifytime":
                            mcRowData.add(newData.getModifyTime());
                            break;
                        default:
                            break;
                    }
                });
                return mcRowData.toArray();
            });

        }
    }

    /**
     * 获取策略编号
     */
    private String getStrategyNum() {
        // Returns the strategyNumber custom parameter, which selects the to-do list, the target
        // entity and the cache key.
        return (String) this.getFormCustomParam("strategyNumber");
    }

    /**
     * 获取entityNum
     */
    private String getEntityNum() {
        String strategyNum = getStrategyNum();
        // Maps the strategy number to the target entity; any other value, including null, falls
        // back to bcm_papertemplate.
        if (BcmERPMappingViewEnum.REPORT_TEMPLATE.getStrategyNumber().equals(strategyNum)) {
            return "bcm_templateentity";
        } else if (BcmERPMappingViewEnum.BIZ_RULE.getStrategyNumber().equals(strategyNum)) {
            return "bcm_bizruleentityconfig";
        } else if (BcmERPMappingViewEnum.CHK_SETTING.getStrategyNumber().equals(strategyNum)) {
            return "bcm_chkformulasetting";
        } else if (BcmERPMappingViewEnum.CHECK_TEMPLATE.getStrategyNumber().equals(strategyNum)) {
            return "bcm_checktmpl";
        } else {
            return "bcm_papertemplate";
        }
    }

    /**
     * 编码到ID集合映射，编码可能对应多个ID
     *
     * @return Map<String, List<Long>>
     */
    private Map<String, List<Long>> getTarModelNumberToIdsMap(Long modelId) {
        // Groups target records of the model by number; for example, two records numbered "A" with
        // ids 5 and 9 give "A" → [5, 9].
        DynamicObjectCollection tmplList = QueryServiceHelper.query(getEntityNum(), "id,number", new QFilter("model", "=", modelId).toArray());
        return tmplList.stream().collect(Collectors.groupingBy(obj -> obj.getString("number"),
                Collectors.mapping(obj -> obj.getLong("id"), Collectors.toList())));
    }
}
