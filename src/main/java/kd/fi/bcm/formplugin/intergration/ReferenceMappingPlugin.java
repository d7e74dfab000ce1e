/*
 * Lets the user pick a mapping reference of one of three kinds, common mapping ("1"), integration
 * scheme ("2") or formula-fetch mapping ("3"), and returns the choice to the parent form. When new
 * data is created, afterCreateNewData builds the refsource combo, reads reftype from the show
 * parameters (defaulting to "3") and fills the entry grid from that source's data; changing
 * refsource clears the grid and refills it. For type "2", clicking the integration field opens a
 * modal scheme list, and its closed callback loads that scheme's dimension mapping rows. After
 * binding, the row matching the parent's earlier choice is preselected. btn_ok returns a map of
 * refType, refid, refdetailid for type "2", and refdesc, then closes the dialog.
 */
package kd.fi.bcm.formplugin.intergration;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.DimmensionMappingEnum;
import kd.fi.bcm.common.enums.MemberMappingEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 集成方案-引用映射插件
 */
public class ReferenceMappingPlugin extends AbstractBaseListPlugin {

    public static final String ENTRYENTITY = "entryentity";
    public static final String FIELD_REFSOURCE = "refsource";
    public static final String FIELD_INTEGRATION = "integration";
    public static final String FIELD_SCHEME = "scheme";
    /**
     * Values of the refsource combo; afterCreateNewData writes the same values as literals when it
     * builds the combo items, so both places must change together.
     */
    public static final String REF_TYPE_1 = "1";
    public static final String REF_TYPE_2 = "2";
    public static final String REF_TYPE_3 = "3";


    @Override
    public void initialize() {
        super.initialize();
        // The integration field gets a click listener so that clicking it opens the scheme picker
        // in click.
        addClickListeners("btn_ok", "btn_cancel", FIELD_INTEGRATION);
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (StringUtil.equals(key, FIELD_INTEGRATION)) {
            // The parent's model id is forwarded to the scheme list under the same parameter name.
            Long modelId = (Long) getView().getFormShowParameter().getCustomParam("model");
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bcm_integration_list");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("model", modelId);
            // The action id FIELD_INTEGRATION is how closedCallBack tells this return apart from
            // other child forms.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, FIELD_INTEGRATION));
            getView().showForm(formShowParameter);
        } else if ("btn_ok".equals(key)) {
            EntryGrid entryGrid = getView().getControl(ENTRYENTITY);
            int[] selectIndexs = entryGrid.getSelectRows();
            String refType = (String) this.getModel().getValue(FIELD_REFSOURCE);
            //如果未选择数据，则提示错误
            if (selectIndexs == null || selectIndexs.length < 1) {
                // With no row selected, type "3" closes without returning data, so the parent
                // receives nothing; the other types show a 1500 ms tip and keep the dialog open.
                if (StringUtil.equals(refType, REF_TYPE_3)) {
                    this.getView().close();
                    return;
                }
                getView().showTipNotification(ResManager.loadKDString("请勾选一个方案再操作。", "ISSchemeListPlugin_13",
                        "fi-bcm-formplugin", new Object[]{}), 1500);
                return;
            }
            // Only the first selected row is used; any further selected rows are ignored.
            DynamicObject dobj = this.getModel().getEntryEntity(ENTRYENTITY).get(selectIndexs[0]);
            Map<String, Object> returnMap = new HashMap<>();
            returnMap.put("refType", refType);
            // Type "1": recordid holds the bcm_bdmapping entry id written by initCommonRef, and
            // the description reads like "公共映射：owndim<-otherdim".
            if (StringUtil.equals(refType, REF_TYPE_1)) { // 公共映射
                returnMap.put("refid", dobj.getLong("recordid"));
                String showMsg = String.format(ResManager.loadKDString("公共映射：%1$s<-%2$s", "DimensionMappingPlugin_19",
                        "fi-bcm-formplugin", new Object[]{}), dobj.getString("owndim"), dobj.getString("otherdim"));
                returnMap.put("refdesc", showMsg);
            } else if (StringUtil.equals(refType, REF_TYPE_2)) { // 集成方案
                // Type "2" returns two ids: refid is the chosen scheme and refdetailid is the
                // bcm_isdimmap row written by showIntegrationDetail.
                returnMap.put("refid", ((DynamicObject) (this.getModel().getValue(FIELD_SCHEME))).getLong("id"));
                returnMap.put("refdetailid", dobj.getLong("recordid"));
                String showMsg = String.format(ResManager.loadKDString("集成方案：%1$s %2$s<-%3$s", "DimensionMappingPlugin_20",
                        "fi-bcm-formplugin", new Object[]{}), ((DynamicObject) (this.getModel().getValue(FIELD_SCHEME))).getString("number"), dobj.getString("owndimname"), dobj.getString("otherdimname"));
                returnMap.put("refdesc", showMsg);
            } else if (StringUtil.equals(refType, REF_TYPE_3)) { // 公式取数
                // Type "3": recordid is the bcm_dimensionmapnew id, and the description is
                // prefixed with the row's mark code.
                returnMap.put("refid", dobj.getLong("recordid"));
                String showMsg = String.format(ResManager.loadKDString("公式取数映射：%1$s %2$s<-%3$s", "DimensionMappingPlugin_30",
                        "fi-bcm-formplugin", new Object[]{}), dobj.getString("markcode"), dobj.getString("owndim"), dobj.getString("otherdim"));
                returnMap.put("refdesc", showMsg);
            }
            // If refType matches none of the three values, the map carries only refType.
            getView().returnDataToParent((Object) returnMap);
            getView().close();
        }

    }




    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // A null return means the list closed without a choice, so the grid and the scheme are
        // left as they were.
        if (returnData == null) {
            return;
        }
        if (FIELD_INTEGRATION.equals(actionId)) {
            IDataModel model = this.getModel();
            // Rows are cleared before the new scheme is set, so rows of the previous scheme never
            // mix with the new one.
            model.deleteEntryData(ENTRYENTITY);
            // The returned data is stored in the scheme field, and the value is read back from the
            // model, which may be null if it resolves to no scheme.
            model.setValue(FIELD_SCHEME, returnData);
            DynamicObject scheme = (DynamicObject) model.getValue(FIELD_SCHEME);
            if (scheme == null) {
                return;
            }
            showIntegrationDetail(scheme);
        }
    }

    /**
     * Shows the scheme name in the integration field and appends one grid row per bcm_isdimmap
     * record of the scheme. It does not clear existing rows, so callers must start from an empty
     * grid.
     */
    protected void showIntegrationDetail(DynamicObject scheme){
        IDataModel model = this.getModel();
        model.setValue(FIELD_INTEGRATION, scheme.getString("name"));
        QFilter[] filters = new QFilter[]{new QFilter(FIELD_SCHEME, "=", scheme.getPkValue())};
        DynamicObjectCollection dimCollection = QueryServiceHelper.query("bcm_isdimmap", "id,number,name", filters);
        if(dimCollection == null || dimCollection.size() == 0){
            return;
        }
        for (DynamicObject dynamicObject : dimCollection) {
            // Number and name must each hold exactly one hyphen, in the form own-other. For
            // example, number "ENTITY-ORG" gives owndimnum ENTITY and otherdimnum ORG. A value
            // like "ENTITY" or "A-B-C" is skipped, and so is "A-", because split drops the
            // trailing empty part and leaves one element.
            String[] numbers = ((String) dynamicObject.get("number")).split("-");
            String[] name = ((String) dynamicObject.get("name")).split("-");
            if(numbers.length != 2 || name.length != 2){
                continue;
            }
            int rowNum = model.createNewEntryRow(ENTRYENTITY);
            model.setValue("owndimnum", numbers[0], rowNum);
            model.setValue("owndimname", name[0], rowNum);
            model.setValue("otherdimnum", numbers[1], rowNum);
            model.setValue("otherdimname", name[1], rowNum);
            model.setValue("recordid", dynamicObject.get("id"), rowNum);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The combo items are built here in the order formula-fetch, common, scheme, rather than
        // taken from the form's design.
        ComboEdit comboEdit = (ComboEdit) this.getControl(FIELD_REFSOURCE);
        List<ComboItem> items = new ArrayList<>();
        ComboItem comboItem = new ComboItem(new LocaleString(ResManager.loadKDString("公式取数映射", "DimensionMappingPlugin_31",
                "fi-bcm-formplugin", new Object[]{})), "3");
        items.add(comboItem);
        ComboItem comboItem1 = new ComboItem(new LocaleString(ResManager.loadKDString("公共映射", "DimensionMappingPlugin_21",
                "fi-bcm-formplugin", new Object[]{})), "1");
        items.add(comboItem1);
        ComboItem comboItem2 = new ComboItem(new LocaleString(ResManager.loadKDString("集成方案", "DimensionMappingPlugin_22",
                "fi-bcm-formplugin", new Object[]{})), "2");
        items.add(comboItem2);

        comboEdit.setComboItems(items);
        getView().updateView(FIELD_REFSOURCE);
        // The integration field starts hidden; only showRefType2Field makes it visible.
        getView().setVisible(false, new String[]{FIELD_INTEGRATION});
        String refType = (String) getView().getFormShowParameter().getCustomParam("reftype");
        // A missing reftype parameter falls back to the formula-fetch source.
        if (StringUtils.isEmpty(refType)) {
            refType = REF_TYPE_3;
        }
        this.getModel().setValue(FIELD_REFSOURCE, refType);
        if (StringUtils.equals(refType, REF_TYPE_1)) {
            initCommonRef();
        } else if (StringUtils.equals(refType, REF_TYPE_2)) {
            showRefType2Field();
            // For type "2", the parent's refid is cast to String and set on the scheme field,
            // which then resolves to the scheme object read back on the next line.
            String schemeId = (String) getView().getFormShowParameter().getCustomParam("refid");
            this.getModel().setValue(FIELD_SCHEME, schemeId);
            DynamicObject scheme = (DynamicObject) this.getModel().getValue(FIELD_SCHEME);
            if (scheme == null) {
                return;
            }
            showIntegrationDetail(scheme);
        } else if (StringUtils.equals(refType, REF_TYPE_3)) {
            initDataCollectRef();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if (StringUtil.equals(propertyName, FIELD_REFSOURCE)) {
            // Every source change empties the grid first, so rows from the previous source never
            // stay.
            this.getModel().deleteEntryData(ENTRYENTITY);
            String source = (String) this.getModel().getValue(FIELD_REFSOURCE);
            switch (source) {
                case REF_TYPE_1: // 公共映射
                    initCommonRef();
                    break;
                case REF_TYPE_2: // 集成方案
                    // For type "2" only the columns are switched; rows appear once a scheme is
                    // picked through the integration field.
                    showRefType2Field();
                    break;
                case REF_TYPE_3: // 公式取数
                    initDataCollectRef();
                    break;
                default:
                    break;
            }
        }
    }



    /**
     * 初始化公式取数引用
     */
    private void initDataCollectRef() {
        // The column set is switched to own/other dimension plus mark code before rows are added.
        this.getView().setVisible(false, new String[]{"integration", "owndimnum", "owndimname", "otherdimnum", "otherdimname"});
        this.getView().setVisible(true, new String[]{"owndim", "otherdim", "markcode"});
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
        Object datasourceObj = this.getView().getFormShowParameter().getCustomParam("datasource");
        String datasource;
        // A missing datasource parameter is treated as "1".
        if(Objects.isNull(datasourceObj)){
            datasource = "1";
        } else {
            datasource = datasourceObj.toString();
        }
        QFBuilder builder = new QFBuilder("model", "=", modelId);
        // Datasource "1" lists records whose isfloat is 0, 1 or 2; any other value lists only
        // isfloat 3.
        if (StringUtil.equals(datasource, "1")){
            builder.add(new QFilter("isfloat", "in", new String[]{"0","1","2"}));
        } else {
            builder.add(new QFilter("isfloat", "in", new String[]{"3"}));
        }
        // A markcode parameter, when given, narrows the list to that one mark code.
        Object markCode = this.getView().getFormShowParameter().getCustomParam("markcode");
        if(Objects.nonNull(markCode)){
            builder.add(new QFilter("markcode", "=", markCode.toString()));
        }
        String selectField = "id,model,isfloat,dimension,dimensionmap,commonassist,formula,markcode,reftype,refid,refdetailid,refdesc,creatorid,createtime,modifierid,modifiedtime,isenable,othernumber";
        // Rows are loaded for the model and ordered by markcode, so the grid shows them in that
        // order.
        DynamicObject[] dyns = BusinessDataServiceHelper.load("bcm_dimensionmapnew", selectField,
                builder.toArray(),"markcode");

        if(dyns == null || dyns.length == 0){
            return;
        }
        IDataModel model = this.getModel();
        for (DynamicObject dyn : dyns) {
            int rowNum = model.createNewEntryRow(ENTRYENTITY);
            model.setValue("owndim", dyn.getString("dimension.name"), rowNum);
            model.setValue("markcode", dyn.getString("markcode"), rowNum);
            // isfloat is trimmed before the enum lookup, so padded stored values still match.
            String floatType = ((String)dyn.get("isfloat")).trim();
            DimmensionMappingEnum mappingEnum = DimmensionMappingEnum.getDescByIndex(floatType);
            switch (mappingEnum){
                case UNFLOAT:
                case FLOAT:
                    String number = dyn.getString("othernumber");
                    Long asstactTypeId = dyn.getLong("dimensionmap.id");
                    String showName = "";
                    // A non-empty othernumber is treated as the name of a MemberMappingEnum
                    // constant. An unknown name is logged and leaves otherdim empty. Without
                    // othernumber, otherdim shows the bd_asstacttype name looked up by the
                    // dimensionmap id.
                    if(StringUtils.isNotEmpty(number)) {
                        MemberMappingEnum memberMappingEnum = null;
                        try {
                            memberMappingEnum = MemberMappingEnum.valueOf(number);
                        } catch (Exception e){
                            log.error(e);
                        }
                        if(memberMappingEnum !=null){
                            showName = memberMappingEnum.getName();
                        }
                    }else{
                        showName = this.getAsstactTypeValue(asstactTypeId);
                    }
                    model.setValue("otherdim", showName , rowNum);
                    break;
                case COMMON:
                    String commonassist = dyn.getString("commonassist");
                    model.setValue("otherdim", this.getCommonAssistsValue(commonassist), rowNum);
                    break;
                case FORMULA:
                    // For this case the raw commonassist text is shown unchanged, whereas the
                    // COMMON case parses it as JSON.
                    model.setValue("otherdim", dyn.get("commonassist"), rowNum);
                    break;
                default:
                    break;
            }
            // recordid is stored as a string, which afterBindData relies on when it compares it
            // with the parent's parameter.
            model.setValue("recordid", dyn.getString("id"), rowNum);
        }
    }

    /**
     * 初始化公共引用
     */
    private void initCommonRef() {
        // Here mark code is hidden as well, which is the only column difference from the
        // formula-fetch layout.
        this.getView().setVisible(false, new String[]{"integration", "owndimnum", "owndimname", "otherdimnum", "otherdimname", "markcode"});
        this.getView().setVisible(true, new String[]{"owndim", "otherdim"});
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
        QFilter filter = new QFilter("model", "=", modelId);
        // Every bcm_bdmapping of the model is loaded, and each entry row becomes its own grid row;
        // two mappings with three entries each give six rows.
        DynamicObject[] dyns = BusinessDataServiceHelper.load("bcm_bdmapping", "id,entryentity.entryid, entryentity.config,entryentity.dimension", new QFilter[]{filter});

        if(dyns == null || dyns.length == 0){
            return;
        }
        IDataModel model = this.getModel();
        for (DynamicObject dyn : dyns) {
            DynamicObjectCollection doc = (DynamicObjectCollection)dyn.get("entryentity");
            for(DynamicObject d:doc){
                int rowNum = model.createNewEntryRow(ENTRYENTITY);
                model.setValue("owndim", d.getString("dimension.name"), rowNum);
                model.setValue("otherdim", d.getString("config.name"), rowNum);
                // The entry row id, not the header id, becomes recordid, so refid points at a
                // single entry.
                model.setValue("recordid", d.getString("id"), rowNum);
            }
        }
    }

    private void showRefType2Field() {
        // Shows the scheme picker and the split number/name columns, and hides the columns used by
        // types "1" and "3".
        this.getView().setVisible(true, new String[]{"integration", "owndimnum", "owndimname", "otherdimnum", "otherdimname"});
        this.getView().setVisible(false, new String[]{"owndim", "otherdim", "markcode"});
    }

    /**
     * Returns null when no asstacttype has the id. Otherwise it formats the name of the first
     * match, ordered by number, as "核算维度：name".
     */
    private String getAsstactTypeValue(Long id) {
        String sl = "id,number,name";
        QFilter qFilter = new QFilter("id", "=", id);
        DynamicObjectCollection assts = QueryServiceHelper.query("bd_asstacttype", sl, new QFilter[]{qFilter}, "number");
        if (assts == null || assts.size() == 0) {
            return null;
        }
        return String.format(ResManager.loadKDString("核算维度：%1$s", "DimensionMappingPlugin_24", "fi-bcm-formplugin", new Object[]{}), assts.get(0).getString("name"));
    }

    private String getCommonAssistsValue(String commonassist) {
        // commonassist must be a JSON object text, and its commonAssistName value is inserted into
        // the "公共维度：" label.
        JSONObject dataObj = (JSONObject) JSONObject.parse(commonassist);
        return String.format(ResManager.loadKDString("公共维度：%1$s", "DimensionMappingPlugin_25", "fi-bcm-formplugin", new Object[]{}), dataObj.getString("commonAssistName"));
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRYENTITY);
        DynamicObject[] dynamicObjects = entryGrid.getEntryData().getDataEntitys();
        String refType = (String)this.getView().getFormShowParameter().getCustomParam("reftype");
        // Preselection happens only when the parent passed a reftype.
        if (StringUtils.isNotEmpty(refType) && (dynamicObjects != null)) {
            // For type "2" the grid rows hold bcm_isdimmap ids, so the match uses refdetailid; the
            // other types match on refid.
            Object formCustomParam = refType.equals(REF_TYPE_2)?getFormCustomParam("refdetailid"):getFormCustomParam("refid");
            if(formCustomParam != null){
                for (DynamicObject dynamicObject : dynamicObjects) {
                    // equals is called on the parameter, so it must be a String equal to recordid;
                    // a numeric parameter with the same digits does not match.
                    if(formCustomParam.equals(dynamicObject.getString("recordid"))){
                        // seq is 1-based while selectRows takes a 0-based index, so seq 3 selects
                        // row 2; the loop stops at the first match.
                        entryGrid.selectRows(dynamicObject.getInt("seq") - 1);
                        break;
                    }
                }
            }
        }
    }
}
