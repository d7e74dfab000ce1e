/*
 * Edits an account member's dimension mapping in an entry grid with one row per mappable dimension
 * of the current model. Each row keeps the chosen members as a JSON list in a hidden field and
 * shows comma-joined readable text in a visible one. Clicking or double-clicking a row opens a
 * member F7 for its dimension, handing over the old value through the page cache, and
 * closedCallBack writes both fields from the result. Loading and each operation rebuild the rows;
 * a successful save clears the mapping cache of the saved members.
 */
package kd.fi.bcm.formplugin.accountmember;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.util.AccountMemberUtil;
import kd.fi.bcm.business.upgrade.DimNodeType;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseBasicPlugIn;

/**
 * 科目成员编辑维度映射界面
 * 
 */
public class AccountMemberDimMapPlugin extends AbstractBaseBasicPlugIn implements RowClickEventListener {
    /**
     * Hidden field holding a JSON list of maps with the keys id, pid, scope, number and name, one
     * map per chosen member.
     */
    private static final String DM_VAL = "dm_val";

    /**
     * Visible text built from the DM_VAL maps by buildPageViewShowName; clearing it clears DM_VAL
     * as well.
     */
    private static final String DM_VAL_STR = "dm_valstr";

    /**
     * Basedata field holding the row's dimension, whose name, membermodel and dseq drive the F7.
     */
    private static final String DM_DIM = "dm_dim";

    private static final String DM_ENTRY = "dm_entry";

    @Override
    public void registerListener(EventObject e) {
        // 数据显示成员名称，真正的ID存在hidden字段里面
        addClickListeners(DM_VAL_STR);
        EntryGrid entryGrid = this.getControl(DM_ENTRY);
        // Row double-clicks arrive at entryRowDoubleClick, which opens the same F7 as clicking the
        // text field.
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        DynamicObjectCollection dync = this.getDimension();
        TableValueSetter vs = new TableValueSetter();
        vs.addField(DM_DIM);
        vs.addField(DM_VAL);
        // Each row starts with the dimension id and an empty mapping.
        for (DynamicObject dyn : dync) {
            vs.addRow(dyn.getLong("id"), null);
        }
        // Existing entry rows are removed first so the rows match the dimension query exactly, in
        // dseq order.
        model.deleteEntryData(DM_ENTRY);
        model.batchCreateNewEntryRow(DM_ENTRY, vs);
        this.getView().updateView(DM_ENTRY);
    }

    private DynamicObjectCollection getDimension() {
        QFilter modelFilter = new QFilter("model", "=", getModelId());
        // A dimension qualifies when its number is in AccountMemberUtil.dimMapNumbers or its
        // fieldmapped is not empty; the filter array then requires the model match as well.
        QFilter typeFilter = new QFilter("number", "in", AccountMemberUtil.dimMapNumbers);
        typeFilter.or(new QFilter("fieldmapped", "!=", ""));
        return QueryServiceHelper.query("bcm_dimension", "id,number", new QFilter[] {modelFilter, typeFilter},
            "dseq");
    }

    @Override
    public void afterLoadData(EventObject e) {
        // On load the display text is rebuilt from JSON, but the grid is not refreshed here.
        this.doLoad(true);
    }

    // 回显已有映射值，并补充尚未加入分录的维度
    private void doLoad(boolean isLoad) {
        IDataModel model = this.getModel();
        DynamicObjectCollection dync = model.getEntryEntity(DM_ENTRY);
        List<Long> oldDimIds = new ArrayList<>(10);
        for (int i = 0; i < dync.size(); i++) {
            DynamicObject dyn = dync.get(i);
            // 由序列化的映射值构建显示名称
            if (isLoad) {
                String valStr = dyn.getString(DM_VAL);
                if (!kd.bos.util.StringUtils.isEmpty(valStr)) {
                    List<?> list = SerializationUtils.fromJsonStringToList(valStr, Map.class);
                    StringBuilder sb = new StringBuilder();
                    for (Object o : list) {
                        @SuppressWarnings("unchecked")
                        Map<String, String> map = (Map<String, String>) o;
                        buildPageViewShowName(sb, map);
                    }
                    // The last character is the trailing comma that buildPageViewShowName appends
                    // after each name.
                    model.setValue(DM_VAL_STR, sb.substring(0, sb.length() - 1), i);
                }
            }
            if (StorageTypeEnum.SHARE.index.equals(getModel().getValue("storagetype"))) {
                // Shared members get a read-only mapping field on each row.
                getView().setEnable(false, i, DM_VAL_STR);
            }
            // Dimension ids already present in rows decide which dimensions still need a row.
            oldDimIds.add(dyn.getLong("dm_dim_id"));
        }
        // 新增需要显示的维度
        DynamicObjectType objectType = dync.getDynamicObjectType();
        DynamicObject[] dimensions = this.loadDimension();
        DynamicObject dim;
        for (int i = 0; i < dimensions.length; i++) {
            dim = dimensions[i];
            long dimId = dim.getLong("id");
            if (!oldDimIds.contains(dimId)) {
                DynamicObject dd = new DynamicObject(objectType);
                dd.set("dm_dim", dim);
                // A missing dimension is inserted at its index in the dseq-ordered list; for
                // example, rows A and C with dimensions A, B and C put B at index 1, giving A, B,
                // C.
                dync.add(i, dd);
            }
        }
        // 重新构建序号
        int seq = 1;
        for (DynamicObject dyn : dync) {
            // seq is renumbered from 1 after insertions so it follows the new row order.
            dyn.set("seq", seq++);
        }
        // Only the afterDoOperation path, where isLoad is false, refreshes the grid here.
        if (!isLoad) {
            // 刷新表格
            this.getView().updateView(DM_ENTRY);
        }
        // 清除对前台造成的dirty标识
        getModel().setDataChanged(false);
    }

    /**
     * Uses the same filter as getDimension but loads full objects with name, membermodel and dseq,
     * which new rows and the F7 need.
     */
    private DynamicObject[] loadDimension() {
        QFilter modelFilter = new QFilter("model", "=", getModelId());
        QFilter typeFilter = new QFilter("number", "in", AccountMemberUtil.dimMapNumbers);
        typeFilter.or(new QFilter("fieldmapped", "!=", "")); // 关联了字段，此维度要加维度集合中
        return BusinessDataServiceHelper.load("bcm_dimension", "id,number,name,membermodel,dseq",
            new QFilter[] {modelFilter, typeFilter}, "dseq");
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        Object source = e.getSource();
        if (source instanceof TextEdit) {
            TextEdit edit = (TextEdit) source;
            String fieldKey = edit.getFieldKey();
            if (DM_VAL_STR.equals(fieldKey)) {
                Object value = e.getValue();
                if (value == null || value.toString().equals("")) {
                    // 清除
                    int rowIndex = e.getRowIndex();
                    // Clearing the visible text drops the stored JSON for that row, so the two
                    // fields stay in step.
                    this.getModel().setValue(DM_VAL, null, rowIndex);
                }
            }
        }
    }

    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        clickHelper();
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof TextEdit) {
            TextEdit edit = (TextEdit) source;
            String key = edit.getKey();
            if (DM_VAL_STR.equals(key)) {
                clickHelper();
            }
        }
    }

    protected DimNodeType getNodeType() {
        String dimnodetype = (String) this.getView().getFormShowParameter().getCustomParam("dimnodetype");
        return DimNodeType.getType(dimnodetype);
    }

    private void clickHelper() {
        // 仅存储节点或未指定节点类型时可选择映射值
        DimNodeType nodeType = getNodeType();
        if (nodeType == DimNodeType.STORE || nodeType == null) {
            IDataModel model = this.getModel();
            int currentRowIndex = model.getEntryCurrentRowIndex(DM_ENTRY);
            DynamicObject dimDyn = (DynamicObject) model.getValue(DM_DIM, currentRowIndex);
            this.showDimValF7(dimDyn, (String) model.getValue(DM_VAL, currentRowIndex));
        }
    }

    private void showDimValF7(DynamicObject dimDyn, String dimVal) {
        String name = dimDyn.getString("name");
        String memberNum = dimDyn.getString("membermodel");
        String dseq = dimDyn.getString("dseq");
        FormShowParameter para = new FormShowParameter();
        // Member models containing bcm_icmembertree open a different F7 form from all others.
        if (!memberNum.contains("bcm_icmembertree")) {
            para.setFormId("bcm_multiplememberf7_adj");
        } else {
            para.setFormId("bcm_mulmemberf7_tem_ic");
        }
        para.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> params = new HashMap<>();
        // The key joins membermodel and dseq; for example, "m" and "2" give "m_2". It serves as
        // the callback action id and as the page-cache key of the old value.
        String key = String.join("_", memberNum, dseq);
        params.put("dimension", dseq);
        params.put("sign", key);
        para.setCustomParams(params);
        para.setCaption(String.format(ResManager.loadKDString("成员选择 - %s", "AccountMemberDimMapPlugin_0", "fi-bcm-formplugin", new Object[0]), name));
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        para.setCloseCallBack(closeCallBack);

        // 把先前的选择值给带过去，方便回显到F7
        IFormView view = this.getView();
        IPageCache pageCache = view.getService(IPageCache.class);
        String modelId = pageCache.get("KEY_MODEL_ID");
        if (StringUtils.isEmpty(modelId)) {
            // The model id is cached only when absent, so the F7 form can read it.
            pageCache.put("KEY_MODEL_ID", String.valueOf(this.getModelId()));
        }
        if (!StringUtils.isEmpty(dimVal)) {
            pageCache.put(key, dimVal);
        } else {
            // A null is stored rather than leaving an older value from an earlier selection under
            // the same key.
            pageCache.put(key, null);
        }
        view.showForm(para);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String key = evt.getActionId();
        // Only action ids beginning with "bcm_" are handled, which means only keys whose
        // membermodel starts that way.
        if (key.startsWith("bcm_")) {
            Object returnData = evt.getReturnData();
            if (returnData != null) {
                String modelNum = MemberReader.findModelNumberById(getModelId());
                IDataModel model = this.getModel();
                // The result goes to the entry's current row, the same index clickHelper read when
                // opening the F7.
                int currentRowIndex = model.getEntryCurrentRowIndex(DM_ENTRY);
                String entityName = ((DynamicObject) model.getEntryRowEntity(DM_ENTRY, currentRowIndex).get(DM_DIM))
                    .getString("membermodel");
                // 返回成员字段由前台选择的维度确定
                DynamicObjectCollection doc = (DynamicObjectCollection) evt.getReturnData();
                StringBuilder sb = new StringBuilder();
                List<Map<String, String>> list = new ArrayList<>(doc.size());
                // 存id
                for (DynamicObject dynamicObject : doc) {
                    Map<String, String> map = new HashMap<>();
                    // Result columns are read by position: 2 number, 3 name, 4 id, 5 scope, 6
                    // parent id.
                    Long id = LongUtil.toLong(dynamicObject.get(4));
                    String pId = dynamicObject.get(6).toString();
                    // 若是第一层成员,且为共享节点，取他的被复制成员id
                    if (StringUtils.isBlank(pId) || "0".equals(pId)) {
                        IDNumberTreeNode memNode = MemberReader.findMemberById(modelNum, entityName, id);
                        // A member not found in the cache, or not shared, keeps the returned id.
                        if (memNode != IDNumberTreeNode.NotFoundTreeNode
                            && memNode.getStorageType() == StorageTypeEnum.SHARE) {
                            id = memNode.getCopyfromId();
                        }
                    }
                    map.put("id", id.toString());
                    map.put("pid", pId);
                    map.put("scope", dynamicObject.get(5).toString());
                    map.put("number", dynamicObject.get(2).toString());
                    map.put("name", dynamicObject.get(3).toString());
                    buildPageViewShowName(sb, map);
                    list.add(map);
                }
                // An empty selection clears both fields, because the trimming in the other branch
                // needs at least one appended name.
                if (doc.isEmpty()) {
                    model.setValue(DM_VAL_STR, null, currentRowIndex);
                    model.setValue(DM_VAL, null, currentRowIndex);
                } else {
                    model.setValue(DM_VAL_STR, sb.substring(0, sb.length() - 1), currentRowIndex);
                    model.setValue(DM_VAL, SerializationUtils.toJsonString(list), currentRowIndex);
                }
            }
        }
    }

    private void buildPageViewShowName(StringBuilder sb, Map<String, String> map) {
        String name = map.get("name");
        // scope is parsed as an int, so it must be numeric text.
        int val = Integer.parseInt(map.get("scope"));
        // A VALUE_10 scope shows only the name; any other scope appends the localized joining word
        // and the range name. For example, members A (VALUE_10) and B (another range) give "A,"
        // then "B", the word, the range name and ",", before the caller trims the last comma.
        if (RangeEnum.getRangeByVal(val) == RangeEnum.VALUE_10) {
            sb.append(name).append(',');
        } else {
            sb.append(name).append(ResManager.loadKDString("的", "AccountMemberDimMapPlugin_1", "fi-bcm-formplugin", new Object[0]))
                .append(RangeEnum.getRangeByVal(val).getName()).append(',');
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        // Every operation, not only save, reruns doLoad(false): it adds missing rows, renumbers
        // and refreshes the grid without rebuilding text from JSON.
        this.doLoad(false);
        OperationResult operationResult = args.getOperationResult();
        // Both the validation result and the operation result must succeed before the cache is
        // cleared.
        boolean issuccess = operationResult.getValidateResult().isSuccess() && operationResult.isSuccess();
        if ("save".equals(operateKey) && issuccess) {
            // 清除科目与维度成员映射的缓存
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            long modelId = getModelId();
            for (Object successPkId : successPkIds) {
                // Each success primary key is cast to Long, and the cache entry for that member
                // and this model is removed.
                AccountMemberUtil.rmvAccDimValMapGlobalCache((Long)successPkId, modelId);
            }
        }
    }

}
