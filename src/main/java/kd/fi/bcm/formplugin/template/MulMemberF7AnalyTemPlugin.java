/*
 * Extends the multi-member F7 selector with a float switch (ISFLOAT) and a show-position combo
 * (SHOWPOS) for an aggregated float area. On creation it enables these two fields according to the
 * isFloat parameter. When floating is allowed, it fills the combo with one item per row or column
 * of the deserialized area and restores a previously saved field. On btnok it validates the
 * switch, the position and the member range, then returns the AbstractField with the member rows
 * as a Pair. propertyChanged keeps SHOWPOS enabled only while ISFLOAT is "1".
 */
package kd.fi.bcm.formplugin.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.spread.domain.view.builder.analymodel.AbstractField;
import kd.fi.bcm.spread.domain.view.builder.analymodel.AnalyFloatAreaInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 聚合浮动区域插件
 */

public class MulMemberF7AnalyTemPlugin extends MultipleMemberF7TemPlugin{
    /**
     * Model field keys; ISFLOAT holds "1" or "0", and SHOWPOS holds the combo value, which is the
     * position index as text.
     */
    public static final String ISFLOAT="isfloat";
    public static final String SHOWPOS="showpos";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The caller must supply isFloat as a Boolean, since it is unboxed by setEnable and the if
        // below.
        Boolean isFloat=(Boolean)this.getFormCustomParam("isFloat");
        this.getView().setEnable(isFloat,ISFLOAT,SHOWPOS);
        this.getView().updateView(ISFLOAT);
        this.getView().updateView(SHOWPOS);
        if(isFloat){
            initShowPos();
        }
    }

    private void initShowPos(){
        AnalyFloatAreaInfo floatArea = getAnalyFloatArea();
        if(floatArea==null){
            return;
        }
        ComboEdit comboEdit = this.getControl(SHOWPOS);
        List<String> list = new ArrayList<>(10);
        // The floattype parameter chooses rows (true) or columns; both lists come from the area's
        // range text through SpreadAreaUtil.
        if(isDirect_H()){ //行浮动
            list = (List) SpreadAreaUtil.getRow(floatArea.getAreaRange());
        }else{
            list = (List) SpreadAreaUtil.getCol(floatArea.getAreaRange());
        }

        List<ComboItem> items  = new ArrayList<>(10);
        new RangeModel(floatArea.getAreaRange());
        // Each item value is the index within the area, not the label. So an area with three rows
        // yields values "0", "1" and "2", each shown as the row label formatted with the row unit
        // word.
        for(int i=0;i<list.size();i++) {
            ComboItem comboItem = new ComboItem(new LocaleString(buildComboShowName(list.get(i))), String.valueOf(i));
            items.add(comboItem);
        }
        comboEdit.setComboItems(items);
        //回显已保存的设置
        String sign = (String)this.getView().getFormShowParameter().getCustomParams().get("sign")+"@filed";
        String fieldStr = (String) this.getView().getFormShowParameter().getCustomParams().get(sign);
        if(StringUtils.isNotEmpty(fieldStr)){
            AbstractField field = (AbstractField)deSerializedBytes(fieldStr);
            // If the saved text does not deserialize to a field, only the enable state of SHOWPOS
            // is refreshed from the current ISFLOAT value.
            if(field ==null){
                this.getView().setEnable("1".equals(this.getModel().getValue(ISFLOAT)),SHOWPOS);
                this.getView().updateView(SHOWPOS);
                return;
            }
            // Restores the switch first so the enable state is computed from it, then puts the
            // saved offset back into the combo.
            getModel().setValue(ISFLOAT,field.isFloat()?"1":"0");
            this.getView().setEnable("1".equals(this.getModel().getValue(ISFLOAT)),SHOWPOS);
            getModel().setValue(SHOWPOS,field.getOffset());

            this.getView().updateView(SHOWPOS);
        }

    }

    private AnalyFloatAreaInfo getAnalyFloatArea() {
        String str =(String)this.getFormCustomParam("analyfloatarea");
        if(StringUtils.isNotEmpty(str)){
            return(AnalyFloatAreaInfo) deSerializedBytes(str);
        }
        return null;
    }

    private Boolean isDirect_H() {
        return (Boolean)this.getFormCustomParam("floattype");
    }


    private String buildComboShowName(String in) {
        String name = !isDirect_H() ?
                ResManager.loadKDString("列", "TemplateFloatSettingPlugin_12", "fi-bcm-formplugin",
                        new Object[0]) :
                ResManager.loadKDString("行", "TemplateFloatSettingPlugin_11", "fi-bcm-formplugin",
                        new Object[0]);
        return String.format(ResManager.loadKDString("第%1$s%2$s","TemplateFloatSettingPlugin_35","fi-bcm-formplugin",new Object[0]),in,name);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
          String key = control.getKey();
          if("btnok".equals(key)){
              this.setCurrentTabPage();
              String resourceKey = (String)this.getView().getFormShowParameter().getCustomParam("resourceKey");
              //审计追踪只能选择一个成员
              DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity1");
              // For the two audit-trail resource keys, more than one row in entryentity1 stops
              // confirmation.
              if("audittrail".equals(resourceKey) || "elimaudittrail".equals(resourceKey)) {
                  if (entry.size() > 1) {
                      throw new KDBizException(
                              ResManager.loadKDString("只能选择一条数据。", "MultipleMemberF7TemPlugin_3",
                                      "fi-bcm-formplugin", new Object[0]));
                  }
              }
            IDataModel model = this.getModel();
            DynamicObjectCollection doc = model.getEntryEntity(entryentity);
            Object memRange = this.getValue("memrangdecombo");
            // Range codes of 10000 and above mark a member list. Codes of 20000 and above are
            // labelled dynamic and the rest static, so 15000 gives the static suffix and 25000 the
            // dynamic one.
            if (Integer.parseInt(memRange.toString()) >= 10000) {
                String dyn = ResManager.loadKDString("_动态列表", "MultipleMemberF7BasePlugin_26",
                        "fi-bcm-formplugin", new Object[0]);
                String stc = ResManager.loadKDString("_静态列表", "MultipleMemberF7BasePlugin_27",
                        "fi-bcm-formplugin", new Object[0]);
                String type = Integer.parseInt(memRange.toString()) >= 20000 ? dyn : stc;
                // When the page cache holds the "dynamic" name map, the returned rows are replaced
                // by one synthetic row built on entryentity1's type. Its properties 2 to 6 are
                // filled by index with the name plus suffix, the name, the top member, the range
                // code and an empty string.
                if (this.getPageCache().get("dynamic") != null) {
                    Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(
                            this.getPageCache().get("dynamic"), Map.class);
                    String name = map.get(memRange);
                    doc = new DynamicObjectCollection();
                    DynamicObject temp = new DynamicObject(
                            this.getModel().getEntryEntity("entryentity1").getDynamicObjectType());
                    temp.set(4, getTopMember());
                    temp.set(5, memRange);
                    temp.set(2, name + type);
                    temp.set(3, name);
                    temp.set(6, "");
                    doc.add(temp);
                }
            }

            // The dimension number comes from the dimension id held in the page cache, so that
            // entry must be set before confirming.
            String dimNum = MemberReader.getDimensionNumById(
                    Long.parseLong(this.getPageCache().get("dimension")));
            AbstractField field = new AbstractField(dimNum);
            boolean isfloat = "1".equals((String) this.getModel().getValue(ISFLOAT));
            Object showpos = this.getModel().getValue(SHOWPOS);
            // A missing, empty or "-1" position is rejected only while floating is on.
            if((showpos==null ||StringUtils.isEmpty(showpos.toString())|| "-1".equals( showpos.toString() )) && isfloat){
                throw new KDBizException(
                        ResManager.loadKDString("请完整填写显示位置。", "MulMemberF7AnalyTemPlugin_1",
                                "fi-bcm-formplugin", new Object[0]));
            }
            if (doc == null || doc.isEmpty()) {
                throw new KDBizException(
                        ResManager.loadKDString("成员范围不能为空，请设置后再保存。", "MulMemberF7AnalyTemPlugin_14",
                                "fi-bcm-formplugin", new Object[0]));
            }
            if(isfloat){
                // The combo value must parse as an integer; it becomes the offset within the
                // area's rows or columns.
                field.setOffset(Integer.parseInt( (String)showpos));
            }
            field.setFloat(isfloat);
            // Setting "okbtn" in the thread cache marks that the dialog closed through
            // confirmation.
            this.getView().returnDataToParent(Pair.onePair(field, doc));
            ThreadCache.put("okbtn", true);
            this.getView().close();
        }else {
            super.click(evt);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
           String key = e.getProperty().getName();
           String sign = (String) this.getView().getFormShowParameter().getCustomParam("sign");
           // Only ISFLOAT is handled. Turning it off disables SHOWPOS and clears it, so no earlier
           // position stays in the model.
           switch (key){
               case ISFLOAT:
                   String val= (String) this.getModel().getValue(ISFLOAT);
                   boolean isfloat = "1".equals(this.getModel().getValue(ISFLOAT));
                  this.getView().setEnable(isfloat,SHOWPOS);
                  if(!isfloat){
                      this.getModel().setValue(SHOWPOS,null);
                  }
           }
    }


}
