package kd.fi.bcm.formplugin.template.multiview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.util.MyTemplateUtil;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.ICommunicateBtwForm;
import kd.fi.bcm.formplugin.template.MyTemplateProcessPlugin;
import kd.fi.bcm.formplugin.util.NewMyTemplateUtil;
import kd.fi.bcm.formplugin.util.TemplateUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

import org.apache.commons.collections.CollectionUtils;

public class MultiViewTemplateProcess extends AbstractTemplateBasePlugin implements IAfterEventHandle, ICommunicateBtwForm, MainPage {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(MultiViewTemplateProcess.class);
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        String currentViewKey = getCurrentViewTab();
        switch (itemKey) {
            case "btn_save":
                saveClickEvent();
                break;
            case "bar_formulaview":
                beforeShowFormulaView();
                break;
            case "redirect":
                // Redirect mode hides the view tabs and toolbars, shows the source panel and locks
                // the sheet. "out" reverses each of these steps.
                SpreadClientInvoker.invokeCloseToolBar(getClientViewProxy(), "tar_spreadap");
                getView().setVisible(false, "tab_view");
                getView().setVisible(true, "sourceflex", "redirecttool");
                getView().setVisible(false, "toolbarap");
                SpreadClientInvoker.invokeCloseToolBar(getClientViewProxy(), "template_spread");
                lockSheet();
                hideSplitContain(false);
                hideText("sourceindex");
                setRedirectSetting();
                break;
           case "save":
                save();
                break;
            case "out":
                getView().setVisible(true, "tab_view");
                getView().setVisible(false, "sourceflex", "redirecttool");
                getView().setVisible(true, "toolbarap");
                hideSplitContain(true);
                closeRedirectSetting();
                unLockSheet();
                break;
            default:
                // Toolbar items not handled above are routed by the active view tab. An unknown
                // tab raises a business exception.
                switch (currentViewKey) {
                    case "tab_style":
                        handleStyleViewItemClickEvent(itemKey);
                        break;
                    case "tab_memb":
                        handleMemberViewItemClickEvent(itemKey);
                        break;
                    case "tab_cross":
                        handleCrossViewItemClickEvent(itemKey);
                        break;
                    default:
                        throw new KDBizException(
                                String.format(ResManager.loadKDString("未支持的模板视图%s。", "MultiViewTemplateProcess_13", "fi-bcm-formplugin", new Object[0]),currentViewKey));
                }
                break;
        }
    }

    private  void  save(){
        IDataModel model=this.getModel();
        Object sourceType=model.getValue("sourcetype");
        Object sourceid=model.getValue("sourceid");
        DynamicObject sourceDy=null;
        // Only a non-zero Long id loads an existing source. Any other value, or an id with no
        // stored record, leads to a new bcm_templatesource.
        if(sourceid instanceof Long && ((Long) sourceid)!=0){
            DynamicObject source = BusinessDataServiceHelper.loadSingle(sourceid,"bcm_templatesource");
            if(source!=null)sourceDy=source;
        }
        if(sourceDy==null)sourceDy= BusinessDataServiceHelper.newDynamicObject("bcm_templatesource");
        long templateId = getTemplateModel().getId();
        DynamicObject tem=BusinessDataServiceHelper.loadSingle("bcm_templateentity","data,rptdata"
                ,new QFilter[]{new QFilter("id","=",templateId)});
        SpreadManager spreadModel = this.getSpreadModel();
        String rptdata = tem.getString("rptdata");
        SpreadManager rptSm = JsonSerializerUtil.toSpreadManager(rptdata);
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        boolean delete = false;
        //备注为空且目标模板分录全为空时，则删除
        if(StringUtil.isEmptyString(model.getValue("note").toString()) && (  entryentity.size()==0 || (entryentity.size()==1&&entryentity.get(0).getLong("tartemplate.id")==0 ))){
            delete=true;
        }
        // Type "1" locates the source by row/column number and coordinate, and any other type by
        // an index string. Each branch returns early, saving nothing, when its position is empty.
        if("1".equals(sourceType)){
            Object rowcolNum = model.getValue("sourcerowcolnum");
            if(rowcolNum==null || StringUtil.isEmptyString(rowcolNum.toString())){
                getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AbstractRptAdjustQueryPlugin_9", "fi-bcm-formplugin",new Object[0]));
                return;
            }
            Object coordinate = model.getValue("coordinate");
            if(coordinate==null || StringUtil.isEmptyString(coordinate.toString())){
                getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AbstractRptAdjustQueryPlugin_9", "fi-bcm-formplugin",new Object[0]));
                return;
            }
            Point point = ExcelUtils.pos2Point(coordinate.toString());
            if(delete){
                // The "s" user object marks a cell that has a source link. It is set or removed on
                // both the working spread and the stored rptdata copy so the two stay in step.
                spreadModel.getBook().getSheet(0).getCell(point.y,point.x).removeUserObject("s");
                rptSm.getBook().getSheet(0).getCell(point.y,point.x).removeUserObject("s");
            }else {
                spreadModel.getBook().getSheet(0).getCell(point.y,point.x).setUserObject("s",true);
                rptSm.getBook().getSheet(0).getCell(point.y,point.x).setUserObject("s",true);
            }
            sourceDy.set("position",rowcolNum);
            sourceDy.set("type","1");
            sourceDy.set("area",model.getValue("area"));
            sourceDy.set("coordinate",model.getValue("coordinate"));
        }else {
            Object index = model.getValue("sourceindex");
            if(index==null || StringUtil.isEmptyString(index.toString())){
                getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AbstractRptAdjustQueryPlugin_9", "fi-bcm-formplugin",new Object[0]));
                return;
            }
            Point point=null;
            try{
                point= ExcelUtils.pos2Point(index.toString());
            }catch (Exception e){
                getView().showTipNotification(e.getMessage());
                return;
            }
            Sheet sheet = spreadModel.getBook().getSheet(0);
            int maxColumnCount = sheet.getMaxColumnCount();
            int maxRowCount = sheet.getMaxRowCount();
            // Rejects a parsed index that lies beyond the sheet's max row or column count before
            // any cell is touched.
            if(point.y>maxRowCount || point.x > maxColumnCount){
                getView().showTipNotification(
                        ResManager.loadKDString("坐标超出模板有效范围。",
                                "AbstractRptAdjustDraftBasePlugin_139",
                                "fi-bcm-formplugin", new Object[0]));return;
            }
            if(delete){
                spreadModel.getBook().getSheet(0).getCell(point.y,point.x).removeUserObject("s");
                rptSm.getBook().getSheet(0).getCell(point.y,point.x).removeUserObject("s");
            }else {
                spreadModel.getBook().getSheet(0).getCell(point.y,point.x).setUserObject("s",true);
                rptSm.getBook().getSheet(0).getCell(point.y,point.x).setUserObject("s",true);
            }
            sourceDy.set("position",index);
            sourceDy.set("type","2");
            sourceDy.set("coordinate",index);
        }
        sourceDy.set("model",getModelId());
        sourceDy.set("template",templateId);
        sourceDy.set("note",model.getValue("note"));
        sourceDy.set("modifier",RequestContext.get().getUserId());
        // The creator is overwritten with the current user on every save, the same as the
        // modifier.
        sourceDy.set("creator",RequestContext.get().getUserId());
        // Template data, source and targets are written in one new transaction. Any Throwable
        // marks it for rollback and is only logged.
        try(TXHandle tx = TX.requiresNew()){
            try{
                cacheSpreadModel(spreadModel);
                tem.set("data", JsonSerializerUtil.toJson(spreadModel));
                tem.set("rptdata", JsonSerializerUtil.toJson(rptSm));
                BusinessDataWriter.save(tem.getDataEntityType(),new Object[]{tem});
                // The cached template model is dropped so the next load reads the data just saved.
                TemplateServiceHelper.removeTemplateModelCacheByIds(getModelId(), new Object[]{template.getId()});
                if(delete){
                    DeleteServiceHelper.delete("bcm_templatesource", new QFilter[]{new QFilter("id", "=",sourceid)});
                    model.setValue("sourceid",0L);
                }else {
                    Object[] sourceDys = BusinessDataWriter.save(sourceDy.getDataEntityType(), new Object[]{sourceDy});
                    sourceid = ((DynamicObject)sourceDys[0]).getLong("id");
                    model.setValue("sourceid",sourceid);
                }
                // On the delete path the local sourceid still holds the old source id, because
                // only the model field was reset to 0, so this clears the targets of the source
                // just removed. On the save path it clears the previous targets before they are
                // rebuilt from the entry rows.
                BusinessDataWriter.delete("bcm_templatetarget",new QFilter("source","=",sourceid).toArray());
                ArrayList<DynamicObject> tars = new ArrayList<>(16);
                if(entryentity.getRowCount()>0){
                    for (DynamicObject dy : entryentity) {
                        String type = dy.getString("tartype");
                        long tempalteId = dy.getLong("tartemplate.id");
                        // Rows without a target template are skipped, so they never produce a
                        // target record.
                        if (tempalteId==0)continue;
                        DynamicObject tarDy = BusinessDataServiceHelper.newDynamicObject("bcm_templatetarget");
                        tarDy.set("template",tempalteId);
                        tarDy.set("source",sourceid);
                        tarDy.set("pageinfo",dy.getString("tarpagenum"));
                        // The row is added before the position checks, so a row with a target
                        // template but an empty position is still saved, just without position and
                        // type.
                        tars.add(tarDy);
                        if("1".equals(type)){
                            String rowColNum = dy.getString("tarrowcolnum");
                            if(StringUtil.isEmptyString(rowColNum))continue;
                            tarDy.set("position",rowColNum);
                            tarDy.set("area",dy.getString("tararea"));
                            tarDy.set("coordinate",dy.getString("tarcoordinate"));
                            tarDy.set("type","1");
                        }else if("2".equals(type)){
                            String index = dy.getString("tarindex");
                            if(StringUtil.isEmptyString(index)) continue;
                            tarDy.set("position",index);
                            tarDy.set("type","2");
                        }
                    }
                    if (!CollectionUtil.isEmpty(tars)) {
                        BusinessDataWriter.save(tars.get(0).getDataEntityType(), tars.toArray());
                    }
                }
            }catch (Throwable e){
                tx.markRollback();
                log.error(ThrowableHelper.generatekernelMessageInfo(e, 20));
            }
        }
        getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                "AbstractRptAdjustQueryPlugin_9", "fi-bcm-formplugin",new Object[0]));
    }

    private void saveClickEvent() {
        Object read = getFormCustomParam("read");
        // Any value for the "read" parameter means read-only, whatever its content.
        if (read != null) {
            throw new KDBizException(ResManager.loadKDString("您没有此模板编辑权限。", "MultiViewTemplateProcess_12", "fi-bcm-formplugin",new Object[0]));
        }
        boolean supportNewMytemplate = ConfigServiceHelper.getBoolParam(getModelId(),"isSupportNewMytemplate");
        boolean  isNewMytemplate = supportNewMytemplate && MyTemplateUtil.isExitNewOrgTemplate(getTemplateModel(), "bcm_orgrpttemplate");
        boolean  exitOrgTemplateOrReport = MyTemplateUtil.isExitOrgTemplateOrReport(getTemplateModel(), "bcm_orgrpttemplate");
        // The checks run in order, and the first match shows a confirmation and returns. Nothing
        // is saved here in that case, and the answer arrives through the keyed confirm callback.
        if(exitOrgTemplateOrReport && !isNewMytemplate&&!(getPlugin() instanceof MyTemplateProcessPlugin)){
           getView().showConfirm(ResManager.loadKDString("该模板已经按照组织生成了我的模板，修改报表模板不会同步到我的模板，是否仍要修改报表模板？", "MultiViewTemplateProcess_70", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default,new ConfirmCallBackListener("exitorgtemplate_comfirm",this));
           return;
        }
        else if(template.get("isChange")!=null && (Boolean)template.get("isChange") && supportNewMytemplate&&exitOrgTemplateOrReport){
            getView().showConfirm(ResManager.loadKDString("该模板有行列维调整，保存会清除个性化模板内容，是否仍要修改报表模板？", "MultiViewTemplateProcess_79", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default,new ConfirmCallBackListener("exitorgtemplate_comfirm",this));
            return;
        }
        else if(isNewMytemplate&&!(getPlugin() instanceof MyTemplateProcessPlugin) && isChangeOrgTemCell()){
            getView().showConfirm(ResManager.loadKDString("是否覆盖修改内容到个性化模板?", "MultiViewTemplateProcess_78", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNoCancel, ConfirmTypes.Default,new ConfirmCallBackListener("recoverOrgTemplate_comfirm",this));
           return;
        }
        else if(MyTemplateUtil.isExitOrgTemplateOrReport(getTemplateModel(), "bcm_reportentity")&&getPlugin() instanceof MyTemplateProcessPlugin){
            getView().showConfirm(ResManager.loadKDString("已经按照我的模板生成了报表记录，如要在报表编制获取最新的模板，需状态重置，是否仍要修改我的模板？", "MultiViewTemplateProcess_71", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default,new ConfirmCallBackListener("exitorgtemplate_comfirm",this));
            return;
        }else {
            // The isSaveEntry flag is put in the page cache before the save handler runs.
            getPageCache().put("isSaveEntry",Boolean.TRUE.toString());
            lockToolbarItemsIfOnlyRead();
            handleSaveEvent();
        }
    }

    private void showComponentView(){
        checkPerm("btn_component");
        String area = getSpreadSelector().getRect();
        // The selected rect is expected in "start:end" form. generateSheetObj reads both parts.
        String[] split = area.split(":");
        Long  fidmmodelId = getFidmmodel();
        // The component form needs a disclosure model for the current model. Without one, only a
        // tip is shown.
        if (Objects.isNull(fidmmodelId)){
            getView().showTipNotification(ResManager.loadKDString("当前体系未启用披露管理应用，请启用披露管理应用后使用该功能。", "MultiViewTemplateProcess_100","fi-bcm-formplugin", new Object[0]));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_component_info");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("sheet", ObjectSerialUtil.toByteSerialized(generateSheetObj(split)));
        formShowParameter.setCustomParam("templateId", getTemplateModel().getId());
        formShowParameter.setCustomParam("selectedarea", area);
        formShowParameter.setCustomParam("pageDimension", getPageDimension());
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        CloseCallBack closeCallBack = new CloseCallBack(this, "component_confirm");
        formShowParameter.setCloseCallBack(closeCallBack);
        getView().showForm(formShowParameter);
    }

    private Long getFidmmodel(){
        Long  fidmmodelId = null;
        QFilter filter = new QFilter("model", "=", getModelId());
        DynamicObjectCollection fidmmodelList = QueryServiceHelper.query("fidm_model", "id,number,name", new QFilter[]{filter});
        // Only the first matching fidm_model is used. The result is null when there is none.
        if (!CollectionUtils.isEmpty(fidmmodelList)) {
            fidmmodelId = fidmmodelList.get(0).getLong("id");
        }
        return fidmmodelId;

    }
    private Object generateSheetObj(String[] area){
        int[] startXY = ExcelUtils.pos2XY(area[0]);
        int[] endXY = ExcelUtils.pos2XY(area[1]);
        Sheet sheet = new Sheet();
        // Copies the selected range into a new sheet whose origin is the range's top-left cell.
        // For a range starting at column 2, row 3, the cell at row 5, column 4 lands at row 2,
        // column 2.
        getEffectiveSheet().iteratorRangeCells(startXY[1],endXY[1],startXY[0],endXY[0],(c) -> {
            Cell cell = sheet.getCell(c.getRow() - startXY[1],c.getCol() - startXY[0]);
            String position = ExcelUtils.xy2Pos(c.getCol(), c.getRow());
            PositionInfo pos = TemplateUtil.getOverlapPosition(c.getRow(), c.getCol(), getSpreadModel());
            // Cells that fall inside an overlapping position area are left empty in the copy.
            if (pos == null || !ExcelUtils.isWithInScope(pos.getAreaRange(), position)){
                cell.setValue(c.getValue());
            }
        });
        return sheet;
    }

    /**
     * 判断是否有变化单元格
     */
    private boolean isChangeOrgTemCell(){
        Set<Integer> cellIds =new HashSet<>(16);
        Set<Integer> lockcellIds =new HashSet<>(16);
        // Fills cellIds and lockcellIds as a side effect. Both sets are cached so that the confirm
        // callback can use them.
        boolean exitChangeOrgTempCell = NewMyTemplateUtil.isExitChangeOrgTempCell(cellIds,lockcellIds, getSpreadModel(), getModelId(), getTemplateModel().getId());
        this.getPageCache().put("cellIds", ObjectSerialUtil.toByteSerialized(cellIds));
        this.getPageCache().put("locked",ObjectSerialUtil.toByteSerialized(lockcellIds));
        return exitChangeOrgTempCell;

    }
    /**
     * Switches the view inside the client spread control through its toolbar action.
     */
    private void switchSpreadView(String viewItem) {
        Map<String, Object> params = new HashMap<>();
        params.put("name", SpreadProperties.ToolbarItemNamesEnum.SwitchView);
        params.put("itemName", viewItem);
        getClientViewProxy().invokeControlMethod("template_spread", "excuteToolbarActions", new Object[] { params });
    }

    /**
     * Asks the client for the spread JSON. The reply comes back through the invokeAction callback,
     * naming showFormulaView as the method to run.
     */
    private void beforeShowFormulaView(){
        Map<String, String> params = new HashMap<>();
        params.put("callback", "invokeAction");
        params.put("invokemethod", "showFormulaView");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "template_spread", params);
    }
    
}
