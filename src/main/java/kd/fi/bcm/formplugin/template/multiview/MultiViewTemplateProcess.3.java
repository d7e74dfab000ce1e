package kd.fi.bcm.formplugin.template.multiview;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.util.StringUtils;
import kd.bos.list.ListShowParameter;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.util.MultiExportFormUtil;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.ICommunicateBtwForm;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.multiview.validators.TemplateVerification;
import kd.fi.bcm.formplugin.template.util.TemplateExtendModelRefUtil;
import kd.fi.bcm.formplugin.util.FormShowParameterUtil;
import kd.fi.bcm.formplugin.util.MarkSpecialCell;
import kd.fi.bcm.formplugin.util.TemplateUtil;
import kd.fi.bcm.spread.datacollect.FormulaCheckModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.SequenceInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.event.AdjustRangeEvent;
import kd.fi.bcm.spread.domain.view.builder.extend.CalculateInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;

public class MultiViewTemplateProcess extends AbstractTemplateBasePlugin implements IAfterEventHandle, ICommunicateBtwForm, MainPage {

    private void adjustExtRange(List<SequenceInfo> removeSequenceInfo) {
        SpreadManager newspread = getSpreadModel();
        Set<PositionInfo> postionInfoSet = newspread.getAreaManager().getPostionInfoSet();
        if(postionInfoSet.isEmpty()){
            return;
        }
        //判断表单中是否存在拓展数据区域
        boolean isHasExtDatageArea = postionInfoSet.stream().anyMatch(ps -> ps.getExtendInfo() != null);
        if(isHasExtDatageArea){

            //获取当前模型下的所有拓展数据模型
            Map<String, Long> allExtendDataModel = TemplateExtendModelRefUtil.getAllExtendDataModel(getModelId());
            Set<PositionInfo> removeList = new HashSet(16);
            postionInfoSet.forEach(ps -> {
                ExtendInfo extendInfo = ps.getExtendInfo();
                if(extendInfo != null){
                    //根据拓展信息中的模型标识获取拓展数据模型
                    String extModelNumber = extendInfo.getExtModelNumber();
                    ExtendsModel extendsModel = new ExtendsModel().getExtendsModel(allExtendDataModel.get(extModelNumber));
                    List<ExtFieldEntry> extFieldEntry = extendsModel.getExtFieldEntry();
                    if(extFieldEntry.isEmpty()){
                        ps.getExtendInfo().setColChange(true);
                        removeList.add(ps);
                    }else{
                        //判断拓展的列头字段是否包含模型中的列头字段
                        List<String> cols = extendInfo.getCols(true);
                        // An extension area is dropped when its model has no fields, when it has
                        // no column fields, or when none of its columns is still a field number in
                        // the model.
                        if (cols == null || cols.isEmpty()) {
                            ps.getExtendInfo().setColChange(true);
                            removeList.add(ps);
                        }
                        else
                        {
                            boolean anyMatch = cols.stream().anyMatch(col -> {
                                return extFieldEntry.stream().anyMatch(extField -> {
                                    return extField.getExtField().getNumber().equals(col);});
                            });
                            if (!anyMatch)
                            {
                                ps.getExtendInfo().setColChange(true);
                                removeList.add(ps);
                            }
                        }
                    }
                }
            });
            // Removal happens before the cache and the cell unmarking, so both see the area
            // manager without the dropped areas.
            newspread.getAreaManager().getPostionInfoSet().removeAll(removeList);
            if(!removeList.isEmpty()){
                cacheSpreadModel(newspread);
                //清除拓展区域标记
                MarkSpecialCell.markExtDataAreaCells(removeList,false,getView(),"template_spread",newspread,getModelId(),true);
            }
            List<AreaRangeEntry> removetmplist =new ArrayList<>(16);
            getTemplateModel().getAreaRangeEntries().forEach(areaRangeEntry -> {
                removeList.forEach(postionInfo -> {
                    // Template entries are matched to dropped positions by area range string
                    // alone.
                    if (postionInfo.getAreaRange().equals(areaRangeEntry.getAreaRange())) {
                        removetmplist.add(areaRangeEntry);
                    }
                    SequenceInfo sequenceInfo = postionInfo.getSequenceInfo();
                    if(sequenceInfo!=null){
                        removeSequenceInfo.add(sequenceInfo);
                    }
                });
            });
            // Removed after the iteration so the entry list is not changed while it is being
            // walked.
            getTemplateModel().getAreaRangeEntries().removeAll(removetmplist);
        }
    }



    /**
     * 是否删除了扩展区域列头
     * @param operationdata
     * @return
     */
    private boolean isDeleteExtColHeaderRow(List<Integer> operationdata){
        SpreadManager newspread = getSpreadModel();
        Set<PositionInfo> postionInfoSet = newspread.getAreaManager().getPostionInfoSet();
        boolean anyMatch = false;
        if(!postionInfoSet.isEmpty()){
            anyMatch = postionInfoSet.stream().anyMatch(ps ->{
                if(ps.getExtendInfo() != null){
                    Point point = ExcelUtils.pos2Point(ps.getStartPosition());
                    // Row y-1 of the start position is the row that checkColField and
                    // deleteExtColField read the ext_col markers from. Deleting it would drop the
                    // area's column headers.
                    return operationdata.contains(point.y-1);
                }
                return false;
            });
        }
        return anyMatch;
    }

	
	

    /**
     * 复制单元格JSON信息
     * @param info
     */
    private void copyCellsTo(AskExcuteInfo info){
        if(EventConstant.ActionName.INSERT_COPIED_CELL == info.getActionname()){
            Map<String,Object> data = new HashMap<>(10);
            List<Map<String,Object>> rangeList = new ArrayList<>(10);
            Map<String, Object> range = adjustRange(info);
            rangeList.add(range);
            data.put(SpreadProperties.CopyCellsToMethod.RANGE.k(), rangeList);
            // Sheet index 0 is the only sheet this form addresses, as in updateFormula.
            data.put(SpreadProperties.CopyCellsToMethod.SI.k(), 0);
            data.put(SpreadProperties.CopyCellsToMethod.TYPE.k(), 0);
            SpreadClientInvoker.invokecopyCellsToMethod(getClientViewProxy(), "template_spread",data);
        }
    }
    /**
     * 调整range
     * @param info
     * @return
     */
    private Map<String,Object> adjustRange(AskExcuteInfo info) {
        Map<String, Object> operationDataMap = info.getOperationDataMap();
        // The "area" key is removed from the info's own map, which is then returned as the range
        // sent to the client.
        operationDataMap.remove("area");
        List<Integer> operationdata = info.getOperationdata();
        int fromRow = (int) operationDataMap.get(SpreadProperties.CopyCellsToMethod.FROMROW.k());
        int fromCol =(int) operationDataMap.get(SpreadProperties.CopyCellsToMethod.FROMCOL.k());
        // 行变动调整起始行，列变动调整起始列
        if (0 == info.getOperation() && operationdata.get(0) <= fromRow) {
            operationDataMap.put(SpreadProperties.CopyCellsToMethod.FROMROW.k(), fromRow + operationdata.size());
        }else if(0 != info.getOperation() && operationdata.get(0) <= fromCol){
            operationDataMap.put(SpreadProperties.CopyCellsToMethod.FROMCOL.k(), fromCol + operationdata.size());
        }
        return operationDataMap;
    }

    /**
     *  链接维度删除行列时调整偏移量
     * @param notifyEvent
     */
    private void uodateOffset(NotifyEvent notifyEvent){
        if (notifyEvent.getActionName() == EventConstant.ActionName.REMOVE_COL || notifyEvent.getActionName() == EventConstant.ActionName.REMOVE_ROW) {
            for (PositionInfo p:getSpreadModel().getAreaManager().getPostionInfoSet()) {
                for (BasePointInfo basePointInfo: p.getBasePoints()) {
                    List<String> rows = (List) SpreadAreaUtil.getRow(basePointInfo.getDynaRange());
                    List<String> cols = (List) SpreadAreaUtil.getCol(basePointInfo.getDynaRange());
                    for (BasePointInnerLineInfo basePointInnerLineInfo : basePointInfo.getBasePointInnerLineInfo()) {
                        if (basePointInfo.getDirect() == 1) {
                            // After a row or column delete, an inner-line offset that is no longer
                            // inside the shrunk range resets to 0. Direct 1 counts rows, and
                            // anything else counts columns. Example: 3 rows remaining with offset
                            // 3 gives offset 0, while offset 2 is kept.
                            if (rows.size() <= basePointInnerLineInfo.getOffset()) {
                                basePointInnerLineInfo.setOffset(0);
                            }
                        } else {
                            if (cols.size() <= basePointInnerLineInfo.getOffset()) {
                                basePointInnerLineInfo.setOffset(0);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * 获取前端公式，callback = invokeAction，invokemethod = updateFormula; 
     * spread回调后再调用updateFormula将公式更新到模型
     */
    private void updateFrontFormulaToData() {
        Map<String, String> params = new HashMap<>();
        params.put(SpreadProperties.SetUpdateFrontFormula.SI.k(), "0");
        params.put(SpreadProperties.SetUpdateFrontFormula.OPTIONS.k(), "all");
        params.put(SpreadProperties.SetUpdateFrontFormula.CALLBACK.k(), "invokeAction");
        params.put(SpreadProperties.SetUpdateFrontFormula.INVOKEMETHOD.k(), "updateFormula");
        // The call is asynchronous. The client returns the formulas by calling updateFormula by
        // name, so that method must stay public and keep its name.
        SpreadClientInvoker.invokeGetFormulaMethod(this.getClientViewProxy(), "template_spread", params);
    }

    /**
     * 将前端返回的公式更新到模型
     * @param formulaJson
     */
    public void updateFormula(Object formulaJson) {
        // 如果存在数据，就执行后面的更新数据
        if (formulaJson instanceof String && StringUtils.isNotEmpty(formulaJson.toString())) {

            // The payload is a compressed JSON array of r, c, f entries, applied to sheet 0 only.
            JSONArray objArray = JSON.parseArray(ObjectSerialUtil.uncompress(formulaJson.toString()));
            Sheet sheet = getSpreadModel().getBook().getSheet(0);
            for (int i = 0; i < objArray.size(); i++) {
                JSONObject json = objArray.getJSONObject(i);
                int r = json.getIntValue(SpreadProperties.SetUpdateFrontFormula.R.k());
                int c = json.getIntValue(SpreadProperties.SetUpdateFrontFormula.C.k());
                String f = json.getString(SpreadProperties.SetUpdateFrontFormula.F.k());
                sheet.getCell(r, c).setFormula(f);
            }
            // Caching happens only after every formula is written, so the cached model holds the
            // whole batch.
            cacheSpreadModel();
        }
    }
    /**
     * 调整区域维度范围
     * @param info
     * @return
     */
    private List<SequenceInfo> adjustPosition(AskExcuteInfo info) {
        boolean isDelete = info.getMethod()== RowColExcuteEnum.DELETECOL ||info.getMethod() ==RowColExcuteEnum.DELETEROW;

        List<Integer> list = info.getOperationdata();
        // Holds the 1-based position of the current index in operationdata. It is atomic because
        // the lambdas cannot assign a local.
        AtomicInteger count = new AtomicInteger(1);
        AtomicBoolean flag = new AtomicBoolean(false);
        List<SequenceInfo> sequenceInfos = new ArrayList<>(16);
        list.forEach(dealdata ->{
            // 构造调整范围事件
            AdjustRangeEvent adjust = new AdjustRangeEvent(dealdata, info.getOperation(), isDelete?-1:1);

            if (info.isUndo()){
                adjust.setUndo(true);
            }

            getTemplateModel().getAreaRangeEntries().forEach(areaRangeEntry -> {
                PositionInfo pos = getSpreadModel().getAreaManager().findPositionInfo(areaRangeEntry.getStartPosition(), areaRangeEntry.getAreaRange());
                if (pos != null) {

                    // 没有调整前区域开始位置
                    Point startPoint = ExcelUtils.pos2Point(pos.getStartPosition());
                    String areaRange = pos.getAreaRange();
                    Point endPoint = ExcelUtils.pos2Point(areaRange.split(":")[1]);

                    //调整之前的顺序信息
                    SequenceInfo oldSequenceInfo = pos.getSequenceInfo();
                    // 调整区域
                    pos.adjustRange(adjust);

                    //调整后没有顺序信息或范围无效时，记录调整前的顺序信息
                    RangeModel rangeModel = new RangeModel(pos.getAreaRange());
                    // An area left with no sequence info, or collapsed so that a start passes its
                    // end after a delete, hands back its sequence info as it was before the
                    // adjustment.
                    if (pos.getSequenceInfo()==null||rangeModel.getX_start()>rangeModel.getX_end()||rangeModel.getY_start()>rangeModel.getY_end()){
                        sequenceInfos.add(oldSequenceInfo);
                    }
                    // Copy the adjusted range back so the template entry and the spread position
                    // still match for findPositionInfo on the next index.
                    areaRangeEntry.setAreaRange(pos.getAreaRange());
                    areaRangeEntry.setStartPosition(pos.getStartPosition());

                    boolean isUndoFirstRC = false;
                    if (info.isUndo()){
                        //是否是第一行或者第一列
                        isUndoFirstRC = info.getOperation() == 0 ? startPoint.y ==dealdata:startPoint.x == dealdata;
                    }
                    // Member correction runs once, on the last index only (count equals list size
                    // there), and is skipped for deletes and for an undo that lands on the area's
                    // first row or column. startPoint is read before the adjustment, so the check
                    // uses the old start.
                    if(!isUndoFirstRC&&!isDelete&&(info.getOperation()==0?startPoint.y == dealdata:startPoint.x == dealdata)&&list.size() ==count.get()){
                        //矫正区域首行或首列单元格的维度成员
                        correctCellUserObject(pos,info.getOperation(),areaRangeEntry,count.get());
                    }
                    // Uses the pre-adjustment bounds, so an index on either edge of the old range
                    // counts. One hit anywhere raises the single notification after the loop.
                    if(info.getOperation()==0?dealdata>=startPoint.y && dealdata <= endPoint.y:dealdata>=startPoint.x && dealdata <= endPoint.x){
                        flag.set(true);
                    }
                }
            });

            count.incrementAndGet();
        });

        if(flag.get()){
            getView().showTipNotification(ResManager.loadKDString("数据区域已经变动，需维护维度及成员。","MultiViewTemplateProcess_75","fi-bcm-formplugin",new Object[0]));
        }
        return sequenceInfos;
    }

    /**
     * 检查删除的列是否为拓展模型中的必录或唯一性校验字段，或是否被公式列引用
     * @param operationdata
     * @return
     */
    private String checkColField(List<Integer> operationdata) {
        SpreadManager newspread = getSpreadModel();
        Set<PositionInfo> postionInfoSet = newspread.getAreaManager().getPostionInfoSet();
        // Returns "" when no deleted column is blocked. Otherwise it returns the message for the
        // first blocked column found, because anyMatch stops there. The anyMatch result itself is
        // unused; only tips carries the outcome.
        AtomicReference<String> tips = new AtomicReference<>("");

        if(!postionInfoSet.isEmpty()){
            Map<String, Long> map = TemplateExtendModelRefUtil.getExtDataModelMap(postionInfoSet, this.getModelId());
            if (!map.isEmpty()){
                //提前批量获取所有拓展模型数据
                Set<Long> extIds = new HashSet<>(16);
                postionInfoSet.forEach(ps -> {
                    ExtendInfo extendInfo = ps.getExtendInfo();
                    if(extendInfo != null && map.get(extendInfo.getExtModelNumber())!=null){
                        extIds.add(map.get(extendInfo.getExtModelNumber()));
                    }
                });
                // Models are loaded once for all extension areas, not once per column checked.
                Map<Long, ExtendsModel> extendsModelMap =TemplateExtendModelRefUtil.batchGetExtendsModels(extIds);

                // 只需要判断删除的列是拓展数据区域
                postionInfoSet.stream().anyMatch(ps->{
                    ExtendInfo extendInfo = ps.getExtendInfo();
                    if(extendInfo != null){
                        return operationdata.stream().anyMatch(colIndex ->{
                            String[] splitArr = ps.getAreaRange().split(":");
                            //判断列是否在范围内
                            int startcol = ExcelUtils.pos2X(splitArr[0]);
                            int startrow = ExcelUtils.pos2Y(splitArr[0]);
                            int endcol = ExcelUtils.pos2X(splitArr[1]);
                            if(startcol<=colIndex && endcol >= colIndex){
                                //当只读或查询时，不判断必录字段
                                Cell cell = this.getEffectiveSheet().getCell(startrow - 1, colIndex);
                                if(map.get(extendInfo.getExtModelNumber())!=null && cell.getUserObject("ext_col") != null){
                                    String colNumber = (String)cell.getUserObject("ext_col");
                                    // Read-only and query templates skip the required or unique
                                    // field check. The formula reference check below still
                                    // applies.
                                    if (!TemplateExtendModelRefUtil.isOnlyReadOrQueryTm(getTemplateModel())){
                                        //判断是否是拓展模型中的必录或者唯一校验字段
                                        List<String> mustInputColField = TemplateExtendModelRefUtil.getMustInputColField(extendsModelMap.get(map.get(extendInfo.getExtModelNumber())));
                                        if (!mustInputColField.isEmpty()&&mustInputColField.contains(colNumber)) {
                                            tips.set(ResManager.loadKDString("删列失败，删除列中存在拓展数据模型中设置的唯一性校验字段或必录字段。","MultiViewTemplateProcess_107","fi-bcm-formplugin",new Object[0]));
                                            return true;
                                        }
                                    }
                                    List<CalculateInfo> calculateInfos = extendInfo.getCalculateInfos();

                                    //判断是否被拓展区域内的公式列引用
                                    if(!calculateInfos.isEmpty()&&calculateInfos.stream().anyMatch(calculateInfo -> new FormulaCheckModel().isHaveColField(calculateInfo.getFormula(),colNumber))){
                                        tips.set(ResManager.loadKDString("删列失败，删除列中存在被公式列引用的列字段成员。","MultiViewTemplateProcess_117","fi-bcm-formplugin",new Object[0]));
                                        return  true;
                                    }
                                }
                            }
                            return false;
                        });
                    }
                    return false;
                });
            }
        }
        return tips.get();
    }

    private void deleteExtColField(PositionInfo pos,int colIndex){
        String[] splitArr = pos.getAreaRange().split(":");
        int startcol = ExcelUtils.pos2X(splitArr[0]);
        int startrow = ExcelUtils.pos2Y(splitArr[0]);
        int endcol = ExcelUtils.pos2X(splitArr[1]);
        if(startcol<=colIndex && endcol >= colIndex){
            ExtendInfo extendInfo = pos.getExtendInfo();
            if (extendInfo != null) {
                Cell cell = this.getEffectiveSheet().getCell(startrow - 1, colIndex);
                if (cell.getUserObject("ext_col")  != null) {
                    String colNumber = (String)cell.getUserObject("ext_col");
                    // The entity column is not a column field. Deleting it only turns off the data
                    // source org display.
                    if(DimTypesEnum.ENTITY.getNumber().equals(colNumber)){
                        extendInfo.setShowDataSourceOrg(false);
                    }else {
                        extendInfo.removeColField(colNumber);
                    }
                    pos.setExtendInfos(extendInfo);
                }
            }
        }
    }
    /**
     * 矫正区域内单元格的固定维度成员数据
     * @param pos
     * @param operation
     * @param areaRangeEntry
     * @param offset
     */
    public void correctCellUserObject(PositionInfo pos, int operation,AreaRangeEntry areaRangeEntry,int offset) {
        Point endPoint = ExcelUtils.pos2Point(pos.getAreaRange().split(":")[1]);
        Point point = ExcelUtils.pos2Point(pos.getAreaRange().split(":")[0]);

        boolean dealRow=operation==0;
        //获取区域内固定轴维度
        List<String> dimNumbers = getDimNumber(areaRangeEntry, dealRow);
        int end = dealRow?endPoint.x:endPoint.y;
        int start = dealRow?point.x:point.y;
        // For a row operation, walk the columns of the area from last to first. The source cell
        // sits offset lines past the start row or column, where the inserted lines pushed the
        // original first line.
        for (int i = end;i>=start;i--){
            Cell cell = dealRow
                    ?  this.getEffectiveSheet().getCell(point.y+offset, i)
                    :  this.getEffectiveSheet().getCell(i, point.x+offset);
            List<DimMember> userObject = (List<DimMember> )cell.getUserObject("KEY_DIM_FLAG");
            if (userObject!=null){
                List<DimMember> dimMembers = new ArrayList<>(10);
                // The corner cell keeps its fixed-axis members and gives up only the others. Every
                // other cell gives up all of its members.
                if ((dealRow&&i==point.x) ||(i==point.y&&!dealRow)){
                    //取出不属于固定轴维度的成员，并从单元格中删除
                    Iterator<DimMember> iterator = userObject.iterator();
                    while (iterator.hasNext()){
                        DimMember dimMember = iterator.next();
                        if (!dimNumbers.contains(dimMember.getDimension().getNumber())){
                            dimMembers.add(dimMember);
                            iterator.remove();
                        }
                    }

                }else {
                    dimMembers =cloneDimMemberList(userObject);
                    cell.clearMembersOfUserObject();
                }
                // The shifted cell loses its value. Its members are written onto the area's first
                // line at the same column, or the same row for a column operation.
                cell.setValue(null);
                //将成员写回区域首行或首列的单元格
                Cell cell1 =dealRow
                        ? this.getEffectiveSheet().getCell(point.y, i)
                        : this.getEffectiveSheet().getCell(i, point.x);

                cell1.setUserObject("KEY_DIM_FLAG", dimMembers);

            }
        }
    }
    private void handleUpdateValueEvent(Cell cell){
        mergeInvokeUpdateValueCommands(TemplateUtil.updateCellDimMems(getTemplateModel(),
                getSpreadModel(), cell));
    }

    @Override
    protected void registSpreadShortcutKey() {
        super.registSpreadShortcutKey();
        // Each key names a public method of this class that the client calls by name. Renaming a
        // method breaks its shortcut.
        SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), "template_spread", "syncFormulas", "R", true, true, true);
        SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), "template_spread", "showDiff", "Z", true, true, true);
        SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), "template_spread", "showDelTempFiles", "M", true, true, true);
    }

    /**
     * 展示导出之后的临时文件
     */
    public void showDelTempFiles(){
        ListShowParameter showParameter = MultiExportFormUtil.showDelTempFiles(this);
        getView().showForm(showParameter);
    }

    /**
     * 比较管理端和报表json数据
     */
    public void showDiff() {
        Map<String, String> params = new HashMap<>(16);
        params.put("callback", "invokeAction");
        params.put("invokemethod", "showDiff");
        // The spread JSON comes back through the showDiff(String) overload, so both overloads must
        // keep this name.
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "template_spread", params);
    }

    public void showDiff(String json) {
        Map<String, Object> customs = new HashMap<>(16);
        customs.put("celldifference", ObjectSerialUtil.toByteSerialized(TemplateVerification.showManagerAndSpreadJsonDiff(json, getSpreadModel(), false)));
        customs.put("KEY_SPREAD_MODEL", ObjectSerialUtil.toByteSerialized(getSpreadModel()));
        // The template model is passed only when the template is saved by dimension.
        if (getTemplateModel().isSaveByDim()) {
            customs.put("template_model", ObjectSerialUtil.toByteSerialized(getTemplateModel()));
        }

        getView().showForm(FormShowParameterUtil.getFormShowParameter("bcm_celldifference",
                ShowType.Floating, null, new CloseCallBack(this, "bcm_celldifference"), null, customs));
    }
}
