package kd.fi.bcm.formplugin.template.multiview;
import com.google.common.collect.ImmutableMap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.container.Container;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.formula.util.FormulaUtils;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.metrics.BcmBizMetricsServiceHelper;
import kd.fi.bcm.common.metrics.BcmMetricsEnum;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.licence.BcmLicenceControl;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.ICommunicateBtwForm;
import kd.fi.bcm.formplugin.template.MyTemplateProcessPlugin;
import kd.fi.bcm.formplugin.template.multiview.handle.ViewSwitchers;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

import org.apache.commons.collections.CollectionUtils;

public class MultiViewTemplateProcess extends AbstractTemplateBasePlugin implements IAfterEventHandle, ICommunicateBtwForm, MainPage {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(MultiViewTemplateProcess.class);

    /**
     * When true, afterCreateNewData stops right after the base class setup and skips all of this
     * form's own opening steps.
     */
    private boolean isMockCreateNewData =false;


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if(isMockCreateNewData){
            return;
        }
        // The read flag only shows a tip here. It doesn't stop the rest of the opening.
        if(getFormCustomParam("read") != null) {
            getView().showTipNotification(ResManager.loadKDString("当前只有查询权限无法保存。", "MultiViewTemplateProcess_5", "fi-bcm-formplugin"));
        }
        long start = System.currentTimeMillis();
        // The form parameter must be a String or null; any other type fails the cast.
        getPageCache().put("rank", (String) this.getFormCustomParam("rank"));
        contructReportTab();
        rebuildPageViewPanel();

        // The flag is absent when the form is not opened from a list, so null counts as false.
        Boolean isListEntry = (Boolean) this.getFormCustomParam("List_entry");
        if (isListEntry == null) {
            // 非列表进入时，不传该参数
            isListEntry = false;
        }
        // Only a list entry passes the template model key, so it is cached only in that case.
        if (isListEntry) {
            getPageCache().put(KEY_TEMPLATE_MODEL, (String) getFormCustomParam(KEY_TEMPLATE_MODEL));
        }
        // Any exception while registering formulas is only logged, so the template still opens,
        // without the custom spreadsheet formulas.
        try {
            registerFormula();
        } catch (Exception ex) {
            log.error("table template register formula error:" + ex.getMessage());
        }

        adjustExtendColChange();


        getEffectiveSheet().setLanguage(RequestContext.get().getLang().name());

        new ViewSwitchers().switchView("tab_style", this, "template_spread", false);
        initUnitInfo();
        intBtnSaveState();
        getPageCache().put("mapposforeb", getTemplateModel().getVarJson());
        setButtonVisible();
        // The view tab is shown only for templates saved by dimension.
        if (!getTemplateModel().isSaveByDim()) {
            this.getView().setVisible(false, new String[]{"tab_view"});
        }
        registSpreadShortcutKey();

        setViewSpreadJs();
        lockToolbarItemsIfOnlyRead();
        mutexControl();
        setSheetStyle();
        this.getPageCache().put("KEY_MODEL_ID", Long.toString(getTemplateModel().getModelId()));
        sendShowLockCell();
        SpreadClientInvoker.addAutoFitButton(getClientViewProxy(), "template_spread");
        cacheSpreadModel();
        this.getView().setVisible(false, new String[]{"sourceflex", "redirecttool"});
        // true hides the right split panel and collapses splitpanelap3, so the source panel starts
        // closed.
        hideSplitContain(true);
        unlockSwitchViewToolbarItem();

        // Wall-clock milliseconds measured from after the base setup and the read-only tip to the
        // end of opening.
        long cost = System.currentTimeMillis() - start;
        BcmBizMetricsServiceHelper.bizMetrics(BcmMetricsEnum.TEMPLATE_OPEN, ImmutableMap.of("tempNum" , getTemplateModel().getNumber()) ,cost);

    }


    /**
     * The flag is passed unchanged to both calls; true hides and collapses.
     */
    private void hideSplitContain(boolean show) {
        SplitContainer splitpanelap = (SplitContainer) this.getControl("splitcontainerap1");
        splitpanelap.hidePanel(SplitDirection.right, show);
        Container splitPanal = this.getControl("splitpanelap3");
        splitPanal.setCollapse(show);
    }

    public void sendShowLockCell() {
        // The locked-cell display is sent to the client only when the licence check lessThanV6 is
        // true.
        if (BcmLicenceControl.lessThanV6()) {
            SpreadClientInvoker.invokeShowLockCell(getClientViewProxy(), "template_spread", true);
        }
    }

    private void setSheetStyle() {
        // Only new templates get these defaults: zoom 0.9 and a default row height of 14 on sheet
        // index 0.
        if (getFormCustomParam("isNew") != null) {
            Map<String, Object> params=new HashMap<>(16);
            params.put("zoom","0.9");
            SpreadClientInvoker.invokeZoomSetChange(getClientViewProxy(),getSpreadKey(),params);

            Map<String, Object> setting = new HashMap<>(2);
            setting.put(SpreadProperties.SetSheetDefaultsMethod.ROWHEIGHT.k(), "14");
            Map<String, Object> data = new HashMap<>(2);
            data.put(SpreadProperties.SetSheetDefaultsMethod.SI.k(), 0);
            data.put(SpreadProperties.SetSheetDefaultsMethod.SETTING.k(), setting);
            SpreadClientInvoker.invokeSetSheetDefaultsMethod(getClientViewProxy(), "template_spread", data);
        }
    }

    @Override
    public void zoomChange(BigDecimal zoomChange) {
        // Forwards the zoom change to the bcm_multiviewtemplate form through sendMsg.
        CommandParam com = new CommandParam("bcm_multiviewtemplate",
                "bcm_multiviewtemplate", "zoomChange", zoomChange);
        sendMsg(getView(),com);
    }

    private void setViewSpreadJs() {
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), "template_spread");
        // The first call sends a single isHide=false map. The per-item list follows in a second
        // call.
        SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), "template_spread", MapInitHelper.ofMap("isHide",false));
        List<Map<String, Object>> MenuItems = new ArrayList<>();
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteAll, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormula, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormatting, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormulaFormatting, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertComment, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), false));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.filter, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.sort, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        // Hiding and unhiding rows or columns is removed from the menu only for templates saved by
        // dimension.
        if (getTemplateModel().isSaveByDim()) {
            MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.hideRows, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
            MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.unhideRows, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
            MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.hideColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
            MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.unhideColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        }
        // Inserting copied rows or columns is offered only on the style tab and not in
        // MyTemplateProcessPlugin. A null current tab fails this test.
        if ("tab_style".equalsIgnoreCase(getCurrentViewTab())
                && !(this.getPlugin() instanceof MyTemplateProcessPlugin)) {
            MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertCopiedRow, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), false));
            MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertCopiedCol, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), false));
        }
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.clearContents, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));

        SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), getSpreadKey(), MenuItems);
        this.supportGroupRC(invoker);
    }

    private void unlockSwitchViewToolbarItem() {
        List<Map<String,Object>> toolbarItems = new ArrayList<>(1);
        toolbarItems.add(MapInitHelper.ofMap(SpreadProperties.LockToolbarItemsMethod.NAME.k(), SpreadProperties.ToolbarItemNamesEnum.SwitchView, SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(),false));
        SpreadClientInvoker.invokeLockToolbarItems(getClientViewProxy(), "template_spread", toolbarItems);
    }

    /**
     * Both branches send the same LockCells item. Only the lock flag differs, following the
     * template's read-only state.
     */
    private void lockToolbarItemsIfOnlyRead() {
        List<Map<String, Object>> toolbarItems = new ArrayList<>(10);
        if (getTemplateModel().getIsOnlyRead()) {
            toolbarItems.add(MapInitHelper.ofMap(SpreadProperties.LockToolbarItemsMethod.NAME.k(), SpreadProperties.ToolbarItemNamesEnum.LockCells, SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), true));
            SpreadClientInvoker.invokeLockToolbarItems(getClientViewProxy(), "template_spread", toolbarItems);
        } else {
            toolbarItems.add(MapInitHelper.ofMap(SpreadProperties.LockToolbarItemsMethod.NAME.k(), SpreadProperties.ToolbarItemNamesEnum.LockCells, SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), false));
            SpreadClientInvoker.invokeLockToolbarItems(getClientViewProxy(), "template_spread", toolbarItems);
        }
    }

    private void setButtonVisible() {
        ApplicationTypeEnum sign = ModelUtil.queryApp(this.getView());
        // The style fill button is hidden for the CM application only.
        if (ApplicationTypeEnum.CM == sign) {
            this.getView().setVisible(false, new String[]{"btn_stylefill"});
        }
    }

    private void contructReportTab() {
        TabAp tabap = new TabAp();
        tabap.setKey("tab_view");
        tabap.setName(new LocaleString("tab_view"));
        tabap.setGrow(0);
        PairList<String, String> tabs = new PairList<>();
        tabs.addPair("tab_style", ResManager.loadKDString("报表表样", "MultiViewTemplateProcess_6", "fi-bcm-formplugin"));
        tabs.addPair("tab_memb", ResManager.loadKDString("维度及成员", "MultiViewTemplateProcess_7", "fi-bcm-formplugin"));
        tabs.addPair("tab_cross", ResManager.loadKDString("成员组合", "MultiViewTemplateProcess_8", "fi-bcm-formplugin"));
        tabs.forEach((p) -> {
            TabPageAp page = new TabPageAp();
            page.setKey(p.p1);
            page.setName(new LocaleString(p.p2));
            tabap.getItems().add(page);
        });
        // The busy tip carries only a zh_CN entry.
        Map<String, Object> features = tabap.createControl();
        Map<String, Object> busyTips = new HashMap<>(1);
        busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍后...", "MultiViewTemplateProcess_10", "fi-bcm-formplugin"));
        features.put("busyTip", busyTips);
        getView().updateControlMetadata("tab_view", features);
    }

    private void initUnitInfo() {
        // A data unit already on the template is kept. Otherwise the first sheet's "dataunit" user
        // object is used, defaulting to "0".
        if (getTemplateModel().getDataUnit() != null) {
            return;
        }
        Object dataUnit = this.getSpreadModel().getBook().getSheet(0).getUserObject("dataunit");
        if (dataUnit == null) {
            dataUnit = "0";
        }
        getTemplateModel().setDataUnit(String.valueOf(dataUnit));
        // Cached again so later requests see the filled-in data unit.
        cacheTemplateModel();
    }


    protected void registerFormula() {
        // Loads the model's dimensions. Their count is the argument count of the V formula, and
        // their codes form its description.
        QFilter qf = QFilter.of("model =?", new Object[]{getModelId()});
        DynamicObject[] dcs = BusinessDataServiceHelper.load("bcm_dimension",
                "name,shortnumber", new QFilter[]{qf});
        int dimnum = dcs.length;

        List<Map<String, Object>> formulas = new ArrayList<>(16);
        // An exception anywhere in this loop aborts registration of every formula, because the
        // single client call comes after the loop.
        for (Map<String, String> fm : FormulaConfig.getInstance().getFormulaList()) {
            Formula f = ResourcesLoaderUtil.getFormulaByNumber(fm.get("number"));
            // Lower-cased with Locale.ENGLISH so the i18n key doesn't change with the server
            // locale. For formula "ABC" and parameter "P1" the key is "abc.P1.name"; the parameter
            // number keeps its case.
            String formulaNumber = f.getNumber().toLowerCase(Locale.ENGLISH);
            Map<String, Object> formula = new HashMap<>(16);

            formula.put(SpreadProperties.RegisterCustomFormulaMethod.FORMULANAME.k(), f.getNumber());
            formula.put(SpreadProperties.RegisterCustomFormulaMethod.ARGSNUM.k(), f.getParam().size());
            // Every registered formula declares return type 1.
            formula.put(SpreadProperties.RegisterCustomFormulaMethod.RETURENTYPE.k(), 1);
            // minArgs is sent only when the formula defines it.
            if (f.getMinArgs() != null) formula.put("minArgs", f.getMinArgs());
            List<Map<String, Object>> i18nParams = new ArrayList<>(f.getParam().size());
            for (Map<String, Object> param : f.getParam()) {
                // Works on a copy of the parameter map, so the formula's own parameter list is not
                // changed. Only a non-null name is localized.
                Map<String, Object> i18nParam = new HashMap<>(param);
                String paramNumber = (String) param.get("number");
                if (param.get("name") != null) {
                    i18nParam.put("name", FormulaUtils.getFormulaI18nText((String) param.get("name"), String.join(".", formulaNumber, paramNumber, "name")));
                }
                i18nParams.add(i18nParam);
            }
            Map<String, Object> description = new HashMap<>(16);
            description.put(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTION.k(), FormulaUtils.getFormulaI18nText(f.getName(), formulaNumber + ".name"));
            description.put(SpreadProperties.RegisterCustomFormulaMethod.PARAMETERS.k(), i18nParams);

            // For V the argument count becomes the number of dimensions in the model. The
            // parameter list is replaced by one hint entry. The description lists each dimension
            // as "shortnumber:name" plus two spaces, e.g. "A:a  B:b  ".
            if ("v".equalsIgnoreCase(f.getNumber())) {
                formula.put(SpreadProperties.RegisterCustomFormulaMethod.ARGSNUM.k(), dimnum);
                List<Map<String, String>> params = new ArrayList<>(dimnum);
                params.add(MapInitHelper.ofMap(SpreadProperties.RegisterCustomFormulaMethod.NAME.k(), ResManager.loadKDString("维度简码.维度成员编码,...", "MultiViewTemplateProcess_76", "fi-bcm-formplugin")));
                description.put(SpreadProperties.RegisterCustomFormulaMethod.PARAMETERS.k(), params);

                StringBuilder sb = new StringBuilder();
                for (DynamicObject dimension : dcs) {
                    sb.append(dimension.getString("shortnumber"))
                            .append(":").append(dimension.getLocaleString("name")).append("  ");
                }
                description.put(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTION.k(), sb.toString());
            }
            formula.put(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTIONIFNO.k(), description);
            formulas.add(formula);
        }
        // XSUMBYAREA is added after the library formulas, so the list always has at least one
        // entry and the registration call below always runs.
        addXSum(formulas);

        if (CollectionUtils.isNotEmpty(formulas)) {
            SpreadClientInvoker.invokeRegisterCustomFormulaMethod(getClientViewProxy(), "template_spread", formulas);
        }
    }



    private static void addXSum(List<Map<String, Object>> formulas) {
        // 新增XSUM比较特殊，不是从公式库中获取得到
        Map<String, Object> formula = new HashMap<>();
        formula.put(SpreadProperties.RegisterCustomFormulaMethod.FORMULANAME.k(), "XSUMBYAREA");
        // Takes one argument, "up" or "down", which gives the direction in which expanded columns
        // are summed.
        formula.put(SpreadProperties.RegisterCustomFormulaMethod.ARGSNUM.k(), 1);
        formula.put(SpreadProperties.RegisterCustomFormulaMethod.RETURENTYPE.k(), 1);

        Map<String, Object> description = new HashMap<>();
        description.put(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTION.k(), ResManager.loadKDString("参数为up，向上查找拓展列并汇总；参数为down，向下查找拓展列并汇总。", "MultiViewTemplateProcess_121", "fi-bcm-formplugin"));

        formula.put(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTIONIFNO.k(), description);
        formulas.add(formula);
    }

    private void intBtnSaveState() {
        // The commit version button follows the model parameter CM069.
        this.getView().setVisible(ParamSettingServiceHelper.getBoolean(getModelId(), "CM069"), new String[]{"btn_commitversionset"});
    }

    private void rebuildPageViewPanel() {
        // Mappings are bound before the panel is built, and values are filled in only after it
        // exists.
        bindCtrlMapping();
        buildPageViewPanel();
        initPageviewPanelValues();
    }


    private String getCurrentViewTab() {
        // Returns null until a current tab key has been cached.
        return (String) this.getPageCache().get("tab_current_key");
    }


}
