/*
 * Shows a dialog where the user picks one member for each page dimension of a template, then
 * returns the picks to the parent view. The dimension list comes from getDimMemberDetail, which
 * builds it from the template's page dimension entries only when the "from" custom parameter is
 * present, and caches it per thread under the template id. bindCtrlMapping adds a basedata F7
 * property per dimension to a cloned entity type. buildPageViewPanel lays out matching fields.
 * onGetControl swaps each field's control for a single-member F7 limited to the template's model.
 * On confirm, the selections are validated and sent back as a pair of display text and saved
 * numbers.
 */
package kd.fi.bcm.formplugin.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.MembSettingBaseDetail;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.fel.common.ObjectUtils;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;

public class TemplateMembSetting4redirectPlugin extends AbstractTemplateBasePlugin{
    /**
     * Key of the existing panel that buildPageViewPanel replaces, and the container passed when
     * new F7 properties are added to the entity.
     */
    private static final String FLEX_PANEL_AP = "flexpanelap";

    private static final String NUMBER = "number";
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    /**
     * Loaded lazily inside getDimMemberDetail and reused by later calls on the same plugin
     * instance.
     */
    private TemplateModel tm;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("confirm");
    }

    @Override
    public void initialize() {
        super.initialize();
        // bindCtrlMapping runs here as well as in afterCreateNewData, and its containsKey check
        // keeps a property from being added twice to the entity type.
        this.bindCtrlMapping();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        bindCtrlMapping();
        buildPageViewPanel();
        // Caches permission data for the template's model in the page cache, keyed with the
        // application type.
        SingleMemberF7Util.cacheModelPrem(getPageCache(), getTemplateModel().getModelId(), getApplicationType());
    }

    private void buildPageViewPanel() {
        // The new panel reuses FLEX_PANEL_AP as its key, so updateControlMetadata below replaces
        // the panel already on the form instead of adding one.
        FlexPanelAp flex = new FlexPanelAp();
        flex.setKey(FLEX_PANEL_AP);
        FieldsetPanelAp dimFieldPanel = new FieldsetPanelAp();
        dimFieldPanel.setKey("flexpanelap1");
        flex.getItems().add(dimFieldPanel);
        List<MembSettingBaseDetail> ls = (List<MembSettingBaseDetail>) getDimMemberDetail();
        fillDimItemField(dimFieldPanel, ls);
        getView().updateControlMetadata("flexpanelap", flex.createControl());
    }

    private void bindCtrlMapping() {
        // Null outside page mode, in which case no F7 property or filter is set up.
        List<MembSettingBaseDetail> memberDims = (List<MembSettingBaseDetail>) this.getDimMemberDetail();
        if (memberDims != null) {
            MainEntityType mainEntityType = getModel().getDataEntityType();//主实体
            DataEntityPropertyCollection props = mainEntityType.getProperties();
            memberDims.forEach(e -> {
                String membEntityNum = e.getDimension().getMemberEntityNumber();
                // The same sugarF7Key result is used as the field key in fillDimItemField and
                // looked up in click, so every step finds the same property.
                String f7Key = sugarF7Key(membEntityNum, e.getDimension().getNumber());
                // 如果主实体中没有 则 创建一个 f7 添加到 主实体中
                if (!props.containsKey(f7Key)) {
                    //添加到主实体上
                    DataEntityUtils.addBasedataF7ToMainEntity((Container) getControl(FLEX_PANEL_AP), mainEntityType, f7Key.toLowerCase(Locale.ENGLISH), membEntityNum, getModel(), getView());
                }

                BasedataEdit f7 = ((BasedataEdit) getControl(f7Key));
                //过滤掉共享实体成员
                if(!"bcm_cslreportprocess".equals(getView().getParentView().getFormShowParameter().getFormId())){
                    f7.getQFilters().add(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
                }



                // Several user-defined dimensions use the same member entity, so the list is
                // further restricted to this dimension's number.
                if (membEntityNum.equals("bcm_userdefinedmembertree")) {
                    QFilter dimFilter = new QFilter("dimension.number", "=", e.getDimension().getNumber());
                    f7.getQFilters().add(dimFilter);
                }
                if(membEntityNum.equals("bcm_currencymembertree")){
                    // Only the currency F7 registers this plugin to be notified before the
                    // selection dialog opens.
                    f7.addBeforeF7SelectListener(this);
                };
            });
        }
    }

    /**
     * Adds one horizontal-label entry field per dimension, labelled with the dimension name, so
     * the panel's fields line up with the properties that bindCtrlMapping created. One f7Style
     * instance is shared by every field.
     */
    private void fillDimItemField(FieldsetPanelAp dimFieldPanel, List<MembSettingBaseDetail> ls) {
        if (ls != null) {
            Style style = new Style();
            Margin margin = new Margin();
            margin.setTop("1px");
            margin.setBottom("15px");
            style.setMargin(margin);
            dimFieldPanel.setStyle(style);
            dimFieldPanel.setAlignItems("right");

            Style f7Style = new Style();
            Margin f7Margin = new Margin();
            f7Margin.setLeft("20px");
            f7Margin.setTop("1px");
            f7Margin.setBottom("15px");
            f7Style.setMargin(f7Margin);

            ls.forEach(e -> {
                EntryFieldAp f7Field = new EntryFieldAp();
                Field<?> basedata = new BasedataField();
                f7Field.setName(new LocaleString(e.getDimension().getName()));
                f7Field.setKey(sugarF7Key(e.getDimension().getMemberEntityNumber(), e.getDimension().getNumber()));
                f7Field.setFieldTextAlign("center");
                f7Field.setTextAlign("left");
                f7Field.setAlignSelf("center");
                f7Field.setLabelDirection("h");
                f7Field.setLabelWidth(new LocaleString("100px"));
                f7Field.setWidth(new LocaleString("250px"));
                f7Field.setStyle(f7Style);
                f7Field.setQuickAddNew(false);
                ((BasedataField) basedata).setViewDetail(false);
                // Both the inner field key and its base entity are the member entity number, while
                // the outer field key is the combined F7 key.
                basedata.setKey(e.getDimension().getMemberEntityNumber());
                ((BasedataField) basedata).setBaseEntityId(e.getDimension().getMemberEntityNumber());
                f7Field.setField(basedata);
                dimFieldPanel.getItems().add(f7Field);
            });
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // Works on a clone so that the properties bindCtrlMapping adds change this form's copy,
        // not the original entity type object.
        try {
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }


    private List<?> getDimMemberDetail() {
        Object templateId = getView().getFormShowParameter().getCustomParam("templateId");
        // Cached in ThreadCache under the template id, so repeated calls within one thread reuse
        // the computed list instead of rebuilding it.
        return (List<?>) ThreadCache.get(templateId, () -> {
            if (tm == null) {
                tm = TemplateServiceHelper.getTemplateModelById(templateId);
            }
            if (isFromPage()) {
                List<PageDimensionEntry> pages = tm.getPageDimensionEntries();
                List<MembSettingBaseDetail> ls = new ArrayList<>(16);
                for(PageDimensionEntry page :pages){
                    // Each detail carries only its dimension; no member setting is filled in.
                    MembSettingBaseDetail membSettingBaseDetail = new MembSettingBaseDetail(null);
                    membSettingBaseDetail.setDimension(page.getDimension());
                    ls.add(membSettingBaseDetail);
                }
                return ls;
            } else {
                return null;
            }
        });
    }

    //判断是否是页面设置调整
    private boolean isFromPage() {
        return getView().getFormShowParameter().getCustomParam("from") != null;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String oprtId = ((Control) evt.getSource()).getKey();
        int notSelecdimCount = 0;

        if ("confirm".equals(oprtId)) {
            List<MembSettingBaseDetail> ls = (List<MembSettingBaseDetail>) this.getDimMemberDetail();
            StringBuilder showName = new StringBuilder();
            StringBuilder saveNumber = new StringBuilder();
            if (ls != null) {
                for (MembSettingBaseDetail m : ls) {
                    String f7Key = sugarF7Key(m.getDimension().getMemberEntityNumber(), m.getDimension().getNumber());
                    // Dimensions whose F7 property was never added to the entity are ignored.
                    if (!getModel().getDataEntityType().getProperties().containsKey(f7Key)){
                        continue;
                    }
                    // An empty selection is only counted; the dimension is left out of the
                    // returned text, so confirm can return a partial result.
                    if (getModel().getValue(f7Key) == null) {
                        notSelecdimCount++;
                    } else {
                        DynamicObject memberDy = getModel().getDataEntity().getDynamicObject(f7Key);
                        String dimNum = memberDy.getString("dimension.number");
                        String memNum = memberDy.getString(NUMBER);

                        // A member whose number equals its dimension's number is rejected;
                        // returning here keeps the dialog open because close is never reached.
                        if (ObjectUtils.equals(dimNum, memNum)) {
                            getView().showTipNotification(String.format(ResManager.loadKDString("请选择具体成员 %s。", "TemplateMembSetting4SpreadF7Plugin_5", FI_BCM_FORMPLUGIN, new Object[0]), memNum));
                            return;
                        }
                        boolean fromPage = isFromPage();
                        // Page mode adds stricter rules: a Year member must start with "FY", and
                        // the Period members M_YearTotal, LastPeriod and CurrentPeriod are
                        // refused.
                        if (fromPage) {
                            if ("Year".equals(dimNum)) {
                                if (memNum == null || !memNum.startsWith("FY")) {
                                    getView().showTipNotification(String.format(ResManager.loadKDString("请选择具体成员 %s。", "TemplateMembSetting4SpreadF7Plugin_5", FI_BCM_FORMPLUGIN, new Object[0]), memNum));
                                    return;
                                }
                            } else if ("Period".equals(dimNum)) {
                                if ("M_YearTotal".equals(memNum) || "LastPeriod".equals(memNum) || "CurrentPeriod".equals(memNum)) {
                                    getView().showTipNotification(String.format(ResManager.loadKDString("请选择具体成员 %s。", "TemplateMembSetting4SpreadF7Plugin_5", FI_BCM_FORMPLUGIN, new Object[0]), memNum));
                                    return;
                                }
                            }
                        }
                        // Display text uses the short number derived from the dimension number,
                        // while the saved text uses the dimension object's shortnumber field.
                        String showDim = DimTypesEnum.getShortNumberByNumber(dimNum);
                        TemplateUtils.appendShowName(showName, memberDy.getString("name"), showDim);
                        TemplateUtils.appendShowNum(saveNumber, memberDy.getDynamicObject("dimension").getString("shortnumber"), memNum);
                    }
                }
                // Drops the final character of both builders, the trailing separator left by the
                // append helpers; skipped when nothing was appended.
                if (showName.length() > 0) {
                    showName.deleteCharAt(showName.length() - 1);
                    saveNumber.deleteCharAt(saveNumber.length() - 1);
                }
                // Sent even when no member was chosen, in which case both values are empty
                // builders.
                this.getView().returnDataToParent(Pair.onePair(showName, saveNumber));
            }
        }

        // Reached for every clicked control, so any click other than a failed confirm closes the
        // dialog.
        this.getView().close();
    }

   @Override
    public void onGetControl(OnGetControlArgs e) {
        String ctrlKey = e.getKey();
            if (checkControlKeyPrefix(getView(), ctrlKey)) {
            // Recovers the member entity number and the dimension number from the F7 key in order
            // to find the dimension id.
            String entityNum = getEntityNumByF7key(ctrlKey);
            String dimNum = splitUserDefineDimNumByF7key(ctrlKey);
            long dimId = 0;
            List<MembSettingBaseDetail> ls = (List<MembSettingBaseDetail>) this.getDimMemberDetail();
            for (MembSettingBaseDetail p : ls) {
                if (p.getDimension().getMemberEntityNumber().equals(entityNum)) {
                    // A null dimension number matches the first detail with the same entity;
                    // otherwise the numbers are compared ignoring case.
                    if((dimNum!=null && dimNum.equalsIgnoreCase(p.getDimension().getNumber()))||dimNum == null){
                        dimId = p.getDimension().getId();
                        break;
                    }
                }
            }
            // Zero means no dimension matched the key, so the control cannot be built.
            if (dimId == 0) {
                throw new KDBizException("not found dimension number ->"+dimNum);
            }
            BasedataEditSingleMemberF7 basedataSingleF7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(getView(), getModel(), getTemplateModel().getModelId(), dimId, ctrlKey, null, false);
            //这里根据来源TemplatePage来区分处理
            basedataSingleF7.setDisplayAllFyOrPeriodMemb(!isFromPage());
            Map<String, Object> customData = new HashMap<>();
            customData.put("f7Click", "true");
           if(entityNum.equals("bcm_entitymembertree")){
                // Only the entity dimension's F7 receives the disableRateCls flag.
                customData.put("disableRateCls", true);
            }
            List<QFilter> qFilters = new ArrayList<>();
            // The model-id filter is the only entry in the list set on this F7.
            qFilters.add(getQFilterByModelID());
            basedataSingleF7.setQFilters(qFilters);
            basedataSingleF7.setCustomData(customData);
            e.setControl(basedataSingleF7);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Takes the new value of the first change only, cast to a DynamicObject, and passes it
        // with the property name to propertyChangedDimUse.
        DynamicObject newValue = (DynamicObject)e.getChangeSet()[0].getNewValue();
        propertyChangedDimUse(key,newValue);
    }
}
