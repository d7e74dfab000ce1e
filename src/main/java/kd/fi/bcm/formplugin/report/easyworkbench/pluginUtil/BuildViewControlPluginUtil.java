/*
 * Builds form layout metadata for a report view and appends the controls to flex panels supplied
 * by the caller. One method adds two blue icon buttons and a report-data combo field. Another
 * creates one basedata lookup field for each dimension entry. Each lookup goes to the main panel
 * when its dimension number is listed in dims, and to the secondary panel otherwise. The style
 * helpers return a new Style and Margin on every call. Controls are appended in the order the
 * methods add them, so call order decides on-screen order.
 */
package kd.fi.bcm.formplugin.report.easyworkbench.pluginUtil;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.fi.bcm.business.template.model.BaseEntry;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;

public class BuildViewControlPluginUtil {

    /**
     * Control keys given to the two icon buttons that addReportDataFieldAp adds.
     */
    protected static final String SHOW_MORE = "show_more";
    protected static final String SHOW_LESS = "show_less";


    /**
     * Appends three items to the panel in this order: the show_more icon, the show_less icon, then
     * a combo field keyed shortcut_select. Both icons are given the same Style instance.
     */
    public static void addReportDataFieldAp(FlexPanelAp fieldSetPanel) {
        Style style = getStyle();
        VectorAp btnMore = createVectorAp(style, SHOW_MORE, "kdfont kdfont-shouqi7");
        fieldSetPanel.getItems().add(btnMore);
        VectorAp btnLess = createVectorAp(style, SHOW_LESS, "kdfont kdfont-zhankai4");
        fieldSetPanel.getItems().add(btnLess);
        FieldAp comboEntryField = new FieldAp();
        ComboField comboField = new ComboField();
        comboField.setKey("shortcut_select");
        comboField.setName(new LocaleString(ResManager.loadKDString("报表数据", "AbstractMultiReportPlugin_38", "fi-bcm-formplugin")));
        comboField.setMustInput(false);
        comboEntryField.setName(new LocaleString(ResManager.loadKDString("报表数据", "AbstractMultiReportPlugin_38", "fi-bcm-formplugin")));
        comboEntryField.setKey("shortcut_select");
        // Fires an update event when the selection changes, so the form plugin can react to it.
        comboEntryField.setFireUpdEvt(true);
        comboEntryField.setLabelDirection("h");
        // This call comes after the earlier setMustInput(false), so the combo field ends up
        // required.
        comboField.setMustInput(true);
        initEntryFieldStyle(comboEntryField);
        comboEntryField.setFieldFontSize(12);
        comboEntryField.setFontSize(12);
        comboEntryField.setField(comboField);
        fieldSetPanel.getItems().add(comboEntryField);
    }


    /**
     * Returns a panel that is not yet attached to anything. The caller adds it to a parent and
     * fills its items. The grow and overflow values are passed through unchecked.
     */
    public static FlexPanelAp getFlexPanelAp(String key, int grow, String name, String overflow) {
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(key);
        flexPanelAp.setGrow(grow);
        flexPanelAp.setName(new LocaleString(name));
        flexPanelAp.setOverflow(overflow);
        return flexPanelAp;
    }


    /**
     * Builds one lookup field for each entry and keeps the order of entries within each target
     * panel. If dims is empty, every field goes to moreFieldSetPanel. When locked is true, each
     * field is locked for new, edit and view.
     */
    public static void addDimF7Display(FlexPanelAp fieldSetPanel,FlexPanelAp moreFieldSetPanel,boolean locked , List<? extends BaseEntry> entries, List<String> dims) {
        for(BaseEntry e : entries){
            EntryFieldAp f7Field = new EntryFieldAp();//创建分录模式
            f7Field.setQuickAddNew(false);// 不显示新增
            BasedataField baseDataField = new BasedataField();
            baseDataField.setViewDetail(false);
            f7Field.setName(new LocaleString(e.getDimension().getName()));
            f7Field.setLabelDirection("h");
            // The control key is built by BcmBasePluginUtil from the member entity number and the
            // dimension number.
            f7Field.setKey(sugarF7Key(e.getDimension().getMemberEntityNumber(),e.getDimension().getNumber()));
            initEntryFieldStyle(f7Field);
            if(locked){
                f7Field.setLock("new,edit,view");
            }
            f7Field.setWidth(new LocaleString("200px"));

            // Gives the label 12px for each character of the dimension name, to match the 12pt
            // font. For example, a 4-character name gets "48px".
            int labelSize = e.getDimension().getName().length();
            f7Field.setLabelWidth(new LocaleString(12 * labelSize+"px"));
            f7Field.setFieldFontSize(12);
            f7Field.setFontSize(12);

            // The basedata field's key and its base entity both use the dimension's member entity
            // number.
            baseDataField.setKey(e.getDimension().getMemberEntityNumber());
            baseDataField.setBaseEntityId(e.getDimension().getMemberEntityNumber());
            f7Field.setField(baseDataField);
            if(dims.contains(e.getDimension().getNumber())){
                fieldSetPanel.getItems().add(f7Field);
            }else{
                moreFieldSetPanel.getItems().add(f7Field);
            }

        }
    }

    /**
     * Margins for the icon buttons: 5px top, 10px left, 10px bottom and -10px right.
     */
    public static Style getStyle() {
        Style style = new Style();
        Margin margin = new Margin();
        margin.setBottom("10px");
        margin.setLeft("10px");
        margin.setTop("5px");
        margin.setRight("-10px");
        style.setMargin(margin);
        return style;
    }

    /**
     * Stores the passed Style as it is, so buttons built from one Style share that object. Colour
     * and font size are fixed.
     */
    public static VectorAp createVectorAp(Style style, String key, String fontClass) {
        VectorAp vectorAp = new VectorAp();
        vectorAp.setKey(key);
        vectorAp.setStyle(style);
        vectorAp.setForeColor("#0000ff");
        vectorAp.setfontClass(fontClass);
        vectorAp.setFontSize(12);
        return vectorAp;
    }

    public static String sugarF7Key(String memberEntityNumber,String dimNumber){
        return BcmBasePluginUtil.sugarF7Key(memberEntityNumber,dimNumber);
    }

    /**
     * Sets left text alignment, centre alignSelf, a 200px width and a new default style. Font
     * sizes are left for the caller to set.
     */
    public static void initEntryFieldStyle(FieldAp f7Field) {
        f7Field.setFieldTextAlign("left");
        f7Field.setTextAlign("left");
        f7Field.setAlignSelf("center");
        f7Field.setWidth(new LocaleString("200px"));
        f7Field.setStyle(getDefaultStyle());
    }

    /**
     * Margins for entry fields: 20px left, 1px top and right, and 10px bottom.
     */
    public static Style getDefaultStyle() {

        Style style = new Style();
        Margin margin = new Margin();
        margin.setRight("1px");
        margin.setLeft("20px");
        margin.setTop("1px");
        margin.setBottom("10px");
        style.setMargin(margin);
        return style;
    }


}
