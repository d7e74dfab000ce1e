/*
 * Drives a dialog where the user picks a target scenario, year and period plus which merge and
 * shareholding items to copy, then hands those choices back to the calling form. The opener's
 * custom parameters supply the model and the source scenario, year and period. afterCreateNewData
 * fills the form from them, and click checks the user's choice against them before it builds the
 * return map. A per-model boolean config flag, isMergeInfoStruct, controls whether the
 * copy-all-structure option can be used, and propertyChanged keeps that option and the
 * merge-structure option from both being ticked.
 */
package kd.fi.bcm.formplugin.invest;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.invest.InvCopyModuleEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class MergeStructCopyPlugin extends AbstractBaseFormPlugin {

  /**
   * Keys of the dimension fields that initialize sets up as single-member pickers.
   */
  private static final List<String> dimKeys = Arrays.asList("scenario", "year", "period");

  @Override
  public void initialize() {
    super.initialize();
    Map<String, SingleF7TypeEnum> map = new HashMap<>();
    // Maps each of scenario, year and period to LEAF, so each picker offers leaf members only.
    asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
    initSingleMemberF7(map);
  }

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    this.addClickListeners("btn_ok", "mergestruct");
    MulBasedataEdit rlt = this.getControl("invrelationtype");
    // Before the relation-type picker opens, it gets the current model id and the process code ADJ
    // as custom parameters. Its list is also filtered to records whose model equals the current
    // model.
    rlt.addBeforeF7SelectListener(beforeF7SelectEvent -> {
      FormShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
      formShowParameter.setCustomParam("model", getModelId());
      formShowParameter.setCustomParam("process", "ADJ");
      beforeF7SelectEvent.addCustomQFilter(new QFilter("model", "=", getModelId()));
    });
  }

  @Override
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);
    FormShowParameter params = this.getView().getFormShowParameter();
    IDataModel dataModel = this.getModel();
    // Model and scenario come from the opener, while year and period are left for the user to
    // fill.
    dataModel.setValue("model", params.getCustomParam("model"));
    dataModel.setValue("scenario", params.getCustomParam("scenario"));
    // When the model's isMergeInfoStruct flag is off, the copy-all-structure field is disabled
    // from the start. The (Long) cast expects the opener to pass the model id as a Long.
    if (!ConfigServiceHelper.getBoolParam((Long) params.getCustomParam("model"),"isMergeInfoStruct")){
        this.getView().setEnable(false,InvCopyModuleEnum.COPY_ALL_STRUCT.type());
    }
  }

  @Override
  public void click(EventObject evt) {
    super.click(evt);
    Control control = (Control) evt.getSource();
    String key = control.getKey();
    if ("btn_ok".equals(key)) {
      IDataModel model = this.getModel();
      DynamicObject yearDyn = (DynamicObject) model.getValue("year");
      DynamicObject periodDyn = (DynamicObject) model.getValue("period");
      DynamicObject sceneDyn = (DynamicObject) model.getValue("scenario");
      FormShowParameter params = this.getView().getFormShowParameter();
      IFormView view = this.getView();
      // Rejects a target that equals the source. All three ids must match the opener's scenario,
      // year and period for the copy to be blocked, so changing only the period is enough to
      // proceed. Each Long is unboxed, so the ids are compared by value.
      if (sceneDyn.getLong("id") == (Long) params.getCustomParam("scenario") &&
              yearDyn.getLong("id") == (Long) params.getCustomParam("year") &&
              periodDyn.getLong("id") == (Long) params.getCustomParam( "period")) {
        view.showTipNotification(ResManager.loadKDString("目标情景财年期间不能与源情景财年期间一致。", "MergeStructCopyPlugin_1", "fi-bcm-formplugin", new Object[0]));
        return;
      }
      boolean mergeNode = (boolean) this.getModel().getValue("mergenode");
      boolean mergeStruct = (boolean) this.getModel().getValue("mergestruct");
      boolean copyAllStruct = (boolean) this.getModel().getValue("copyallstruct");
      boolean investRef = (boolean) this.getModel().getValue("investref");
      boolean dynamicType = (boolean) this.getModel().getValue("dynamictype");
      // At least one of the five copy options must be ticked; otherwise a tip is shown and the
      // dialog stays open.
      if (!mergeNode && !mergeStruct && !investRef && !dynamicType && !copyAllStruct) {
        this.getView().showTipNotification(ResManager.loadKDString("请选择至少一项合并信息或持股比例信息。", "DispatchParamSettingPlugin_9", "fi-bcm-formplugin", new Object[0]));
        return;
      }
      MulBasedataDynamicObjectCollection invRelation = this.getValueOnModel("invrelationtype");
      Map<String, Object> returnData = new HashMap<>();
      returnData.put("sceneId", sceneDyn.getLong("id"));
      returnData.put("yearId", yearDyn.getLong("id"));
      returnData.put("yearName", yearDyn.getLocaleString("name").getLocaleValue());
      returnData.put("periodId", periodDyn.getLong("id"));
      returnData.put("periodName", periodDyn.getLocaleString("name").getLocaleValue());
      returnData.put("copyway", model.getValue("copyway"));
      returnData.put("mergenode", model.getValue("mergenode"));
      returnData.put("mergestruct", model.getValue("mergestruct"));
      returnData.put("investref", model.getValue("investref"));
      returnData.put("dynamictype", model.getValue("dynamictype"));
      // Relation types are optional, so the invrelationtype key is added only when the collection
      // is non-null. Duplicate ids collapse into one entry in the set.
      if (invRelation != null) {
        returnData.put("invrelationtype", invRelation.stream().map(p -> p.getLong("fbasedataid.id")).collect(Collectors.toSet()));
      }
      returnData.put(InvCopyModuleEnum.COPY_ALL_STRUCT.type(), model.getValue(InvCopyModuleEnum.COPY_ALL_STRUCT.type()));
      // The parent receives the map before the dialog closes.
      view.returnDataToParent(returnData);
      view.close();
    }
  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    super.propertyChanged(e);
    String propertyName = e.getProperty().getName();
    // Init mode wraps the setValue calls below so they are not handled as user edits that would
    // re-enter this handler.
    getModel().beginInit();
    // This check runs on every property change. With the flag off, copy-all-structure is forced to
    // false and kept disabled, whatever field changed.
    if (!ConfigServiceHelper.getBoolParam(this.getModelId(),"isMergeInfoStruct")){
      this.getModel().setValue(InvCopyModuleEnum.COPY_ALL_STRUCT.type(),false);
       this.getView().setEnable(false,InvCopyModuleEnum.COPY_ALL_STRUCT.type());
    }
    // Any change to merge structure clears copy-all-structure, and any change to
    // copy-all-structure clears merge structure. So ticking copy-all-structure while merge
    // structure is ticked leaves only copy-all-structure ticked, and updateView pushes the cleared
    // field's value to the client.
    if(InvCopyModuleEnum.MERGE_STRUCT.type().equals(propertyName)){
      this.getModel().setValue(InvCopyModuleEnum.COPY_ALL_STRUCT.type(),false);
      this.getView().updateView(InvCopyModuleEnum.COPY_ALL_STRUCT.type());
    }else if(InvCopyModuleEnum.COPY_ALL_STRUCT.type().equals(propertyName)){
      this.getModel().setValue(InvCopyModuleEnum.MERGE_STRUCT.type(),false);
      this.getView().updateView(InvCopyModuleEnum.MERGE_STRUCT.type());
    }
    getModel().endInit();
  }
}
