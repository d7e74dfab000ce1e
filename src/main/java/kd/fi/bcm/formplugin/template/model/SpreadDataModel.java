/*
 * Keeps a server-side SpreadManager model of a spreadsheet control in step with what the user does
 * in the browser: cell values, formulas, row and column inserts and deletes, and the current
 * selection. Most handlers follow one path: load the model from the plugin or the page cache, let
 * the plugin veto the change through doBeforeNotify, apply it to the first sheet, report it
 * through doAfterNotify, then hand the model back to the plugin for caching. The selection is
 * stored in the page cache under "spread_selector", and the previous one under
 * "last_spread_selector". Client requests naming a plugin method are dispatched to the plugin by
 * reflection.
 */
package kd.fi.bcm.formplugin.template.model;

import com.google.common.collect.ImmutableMap;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.Spread;
import kd.bos.form.spread.SpreadActionAdapter;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.metrics.BcmBizMetricsServiceHelper;
import kd.fi.bcm.common.metrics.BcmMetricsEnum;
import kd.fi.bcm.common.util.BCMStringUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.report.model.TableChangeTracker;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.formplugin.template.util.SpreadDataModelUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.domain.view.event.ISpreadListener;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.MethodUtils;

/**
 * Listener callbacks only reach the host plugin when it implements ISpreadListener,
 * IAfterEventHandle or ISpreadModelSupplier. Without ISpreadModelSupplier, every handler that
 * changes the model ends in a KDBizException.
 */
public class SpreadDataModel extends SpreadActionAdapter {
    @SdkDeprecated
    public SpreadDataModel(AbstractFormPlugin plugin) {
        // The plugin given here is the one used by every later lookup, cache access and reflective
        // call.
        super(plugin);
    }

    /**
     * These four handlers are left empty, so their events do not change the model.
     */
    public void deleteRows(SpreadEvent event) {

    }

    public void deleteColumns(SpreadEvent event) {
    }

    public void addRows(SpreadEvent event) {

    }

    public void addColumns(SpreadEvent event) {

    }

    @SuppressWarnings("unchecked")
    @Override
    public void askExecute(SpreadEvent event) {
        // The base adapter handles the event before the model is changed, and a missing model
        // throws rather than returning.
        super.askExecute(event);
        SpreadManager sm = getSpreadManager(event);
        if (sm == null) return;
        Spread spread = (Spread) event.getSource();
        SpreadPostDataInfo data = spread.getPostDataInfo();
        // Nothing happens when the client sends no invoke parameters. Otherwise the positions are
        // normalised first, because AskExcuteInfo is built from the adjusted parameters.
        if(data.getInvokeParams()!=null && data.getInvokeParams().size()>0){
            adjustExcuteInfo(data.getInvokeParams());
            AskExcuteInfo askExcuteInfo = new AskExcuteInfo(data);
            NotifyEvent notifyEvent = new NotifyEvent(askExcuteInfo, askExcuteInfo.getActionname(),null);
            doBeforeNotify(notifyEvent);
            // A listener that cancels the event leaves both the sheet and the cached model
            // untouched.
            if(notifyEvent.isCancel()) return;
            adjustSheet(askExcuteInfo, sm);
            doAfterNotify(askExcuteInfo,askExcuteInfo.getActionname());
            cacheSpreadModel(sm);
        }

    }

    /**
     * Rewrites the "data" positions of an insertRow or insertCol request in place so that
     * adjustSheet can insert repeatedly at one index.
     */
    private void adjustExcuteInfo(LinkedHashMap<String, Object> param) {
        String method = (String)param.get("method");
        if(SpreadProperties.InsertMethod.INSERTCOL.k().equals(method) || SpreadProperties.InsertMethod.INSERTROW.k().equals(method)){
            // For a list, a run of consecutive indexes such as [4,5,6] becomes [4,4,4], so three
            // inserts happen at 4. A list with a gap, such as [4,6], is left as it is.
            if(param.get("data") instanceof List){//连续的插入位置统一改为在首个位置重复插入
                List<Integer> val = (List<Integer>) param.get("data");
                if(val.size()>1){
                    boolean isContinute = true;
                    for(int i= 1;i<val.size();i++){
                        // The right side is an int, so the left Integer is unboxed and the values
                        // are compared as numbers, not as references.
                        if(val.get(i)!=val.get(i-1)+1){
                            isContinute = false;
                            break;
                        }
                    }
                    if(isContinute){
                        List<Integer> newval = new ArrayList<>(val.size());
                        int insert = val.get(0);
                        for(int i=0;i<val.size();i++){
                            newval.add(insert);
                        }
                        param.put("data", newval);
                    }
                    return;
                }
            }else if(param.get("data") instanceof Map){
                // A map with selectIndex 2 and count 3 becomes the list [2,2,2].
                Map<String,Integer> data = (Map)param.get("data");
                int selectIndex = data.get("selectIndex");
                int oprtCount =  data.get("count");
                List<Integer> newval = new ArrayList<>(oprtCount);
                for(int i=0;i<oprtCount;i++){
                    newval.add(selectIndex);
                }
                param.put("data", newval);
                return;
            }
        }

    }

    @Override
    public void cellIsLocked(SpreadEvent event) {
        // A listener can cancel this redirect event to stop the base locked-cell handling.
        NotifyEvent select4redirect = new NotifyEvent("", EventConstant.ActionName.DOUBLECLICK_CELL_4REDIRECT,((Spread) event.getSource()).getKey());
        doBeforeNotify(select4redirect);
        if(select4redirect.isCancel()){return;}
        super.cellIsLocked(event);
    }

    /**
     * Handles a selection change. Two veto points come before any work, and the stored selector is
     * replaced only after the selection is normalised.
     */
    public void selectedSpread(SpreadEvent event) {
        NotifyEvent cellSelect4big = new NotifyEvent("", EventConstant.ActionName.CELL_SELECT_4BIG,"");
        doBeforeNotify(cellSelect4big);
        if(cellSelect4big.isCancel()){return;}
        SpreadPostDataInfo data = event.getPostData();
        // An empty row or column selection ends the handler before the redirect and select events
        // are sent.
        if(data.getSelRows() == null || data.getSelRows().isEmpty() || data.getSelCols()==null ||data.getSelCols().isEmpty()) return;
        NotifyEvent select4redirect = new NotifyEvent(data, EventConstant.ActionName.CELL_SELECT_4REDIRECT,((Spread) event.getSource()).getKey());
        doBeforeNotify(select4redirect);
        if(select4redirect.isCancel()){return;}
        // Order matters: an initial selector in the cache overrides the posted selection first,
        // and only then is the result sorted and cleaned.
        modifySelectData(data);
        sortSelectData(data);
        // The selector spans from the first to the last entry of the sorted lists. Rows [5,-1,3]
        // become [3,5], giving start row 3 and end row 5.
        SpreadSelector selector = new SpreadSelector(data.getSelRows().get(0), data.getSelCols().get(0), data.getSelRows().get(data.getSelRows().size()-1), data.getSelCols().get(data.getSelCols().size()-1));
        // Only a SpreadBasePlugin can supply the client's view state, so multi-range selections
        // are attached only for that kind of plugin.
        if(SpreadBasePlugin.class.isAssignableFrom(plugin.getClass())){
            SpreadBasePlugin s =  SpreadBasePlugin.class.cast(plugin);
            Map<String,Object> status = (Map<String,Object>) s.getClientViewProxy().getViewState(s.getSpreadKey());
            if(status!=null && status.containsKey("selections")){
                List<Map<String, Integer>> selections = (List<Map<String, Integer>>)status.get("selections");
                selector.setSelections(selections);
            }
        }
        // Copies the current selector to the "last" key before overwriting it, so the previous
        // selection stays available.
        plugin.getPageCache().put("last_spread_selector",  plugin.getPageCache().get("spread_selector"));
        cacheIt(event,"spread_selector", ObjectSerialUtil.toByteSerialized(selector));
        NotifyEvent evtdelcol = new NotifyEvent(data, EventConstant.ActionName.CELL_SELECT,null);
        doBeforeNotify(evtdelcol);
        if(evtdelcol.isCancel()){return;}
        doAfterNotify(data,EventConstant.ActionName.CELL_SELECT);
    }

    /**
     * A selector left under "spread_selector_init" replaces the posted rows and columns with its
     * full inclusive ranges. It is then removed, so it applies to one selection only.
     */
    private void modifySelectData(SpreadPostDataInfo data) {
        String selectorSerial = plugin.getPageCache().get("spread_selector_init");
        if(StringUtils.isNotEmpty(selectorSerial)){
            SpreadSelector selector = (SpreadSelector)ObjectSerialUtil.deSerializedBytes(selectorSerial);
            List<Integer> selRows = new ArrayList<>(10);
            List<Integer> selCols = new ArrayList<>(10);
            for(int r= selector.getStartRow();r<= selector.getEndRow();r++){
                selRows.add(r);
            }
            for(int c= selector.getStartCol();c<= selector.getEndCol();c++){
                selCols.add(c);
            }
            data.setSelCols(selCols);
            data.setSelRows(selRows);
            plugin.getPageCache().remove("spread_selector_init");
        }
    }

    /**
     * Sorts both lists in ascending order, then drops the first -1 entry. The int index makes
     * remove work by position, not by value.
     */
    private void sortSelectData(SpreadPostDataInfo data) {
        data.getSelRows().sort(sortSmallTobig());
        data.getSelCols().sort(sortSmallTobig());
        int rowindex = data.getSelRows().indexOf(-1);
        int colindex = data.getSelCols().indexOf(-1);
        if(rowindex!=-1){
            data.getSelRows().remove(rowindex);
        }
        if(colindex!=-1){
            data.getSelCols().remove(colindex);
        }
    }

    /**
     * Applies a batch of cell values. The elapsed milliseconds are reported to the metrics service
     * at the end, even when the batch is cancelled.
     */
    public void updateCellValue(SpreadEvent event) {
        long start = System.currentTimeMillis();
        NotifyEvent updateValue4big = new NotifyEvent("", EventConstant.ActionName.UPDATE_VALUE_4BIG,event);
        doBeforeNotify(updateValue4big);
        if(updateValue4big.isCancel()){return;}
        SpreadManager sm = getSpreadManager(event);
        if (sm == null) return;
        Spread spread = (Spread) event.getSource();
        SpreadPostDataInfo data = spread.getPostDataInfo();
        if (data == null) {
            data = event.getPostData();
        }
        if (data.getValues() != null) {
            // String values are trimmed in place before any listener sees them, so validation and
            // storage both use the trimmed text.
            data.getValues().forEach(v -> {
                if(v.get("v") instanceof String) {
                    v.put("v", BCMStringUtil.trim(v.get("v").toString()));
                }
            });
            Sheet sheet = sm.getBook().getSheet(0);
            NotifyEvent mulevt = new NotifyEvent(sm, EventConstant.ActionName.UPDATE_MULVALUE,data);
            // The batch event is only sent when there are values. An empty list still goes on to
            // the after-event handling and caching.
            if(!data.getValues().isEmpty()){
                doBeforeNotify(mulevt);
            }

            if(!mulevt.isCancel()){
                for (LinkedHashMap<String, Object> e : data.getValues()) {
                    Object val = e.get("v");
                    // Values of any other type, such as maps or booleans, are skipped without
                    // notice.
                    if (val instanceof Number || val instanceof String || val instanceof Character || val == null) {
                        Integer r = (Integer) e.get("r");
                        Integer c = (Integer) e.get("c");
                        Cell cell = sheet.getCell(r,c);
                        val = SpreadDataModelUtil.dealValue(val);
                        NotifyEvent evt = new NotifyEvent(cell, EventConstant.ActionName.UPDATE_VALUE, val);
                        doBeforeNotify(evt);
                        // Cancelling one cell skips only that cell. A non-null check parameter
                        // from the listener replaces the value that is stored.
                        if(evt.isCancel()){continue;}
                        if(evt.getCheckParam()!=null){
                            val = evt.getCheckParam();
                        }
                        // The after-event fires only when setValue returns true.
                        if (cell.setValue(val)) {
                            doAfterNotify(cell,EventConstant.ActionName.UPDATE_VALUE);
                        }
                    }
                }
                doAfterNotify(data,EventConstant.ActionName.UPDATE_MULVALUE);
            }
            // Runs even when the batch event was cancelled, and the model is re-cached in either
            // case.
            doAfterEventHandle(EventConstant.ActionName.UPDATE_VALUE);//修改单元格

            cacheSpreadModel(sm);
        }
        //data保存打点
        long cost = System.currentTimeMillis() - start;
        BcmBizMetricsServiceHelper.bizMetrics(BcmMetricsEnum.REPORT_DATA_INPUT,
                ImmutableMap.of("modelId", String.valueOf(data.getValues())), cost);
    }

    private void doBeforeNotify(NotifyEvent evt){
        if(ISpreadListener.class.isAssignableFrom(plugin.getClass())){
            ISpreadListener s =  ISpreadListener.class.cast(plugin);
            s.doBeforeNotify(evt);
        }
    }

    private void doAfterNotify(Object source,EventConstant.ActionName actionName){
        if(ISpreadListener.class.isAssignableFrom(plugin.getClass())){
            ISpreadListener s =  ISpreadListener.class.cast(plugin);
            s.doAfterNotify(new NotifyEvent(source, actionName));
        }
    }
    private void doAfterEventHandle(EventConstant.ActionName actionName){
        if(IAfterEventHandle.class.isAssignableFrom(plugin.getClass())){
            IAfterEventHandle s =  IAfterEventHandle.class.cast(plugin);
            s.afterSpreadEventHandle(actionName);
        }
    }

    @SuppressWarnings("unchecked")
    public void updateFormula(SpreadEvent event) {
        SpreadManager sm = getSpreadManager(event);
        if (sm == null) return;
        Spread spread = (Spread) event.getSource();
        SpreadPostDataInfo data = spread.getPostDataInfo();
        if (data.getInvokeParams() != null && data.getInvokeParams().get("formulas") != null) {
            List formulas = (List) data.getInvokeParams().get("formulas");
            if (!formulas.isEmpty()) {
                NotifyEvent mulevt = new NotifyEvent(sm, EventConstant.ActionName.UPDATE_MULFORMULA,formulas);
                doBeforeNotify(mulevt);
                if(mulevt.isCancel()){return;}
                Sheet sheet = sm.getBook().getSheet(0);
                formulas.forEach(formula -> {
                    LinkedHashMap<String, Object> item = (LinkedHashMap<String, Object>) formula;
                    Cell cell = sheet.getCell((int) item.get("r"), (int) item.get("c"));
                    String val = (String) item.get("f");
                    NotifyEvent evt = new NotifyEvent(cell, EventConstant.ActionName.UPDATE_FORMULA, val);
                    doBeforeNotify(evt);
                    // Inside the lambda, return skips only the cancelled cell, as continue would
                    // in a loop, and the rest are still applied.
                    if(evt.isCancel()){return;}
                    cell.setFormula(val);
                    doAfterNotify(cell,EventConstant.ActionName.UPDATE_FORMULA);

                });
                doAfterNotify(formulas,EventConstant.ActionName.UPDATE_MULFORMULA);
                cacheSpreadModel(sm);
            }
        }
    }

    public void showCellDimInfo(SpreadEvent event) {

    }

    public void insertRangeRow(SpreadEvent event) {
        SpreadManager sm = getSpreadManager(event);
        if (sm == null) return;
        Spread spread = (Spread) event.getSource();
        SpreadPostDataInfo data = spread.getPostDataInfo();
        // Row inserts within a range are bounded by the start and end columns. The column handlers
        // below use row bounds instead.
        SpreadDataModel.insertRangeRows(sm.getBook().getSheet(0), data.getStartCol(), data.getEndCol(), data.getSelcIndex(), data.getOprtCount());
        cacheSpreadModel(sm);
    }

    public void insertRangeCols(SpreadEvent event) {
        SpreadManager sm = getSpreadManager(event);
        if (sm == null) return;
        Spread spread = (Spread) event.getSource();
        SpreadPostDataInfo data = spread.getPostDataInfo();
        SpreadDataModel.insertRangeCols(sm.getBook().getSheet(0), data.getStartRow(), data.getEndRow(), data.getSelcIndex(), data.getOprtCount());
        cacheSpreadModel(sm);
    }

    public void delRangeRow(SpreadEvent event) {
        SpreadManager sm = getSpreadManager(event);
        if (sm == null) return;
        Spread spread = (Spread) event.getSource();
        SpreadPostDataInfo data = spread.getPostDataInfo();
        SpreadDataModel.delRangeRows(sm.getBook().getSheet(0), data.getStartCol(), data.getEndCol(), data.getSelcIndex(), data.getOprtCount());
        cacheSpreadModel(sm);
    }

    public void delRangeCols(SpreadEvent event) {
        SpreadManager sm = getSpreadManager(event);
        if (sm == null) return;
        Spread spread = (Spread) event.getSource();
        SpreadPostDataInfo data = spread.getPostDataInfo();
        SpreadDataModel.delRangeCols(sm.getBook().getSheet(0), data.getStartRow(), data.getEndRow(), data.getSelcIndex(), data.getOprtCount());
        cacheSpreadModel(sm);
    }

    /**
     * These static helpers pass their arguments straight to the matching Sheet range methods.
     */
    public static void insertRangeRows(Sheet sheet, int fromColIdx, int toColIdx, int selcRowindex, int rowCount) {
        sheet.insertRangeRows(fromColIdx, toColIdx, selcRowindex, rowCount);
    }

    public static void insertRangeCols(Sheet sheet, int fromRowIdx, int toRowIdx, int selcColindex, int colCount) {
        sheet.insertRangeCols(fromRowIdx, toRowIdx, selcColindex, colCount);
    }

    public static void delRangeRows(Sheet sheet, int fromColIdx, int toColIdx, int selcRowindex, int rowCount) {
        sheet.delRangeRows(fromColIdx, toColIdx, selcRowindex, rowCount);
    }

    public static void delRangeCols(Sheet sheet, int fromRowIdx, int toRowIdx, int selcColindex, int colCount) {
        sheet.delRangeCols(fromRowIdx, toRowIdx, selcColindex, colCount);
    }

    /**
     * 从插件或页面缓存获取 spreadManager
     *
     * @return SpreadManager
     */
    private SpreadManager getSpreadManager(SpreadEvent event) {
        SpreadManager sm = null;
        if (ISpreadModelSupplier.class.isAssignableFrom(plugin.getClass())) {
            ISpreadModelSupplier s = ISpreadModelSupplier.class.cast(plugin);
            sm = s.getSpreadModel();
        }
        if (sm != null) return sm;

        IPageCache pageCache = plugin.getPageCache();
        String serial = pageCache.get("KEY_SPREAD_MODEL");
        if (serial != null) {
            sm = JsonSerializerUtil.toSpreadManager(serial);
        }
        if (sm == null) {
            throw new RuntimeException(ResManager.loadKDString("找不到spread模型序列。", "SpreadDataModel_0", "fi-bcm-formplugin"));
        }
        return sm;
    }

    private TableChangeTracker getTableChange() {
        // Returns a new tracker on each call, with no state shared between calls.
        return new TableChangeTracker();
    }

    /**
     * The event argument is not read; only the key and the serialized value reach the page cache.
     */
    private void cacheIt(SpreadEvent event,String cacheKey, String serial) {
        IPageCache pageCache = plugin.getPageCache();
        pageCache.put(cacheKey, serial);
    }

    /**
     * Unlike getSpreadManager, writes never fall back to the page cache. They go only through the
     * plugin, and otherwise a KDBizException is thrown.
     */
    private void cacheSpreadModel(SpreadManager sm) {
        if (ISpreadModelSupplier.class.isAssignableFrom(plugin.getClass())) {
            ISpreadModelSupplier s = ISpreadModelSupplier.class.cast(plugin);
            s.cacheSpreadModel(sm);
        } else {
            throw new KDBizException("not implement interface's method[cacheSpreadModel] ");
        }
    }

    /**
    * @Description: 从小到大排序
    * @return: java.util.Comparator<java.lang.Integer>
    */
    private Comparator<Integer> sortSmallTobig() {
        return new Comparator<Integer>() {
            @Override
            public int compare(Integer x, Integer y) {
                return Integer.compare(x, y);
            }
        };
    }


    /**
     * Applies a structural change to the first sheet by the method name: single positions first,
     * then each batch entry repeated getSize() times at the same position. An unknown method name
     * changes nothing.
     */
    public static void adjustSheet(AskExcuteInfo excuteinfo, SpreadManager sm) {
        Sheet sheet = sm.getBook().getSheet(0);
        switch (excuteinfo.getMethod().getMethod()){
            case "deleteCol":
                excuteinfo.getOperationdata().forEach(e-> sheet.delColumn(e));
                // Deleting size times at one index removes a contiguous block, because each delete
                // shifts the following columns left.
                excuteinfo.getBatchOperationData().forEach(e->{for(int i =0;i<e.getSize();i++){sheet.delColumn(e.getOprtPosition());}});
                break;
            case "insertCol":
                excuteinfo.getOperationdata().forEach(e-> {
                    // isRev decides the side: true inserts to the right of the position, false
                    // uses insertColumn at the position.
                    if(excuteinfo.isRev()){
                        sheet.insertColumnToRight(e);
                    }else{
                        sheet.insertColumn(e);
                    }
                });
                excuteinfo.getBatchOperationData().forEach(e->{
                    for(int i =0;i<e.getSize();i++){
                        if(excuteinfo.isRev()){
                            sheet.insertColumnToRight(e.getOprtPosition());
                        }else{
                            sheet.insertColumn(e.getOprtPosition());
                        }
                    }
                });
                break;
            case "deleteRow":
                excuteinfo.getOperationdata().forEach(e-> sheet.delRow(e));
                excuteinfo.getBatchOperationData().forEach(e->{for(int i =0;i<e.getSize();i++){sheet.delRow(e.getOprtPosition());}});
                break;
            case "insertRow":
                excuteinfo.getOperationdata().forEach(e-> {
                    // Same choice for rows: true inserts below the position, false uses insertRow.
                    if(excuteinfo.isRev()){
                        sheet.insertRowToBottom(e);
                    }else{
                        sheet.insertRow(e);
                    }
                });
                excuteinfo.getBatchOperationData().forEach(e->{
                    for(int i =0;i<e.getSize();i++){
                        if(excuteinfo.isRev()){
                            sheet.insertRowToBottom(e.getOprtPosition());
                        }else{
                            sheet.insertRow(e.getOprtPosition());
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Builds LookUpDataArgs from "lookupInfo", then calls the plugin's spreadF7LookUpData by
     * reflection. No invoke parameters means no call.
     */
    public void getLookupData(SpreadEvent event) {
        if (event.getPostData().getInvokeParams() != null) {
            // Casting to int unboxes the values, so a missing r or c fails here with an exception.
            int r = (int) event.getPostData().getInvokeParams().get("r");
            int c = (int) event.getPostData().getInvokeParams().get("c");
            Map<String, Object> lookupDataInfo = (Map<String, Object>) event.getPostData().getInvokeParams().get("lookupInfo");
            LookUpDataArgs bean = new LookUpDataArgs();
            populate(bean, lookupDataInfo);
            // r and c are set after populate, so they win over any same-named entries in
            // lookupInfo.
            bean.setR(r);
            bean.setC(c);
            invokePluginMethod("spreadF7LookUpData", bean);
        }
    }

    /**
     * 将 Map 中的值填充到对象属性
     */
    private void populate(Object populateBean, Map<String, ? extends Object> values) {
        try {
            // BeanUtils copies map entries onto matching bean properties, and reflection failures
            // become a KDBizException.
            BeanUtils.populate(populateBean, values);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new KDBizException("convert exception:" + e);
        }
    }

    private void invokePluginMethod(String methodName, Object params) {
        try {
            // MethodUtils chooses a public plugin method whose parameter type accepts the
            // argument.
            MethodUtils.invokeMethod(plugin, methodName, params);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            handleException(e);
        }
    }

    /**
     * 基于控件通信 客户端调用服务端的服务
     *
     * @param event SpreadEvent
     */
    public void invokePluginMethod(SpreadEvent event) {
        String methodName = (String) event.getPostData().getInvokeParams().get("invokemethod");
        Object data;
        if ("setItemByNumber".equals(methodName)) {
            data = event.getPostData().getInvokeParams().get("cell");
        } else {
            data = event.getPostData().getInvokeParams().get("data");
        }
        try {
            MethodUtils.invokeMethod(plugin, methodName, data);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException ex) {
            handleException(ex);
        }
    }

    private void handleException(Exception e) {
        // An InvocationTargetException carries the target's own exception as its cause. Rethrowing
        // a KDBizException cause unchanged keeps its business message; any other failure is
        // wrapped in a RuntimeException.
        if(e!=null && e.getCause() instanceof KDBizException){
            throw (KDBizException)e.getCause();
        }
        throw new RuntimeException(e);
    }

}
