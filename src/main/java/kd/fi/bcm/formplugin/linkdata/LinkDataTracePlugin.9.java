package kd.fi.bcm.formplugin.linkdata;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.linkdatatrace.DataTraceNode;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Header;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.model.HeadObject;
import org.apache.commons.lang.StringUtils;

public class LinkDataTracePlugin extends AbstractTemplateBasePlugin implements DynamicPage, TreeNodeClickListener {

    private List<List<DataTraceNode>> openOnIRpt(DataTraceNode entityNode, String currency, IDNumberTreeNode processNode) {
        List<List<DataTraceNode>> res = new ArrayList<>(10);
        String modelNum = MemberReader.findModelNumberById(getModelId());

        IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(modelNum, entityNode.getCurrency());
        DataTraceNode currencyTraceNode = getDataTraceNode(currencyNode);
        // When the record's currency differs from the queried one, two paths are traced: ERAdj and
        // EIRpt, both in the entity's own currency. A leaf entity in the queried currency yields
        // an empty list.
        if (!currency.equals(entityNode.getCurrency())) {//if record currency and query currency are different
            res.add(Lists.newArrayList(entityNode, getDataTraceNode(MemberReader.findProcessMemberByNum(modelNum, "ERAdj")), currencyTraceNode));
            res.add(Lists.newArrayList(entityNode, getDataTraceNode(MemberReader.findProcessMemberByNum(modelNum, "EIRpt")), currencyTraceNode));
        } else if (!entityNode.isLeaf()) {//if has children
            return openOnEIRpt(entityNode, currency, processNode);
        }
        return res;
    }

    private void addRowAndColFilter(Sheet sheet, Map<String, Set<String>> listMap) {
        List<HeadObject> headObjects = new ArrayList<>(sheet.getColHeader().getObjects());
        headObjects.addAll(sheet.getRowHeader().getObjects());
        // Column headers are read before row headers, and null header objects are skipped. The
        // sets remove duplicate members shared by both axes.
        headObjects.forEach(headObject -> {
            if (headObject != null) {
                headObject.getAllMemberMap().forEach((key, val) -> {
                    listMap.putIfAbsent(key, new HashSet<>(10));
                    String number = val.getOrDefault("number", "").toString();
                    if (key.equals(SysDimensionEnum.Process.getNumber())) {
                        // The filter holds the mapped process number (EIRpt becomes IRpt, ERAdj
                        // becomes RAdj), the same form that updateCellValues uses for its lookup
                        // keys.
                        number = switchProcess(number);
                    }
                    listMap.get(key).add(number);
                    //组织为主体穿透时 需要添加拼接key
                    if (key.equals(DimEntityNumEnum.ENTITY.getNumber()) && !Objects.isNull(val.get("parentNum"))&&StringUtils.isNotEmpty(val.get("parentNum").toString())) {
                        // Entity members with a non-empty parentNum are also added as
                        // "parent_number", e.g. parent "A" and member "B" add both "B" and "A_B".
                        // Relation-process rows are stored under that composite form.
                        listMap.get(key).add(val.get("parentNum").toString()+"_"+val.get("number").toString());
                    }
                });
            }
        });
    }

    private void addPageFilter(SelectCommandInfo queryInfo) {
        Map<String, JSONObject> pageMemberMap = getPageAndHideDimMap();

        for (Map.Entry<String, JSONObject> entry : pageMemberMap.entrySet()) {
            String entityNumber = MemberReader.getEntityNumberByDim(MemberReader.findModelNumberById(getModelId()), entry.getKey());
            String f7Key = sugarF7Key(entityNumber, entry.getKey());
            // Page or hidden dimensions with no matching F7 field on this form, or with no member
            // selected, add no filter. Those dimensions are then left unrestricted.
            if (getModel().getDataEntityType().getProperties().containsKey(f7Key)) {
                Object value = getModel().getValue(f7Key);
                if (value instanceof DynamicObject) {
                    String memNum = ((DynamicObject) value).getString("number");
                    if (entry.getKey().equals(SysDimensionEnum.Process.getNumber())) {
                        memNum = switchProcess(memNum);//if ir,era, switch
                    }
                    queryInfo.addFilter(entry.getKey(), new String[]{memNum});// add page filter.
                }
            }
        }
    }

    private void addPageFilter(SQLBuilder queryInfo) {
        Map<String, JSONObject> pageMemberMap = getPageAndHideDimMap();

        for (Map.Entry<String, JSONObject> entry : pageMemberMap.entrySet()) {
            String entityNumber = MemberReader.getEntityNumberByDim(MemberReader.findModelNumberById(getModelId()), entry.getKey());
            String f7Key = sugarF7Key(entityNumber, entry.getKey());
            if (getModel().getDataEntityType().getProperties().containsKey(f7Key)) {
                Object value = getModel().getValue(f7Key);
                if (value instanceof DynamicObject) {
                    String memNum = ((DynamicObject) value).getString("number");
                    if (entry.getKey().equals(SysDimensionEnum.Process.getNumber())) {
                        memNum = switchProcess(memNum);//if ir,era, switch
                    }
                    queryInfo.addFilter(entry.getKey(), new String[]{memNum});// add page filter.
                }
            }
        }
    }

    /**
     * get process number corresponding to next level
     */
    private String switchProcess(String process) {
        // The mapping is cached per thread under a key built from the process number. Numbers
        // other than EIRpt and ERAdj are returned unchanged.
        return (String) ThreadCache.get("switchProcess" + process, () -> {
            String res = process;
            if ("EIRpt".equals(process)) {
                res = "IRpt";
            } else if ("ERAdj".equals(process)) {
                res = "RAdj";
            }
            return res;
        });
    }

    /**
     * event click
     *
     * @param evt click event
     */
    @Override
    public void click(EventObject evt) {
        String itemKey = ((Button) evt.getSource()).getKey();
        switch (itemKey) {
            case "show_more":
                this.getView().setVisible(true, "morefieldsetpanel" ,"show_less");
                this.getView().setVisible(false, "show_more");
                break;
            case "show_less":
                this.getView().setVisible(false,  "morefieldsetpanel","show_less");
                this.getView().setVisible(true, "show_more");
                break;
            case "btn_addscheme":
                openSchemeView(true);
                break;
            case "btn_editscheme":
                openSchemeView(false);
                break;
            case "btn_setdefault":
                setDefaultScheme();
                // The tree is rebuilt after these actions even when the action stops early with a
                // tip, so the tree can differ from the stored schemes.
                initLeftTree();
                break;
            case "btn_up":
            case "btn_down":
                changeSchemeSeq(itemKey);
                initLeftTree();
                break;
            case "btn_delscheme":
                delScheme();
                initLeftTree();
                break;
            default:
                break;
        }
    }

    /**
     * 方案上下移动
     * @param action
     */
    private void changeSchemeSeq(String action){
        String selectNodeId = getPageCache().get("treeFocusNodeId");
        if (StringUtils.isEmpty(selectNodeId)) {
            getView().showTipNotification(ResManager.loadKDString("请选择方案后再操作。", "LinkDataTracePlugin_9", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        // The cached order list reflects the tree as it was when last built, and the preset scheme
        // comes first.
        LinkedList<String> nodeSeqList = (LinkedList<String>) ObjectSerialUtil.deSerializedBytes(getView().getPageCache().get("schemeSortCache"));
        TreeView leftTree = getView().getControl("schemetree");
        int indexOfSelect = -1;
        for(int i = 0; i < nodeSeqList.size();i++){
            if(selectNodeId.equals(nodeSeqList.get(i))){
                indexOfSelect = i;
                break;
            }
        }

        String exchangeNodeId = "";
        if("btn_up".equals(action)){
            // Index 0 holds the preset scheme and cannot move. Index 1 cannot move up because that
            // would put it above the preset scheme. A node missing from the list (-1) is also
            // rejected here.
            if(indexOfSelect <= 1){
                getView().showTipNotification(ResManager.loadKDString("预置方案或者第二行无法上移。", "LinkDataTracePlugin_11", "fi-bcm-formplugin", new Object[0]));
                return;
            }else {
                exchangeNodeId = nodeSeqList.get(indexOfSelect - 1);
            }
        }else if("btn_down".equals(action)){
            // The preset scheme and the last row cannot move down.
            if(indexOfSelect == 0 || indexOfSelect == nodeSeqList.size() - 1){
                getView().showTipNotification(ResManager.loadKDString("预置方案或者最后一行无法下移。", "LinkDataTracePlugin_12", "fi-bcm-formplugin", new Object[0]));
                return;
            }else {
                exchangeNodeId = nodeSeqList.get(indexOfSelect + 1);
            }
        }

        DynamicObject[] schemes = BusinessDataServiceHelper.load("bcm_datatracescheme", "id,seqnum", new QFilter[]{new QFilter("id", "in", Arrays.asList(LongUtil.toLong(selectNodeId), LongUtil.toLong(exchangeNodeId)))});
        // If fewer than two records load, one of them was deleted after the tree was built.
        // Because the swap below is symmetric, the order in which the two records load does not
        // matter.
        if(schemes.length != 2){
            getView().showTipNotification(ResManager.loadKDString("方案列表已被发生变化，请刷新后重试。", "LinkDataTracePlugin_13", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        int tempSeq = schemes[0].getInt("seqnum");
        schemes[0].set("seqnum", schemes[1].get("seqnum"));
        schemes[1].set("seqnum", tempSeq);
        // Only the two seqnum values are exchanged; no other scheme is renumbered.
        SaveServiceHelper.save(schemes);
    }

    /**
     * 删除方案
     */
    private void delScheme(){
        String selectNodeId = getPageCache().get("treeFocusNodeId");
        if (StringUtils.isEmpty(selectNodeId)) {
            getView().showTipNotification(ResManager.loadKDString("请选择方案后再操作。", "LinkDataTracePlugin_9", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        DynamicObject query = QueryServiceHelper.queryOne("bcm_datatracescheme", "number,isdefault,creator", new QFBuilder("id","=",LongUtil.toLong(selectNodeId)).toArray());
        // A scheme that has already been deleted is ignored without a message.
        if(query == null){
            return;
        }
        if("preScheme".equals(query.getString("number"))){
            getView().showTipNotification(ResManager.loadKDString("预置方案不能删除。", "LinkDataTracePlugin_10", "fi-bcm-formplugin", new Object[0]));
            return;
        }else if(query.getBoolean("isdefault")){
            getView().showTipNotification(ResManager.loadKDString("默认方案不能删除。", "LinkDataTracePlugin_14", "fi-bcm-formplugin", new Object[0]));
            return;
        }else if(RequestContext.get().getCurrUserId() != query.getLong("creator")&&!isCurModelAdmin(getModelId())){
            getView().showTipNotification(ResManager.loadKDString("仅创建人与体系管理员支持删除自定义方案。", "LinkDataTracePlugin_18", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        DeleteServiceHelper.delete(BusinessDataServiceHelper.newDynamicObject("bcm_datatracescheme").getDataEntityType(), new Object[]{selectNodeId});
    }

    /**
     * 设置默认方案
     */
    private void setDefaultScheme(){
        String selectNodeId = getPageCache().get("treeFocusNodeId");
        if (StringUtils.isEmpty(selectNodeId)) {
            getView().showTipNotification(ResManager.loadKDString("请选择方案后再操作。", "LinkDataTracePlugin_9", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // Only model administrators can change the default scheme.
        if (!isCurModelAdmin(getModelId())) {
            getView().showTipNotification(ResManager.loadKDString("仅管理员可以操作，请联系体系管理员。", "LinkDataTracePlugin_17", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        DynamicObject newDyn = BusinessDataServiceHelper.loadSingle(selectNodeId, "bcm_datatracescheme");
        // A non-preset scheme that is already the default is left alone. The preset scheme always
        // gets through, so choosing it clears the current non-preset default.
        if(newDyn.getBoolean("isdefault") && !"preScheme".equals(newDyn.getString("number"))){
            return;
        }
        newDyn.set("isdefault", true);
        // The preset scheme is excluded, so this finds only a non-preset default. Its flag is
        // cleared and saved together with the new default, which leaves at most one non-preset
        // default.
        DynamicObject oldDyn = BusinessDataServiceHelper.loadSingleFromCache("bcm_datatracescheme", new QFilter[]{
                new QFilter("model", "=", getModelId()),
                new QFilter("isdefault", "=", true),
                new QFilter("number", "!=", "preScheme")
        });
        if(oldDyn != null) {
            oldDyn.set("isdefault", false);
            SaveServiceHelper.save(new DynamicObject[]{newDyn,oldDyn});
        }else {
            SaveServiceHelper.save(new DynamicObject[]{newDyn});
        }
    }

    /**
     * open edit page
     *
     * @param isNew is new maker
     */
    private void openSchemeView(boolean isNew) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_datatraceschemeedit");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        if(!isNew){
            // In edit mode the focused scheme id is passed on. A new scheme leaves this parameter
            // unset.
            formShowParameter.setCustomParam("bcm_datatracescheme", getPageCache().get("treeFocusNodeId"));
        }
        CloseCallBack ccb = new CloseCallBack(this,"openScheme");
        formShowParameter.setCloseCallBack(ccb);
        getView().showForm(formShowParameter);
    }

    /**
     * 树节点点击事件
     * @param evt
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String selectedNodeId = (String) evt.getNodeId();
        // The scheme buttons read this focused id, so it must be stored before the page refreshes.
        getPageCache().put("treeFocusNodeId", selectedNodeId);
        refreshPage();
    }

    /**
     * Update the values in the grid and set hyperlinks on the cells
     *
     * @param result  Data map, key: dimension key, value: this key to get the amount
     * @param sheet   sheet
     */
    public List<Map<String, Object>> updateCellValues(Map<String, Object> result, Sheet sheet, int beginRow, int endRow, boolean isFMoney) {
        List<Map<String, Object>> cellValues = new ArrayList<>(16);
        List<Map<String, Object>> hyperCells = new ArrayList<>(10);//hyper cell
        Header rowHeader = sheet.getRowHeader();
        Header colHeader = sheet.getColHeader();
        List<String> rowDimNums = rowHeader.getDimNums();
        int rowDimSize = rowDimNums.size();
        List<String> colDimNums = colHeader.getDimNums();
        int maxColCount = sheet.getMaxColHeaderSize();

        boolean showDataSourceTag = isShowDataSourceTag();
        beginRow = Math.max(beginRow, 0);// guard against a negative beginRow
        for (int j = beginRow; j <= endRow; j++) {
            HeadObject rowHeadObj = rowHeader.get(j, false);
            // Column indexes below rowDimSize hold the row-header members, so data columns start
            // at rowDimSize. The row range is inclusive at both ends.
            for (int i = rowDimSize; i < maxColCount; i++) {
                HeadObject colHeadObj = colHeader.get(i, false);
                Object value = null;
                Map<String, String> dimMemMap = new LinkedHashMap<>(10);
                if (rowHeadObj != null && colHeadObj != null) {
                    String parent = "";
                    for (String rowDim : rowDimNums) {
                        Map<String, Object> res = (Map) rowHeadObj.getAllMemberMap().get(rowDim);
                        dimMemMap.put(rowDim, (String) res.get("number"));
                        if(DimEntityNumEnum.ENTITY.getNumber().equals(rowDim)){
                            // When the entity dimension sits on both axes, the column's parentNum
                            // overwrites the row's, because columns are read second.
                            parent = res.get("parentNum") == null ? "" : (String) res.get("parentNum");
                        }
                    }
                    for (String colDim : colDimNums) {
                        Map<String, Object> res = (Map) colHeadObj.getAllMemberMap().get(colDim);
                        dimMemMap.put(colDim, (String) res.get("number"));
                        if(DimEntityNumEnum.ENTITY.getNumber().equals(colDim)){
                            parent = res.get("parentNum") == null ? "" : (String) res.get("parentNum");
                        }
                    }
                    // The relation-process check uses the process number before switchProcess maps
                    // it. Relation-process amounts are keyed by "parent_entity", which matches the
                    // composite filter keys built in addRowAndColFilter.
                    if(OrgRelaProcessMembPool.isRelaProcess(dimMemMap.get(DimEntityNumEnum.PROCESS.getNumber()))){
                        String entity = dimMemMap.get(DimEntityNumEnum.ENTITY.getNumber());
                        if(StringUtils.isNotEmpty(parent)) {
                            entity = parent + "_" + entity;
                            dimMemMap.put(DimEntityNumEnum.ENTITY.getNumber(), entity);
                        }
                    }
                    // Replacing the value of an existing key keeps its place in the LinkedHashMap,
                    // so the process keeps its position in the key.
                    dimMemMap.put(DimEntityNumEnum.PROCESS.getNumber(), switchProcess(dimMemMap.get(DimEntityNumEnum.PROCESS.getNumber())));
                    //get value
                    String key = String.join("|", dimMemMap.values());
                    value = result.get(key);
                }
                if (value != null) {
                    cellValues.add(SpreadEasyInvoker.packedUpdateCellMap(j, i, value));
                    if (isFMoney && !showDataSourceTag && pageDimIsLeaf()) {//set link only when data source tags are hidden and the page member is leaf
                        addHyperCell(j, i, dimMemMap, hyperCells);
                    }
                }
                // if there is no value, clear the previous cell value
                if (!isFMoney && value == null ) {
                    cellValues.add(SpreadEasyInvoker.packedUpdateCellMap(j, i, value));
                }
                if (isFMoney) {
                    // The cell is created only when there is a value to write. A null value
                    // removes an existing cell from its row instead of leaving an empty cell
                    // behind.
                    Cell cell = sheet.getCell(j, i, value != null);
                    if (cell != null) {
                        cell.setValue(value);
                        if (value == null) {
                            List<Cell> row = sheet.getRow(j);
                            row.set(row.indexOf(cell), null);
                        } else {
                            // Values loaded from the query are not marked as user edits.
                            cell.setChangeVal(false);
                        }
                    }
                }
            }
        }
        if (!hyperCells.isEmpty()) {
            // Hyperlinks are sent to the client in a single batch, and a click on one is routed to
            // the "openAdjustForm" action.
            new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey()).setHyperLinkCellSimple(hyperCells, "openAdjustForm");
        }
        // Only the value updates are returned. The caller is responsible for pushing them to the
        // spread.
        return cellValues;
    }

}
