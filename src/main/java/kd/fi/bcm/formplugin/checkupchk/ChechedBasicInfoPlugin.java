/*
 * Drives the basic-information sub page of a check formula editor. It builds a dynamic page whose
 * text fields hold member ranges for the scenario, the applicable organization, the exception
 * organization, the process and any added mapping dimensions. Each field is filled from defaults,
 * from a formula model being edited, or from a modal multi-select member popup. The chosen members
 * are kept in the page cache as a JSON list of id, scope, number, name and pid maps under the
 * field's sign, while the field itself shows a readable summary. Commands received through dealMsg
 * drive saving, organization and link changes, and closing; on save the cached lists are turned
 * back into member range entries and range texts on the formula model.
 */
package kd.fi.bcm.formplugin.checkupchk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.model.ChkFormulaModel;
import kd.fi.bcm.business.chkcheck.model.ChkMember;
import kd.fi.bcm.business.chkcheck.model.MemberRangeEntry;
import kd.fi.bcm.business.chkcheck.util.DimMemberQueryUtil;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.page.model.util.PageManageUtil;
import kd.fi.bcm.business.template.model.CustomProperty;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.util.LanguageUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkMemberRangeLimitTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkMemberTypeEnum;
import kd.fi.bcm.common.util.LangMapUtil;
import kd.fi.bcm.common.util.MemberRangeUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;

/**
 * @Description 校验公式-基本信息
 */
public class ChechedBasicInfoPlugin extends AbstractBaseFormPlugin implements SubPage, TabSelectListener, DynamicPage {
    /**
     * Sign prefix and area marker for the fields of added mapping dimensions; each such field key
     * is this prefix plus the lower-cased dimension number.
     */
    private static final String MAPDIM = "mapdim";
    /**
     * Sign prefix for the scenario field and the marker of the first area, which holds all four
     * fixed fields.
     */
    private static final String SCOPE = "scope";
    /**
     * Sign prefix shared by the applicable organization, exception organization and process
     * fields, although these fields sit in the area marked with SCOPE.
     */
    private static final String ENTITYSCOPE = "unscope";
    /**
     * Page cache key that holds "1" once a mapping dimension has been added or removed; a
     * successful save removes it, and closing reads it.
     */
    private static final String DIM_CHANEGD_FLAG = "dimChangedFlag";
    /**
     * Pseudo dimension number that gives the exception organization field its own sign; wherever a
     * dimension record is needed it is mapped back to the entity dimension.
     */
    private static final String EXCEP_ENTITY = "excepEntity";


    /**
     * Listens to tab switches on "tabap" and to the "dimtool" toolbar, whose items add and remove
     * mapping dimensions.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);

        addItemClickListeners("dimtool");

    }

    /**
     * 初始化方法
     */
    @Override
    public void initialize() {
        // Once buildPage has stored a page model, it is bound to the view again whenever the
        // plugin initializes, so the dynamic controls map to their elements; before the first
        // build there is no page and nothing is bound.
        super.initialize();
        if (getPage(getView()) != null)
            getPage(getView()).bindCtrlMapping(getView());
    }

    /**
     * Order matters here: the page must exist before defaults and edited values are written into
     * its fields, and the mapping area must exist before checkAndBuildEditPage adds fields to it.
     * The scope tab is shown first, so the dimension toolbar starts hidden.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        buildPage();
        setDefaultValue();
        checkAndBuildEditPage();
        buildTab("scope");
        getView().setVisible(false, "dimtool");
    }

    /**
     * 初始化的默认维度
     */
    private void setDefaultValue() {
        // The "org" custom parameter is the organization id. When it matches no entity tree node,
        // the range falls back to the member numbered like the entity dimension itself with
        // VALUE_40 scope; otherwise that organization is used with VALUE_50 scope.
        Object orgid = getFormCustomParam("org");
        DynamicObject entity = QueryServiceHelper.queryOne("bcm_entitymembertree", "number", new QFilter[]{new QFilter("id", "=", orgid)});
        if (entity == null) {
            setDefaultScope(DimEntityNumEnum.ENTITY.getEntityNum(), DimEntityNumEnum.ENTITY.getNumber(), RangeEnum.VALUE_40.getValue(), buildF7Sign(ENTITYSCOPE, DimTypesEnum.ENTITY.getNumber()));
        } else {
            setDefaultScope(DimEntityNumEnum.ENTITY.getEntityNum(), entity.getString("number"), RangeEnum.VALUE_50.getValue(), buildF7Sign(ENTITYSCOPE, DimTypesEnum.ENTITY.getNumber()));
        }


        // The formula model arrives serialized in the "checkmodel" custom parameter. Its link flag
        // picks the default process member: "Rpt" when linked and "ERpt" otherwise.
        ChkFormulaModel chkFormulaModel = (ChkFormulaModel) deSerializedBytes((String) getFormCustomParam("checkmodel"));

        String processSign = buildF7Sign(ENTITYSCOPE, DimTypesEnum.PROCESS.getNumber());
        setDefaultScope(DimEntityNumEnum.PROCESS.getEntityNum(), chkFormulaModel.isLink() ? "Rpt" : "ERpt", RangeEnum.VALUE_10.getValue(), processSign);
        setDefaultScope(DimEntityNumEnum.SCENARIO.getEntityNum(), DimEntityNumEnum.SCENARIO.getNumber(), RangeEnum.VALUE_40.getValue(), buildF7Sign(SCOPE, DimTypesEnum.SCENARIO.getNumber()));
        // Only the process field's enabled state depends on the link flag; dealMsg reapplies the
        // same rule on "changeIsLink".
        getView().setEnable(!chkFormulaModel.isLink(), processSign);

    }


    /**
     * 设置值
     *
     * @param number
     */
    private void setDefaultScope(String entity, String number, int scope, String sign) {
        // Looks up one member by number within the current model, skipping shared-storage copies;
        // when nothing matches, the field and its cache entry are left untouched.
        DynamicObject obj = QueryServiceHelper.queryOne(entity, "id,number,name", new QFilter[]{new QFilter("number", "=", number), new QFilter("model", "=", getModelId()), new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.index)});
        ChkMember cm = new ChkMember();
        if (obj != null) {
            cm.setId(obj.getLong("id"));
            cm.setScope(scope);
            cm.setNumber(obj.getString("number"));
            cm.setName(obj.getString("name"));
            // A one-element list is passed, so setValueByMembers always has a member to summarize.
            List<ChkMember> cms = new ArrayList();
            cms.add(cm);
            setValueByMembers(cms, sign);
        }

    }

    /**
     * 维度工具栏：添加、删除维度
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Both items set the dimension-changed flag before acting, so a later close can ask
        // whether to save.
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "bar_adddim":
                dimChanged();
                MulBasedataEdit bs = getControl("dimension");
                // The selector is limited to this model's dimensions minus the six listed ones, so
                // only other dimensions can become mapping fields. click opens it, and the
                // selection lands in "dimension", which propertyChanged handles.
                QFilter model = new QFilter("model", "=", getModelId());
                QFilter number = new QFilter("number", "not in", new String[]{DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.CURRENCY.getNumber(), DimTypesEnum.YEAR.getNumber(),
                        DimTypesEnum.PERIOD.getNumber(), DimTypesEnum.PROCESS.getNumber(), DimTypesEnum.SCENARIO.getNumber()});
                bs.setQFilter(model.and(number));
                bs.click();
                break;
            case "bar_deldim":
                dimChanged();
                // Removes only the last selected dimension. With one left, the value is set to
                // null instead of an empty collection; with none, nothing happens.
                DynamicObjectCollection doc = (DynamicObjectCollection) getModel().getValue("dimension");
                if (doc == null || doc.isEmpty()) return;
                if (doc.size() == 1) {
                    getModel().setValue("dimension", null);
                } else {
                    doc.remove(doc.size() - 1);
                    getModel().setValue("dimension", doc);
                }
                break;

        }

    }


    /**
     * 根据标签页头切换页面
     *
     * @param evt
     */
    @Override
    public void tabSelected(TabSelectEvent evt) {
        // Tab keys are "tabpageap" plus an area sign, so "tabpageapmapdim" gives "mapdim".
        // buildTab moves that area to the end of the page, and the dimension toolbar is visible
        // only on the mapping tab. A sign with no matching area, such as "unscope", leaves the
        // page as it is.
        String key = evt.getTabKey();
        String sign = key.replace("tabpageap", "");
        buildTab(sign);
        switch (sign) {
            case "scope":

                getView().setVisible(false, "dimtool");
                break;
            case "unscope":
                getView().setVisible(false, "dimtool");
                break;
            case "mapdim":
                getView().setVisible(true, "dimtool");
                break;
        }
    }

    /**
     * 构建标签
     */
    protected void buildPage() {
        // The first area gets four fields keyed by sign prefix plus dimension number; the
        // exception organization field is the only one not marked as required.
        Page page = new Page();
        Area area = new Area("showpanel", 1);
        area.setUserDefindSign("scope");

        TextEditElement sc = new TextEditElement(ResManager.loadKDString("情景","ChechedBasicInfoPlugin_0", "fi-bcm-formplugin", new Object[0]), buildF7Sign(SCOPE, DimTypesEnum.SCENARIO.getNumber()), "bcm_scenemembertree");
        TextEditElement org = new TextEditElement(ResManager.loadKDString("适用组织","ChechedBasicInfoPlugin_1", "fi-bcm-formplugin", new Object[0]), buildF7Sign(ENTITYSCOPE, DimTypesEnum.ENTITY.getNumber()), "bcm_entitymembertree");
        TextEditElement expOrg = new TextEditElement(ResManager.loadKDString("例外组织","ChechedBasicInfoPlugin_2", "fi-bcm-formplugin", new Object[0]), buildF7Sign(ENTITYSCOPE, EXCEP_ENTITY), "bcm_entitymembertree");
        TextEditElement process = new TextEditElement(ResManager.loadKDString("过程","ChechedBasicInfoPlugin_4", "fi-bcm-formplugin", new Object[0]), buildF7Sign(ENTITYSCOPE, DimTypesEnum.PROCESS.getNumber()), "bcm_processmembertree");
        sc.setNumber(DimTypesEnum.SCENARIO.getNumber());
        sc.setMustInput(true);

        org.setNumber(DimTypesEnum.ENTITY.getNumber());
        org.setMustInput(true);

        expOrg.setNumber(EXCEP_ENTITY);

        process.setNumber(DimTypesEnum.PROCESS.getNumber());
        process.setMustInput(true);


        area.addElement(sc);
        area.addElement(org);
        area.addElement(expOrg);
        area.addElement(process);

        page.addArea(area);

        // The mapping area is the second area of "showpanel" and starts without elements;
        // addDimToPanel fills it.
        Area area3 = new Area("showpanel", 2);
        area3.setUserDefindSign(MAPDIM);
        page.addArea(area3);

        // Renders the page into the view, then stores it, so later handlers read the same
        // structure through getPage.
        page.updatePage(getView());

        setPage(getView(), page);
    }

    /**
     * 设置明细
     *
     * @param sign
     */
    protected void buildTab(String sign) {

        Page page = getPage(getView());

        if (page == null)
            page = new Page();

        // Removing and re-adding the area moves it to the end of the area list before the page is
        // stored and redrawn; a missing area leaves everything unchanged.
        Area area = PageManageUtil.findAreaByUserDefindSign(page, sign);
        if (area == null)
            return;
        page.getAreaList().remove(area);
        page.addArea(area);
        setPage(getView(), page);
        page.updatePage(getView());


    }

    /**
     * 找出公式引用的额外维度
     */
    private void checkAndBuildEditPage() {
        // Restores a formula being edited. Each member range entry goes to a field chosen by its
        // dimension and by the limit type of its first member, and entries without members are
        // skipped. Outside edit mode nothing is restored, but the empty dimension list is still
        // written and sent.
        List<Long> dimids = new ArrayList<>();
        ChkFormulaModel model = (ChkFormulaModel) deSerializedBytes((String) getFormCustomParam("checkmodel"));
        Map<String, String> map = null;
        List<Map<String, String>> mapList = new ArrayList<>();
        if (model != null && model.isEdit()) {

            //根据维度成员limittpe来区分组织是适用还是排除
            for (MemberRangeEntry mbr : model.getMemberRangeEntries()) {


                if (mbr.getAllMembProperties().isEmpty()) continue;
                // Entity and process entries go to the "unscope" fields. An entity entry whose
                // first member is OUTBOUND belongs to the exception organization, so its sign uses
                // EXCEP_ENTITY instead of the entity number.
                if (mbr.getDimension().getNumber().equals(DimTypesEnum.ENTITY.getNumber()) || mbr.getDimension().getNumber().equals(DimTypesEnum.PROCESS.getNumber())) {

                    String number = mbr.getDimension().getNumber();
                    //排除组织，单独编码
                    if (ChkMemberRangeLimitTypeEnum.OUTBOUND.getLimitType().equals(mbr.getAllMembProperties().get(0).getLimittype()) && mbr.getDimension().getNumber().equals(DimTypesEnum.ENTITY.getNumber())) {
                        number = EXCEP_ENTITY;
                    }

                    setValueByMembers(mbr.getAllMembProperties(), buildF7Sign(ENTITYSCOPE, number));
                    Page page = getPage(getView());
                    setPage(getView(), page);

                    continue;
                }
                // Other inbound or outbound entries fill the SCOPE fields; year and period ranges
                // have no field here and are skipped.
                if (ChkMemberRangeLimitTypeEnum.INBOUND.getLimitType().equals(mbr.getAllMembProperties().get(0).getLimittype()) ||
                        ChkMemberRangeLimitTypeEnum.OUTBOUND.getLimitType().equals(mbr.getAllMembProperties().get(0).getLimittype())) {

                    if (mbr.getDimension().getNumber().equals(DimTypesEnum.YEAR.getNumber()) || mbr.getDimension().getNumber().equals(DimTypesEnum.PERIOD.getNumber()))
                         continue;
                    setValueByMembers(mbr.getAllMembProperties(), buildF7Sign(SCOPE, mbr.getDimension().getNumber()));

                } else {

                    // Entries with any other limit type are mapping dimensions, except scenario,
                    // which already has its fixed field. Each one gets a field, its members, its
                    // id in the "dimension" list and a name/number pair for the formula page.
                    if (DimTypesEnum.SCENARIO.getNumber().equals(mbr.getDimension().getNumber())) {
                        continue;
                    }
                    //在基础信息页面添加维度
                    addDimToPanel(mbr.getDimension().getName(), mbr.getDimension().getNumber());

                    setValueByMembers(mbr.getAllMembProperties(), buildF7Sign(MAPDIM, mbr.getDimension().getNumber()));
                    dimids.add(mbr.getDimension().getId());

                    map = new HashMap<>();
                    map.put("name", mbr.getDimension().getName());
                    map.put("number", mbr.getDimension().getNumber());
                    mapList.add(map);
                }


            }
        }
        // The collected ids select the same dimensions in "dimension". The "cacheMap" command
        // gives bcm_checkedformula the name and number of each mapping dimension.
        getModel().setValue("dimension", dimids.toArray());
        CommandParam com = new CommandParam("bcm_checkedbasicinfo", "bcm_checkedformula", "cacheMap", mapList);
        sendMsg(getView(), com);

    }

    /**
     * 在文本框中填写值
     *
     * @param cms
     * @param sign
     */
    @SuppressWarnings("unchecked")
    private void setValueByMembers(List<ChkMember> cms, String sign) {
        // Writes a summary such as "A,B的<range name>" into the field and the member list as JSON
        // into the page cache under the same sign; saving and popups read the selection from that
        // cache entry. Every caller passes at least one member, because the trailing comma is cut
        // off with substring.
        StringBuilder sb = new StringBuilder();
        List<Map<String, String>> list = new ArrayList<>(10);
        for (ChkMember m : cms) {
            Map<String, String> map = new HashMap<>();
            map.put("id", String.valueOf(m.getId()));
            map.put("scope", String.valueOf(m.getScope()));
            map.put("number", m.getNumber());
            map.put("name", m.getName());
            // For a custom-property member, the id is a property value id. The value and its
            // property are looked up, and the name and number become "property:value", for example
            // "P:V"; appendRangeMembersMultiLang later keeps only the part after the colon.
            if (m.getCustomProperty() != null) {
                map.put("pid", String.valueOf(m.getCustomProperty().getId()));
                DynamicObject d = QueryServiceHelper.queryOne("bcm_definedpropertyvalue", "number,name,propertyid", new QFilter("id", "=", m.getId()).toArray());
                if (d != null) {
                    DynamicObject pm = QueryServiceHelper.queryOne("bcm_definedproperty", "number,name", new QFilter("id", "=", d.getLong("propertyid")).toArray());
                    if (pm != null) {
                        m.setName(pm.getString("name")+":"+d.getString("name"));
                        m.setNumber(pm.getString("number")+":"+d.getString("number"));
                        map.put("number",m.getNumber());
                        map.put("name",m.getName());
                    }
                }
            }
            // VALUE_10 scope shows just the name; every other scope adds "的" and the range name.
            if (RangeEnum.getRangeByVal(m.getScope()) == RangeEnum.VALUE_10) {
                sb.append(m.getName()).append(',');
            } else {
                sb.append(m.getName()).append(ResManager.loadKDString("的","ChechedBasicInfoPlugin_5", "fi-bcm-formplugin", new Object[0])).append(RangeEnum.getRangeByVal(m.getScope()).getName()).append(',');
            }
            list.add(map);
        }

        getModel().setValue(sign, sb.substring(0, sb.length() - 1));
        getPageCache().put(sign, SerializationUtils.toJsonString(list));
    }

    /**
     * 构建F7标识
     *
     * @param type   域
     * @param number 维度编码
     * @return
     */
    private String buildF7Sign(String type, String number) {
        // Lower-casing with the English locale keeps signs independent of the server locale; for
        // example, type "mapdim" and number "AbC" give "mapdimabc".
        return (type + number).toLowerCase(Locale.ENGLISH);
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // The view receives a clone of the original entity type, so it works on its own instance
        // rather than the original one. A clone failure is rethrown unchecked.
        try {
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * 加载平台默认控件
     * @param e
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Controls of the dynamic page are created here. Text fields get a new TextEdit bound to
        // this model and view, with this plugin as click listener, which routes clicks to the
        // member popup. Other elements build their own control, and keys not in the page keep
        // whatever the base class supplied.
        super.onGetControl(e);

        if (getPage(getView()) != null) {
            Element c = getPage(getView()).findElementBySign(e.getKey());
            if (c != null && TextEditElement.class.isAssignableFrom(c.getClass())) {
                TextEdit edit = new TextEdit();
                edit.setKey(e.getKey());
                edit.setModel(this.getModel());
                edit.setView(this.getView());
                edit.addClickListener(this);
                e.setControl(edit);
            } else if (c != null) {
                e.setControl(c.getControl(this.getView()));
            }
        }

    }


    @Override
    public void click(EventObject evt) {
        // A click on a dynamic text field opens the member popup for its dimension. The exception
        // organization field uses the entity dimension, and both organization fields root the tree
        // at the "org" parameter. Other dimensions pass 0, which showMulTiF7 treats as no root.
        String key = ((Control) evt.getSource()).getKey();
        if (getPage(getView()) != null) {
            Element c = getPage(getView()).findElementBySign(key);
            if (c != null && TextEditElement.class.isAssignableFrom(c.getClass())) {
                long rootid = 0L;
                String number = ((TextEditElement) c).getNumber();
                number = EXCEP_ENTITY.equals(number) ? DimTypesEnum.ENTITY.getNumber() : number;
                if (DimTypesEnum.ENTITY.getNumber().equals(number)) {
                    rootid = (Long) getFormCustomParam("org");
                }

                showMulTiF7(key, number, rootid);


            }
        }
    }


    /**
     * 展示多选F7
     *
     * @param key
     * @param number
     * @param rootid
     */
    private void showMulTiF7(String key, String number, long rootid) {

        // The dimension record supplies the "dseq" value passed to the popup and the name used in
        // the caption.
        DynamicObject dim = QueryDimensionServiceHelper.getMsgByNumber(getModelId(), number);

        FormShowParameter para = null;
        para = new FormShowParameter();
        // Intercompany uses its own popup form and every other dimension the base form; entity is
        // set to the base form again below and also receives the "cslscheme" custom parameter.
        if (number.equals(DimTypesEnum.INTERCOMPANY.getNumber())) {
            para.setFormId("bcm_mulmemberf7_tem_ic");
        } else {
            para.setFormId("bcm_mulmemberf7base_tem");
        }
        para.getOpenStyle().setShowType(ShowType.Modal);
        // The model id is cached under "KEY_MODEL_ID" before the popup opens.
        getPageCache().put("KEY_MODEL_ID", String.valueOf(getModelId()));
        Map<String, Object> params = new HashMap<>();
        params.put("dimension", dim.getInt("dseq") + "");
        params.put("sign", key);
        // For the process field, the popup only offers the members that findDimAllSonMembs returns
        // under "CCTotal" and "CT", passed as a serialized id filter.
        if (buildF7Sign(ENTITYSCOPE, DimTypesEnum.PROCESS.getNumber()).equals(key)) {
            params.put("customFilter", new QFilter("id", "in", DimMemberQueryUtil.findDimAllSonMembs(getModelId(), "bcm_processmembertree", Arrays.asList("CCTotal", "CT"))).toSerializedString());
        }

        para.setCustomParams(params);
        if (rootid != 0) {
            para.setCustomParam("rootid", rootid);
        }
        if (DimTypesEnum.ENTITY.getNumber().equals(number)) {
            para.setFormId("bcm_mulmemberf7base_tem");
            para.setCustomParam("cslscheme", this.getFormCustomParam("cslscheme"));
        }
        para.setCaption(String.format(ResManager.loadKDString("%s - 成员选择","ChechedBasicInfoPlugin_6", "fi-bcm-formplugin", new Object[0]), dim.getString("name")));
        // The field sign becomes the callback action id, which closedCallBack uses to find the
        // field to fill.
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        para.setCloseCallBack(closeCallBack);

        getView().showForm(para);

    }


    /**
     * 弹出框数据获取
     *
     * @param cb
     */
    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent cb) {
        super.closedCallBack(cb);
        // Returned rows are read by position: index 2 is the number, 3 the name, 4 the id, 5 the
        // scope and 6 the pid. A null result leaves the field as it was, while an empty collection
        // clears both the field and its cache entry.
        String key = cb.getActionId();
        Element c = getPage(getView()).findElementBySign(key);
        if (c != null && TextEditElement.class.isAssignableFrom(c.getClass())) {
            DynamicObjectCollection doc = (DynamicObjectCollection) cb.getReturnData();
            Map<String, String> map = null;
            if (doc != null) {
                final String modelNum = MemberReader.findModelNumberById(getModelId());
                StringBuilder sb = new StringBuilder();
                List<Map<String, String>> list = new ArrayList<>(doc.size());
                Object[] ids = new Object[doc.size()];
                for (int i = 0; i < doc.size(); i++) {
                    ids[i] = doc.get(i).get(4);
                    map = new HashMap<>();
                    String id = doc.get(i).get(4).toString();
                    String name = doc.get(i).get(3).toString();
                    // For the "unscopeentity" field, a shared-storage member is replaced by the id
                    // and name of the member it was copied from, so the stored range points at the
                    // source member; the field text still shows the returned name.
                    if ("unscopeentity".equals(key)) {
                        IDNumberTreeNode entity = MemberReader.findEntityMemberById(modelNum, Long.parseLong(id));
                        id = entity.getStorageType() == StorageTypeEnum.SHARE ? entity.getCopyfromId().toString() : id;
                        name = entity.getStorageType() == StorageTypeEnum.SHARE ? MemberReader.findEntityMemberById(modelNum, Long.parseLong(id)).getName() : name;
                    }
                    map.put("id", id);
                    map.put("scope", doc.get(i).get(5).toString());
                    map.put("number", doc.get(i).get(2).toString());
                    map.put("name", name);
                    map.put("pid", doc.get(i).get(6).toString());
                    if (RangeEnum.getRangeByVal(doc.get(i).getInt(5)) == RangeEnum.VALUE_10) {
                        sb.append(doc.get(i).get(3).toString()).append(',');
                    } else {
                        sb.append(doc.get(i).get(3).toString()).append(ResManager.loadKDString("的","ChechedBasicInfoPlugin_5", "fi-bcm-formplugin", new Object[0])).append(RangeEnum.getRangeByVal(doc.get(i).getInt(5)).getName()).append(',');
                    }
                    list.add(map);
                }
                if (StringUtils.isEmpty(sb.toString())) {
                    getModel().setValue(key, "");
                    getPageCache().put(key, null);
                } else {
                    // Same summary rule as setValueByMembers: the name alone for VALUE_10 scope,
                    // otherwise the name, "的" and the range name, with the trailing comma removed.
                    getModel().setValue(key, sb.substring(0, sb.length() - 1));
                    getPageCache().put(key, SerializationUtils.toJsonString(list));
                }
            }


        }
    }


    /**
     * 维度值变化
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Rebuilds the mapping area from the new "dimension" selection: existing fields are
        // dropped, then one field per selected dimension is added back in selection order. Cached
        // members survive for dimensions that stay and are removed for dropped ones, and new
        // dimensions start with a single space as text.
        if ("dimension".equals(e.getProperty().getName())) {

            DynamicObjectCollection doc = (DynamicObjectCollection) e.getChangeSet()[0].getNewValue();
            List<Map<String, String>> mapList = new ArrayList<>(10);
            Page page = getPage(getView());
            Area area = PageManageUtil.findAreaByUserDefindSign(page, MAPDIM);
            List<String> olddimsign = new ArrayList<>();
            List<String> newdimsign = new ArrayList<>();
            for (Element ele : area.getElementListList()) {
                if (TextEditElement.class.isAssignableFrom(ele.getClass())) {
                    String number = ((TextEditElement) ele).getNumber();
                    olddimsign.add(number);
                }
            }
            // Clearing the elements and redrawing first removes the old mapping fields from the
            // view before they are added back one by one.
            area.getElementListList().clear();
            setPage(getView(), page);
            page.updatePage(getView());


            for (DynamicObject obj : doc) {
                String number = ((DynamicObject) obj.get("fbasedataid")).getString("number");
                String name = ((DynamicObject) obj.get("fbasedataid")).getString("name");
                Map<String, String> map = new HashMap<>();
                map.put("name", name);
                map.put("number", number);
                mapList.add(map);
                addDimToPanel(name, number);
                // remove returns true for a dimension that was already present, so olddimsign ends
                // up holding only dropped dimensions and newdimsign only added ones; for example,
                // old [A,B] and new [B,C] leave old [A] and new [C].
                if (!olddimsign.remove(number)) {
                    newdimsign.add(number);
                }
            }
            for (String ent : olddimsign) {
                String sign = buildF7Sign(MAPDIM, ent);
                getPageCache().remove(sign);
            }
            for (String ent : newdimsign) {
                String sign = buildF7Sign(MAPDIM, ent);
                getModel().setValue(sign, " ");
            }
            // bcm_checkedformula receives the full current list of mapping dimensions, not only
            // the change.
            CommandParam com = new CommandParam("bcm_checkedbasicinfo", "bcm_checkedformula", "cacheMap", mapList);
            sendMsg(getView(), com);
        }

        // For any range field, clearing its text also clears its cached selection, so an emptied
        // field counts as having no members at save time. The prefix check covers the scope,
        // "unscope" and mapping fields.
        if (e.getProperty().getName().startsWith(SCOPE) || e.getProperty().getName().startsWith(ENTITYSCOPE) || e.getProperty().getName().startsWith(MAPDIM)) {
            if (e.getChangeSet()[0].getNewValue() == null || StringUtils.isEmpty(e.getChangeSet()[0].getNewValue().toString())) {
                getPageCache().put(e.getProperty().getName(), null);
            }
        }
    }


    /**
     * 将需要添加的维度放入area中
     */
    private void addDimToPanel(String name, String number) {
        // Appends a field for one dimension to the mapping area and redraws the page; as in
        // buildTab, the area is moved to the end of the list first.
        Page page = getPage(getView());
        Area area = PageManageUtil.findAreaByUserDefindSign(page, MAPDIM);
        TextEditElement map_dim = new TextEditElement(name, buildF7Sign(MAPDIM, number), DimEntityNumEnum.getEntieyNumByNumber(number));
        map_dim.setNumber(number);
        area.addElement(map_dim);
        page.getAreaList().remove(area);
        page.addArea(area);
        setPage(getView(), page);
        page.updatePage(getView());
    }

    /**
     * Each branch reacts to one operation name of the received command.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void dealMsg(CommandParam com) {

        //组织范围为空时不能保存
        if ("saveModel".equals(com.getOperation())) {
            // Saving requires a cached selection for the applicable organization field. saveModel
            // validates the model in the first parameter and refills it; a validation exception
            // propagates before the changed flag is removed or the command is forwarded, so
            // bcm_checkedformula only receives the command after a successful save.
            String key = buildF7Sign(ENTITYSCOPE, DimTypesEnum.ENTITY.getNumber());
            if (getPageCache().get(key) == null) {
                getView().showTipNotification(ResManager.loadKDString("请选择组织范围。","ChechedBasicInfoPlugin_7", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // The organization control's model is marked unchanged, so a later close does not
            // count the saved organization as a change.
            getControl(key).getModel().setDataChanged(false);
            saveModel(com.getParam().get(0));
            getPageCache().remove(DIM_CHANEGD_FLAG);
            com.setReceiver("bcm_checkedformula");
            com.setSender("bcm_checkedbasicinfo");
            sendMsg(getView(), com);
        }

        if ("changeOrg".equals(com.getOperation())) {
            ChkFormulaModel model = (ChkFormulaModel) com.getParam().get(0);
            // A new organization resets the applicable organization range by the same rule as
            // setDefaultValue and records the id in "org", so later popups root at it.
            // cacheFormShowParameter keeps the changed parameter for later requests.
            DynamicObject entity = QueryServiceHelper.queryOne("bcm_entitymembertree", "number", new QFilter[]{new QFilter("id", "=", model.getOrg())});
            if (entity == null) {
                setDefaultScope(DimEntityNumEnum.ENTITY.getEntityNum(), DimEntityNumEnum.ENTITY.getNumber(), RangeEnum.VALUE_40.getValue(), buildF7Sign(ENTITYSCOPE, DimTypesEnum.ENTITY.getNumber()));
            } else {
                setDefaultScope(DimEntityNumEnum.ENTITY.getEntityNum(), entity.getString("number"), RangeEnum.VALUE_50.getValue(), buildF7Sign(ENTITYSCOPE, DimTypesEnum.ENTITY.getNumber()));
            }
            setFormCustomParam("org", model.getOrg());
            getView().cacheFormShowParameter();
        }

        if ("changeIsLink".equals(com.getOperation())) {
            ChkFormulaModel chkFormulaModel = (ChkFormulaModel) com.getParam().get(0);
            // Only whether the process field can be edited changes; its current value is kept.
            getView().setEnable(!chkFormulaModel.isLink(), buildF7Sign(ENTITYSCOPE, DimTypesEnum.PROCESS.getNumber()));

        }

        if ("sureAddLevel".equals(com.getOperation())) {
            // Clearing "dimension" lets propertyChanged remove all mapping fields.
            getModel().setValue("dimension", null);
        }
        //判断是否修改了组织范围和维度，提示是否保存

        if ("closed".equals(com.getOperation())) {
            // On close, a changed dimension list, or a cached organization whose data changed,
            // clears the dirty flag and sends "closedConfirm" with an "isChanged" marker to
            // bcm_checkedmainpage. Otherwise the close command goes on to bcm_checkedformula.
            String key = buildF7Sign(ENTITYSCOPE, DimTypesEnum.ENTITY.getNumber());
            if (isDimChanged() || (( getPageCache().get(key)!= null && getControl(key).getModel().getDataChanged()))) {
                getModel().setDataChanged(false);
                CommandParam com2 = new CommandParam("bcm_checkedbasicinfo", "bcm_checkedmainpage", "closedConfirm");
                com2.setParam(Collections.singletonList(new String[]{"isChanged"}));
                sendMsg(getView(), com2);
            } else {
                com.setSender("bcm_checkedbasicinfo");
                com.setReceiver("bcm_checkedformula");
                sendMsg(getView(), com);
            }


        }
    }


    /**
     * Returns true whenever it returns at all; missing code, name or member selections surface as
     * KDBizException from checkBasic or saveScope.
     */
    private boolean saveModel(Object param) {
        ChkFormulaModel model = (ChkFormulaModel) param;
        checkBasic(model);//校验基本信息
        saveScope(model);

        return true;
    }

    private void checkBasic(ChkFormulaModel model) {
        // Code and name are required, and the first one found missing stops the save.
        if (StringUtils.isEmpty(model.getNumber())) {
            throw new KDBizException(ResManager.loadKDString("请填写“编码”。","ChechedBasicInfoPlugin_8", "fi-bcm-formplugin", new Object[0]));
        }

        if (StringUtils.isEmpty(model.getName())) {
            throw new KDBizException(ResManager.loadKDString("请填写“名称”。","ChechedBasicInfoPlugin_9", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Member range entries are rebuilt from scratch from the page cache. The scope area is written
     * with the inbound limit type and the mapping area with the common one. The localized name
     * texts come from the multi-language overload, which adds each field's entry once; the number
     * and mixed texts come from the single-language overload, whose non-name forms add no entries.
     */
    private void saveScope(ChkFormulaModel model) {

        model.getMemberRangeEntries().clear();

        Page page = getPage(getView());
        List<Lang> langList = LanguageUtil.getCurrentEnvEnableLang();

        Area scope = PageManageUtil.findAreaByUserDefindSign(page, SCOPE);
        Map<Lang, String> RangeTxtLangMap = saveScope(model, scope.getElementListList(), ChkMemberRangeLimitTypeEnum.INBOUND.getLimitType(), "name", langList);
        LocaleString localeStrRangeTxt = LangMapUtil.toLocaleString(RangeTxtLangMap, Lang.zh_CN);
        model.setMultiNameRangeTxt(localeStrRangeTxt);

        Area mapdim = PageManageUtil.findAreaByUserDefindSign(page, MAPDIM);
        Map<Lang, String> FixDimTxtLangMap = saveScope(model, mapdim.getElementListList(), ChkMemberRangeLimitTypeEnum.COMMON.getLimitType(), "name", langList);
        LocaleString localeStrFixDimTxt = LangMapUtil.toLocaleString(FixDimTxtLangMap, Lang.zh_CN);
        model.setMultiNameFixDimTxt(localeStrFixDimTxt);


        model.setVFixDimTxt(saveScope(model, mapdim.getElementListList(), ChkMemberRangeLimitTypeEnum.COMMON.getLimitType(), "number"));
        model.setMFixDimTxt(saveScope(model, mapdim.getElementListList(), ChkMemberRangeLimitTypeEnum.COMMON.getLimitType(), "mix"));
    }


    /**
     * Shortcut that builds the name form.
     */
    private String saveScope(ChkFormulaModel model, List<Element> eles, String type) {


        return saveScope(model, eles, type, "name");

    }


    /**
     * Collects text in four buffers (scenario, applicable organization, exception organization,
     * all others) and joins them in that order, so the result does not depend on field order. The
     * exception organization field may stay empty; any other text field without a cached selection
     * stops the save with a message naming it.
     */
    @SuppressWarnings("unchecked")
    private String saveScope(ChkFormulaModel model, List<Element> eles, String type, String form) {
        StringBuilder rangeTxt = new StringBuilder();
        StringBuilder entityRangeTxt = new StringBuilder();
        StringBuilder excludeEntityRangeTxt = new StringBuilder();
        StringBuilder otherRangeTxt = new StringBuilder();
        for (Element ele : eles) {

            String sec = getPageCache().get(ele.getSign());
            if (sec != null) {
                TextEditElement bs = (TextEditElement) ele;
                List<Map<String, String>> list = (List<Map<String, String>>) SerializationUtils.fromJsonString(sec, List.class);
                MemberRangeEntry mbr = new MemberRangeEntry(model);
                // The exception field's pseudo number is mapped to "Entity" before the dimension
                // record is loaded. The field is told apart from the applicable organization field
                // by comparing it with the element found under its own sign, and its members get
                // the OUTBOUND limit type.
                String number = EXCEP_ENTITY.equals(bs.getNumber()) ? "Entity" : bs.getNumber();
                DynamicObject dimdy = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,name,number,shortnumber,membermodel", new QFilter[]{new QFilter("model", "=", getModelId()), new QFilter("number", "=", number)});
                if (number.equals(DimTypesEnum.ENTITY.getNumber())) {
                    String sign = buildF7Sign(ENTITYSCOPE, EXCEP_ENTITY);
                    Element elementBySign = getPage(getView()).findElementBySign(sign);
                    if (ele.equals(elementBySign)) {
                        buildRangetxt(model, ChkMemberRangeLimitTypeEnum.OUTBOUND.getLimitType(), form, excludeEntityRangeTxt, list, mbr, dimdy);
                        continue;
                    } else {
                        buildRangetxt(model, type, form, entityRangeTxt, list, mbr, dimdy);
                        continue;
                    }


                }


                if (number.equals(DimTypesEnum.SCENARIO.getNumber())) {
                    buildRangetxt(model, type, form, rangeTxt, list, mbr, dimdy);
                    continue;
                }

                buildRangetxt(model, type, form, otherRangeTxt, list, mbr, dimdy);

            } else {
                if (TextEditElement.class.isAssignableFrom(ele.getClass()) && !buildF7Sign(ENTITYSCOPE, EXCEP_ENTITY).equals(ele.getSign())) {
                    throw new KDBizException(String.format(ResManager.loadKDString("请选择适用维度“%s”的成员。","ChechedBasicInfoPlugin_10", "fi-bcm-formplugin", new Object[0]), ele.getName()));
                }
            }

        }

        rangeTxt.append(entityRangeTxt).append(excludeEntityRangeTxt).append(otherRangeTxt);
        return rangeTxt.toString();
    }


    /**
     * 构建不同的rangetxt
     *
     * @param model
     * @param type
     * @param form
     * @param rangeTxt
     * @param list
     * @param mbr
     * @param dimdy
     */
    private void buildRangetxt(ChkFormulaModel model, String type, String form, StringBuilder rangeTxt, List<Map<String, String>> list, MemberRangeEntry mbr, DynamicObject dimdy) {
        // Writes the header of one field's fragment. In name form the organization dimension gets
        // a fixed label, switching to the exception label when type is "2", and other dimensions
        // get their localized name and a colon. Number form starts with "number@{", and the mixed
        // form with "number-name@{".
        if (DimTypesEnum.ENTITY.getNumber().equals(dimdy.getString("number"))&&"name".equals(form)) {
            String name=ResManager.loadKDString("组织适用范围","ChechedBasicInfoPlugin_20", "fi-bcm-formplugin", new Object[0]);
            if("2".equals(type)){
               name=ResManager.loadKDString("例外组织范围","ChechedBasicInfoPlugin_3", "fi-bcm-formplugin", new Object[0]);
            }
            rangeTxt.append(name).append(':');
        } else {
            if ("name".equals(form)){
                rangeTxt.append(dimdy.getLocaleString("name").getLocaleValue()).append(':');
            }else if ("number".equals(form)){
                rangeTxt.append(dimdy.getString("number")).append("@{");
            }else {
                rangeTxt.append(dimdy.getString("number")).append("-").append(dimdy.getLocaleString("name").getLocaleValue()).append("@{");
            }

        }
        appendRangeMembers(model, type, form, rangeTxt, list, mbr, dimdy);
    }


    /**
     * 拼接范围
     *
     * @param model
     * @param type
     * @param form
     * @param rangeTxt
     * @param list
     * @param mbr
     * @param dimdy
     */
    private void appendRangeMembers(ChkFormulaModel model, String type, String form, StringBuilder rangeTxt, List<Map<String, String>> list, MemberRangeEntry mbr, DynamicObject dimdy) {
        // Turns each cached map into a ChkMember on a Dimension built from dimdy and adds it to
        // mbr; a non-empty pid makes it a property-bound member, otherwise a dimension member.
        int i = 0;
        int size = list.size();

        for (Map<String, String> map : list) {
            Dimension dim = new Dimension();
            dim.setId(dimdy.getLong("id"));
            dim.setShortNumber(dimdy.getString("shortnumber"));
            dim.setNumber(dimdy.getString("number"));
            dim.setName(dimdy.getString("name"));
            dim.setMemberEntityNumber(dimdy.getString("membermodel"));


            ChkMember member = new ChkMember();
            if (StringUtils.isNotEmpty(map.get("pid"))) {
                CustomProperty p = new CustomProperty();
                p.setId(Long.parseLong(map.get("pid")));
                member.setCustomProperty(p);
                member.setMembboundtype(ChkMemberTypeEnum.PROPERTY.getMemberType());
            } else {
                member.setMembboundtype(ChkMemberTypeEnum.DIMENSION.getMemberType());
            }
            String name = map.get("name");
            String memNumber = map.get("number");
            int scope = Integer.parseInt(map.get("scope"));
            member.setDimension(dim);
            member.setScope(scope);
            member.setId(Long.parseLong(map.get("id")));
            member.setName(name);
            member.setNumber(memNumber);
            member.setLimittype(type);
            mbr.addMembProperty(member);
            mbr.setDimension(dim);

            // Name form appends each range string with a trailing comma, while number and mixed
            // forms put commas only between members, using the index i.
            if ("name".equals(form)) {
                rangeTxt.append(MemberRangeUtil.getMemberRangeStr(name, scope)).append(',');
            } else if ("number".equals(form)) {
                if ("".equals(MemberRangeUtil.getMemberRangeNumber(scope))) {
                    rangeTxt.append(memNumber);
                } else {
                    rangeTxt.append(memNumber).append("@").append(MemberRangeUtil.getMemberRangeNumber(scope));
                }

            } else {
                if ("".equals(MemberRangeUtil.getMemberRangeNumber(scope))) {
                    rangeTxt.append(memNumber).append("-").append(name);
                } else {
                    // The mixed form appends the range number after "@", then the range text built
                    // for an empty name with every "的" replaced by "-".
                    rangeTxt.append(memNumber).append("-").append(name).append("@").append(MemberRangeUtil.getMemberRangeNumber(scope)).append(MemberRangeUtil.getMemberRangeStr("", scope).replace(ResManager.loadKDString("的","ChechedBasicInfoPlugin_5", "fi-bcm-formplugin", new Object[0]), "-"));
                }
            }
            if (!"name".equals(form) && i != (size - 1)) {
                rangeTxt.append(",");
            }
            i++;
        }
        // Only the name form adds the entry to the model, so the other forms can run again over
        // the same cache without duplicating entries. The last character is then replaced by ";"
        // plus a space: in name form, range strings A and B give "Dim:A,B," and end as "Dim:A,B;
        // "; in number form, "D@{a,b};" ends as "D@{a,b}; ".
        if ("name".equals(form)) {
            model.addMemberRangeEntries(mbr);
        } else {
            rangeTxt.append("};");
        }
        rangeTxt.replace(rangeTxt.length() - 1, rangeTxt.length(), ";").append(" ");
    }

    /**
     * 根据多语言成员信息拼接范围
     *
     * @param model
     * @param eles
     * @param type
     * @param form
     * @param langList
     * @return
     */
    private Map<Lang, String> saveScope(ChkFormulaModel model, List<Element> eles, String type, String form, List<Lang> langList) {
        // Multi-language counterpart that keeps one set of four buffers per enabled language, in
        // language order. With no enabled language it returns an empty map before reading any
        // field, so no entries are added and no missing selection is reported.
        Map<Lang, String> result = new LinkedHashMap<>(16);
        if (langList == null || langList.isEmpty()) {
            return result;
        }
        Map<Lang, StringBuilder[]> langBuilders = new LinkedHashMap<>(16);
        for (Lang lang : langList) {
            langBuilders.put(lang, new StringBuilder[]{new StringBuilder(), new StringBuilder(),
                    new StringBuilder(), new StringBuilder()});
        }
        // Same validation as the single-language overload, done once per field before the language
        // loop.
        for (Element ele : eles) {
            String sec = getPageCache().get(ele.getSign());
            if (sec == null) {
                if (TextEditElement.class.isAssignableFrom(ele.getClass())
                        && !buildF7Sign(ENTITYSCOPE, EXCEP_ENTITY).equals(ele.getSign())) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("请选择适用维度“%s”的成员。", "ChechedBasicInfoPlugin_10",
                                    "fi-bcm-formplugin", new Object[0]), ele.getName()));
                }
                continue;
            }
            TextEditElement bs = (TextEditElement) ele;
            List<Map<String, String>> list = (List<Map<String, String>>) SerializationUtils.fromJsonString(sec,
                    List.class);
            // The dimension record and the exception check are resolved once per field and shared
            // by every language.
            String number = EXCEP_ENTITY.equals(bs.getNumber()) ? "Entity" : bs.getNumber();
            DynamicObject dimdy = BusinessDataServiceHelper.loadSingle("bcm_dimension",
                    "id,name,number,shortnumber,membermodel",
                    new QFilter[]{new QFilter("model", "=", getModelId()), new QFilter("number", "=", number)});
            boolean isExcepEntity = false;
            boolean isEntity = number.equals(DimTypesEnum.ENTITY.getNumber());
            boolean isScenario = number.equals(DimTypesEnum.SCENARIO.getNumber());
            if (isEntity) {
                String sign = buildF7Sign(ENTITYSCOPE, EXCEP_ENTITY);
                Element elementBySign = getPage(getView()).findElementBySign(sign);
                isExcepEntity = ele.equals(elementBySign);
            }
            // Each language builds its own MemberRangeEntry, but only the first one writes it to
            // the model, so every field yields one entry however many languages are enabled.
            boolean isFirstLang = true;
            for (Lang lang : langList) {
                StringBuilder[] builders = langBuilders.get(lang);
                MemberRangeEntry mbr = new MemberRangeEntry(model);
                if (isEntity) {
                    String applyType = isExcepEntity ? ChkMemberRangeLimitTypeEnum.OUTBOUND.getLimitType()
                            : type;
                    // Buffer 0 collects the scenario, 1 the applicable organization, 2 the
                    // exception organization and 3 all other dimensions.
                    StringBuilder target = isExcepEntity ? builders[2] : builders[1];
                    buildRangetxtMultiLang(model, applyType, form, target, list, mbr, dimdy, lang, isFirstLang);
                } else if (isScenario) {
                    buildRangetxtMultiLang(model, type, form, builders[0], list, mbr, dimdy, lang, isFirstLang);
                } else {
                    buildRangetxtMultiLang(model, type, form, builders[3], list, mbr, dimdy, lang, isFirstLang);
                }
                isFirstLang = false;
            }
        }
        // For each language the four buffers are joined into the first one, in the same order as
        // the single-language result.
        for (Map.Entry<Lang, StringBuilder[]> entry : langBuilders.entrySet()) {
            StringBuilder[] builders = entry.getValue();
            builders[0].append(builders[1]).append(builders[2]).append(builders[3]);
            result.put(entry.getKey(), builders[0].toString());
        }
        return result;
    }

    /**
     * 按语言构建单个维度/实体的范围文本片段
     *
     * @param model
     * @param type
     * @param form
     * @param rangeTxt
     * @param list
     * @param mbr
     * @param dimdy
     * @param lang
     * @param writeModelEntry
     */
    private void buildRangetxtMultiLang(ChkFormulaModel model, String type, String form, StringBuilder rangeTxt,
                                        List<Map<String, String>> list, MemberRangeEntry mbr, DynamicObject dimdy, Lang lang,
                                        boolean writeModelEntry) {
        // Same header rules as buildRangetxt, except that labels and dimension names are taken for
        // the given language through the fallback helpers.
        if (DimTypesEnum.ENTITY.getNumber().equals(dimdy.getString("number")) && "name".equals(form)) {
            // 组织维度表头按各语言取「组织适用范围」等资源文案
            String name = getLocaleKDString(ResManager.loadKDString("组织适用范围", "ChechedBasicInfoPlugin_20",
                    "fi-bcm-formplugin", new Object[0]), "ChechedBasicInfoPlugin_20", lang);
            if ("2".equals(type)) {
                name = getLocaleKDString(ResManager.loadKDString("例外组织范围",
                        "ChechedBasicInfoPlugin_3", "fi-bcm-formplugin", new Object[0]),
                        "ChechedBasicInfoPlugin_3", lang);
            }
            rangeTxt.append(name).append(':');
        } else {
            if ("name".equals(form)) {
                rangeTxt.append(getLocaleStringValue(dimdy.getLocaleString("name"), lang)).append(':');
            } else if ("number".equals(form)) {
                rangeTxt.append(dimdy.getString("number")).append("@{");
            } else {
                rangeTxt.append(dimdy.getString("number")).append("-")
                        .append(getLocaleStringValue(dimdy.getLocaleString("name"), lang))
                        .append("@{");
            }
        }
        appendRangeMembersMultiLang(model, type, form, rangeTxt, list, mbr, dimdy, lang, writeModelEntry);
    }

    /**
     * 按语言拼接成员范围片段（名称取自多语言成员树）
     *
     * @param model
     * @param type
     * @param form
     * @param rangeTxt
     * @param list
     * @param mbr
     * @param dimdy
     * @param lang
     * @param writeModelEntry
     */
    private void appendRangeMembersMultiLang(ChkFormulaModel model, String type, String form, StringBuilder rangeTxt,
                                             List<Map<String, String>> list, MemberRangeEntry mbr, DynamicObject dimdy, Lang lang,
                                             boolean writeModelEntry) {
        int i = 0;
        int size = list.size();
        for (Map<String, String> map : list) {
            // A new Dimension is built from dimdy for each member, and mbr ends up holding the one
            // built last.
            Dimension dim = new Dimension();
            dim.setId(dimdy.getLong("id"));
            dim.setShortNumber(dimdy.getString("shortnumber"));
            dim.setNumber(dimdy.getString("number"));
            dim.setName(dimdy.getString("name"));
            dim.setMemberEntityNumber(dimdy.getString("membermodel"));
            ChkMember member = new ChkMember();
            boolean isCustom = false;
            if (StringUtils.isNotEmpty(map.get("pid"))) {
                CustomProperty p = new CustomProperty();
                p.setId(Long.parseLong(map.get("pid")));
                member.setCustomProperty(p);
                member.setMembboundtype(ChkMemberTypeEnum.PROPERTY.getMemberType());
                isCustom = true;
            } else {
                member.setMembboundtype(ChkMemberTypeEnum.DIMENSION.getMemberType());
            }
            String name = map.get("name");
            String memNumber = map.get("number");
            int scope = Integer.parseInt(map.get("scope"));
            member.setDimension(dim);
            member.setScope(scope);
            member.setId(Long.parseLong(map.get("id")));
            // Custom-property members were cached as "property:value". When the text splits into
            // exactly two parts, only the value part is kept, so "P:V" becomes "V"; text with no
            // colon, or with several, is kept whole.
            if (isCustom) {
                String[] nameSplit = name.split(":");
                String[] memNumberSplit = memNumber.split(":");
                name = nameSplit.length == 2 ? nameSplit[1] : name;
                memNumber = memNumberSplit.length == 2 ? memNumberSplit[1] : memNumber;
            }
            member.setName(name);
            member.setNumber(memNumber);
            member.setLimittype(type);
            mbr.addMembProperty(member);
            mbr.setDimension(dim);
            // In name form the display name comes from the member reader rather than the cache:
            // property values are looked up by id, other members by model, dimension and member
            // number. A member that is not found is left out of the text but stays in the entry,
            // and i is still advanced.
            if ("name".equals(form)) {
                IDNumberTreeNode node;
                if (isCustom) {
                    // 自定义属性成员直接查属性值表
                    node = MemberReader.findMemberById(getModelId(), "bcm_definedpropertyvalue", member.getId());
                } else {
                    node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(getModelId()),
                            dim.getNumber(), member.getNumber());
                }
                if (node == IDNumberTreeNode.NotFoundTreeNode) {
                    i++;
                    continue;
                }
                // A null language falls back to zh_CN. The name loaded for that language is used
                // if present, else the first loaded name, else the member number.
                String langName = lang != null ? lang.name() : Lang.zh_CN.name();
                node.loadModelAllMemberName(langName);
                Map<String, String> localeNames = node.getLocaleNames();
                String memberName = localeNames.getOrDefault(langName,
                        localeNames.isEmpty() ? node.getNumber() : localeNames.values().iterator().next());
                rangeTxt.append(MemberRangeUtil.getMemberRangeStr(memberName, scope, lang)).append(',');
            } else if ("number".equals(form)) {
                if ("".equals(MemberRangeUtil.getMemberRangeNumber(scope))) {
                    rangeTxt.append(memNumber);
                } else {
                    rangeTxt.append(memNumber).append("@")
                            .append(MemberRangeUtil.getMemberRangeNumber(scope));
                }
            } else {
                if ("".equals(MemberRangeUtil.getMemberRangeNumber(scope))) {
                    rangeTxt.append(memNumber).append("-").append(name);
                } else {
                    String zhDeStr = ResManager.loadKDString("的", "ChechedBasicInfoPlugin_5",
                            "fi-bcm-formplugin", new Object[0]);
                    // Same mixed-form suffix as appendRangeMembers: the range number, then the
                    // empty-name range text with "的" turned into "-".
                    String rangeSuffix = MemberRangeUtil.getMemberRangeStr("", scope).replace(zhDeStr, "-");
                    rangeTxt.append(memNumber).append("-")
                            .append(name).append("@")
                            .append(MemberRangeUtil.getMemberRangeNumber(scope))
                            .append(rangeSuffix);
                }
            }
            if (!"name".equals(form) && i != (size - 1)) {
                rangeTxt.append(",");
            }
            i++;
        }
        // Same closing rule as appendRangeMembers, except that the entry is added only when
        // writeModelEntry is set.
        if ("name".equals(form)) {
            if (writeModelEntry) {
                model.addMemberRangeEntries(mbr);
            }
        } else {
            rangeTxt.append("};");
        }
        rangeTxt.replace(rangeTxt.length() - 1, rangeTxt.length(), ";").append(" ");
    }

    /**
     * 按语言环境获取资源文案，当前语言无译文时回退 zh_CN
     */
    private String getLocaleKDString(String des, String resId, Lang lang) {
        // Resolves a resource of this plugin's project for one language: that language's text
        // first, then zh_CN, then the passed text des.
        LocaleString localeString = ResManager.getLocaleString(des, resId, "fi-bcm-formplugin");
        String value = localeString.get(lang.name());
        if (value == null || value.isEmpty()) {
            value = localeString.get(Lang.zh_CN.name());
        }
        return value != null ? value : des;
    }

    /**
     * 按语言环境读取成员名称，当前语言无译文时回退默认值
     */
    private String getLocaleStringValue(ILocaleString localeString, Lang lang) {
        // Returns "" for a null string; otherwise the language's value, then getLocaleValue, then
        // "".
        if (localeString == null) {
            return "";
        }
        String value = localeString.get(lang.name());
        if (value == null || value.isEmpty()) {
            value = localeString.getLocaleValue();
        }
        return value != null ? value : "";
    }

    /***
     * 维度发生变化
     */
    private void dimChanged() {
        // The flag is either "1" or absent; saving removes it.
        if (getPageCache().get(DIM_CHANEGD_FLAG) == null || !"1".equals(getPageCache().get(DIM_CHANEGD_FLAG))) {
            getPageCache().put(DIM_CHANEGD_FLAG, "1");
        }
    }


    /**
     * True when a mapping dimension was added or removed since the page opened or since the last
     * successful save.
     */
    private boolean isDimChanged() {
        return "1".equals(getPageCache().get(DIM_CHANEGD_FLAG));
    }
}
