/*
 * Backs the edit form of a reconciliation template: a header with difference-handling settings,
 * and an entry grid whose rows pair a check side with an elimination side for each dimension.
 * Every scope cell is kept in three places at once: display text in the cell, a JSON member list
 * in the row's serialized scopecache map, and sign-tagged rows in detailscope or elimdetailscope.
 * The click, closedCallBack and propertyChanged handlers update all three together. initDim reads
 * the dimension facts into the page cache once, and the view-refresh, check-config and click code
 * reuse them. Saving runs beforeDoSave, then either validateCheckTmpl and doSaveCheckTmplData
 * directly or, in diff mode 4, a round trip through the formula control's getText event that
 * parses the formula first.
 */
package kd.fi.bcm.formplugin.check;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.chkcheck.util.CheckedFormulaUtil;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.FormulaPoolManager;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ExpressionServiceHelper;
import kd.fi.bcm.business.serviceHelper.FormulaServiceHelper;
import kd.fi.bcm.common.CheckConstant;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.DiffMethodEnum;
import kd.fi.bcm.common.enums.DiffModeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.ElimTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.YearScopeEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.papertemplate.PaperTemplateScenarioSettingConstant;
import kd.fi.bcm.common.papertemplate.PaperTemplateSceneSettingHelper;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.adjust.catalog.AdjustCatalogUtil;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.spread.formula.EncoderService;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * 对账模板编辑界面插件
 */
public class CheckTmplEditPlugin extends AbstractBaseFormPlugin implements EntryGridBindDataListener {
    /**
     * Toolbar operation keys; btn_copy and btn_addline are compared with the operate key in
     * afterDoOperation, so they have to match the form's operation keys.
     */
    private static final String btn_save = "save";
    private static final String btn_copy = "copy";
    private static final String btn_addline = "newentry";
    private static final String ctl__moveup = "moveentryup";
    private static final String ctl_movedomn = "moveentrydown";
    private static final String ctl_deleteentry = "deleteentry";
    private static final String ctl_account = "account";
    private static final String ctl_accounttree = "accounttree";
    private static final String ctl_changetype = "changetype";
    private static final String ctl_elim_changetype = "elim_changetype";
    private static final String ctl_datasorttree = "datasorttree";
    private static final String ctl_multigaaptree = "multigaaptree";
    private static final String ctl_elim_datasorttree = "elimdatasorttree";
    private static final String ctl_elim_multigaaptree = "elimmultigaaptree";
    private static final String ctl_company = "company";
    private static final String ctl_elim_company = "elimcompany";
    /**
     * Key of the main entry grid; every per-row scope, cache and diff-item rule works on rows of
     * this entry.
     */
    private static final String ctl_entryentity = "entryentity";
    private static final String ctl_elim_account = "elim_account";
    private static final String ctl_elim_accounttree = "elimaccounttree";
    private static final String ctl_dc = "dc";
    private static final String ctL_elimdc = "elimdc";
    private static final String ctl_diffitem = "diffitem";
    private static final String ctl_mycompany = "mycompany";
    private static final String ctl_elim_mycompany = "elim_mycompany";
    private static final String ctl_audittrail = "audittrail";
    private static final String ctl_elim_audittrail = "elimaudittrail";
    /**
     * Page-cache key for the JSON list of non-system dimensions that initDim builds; each element
     * has id, name, number and ctl_number, the grid field it maps to.
     */
    private static final String pagecache_definedim = "define_dim";
    /**
     * Page-cache flags that initDim writes as the strings "true" or "false"; readers compare with
     * "true", so a missing entry counts as false.
     */
    private static final String pagecache_isspptdatasort = "isspptdatasort";
    private static final String pagecache_isspptmultrule = "isspptmultrule";
    private static final String pagecache_isspptmycompany = "isspptmycompany";
    private static final String prmcalss = "permclass";
    private static final String diffmode = "diffmode";
    private static final String diffmodeformula = "diffmodeformula";
    /**
     * Key of the custom formula-editor control; every formula push (addFactor, packFormula,
     * handelFormulasave and the getText reply) goes through it.
     */
    private static final String FORMULA_SETTING_TXT = "cvtformulasettingtext";
    /**
     * Prefix of the random factor signs made by getComboSign, followed by five lowercase letters
     * or digits.
     */
    private static final String DIFFFORMULACV = "cvtdiffformulacv";
    private static final String elim_prefix = "elim";
    /**
     * Page-cache flag set by handelFormulasave; while it is present, the next getText event is
     * parsed and stored as the formula instead of being redisplayed.
     */
    private static final String handleformularesolve = "handleformularesolve";
    private static final String ctr_effectivetext = "effectivetext";
    private static final String ctr_entryentity_effective = "effective";
    private static final String ctr_mulscenariotext = "mulscenariotext";
    private static final String ctr_entryentity_scenarios = "scenarios";
    /**
     * Hidden per-row field holding a serialized map from scope sign to that scope's JSON member
     * list; see setScopeCache and getScopeCache.
     */
    private static final String ctr_scopecache = "scopecache";
    /**
     * Passed to the formula control as the button to hide, and also listed as a no-op case in
     * customEvent.
     */
    private static final String HIDEBTNS = "f(x)";
    /**
     * Maps a check-side grid field to its code in the "checkconfig" combo; used to colour
     * configured columns and to spread a pick to sibling rows of the same group.
     */
    private static final Map<String, String> checkconfigs;

    /**
     * Operation name logged when the form was opened with an "isNew" parameter; getOperationSave
     * is used otherwise.
     */
    private static OpNameMultiLangEnumBridge getOperationSaveNew(){
        return new OpNameMultiLangEnumBridge(
            "新增保存",
            "CheckTmplEditPlugin_0",
            "fi-bcm-formplugin",
            "newSave");
    }
    private static OpNameMultiLangEnumBridge getOperationSave() {
        return new OpNameMultiLangEnumBridge(
            "保存",
            "CheckTmplEditPlugin_1",
            "fi-bcm-formplugin",
            "save");
    }


    private static OpNameMultiLangEnumBridge getOperationCopy() {
        return new OpNameMultiLangEnumBridge(
            "复制",
            "CheckTmplEditPlugin_2",
            "fi-bcm-formplugin",
            "copy");
    }

    /**
     * Localised status word placed as the third argument of the save and copy log descriptions;
     * getOperationStstusFail supplies the failure word.
     */
    private static String getOperationStstusSuccess() {
        return ResManager.loadKDString(
            "成功",
            "CheckTmplEditPlugin_3",
            "fi-bcm-formplugin",
     new Object[]{});
    }

    private static String getOperationStstusFail(){
        return ResManager.loadKDString(
            "失败",
            "CheckTmplEditPlugin_4",
            "fi-bcm-formplugin",
            new Object[]{});
    }


    /**
     * Elimination-side scope keys whose picks are mirrored to the check side when the row is a
     * diff item. Removing "elim" from a key gives the check key, e.g. "elimaccounttree" becomes
     * "accounttree".
     */
    private static final List<String> ELIM_SCOPR_DIM = Arrays.asList(new String[] { "elimdatasorttree", "elimmultigaaptree", "elimaccounttree", "elimaudittrail", ctl_elim_company,
            "elimdim1", "elimdim2", "elimdim3", "elimdim4", "elimdim5", "elimdim6" });
    /**
     * Fields set up as single-select leaf member F7s during initialize.
     */
    private final List<String> SINGLE_CTL_KEY = Collections.singletonList("mappingaccount");

    static {
        // Built once and immutable: dim1..dim6 map to "1".."6", audit trail to "7", data sort to
        // "10" and GAAP rule to "11". These are the same codes initCheckConfig gives its combo
        // items, and none of them is among the codes beforeDoSave strips.
        checkconfigs = new ImmutableMap.Builder<String, String>()
                .put("dim1", "1")
                .put("dim2", "2")
                .put("dim3", "3")
                .put("dim4", "4")
                .put("dim5", "5")
                .put("dim6", "6")
                .put(ctl_audittrail, "7")
                .put(ctl_datasorttree, "10")
                .put(ctl_multigaaptree, "11").build();
    }

    /**
     * Runs before data binding. It registers the single-member F7 for the mapping account, limits
     * the change-type and my-company F7s to model leaves, and fills the page-cache dimension data
     * through initDim, which the later bind and click handlers read. It also subscribes this
     * plugin to the entry grid's data-bind event.
     */
    @Override
    public void initialize() {
        super.initialize();
        // 初始化单选多选F7
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        asMapF7toType(SINGLE_CTL_KEY, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
        initF7Filters();
        initDim();
        // The linkage toggle is hidden whenever the blacklist reports the "CMLink" feature.
        if (BlackListUtils.hasFeatureInCm("CMLink")) {
            this.getView().setVisible(false, "islinkage");
        }
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addDataBindListener(this);
    }

    /**
     * Check-side columns locked on diff-item rows. For those rows updateEntryDetailConfig copies
     * the values from the elimination side, and the user edits only that side.
     */
    private String[] diffItemCheckColumns = {ctl_accounttree, ctl_audittrail, "dim1",
            "dim2", "dim3",
            "dim4", "dim5", "dim6", ctl_datasorttree, ctl_multigaaptree,
            ctl_changetype,ctl_company, ctl_mycompany};

    /**
     * Re-applies the lock on every grid bind, so rows loaded from storage get the same enabled
     * state as rows toggled by hand. A diff-item row has diffItemCheckColumns disabled; any other
     * row has them enabled.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        EntryGridBindDataListener.super.entryGridBindData(e);
        for (RowDataEntity rowDataEntity: e.getRows()) {
            boolean isDiff = rowDataEntity.getDataEntity().getBoolean("diffitem");
            this.getView().setEnable(!isDiff,rowDataEntity.getRowIndex(), diffItemCheckColumns);
        }
    }

    /**
     * Wires click handlers for every scope cell that opens a dialog: preset and elimination
     * dimension fields, company, audit trail, account, data sort, GAAP rule, and the validity and
     * scenario texts. It also restricts the permission-class and adjust-catalog pickers to the
     * model passed as KEY_MODEL_ID.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap", "advcontoolbarap");
        this.addClickListeners(CheckConstant.PRESET_DIMFIELDS.toArray(new String[0]));
        this.addClickListeners(CheckConstant.PRESET_ELIM_DIMFIELDS.toArray(new String[0]));
        this.addClickListeners(ctl_company, ctl_elim_company, ctr_effectivetext, ctr_mulscenariotext);
        this.addClickListeners(ctl_audittrail, ctl_elim_audittrail);
        this.addClickListeners(ctl_accounttree, ctl_elim_accounttree);
        this.addClickListeners(ctl_datasorttree, ctl_elim_datasorttree, ctl_multigaaptree, ctl_elim_multigaaptree);
        PermClassEntityHelper.setPermClassFilter((BasedataEdit) getControl(prmcalss), getView()
                        .getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        AdjustCatalogUtil.setAdjustCatalogFilter((BasedataEdit) getControl("adjustcatalog"), getView()
                .getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
    }

    /**
     * Handles field edits in three stages. A cleared scope cell resets its cache and detail rows.
     * A set of header and entry keys trigger view updates. The three formula-factor combos inject
     * a factor into the formula editor.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if (StringUtils.isEmpty(key)) {
            return;
        }
        // Only the first change in the set is examined; its row index addresses the entry row for
        // entry fields.
        ChangeData changeData = e.getChangeSet()[0];
        final int rowindex = changeData.getRowIndex();
        // Clearing a scope cell by hand also has to empty its cache entry and its detail rows;
        // otherwise validation and the next dialog would still see the old members. Only the keys
        // listed here get this treatment.
        if ((changeData.getNewValue() == null || StringUtils.isEmpty(changeData.getNewValue().toString()))
                && (key.startsWith("dim")
                        || key.startsWith("elimdim")
                        || ctl_company.equals(key)
                        || ctl_audittrail.equals(key)
                        || ctl_accounttree.equals(key)
                        || ctl_elim_company.equals(key)
                        || ctl_elim_audittrail.equals(key)
                        || ctl_elim_accounttree.equals(key)
                        || ctl_multigaaptree.equals(key)
                        || ctl_elim_multigaaptree.equals(key)
                        || ctl_datasorttree.equals(key)
                        || ctl_elim_datasorttree.equals(key))) {
            int selRowIndex = changeData.getRowIndex();
            setScopeCache(selRowIndex, key, "");
            this.getModel().setValue(key, null, selRowIndex);
            DynamicObject entry = this.getModel().getEntryRowEntity("entryentity",
                    selRowIndex);
            // Check-side keys own rows in detailscope, and keys starting with "elim" own rows in
            // elimdetailscope; clearSignData picks the sign column from the same prefix.
            if (key.startsWith("dim") || ctl_company.equals(key)
                    || ctl_audittrail.equals(key) || ctl_accounttree.equals(key)
                    || ctl_multigaaptree.equals(key) || ctl_datasorttree.equals(key)) {
                DynamicObjectCollection details = entry.getDynamicObjectCollection("detailscope");
                clearSignData(key, details);
            } else if (key.startsWith("elim")) {
                DynamicObjectCollection elimdetails = entry.getDynamicObjectCollection("elimdetailscope");
                clearSignData(key, elimdetails);
            }
        }
        // The check change type is mirrored onto the elimination change type, while for my-company
        // the elimination value is mirrored onto the check value.
        if (ctl_changetype.equals(key))
            updateElimWhenPropertyChange(e, ctl_changetype, ctl_elim_changetype);
        else if ("elim_mycompany".equals(key)) {
            updateElimWhenPropertyChange(e, "elim_mycompany", "mycompany");
        } else if(diffmode.equalsIgnoreCase(key)){
            updateTmplViewAfterDiffModeChange();
        } else if ("diffitem".equals(key)) {
            // Toggling diff item copies or unlocks the check side first, then recolours the rows,
            // since only non-diff rows are coloured.
            updateEntryDetailConfig(changeData);
            refreshTmplEntryBackColor();
        } else if ("checkconfig".equals(key)) {
            refreshTmplEntryBackColor();
        } else if ("diffmethod".equals(key)) {
            // The mapping account column is shown only while the difference method equals
            // MAXMAPPING's value as a string.
            this.getView().setVisible((DiffMethodEnum.MAXMAPPING.getValue()+ "").equals(changeData.getNewValue()), "mappingaccount");
        } else if (ctr_effectivetext.equals(key)) {
            // Emptying the validity text also removes the hidden validity entry rows. The
            // data-changed flag is reset first, and the work is done between beginInit and
            // endInit.
            if(changeData.getNewValue() == null || StringUtils.isEmpty(changeData.getNewValue().toString())){
                this.getModel().beginInit();
                this.getModel().setDataChanged( false );
                this.getModel().setValue( ctr_effectivetext, null );
                this.getModel().deleteEntryData( ctr_entryentity_effective );
                this.getModel().endInit();
            }
        } else if (ctr_mulscenariotext.equals(key)){
            // Same handling for the scenario text and its hidden scenario rows.
            if(changeData.getNewValue() == null || StringUtils.isEmpty(changeData.getNewValue().toString())){
                this.getModel().beginInit();
                this.getModel().setDataChanged( false );
                this.getModel().setValue( ctr_mulscenariotext, null );
                this.getModel().deleteEntryData( ctr_entryentity_scenarios );
                this.getModel().endInit();
            }
        }
        // These three combos act as one-shot pickers. The chosen value becomes a formula factor or
        // template, then the combo is set back to null straight on the data entity, so the same
        // option can be picked again.
        if(key.equals("check") || key.equals("diffmodetype") || key.equals("formulatmpl")) {
            String newValue = (String)this.getModel().getValue(key);
            if (StringUtils.isEmpty(newValue)) {
                return;
            }
            // Only the listed "check" codes get a label; any other code yields an empty label but
            // still adds the factor.
            String name = "";
            if (key.equals("check")) {
                if("diff".equals(newValue)){
                    name = ResManager.loadKDString("对账差异","CheckTmplEditPlugin_34", "fi-bcm-formplugin",new Object[0]);
                }else if("myoc".equals(newValue)){
                    name = ResManager.loadKDString("本方原币","CheckTmplEditPlugin_35", "fi-bcm-formplugin",new Object[0]);
                }else if("opoc".equals(newValue)){
                    name = ResManager.loadKDString("对方原币","CheckTmplEditPlugin_36", "fi-bcm-formplugin",new Object[0]);
                }else if("diffitem1".equals(newValue)){
                    name = ResManager.loadKDString("差额项一","CheckTmplEditPlugin_25", "fi-bcm-formplugin",new Object[0]);
                }else if("diffitem2".equals(newValue)){
                    name = ResManager.loadKDString("差额项二","CheckTmplEditPlugin_26", "fi-bcm-formplugin",new Object[0]);
                }else if("absum".equals(newValue)){
                    name = ResManager.loadKDString("本方对账金额","CheckTmplEditPlugin_81", "fi-bcm-formplugin",new Object[0]);
                }else if("basum".equals(newValue)){
                    name = ResManager.loadKDString("对方对账金额","CheckTmplEditPlugin_82", "fi-bcm-formplugin",new Object[0]);
                }
                // Key "check" with value "diff" becomes the factor CVT("check@diff").
                addFactor(key, name, newValue);
                this.getModel().getDataEntity().set(key, null);
            } else if (key.equals("diffmodetype")) {
                // dc0 and dc1 use the value as both key and code, giving CVT("dc0@dc0") or
                // CVT("dc1@dc1"), the same form used in default_formula_2.
                if("dc0".equals(newValue) || "dc1".equals(newValue)){
                    name = "dc0".equals(newValue) ? ResManager.loadKDString("差异处理：抵销金额放科目贷方","CheckTmplEditPlugin_28", "fi-bcm-formplugin",new Object[0]) :
                            ResManager.loadKDString("差异处理：抵销金额放科目借方","CheckTmplEditPlugin_29", "fi-bcm-formplugin",new Object[0]);
                    addFactor(newValue, name, newValue);
                }else {
                    // Code "3" is the manual mode. Any other code is looked up in the model's diff
                    // items, and an unknown code puts a null name inside the label.
                    if ("3".equals(newValue)){
                        name = DiffModeEnum.MANUAL.getName();
                    } else {
                        Map<String, String> diffItems = CheckUtil.getDiffItems(getModelId());
                        name = diffItems.get(newValue);
                    }
                    addFactor(key, String.format(ResManager.loadKDString("差异处理：%s","CheckTmplEditPlugin_27", "fi-bcm-formplugin",new Object[0]),name), newValue);
                }
                this.getModel().getDataEntity().set(key, null);
            }else if(key.equals("formulatmpl")) {
                CustomControl custom = this.getView().getControl(FORMULA_SETTING_TXT);
                // Option "1" loads default_formula_1 and any other option loads default_formula_2;
                // both are rendered through packFormula.
                custom.setData(packFormula("1".equals(newValue) ? default_formula_1: default_formula_2));
                this.getModel().getDataEntity().set(key, null);
            }
            return;
        }
    }

    /**
     * Greys the check-config columns on non-diff rows and paints the rest white, so the user sees
     * which dimensions are checked. Example: checkconfig "1,7" greys dim1 and audittrail on every
     * non-diff row and makes the other seven mapped fields white. Diff-item rows get no style from
     * here.
     */
    private void refreshTmplEntryBackColor() {
        EntryGrid eg = (EntryGrid)this.getControl("entryentity");
        eg.selectRows(-1);
        // A null config is treated as empty, which after split(",") matches no code, so every
        // styled cell becomes white.
        String checkConfigValue = (String)this.getModel().getValue("checkconfig");
        if (checkConfigValue == null) {
            checkConfigValue = "";
        }
        List<Integer> unDiffRows = new ArrayList<>(16);
        Arrays.stream(eg.getEntryData().getDataEntitys()).forEach(d -> {
            if (!d.getBoolean("diffitem")) {
                // Grid rows are zero-based and seq is one-based, hence seq - 1.
                unDiffRows.add(d.getInt("seq") - 1);
            }
        });
        List<CellStyle> cellStyles = new ArrayList<>(16);
        List<String> checkConfigList = Arrays.asList(checkConfigValue.split(","));
        checkconfigs.forEach((field, v) -> {
            String color = checkConfigList.contains(v) ? "#e5e5e5" : "white";
            unDiffRows.forEach(row -> {
                CellStyle cellStyle = new CellStyle();
                cellStyle.setRow(row);
                cellStyle.setBackColor(color);
                cellStyle.setFieldKey(field);
                cellStyles.add(cellStyle);
            });
        });
        eg.setCellStyle(cellStyles);
    }

    /**
     * Recomputes the difference-method field and the custom-formula panel from the current diff
     * mode. The diff mode is parsed as an integer, so the field must hold a numeric string.
     */
    private void updateTmplViewAfterDiffModeChange() {
        // 是否清空差异方式，按照差异方式过滤
        int diffmodeValue = Integer.parseInt((String)this.getModel().getValue(diffmode));
        String diffmethod = this.getModel().getValue("diffmethod") == null ? "" : this.getModel().getValue("diffmethod").toString();

        // Modes 3, 4, 5, 8 and 12 use no difference method, so the field is cleared and disabled.
        // For the other modes an empty method defaults to DIFFITEM and the field stays editable.
        boolean isClearDiffMethod = diffmodeValue == 8 || diffmodeValue == 3 ||  diffmodeValue == 5 || diffmodeValue == 4 || diffmodeValue == 12;
        if (isClearDiffMethod) {
            this.getModel().setValue("diffmethod", "");
        } else if (StringUtils.isEmpty(diffmethod)) {
            this.getModel().setValue("diffmethod", DiffMethodEnum.DIFFITEM.getValue());
        }
        this.getView().setEnable(!isClearDiffMethod, "diffmethod");

        // 是否显示自定义公式
        boolean isCustomDiff = Integer.parseInt((String)this.getModel().getValue(diffmode)) == 4;
        // Mode 4 is the custom-formula mode; only then is the formula panel shown and the
        // diffmodetype picker refilled.
        this.getView().setVisible(isCustomDiff, "flexpanelap2");
        if (isCustomDiff) {
            ComboEdit comboEdit = this.getControl("diffmodetype");
            // Picker items, in order: every diff item of the model, then manual (code "3"), then
            // "dc0" and "dc1", the codes propertyChanged turns into factors.
            List<ComboItem> comboItems = new ArrayList<>(10);
            Map<String, String> diffItems = CheckUtil.getDiffItems(getModelId());
            diffItems.forEach((key, name) -> comboItems.add(new ComboItem(new LocaleString(name), key)));
            comboItems.add(new ComboItem(new LocaleString(DiffModeEnum.MANUAL.getName()), DiffModeEnum.MANUAL.getValue() + ""));
            comboItems.add(new ComboItem(new LocaleString(
                ResManager.loadKDString(
                            "抵销金额放科目贷方",
                            "CheckTmplEditPlugin_93",
                            "fi-bcm-formplugin",
                            new Object[] {})),
                    "dc0"));
            comboItems.add(new ComboItem(new LocaleString(
                ResManager.loadKDString(
                            "抵销金额放科目借方",
                            "CheckTmplEditPlugin_94",
                            "fi-bcm-formplugin",
                            new Object[] {})),
                    "dc1"));
            comboEdit.setComboItems(comboItems);
        }
        this.getView().updateView("flexpanelap2");
    }


    /**
     * Fills the diff-mode and difference-method combos from their enums, then applies the
     * diff-mode-dependent view through updateTmplViewAfterDiffModeChange, so it needs the bound
     * data to be present.
     */
    private void updateDiffModeView() {
        // 加载差异方式
        ComboEdit comboEdit = this.getControl("diffmode");
        List<ComboItem> comboItems = new ArrayList<>(10);
        // Only enum constants flagged visible are offered as diff modes.
        Arrays.stream(DiffModeEnum.values()).filter(DiffModeEnum::isVisible).forEach(e -> comboItems.add(new ComboItem(new LocaleString(e.getName()), e.getValue() + "")));
        comboEdit.setComboItems(comboItems);
        this.getView().updateView(diffmode);

        // 加载抵销差异方式
        ComboEdit diffMethodCombo = this.getControl("diffmethod");
        List<ComboItem> diffMethodComboItems = new ArrayList<>(10);
        // EMPTY is never offered. MAXMAPPING gets an item built with the model's
        // isCheckMaxLineReplace parameter as its extra flag, the same parameter validateCheckTmpl
        // requires before saving that method.
        Arrays.stream(DiffMethodEnum.values()).filter(e -> e != DiffMethodEnum.EMPTY).forEach(e -> {
            if (e == DiffMethodEnum.MAXMAPPING ) {
                diffMethodComboItems.add(new ComboItem("", new LocaleString(e.getName()), e.getValue() + "",
                        ConfigServiceHelper.getBoolParam(getModelId(), "isCheckMaxLineReplace")));
            } else {
                diffMethodComboItems.add(new ComboItem(new LocaleString(e.getName()), e.getValue() + ""));
            }
        });
        diffMethodCombo.setComboItems(diffMethodComboItems);
        this.getView().updateView("diffmethod");

        // 映射基础展示
        String diffMethod = (String) this.getModel().getValue("diffMethod");
        this.getView().setVisible((DiffMethodEnum.MAXMAPPING.getValue()+ "").equals(diffMethod), "mappingaccount");

        // 根据差异方式调整视图
        updateTmplViewAfterDiffModeChange();
    }

    /**
     * Copies a base-data value from one entry field to its partner on the same row, as its id or
     * as null. The write happens between beginInit and endInit, and the partner cell is then
     * refreshed explicitly with updateView.
     */
    private void updateElimWhenPropertyChange(PropertyChangedArgs e, String ctlCheck, String ctlElim) {
        this.getModel().beginInit();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object value = this.getModel().getValue(ctlCheck, rowIndex);
        DynamicObject obj = (DynamicObject) value;
        if (obj != null) {
            this.getModel().setValue(ctlElim, obj.getLong("id"), rowIndex);
        } else {
            this.getModel().setValue(ctlElim, null, rowIndex);
        }
        this.getModel().endInit();
        this.getView().updateView(ctlElim, rowIndex);
    }

    /**
     * 将抵销维度范围同步到对账维度范围
     * @param targetSign 对账标记
     * @param rowIndex 行号
     */
    private void updateScopeFieldValueFromElim(String targetSign, int rowIndex) {
        // For target "dim1" the source sign is "elimdim1"; for "accounttree" it is
        // "elimaccounttree". Text and cache are copied unchanged.
        String elimSign = "elim" + targetSign;

        this.getModel().beginInit();
        this.getModel().setValue(targetSign, this.getModel().getValue(elimSign, rowIndex), rowIndex);
        // 更新标记行的缓存
        setScopeCache(rowIndex, targetSign, getScopeCache(rowIndex, elimSign));
        this.getModel().endInit();

        // 更新标记的明细内容
        DynamicObjectCollection entities = this.getModel().getEntryEntity("entryentity");
        // The target sign's detail rows are dropped and rebuilt from the source sign's elimination
        // rows with the elim-prefixed fields renamed, so the check side ends up with the same
        // members and scopes.
        DynamicObject entry = entities.get(rowIndex);
        DynamicObjectCollection elimDetails = entry.getDynamicObjectCollection("elimdetailscope");
        DynamicObjectCollection tarDetails = entry.getDynamicObjectCollection("detailscope");
        if (tarDetails != null) {
            // 删除已有目标配置
            clearSignData(targetSign, tarDetails);
            if (elimDetails != null) {
                elimDetails.stream().filter(elimDetail -> elimDetail.getString("elimsign").equalsIgnoreCase(elimSign)).forEach(elimDetail -> {
                    DynamicObject tarDetail = tarDetails.addNew();
                    tarDetail.set("dimension", elimDetail.get("elimdimension"));
                    tarDetail.set("memberid", elimDetail.get("elimmemberid"));
                    // seq is read after addNew, so each new row gets its own one-based position.
                    tarDetail.set("seq", tarDetails.size());
                    tarDetail.set("scope", elimDetail.get("elimscope"));
                    tarDetail.set("sign", targetSign);
                });
            }
        }

        // 刷新界面
        this.getView().updateView(targetSign, rowIndex);
    }

    /**
     * btn_formulasave only parses the formula; btn_confirm parses when needed, validates and
     * saves.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("btn_formulasave".equals(evt.getItemKey())) {
            this.handelFormulasave();
        } else if ("btn_confirm".equals(evt.getItemKey())) {
            this.doSaveCheckTmpl();
        }
    }

    /**
     * beforeDoSave normalises the entity first. In mode 4 the formula text must be fetched from
     * the client control, so this only sets isSaveItemClick and requests the text; validation and
     * saving then run inside customEvent when the getText reply arrives.
     */
    private void doSaveCheckTmpl() {
        this.beforeDoSave();
        // 自定义差异公式需先解析公式再保存
        if (Integer.parseInt((String)this.getModel().getValue(diffmode)) == 4) {
            this.getPageCache().put("isSaveItemClick", "true");
            this.handelFormulasave();
        } else {
            if (this.validateCheckTmpl()) {
                this.doSaveCheckTmplData();
            }
        }
    }

    /**
     * Saves the bound template in a required transaction. A template opened with the isNew
     * parameter gets sequence = current count in the model + 1, so five existing templates give 6.
     * On any exception the transaction is marked for rollback and a failure log entry is written.
     * The entity cache is cleared in either case.
     */
    private void doSaveCheckTmplData() {
        Object isNew = this.getFormCustomParam("isNew");
        DynamicObject dynamicObject = this.getModel().getDataEntity(true);
        try (TXHandle tx = TX.required()) {
            try {
                dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
                dynamicObject.set("modifytime", TimeServiceHelper.now());
                if (null != isNew) {
                    dynamicObject.set("sequence", getTmplCount(getModelId()) + 1);
                }
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                this.getView().showSuccessNotification(
                    ResManager.loadKDString(
                        "保存成功。",
                        "CheckTmplEditPlugin_37",
                        "fi-bcm-formplugin",
                        new Object[] {}));
                // The permission class and its log run inside the same try and transaction scope,
                // so an exception from them takes the rollback path too.
                PermClassEntityHelper.savePermClassAndLog(this.getModel().getDataEntity(), getModelId(), getBizAppId(), DataPermLogMultiLangEnum.DistributeObject_CHECK_TEMPLATE);
                // 记录操作日志
                this.writeMultiLangLog(null != isNew ? getOperationSaveNew(): getOperationSave(),
                    new OPDescMultiLangEnumBridge("对账模板“%1$s %2$s”保存%3$s。", "CheckTmplEditPlugin_95", "fi-bcm-formplugin",
                        OPDescMultiLangEnumBridge.genBridgeArgs(dynamicObject.getString("number"), dynamicObject.getString("name"), getOperationStstusSuccess())));
            } catch (Exception e1) {
                this.getView().showErrorNotification(e1.getMessage());
                tx.markRollback();
                this.writeMultiLangLog(null != isNew ? getOperationSaveNew() : getOperationSave(),
                    new OPDescMultiLangEnumBridge("对账模板“%1$s %2$s”保存%3$s。", "CheckTmplEditPlugin_95", "fi-bcm-formplugin",
                        OPDescMultiLangEnumBridge.genBridgeArgs(dynamicObject.getString("number"), dynamicObject.getString("name"), getOperationStstusFail())));
            }
        }
        SaveServiceHelper.clearDataEntityCache(this.getEntityKey());
    }

    /**
     * Counts every template of the model, including the one being saved if it is already stored.
     */
    private Integer getTmplCount(long modelId) {
        DynamicObject count = QueryServiceHelper.queryOne("bcm_checktmpl", "count(*) as num",
                new QFilter[] {new QFilter("model", "=", modelId)});
        return count.getInt("num");
    }

    /**
     * Checks the confirm permission. Unless the template is single-dc, it then copies each row's
     * dc to elimdc. It also strips the codes "0", "8" and "9" from checkconfig, so "0,1,8,7"
     * becomes "1,7".
     */
    private void beforeDoSave() {
        checkPerm("btn_confirm");
        if (!this.isissingledc()) {
            DynamicObjectCollection dcs = this.getModel().getEntryEntity("entryentity");
            dcs.forEach(dc -> dc.set(ctL_elimdc, dc.get(ctl_dc)));
        }
        String checkConfigValue = (String)this.getModel().getValue("checkconfig");
        if (checkConfigValue == null) {
            checkConfigValue = "";
        }
        List<String> checkConfigList = new ArrayList<>(Arrays.asList(checkConfigValue.split(",")));
        checkConfigList.remove("0");
        checkConfigList.remove("8");
        checkConfigList.remove("9");
        this.getModel().setValue("checkconfig", String.join(",", checkConfigList));
    }


    /**
     * 校验
     *
     * @return boolean
     */
    private boolean validateCheckTmpl() {
        // Runs the save rules in a fixed order and stops at the first failure, showing its message
        // and returning false. True means every rule passed and the final assignment check
        // succeeded. Row numbers in messages are one-based.
        DynamicObject dyObj = this.getModel().getDataEntity(true);
        String number = dyObj.get("number").toString();
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(number)) {
            this.getView().showErrorNotification(
                ResManager.loadKDString(
                "“编码”不能为空。",
                "CheckTmplEditPlugin_66",
                "fi-bcm-formplugin",
                new Object[] {}));
            return false;
        }
        // The number must be 1 to 30 characters, letters and digits only.
        if(number.length() >30){
            this.getView().showErrorNotification(
                ResManager.loadKDString(
                    "“编码”长度不能超过30个字符。",
                    "CheckTmplEditPlugin_67",
                    "fi-bcm-formplugin",
                    new Object[] {}));
            return false;
        }

        if(!CheckHelper.isLetterDigit(number)){
            this.getView().showErrorNotification(
                ResManager.loadKDString(
                    "“编码”只能输入字母跟数字。",
                    "CheckTmplEditPlugin_68",
                    "fi-bcm-formplugin",
                    new Object[] {}));
            return false;
        }
        String name = dyObj.get("name").toString();
        if(StringUtils.isEmpty(name)){
            this.getView().showErrorNotification(
                ResManager.loadKDString(
                    "“名称”不能为空。",
                    "CheckTmplEditPlugin_69",
                    "fi-bcm-formplugin",
                    new Object[] {}));
            return false;
        }

        long id = dyObj.getLong("id");
        long modelId = dyObj.getDynamicObject("model").getLong("id");
        QFilter filter1 = new QFilter("number", "=", number);
        QFilter filter2 = new QFilter("name", "=", name);
        QFilter filter3 = new QFilter("model", "=", modelId);
        QFilter filter4 = new QFilter("id", "!=", id);
        // 判断是否被编辑，判断是否被删除
        boolean isEdit = QueryServiceHelper.exists(getEntityKey(), id);
        // isEdit means a stored template with this id exists. A non-zero id with no stored record
        // means the template was deleted elsewhere while the form was open.
        if (0 != id && !isEdit) {
            this.getView().showTipNotification(ResManager.loadKDString("模板已被删除，请先刷新数据后再操作。", "CheckTmplListPlugin_42", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        // A new template clashes with any template of the same number in the model; an existing
        // one clashes only with templates that have another id.
        if(!isEdit){
            QFilter[] qFilters1 = new QFilter[]{filter1, filter3};
            boolean numberFlag = QueryServiceHelper.exists(getEntityKey(), qFilters1);
            if (numberFlag) {
                this.getView().showErrorNotification(
                    ResManager.loadKDString(
                    "“编码”重复。",
                    "CheckTmplEditPlugin_70",
                    "fi-bcm-formplugin",
                    new Object[] {}));
                return false;
            }
        }else{
            QFilter[] qFiltersEdit = new QFilter[]{filter1, filter3, filter4};
            DynamicObjectCollection collection = QueryServiceHelper.query(getEntityKey(), "id", qFiltersEdit);
            if (collection.size() > 0) {
                this.getView().showErrorNotification(
                    ResManager.loadKDString(
                    "“编码”重复。",
                    "CheckTmplEditPlugin_70",
                    "fi-bcm-formplugin",
                    new Object[] {}));
                return false;
            }
        }

        // Name uniqueness always excludes the current id; for a new template with id 0 this
        // excludes nothing that exists.
        QFilter[] qFilters2 = new QFilter[]{filter2, filter3, filter4};
        boolean nameFlag = QueryServiceHelper.exists(getEntityKey(), qFilters2);
        if (nameFlag) {
            this.getView().showErrorNotification(
                ResManager.loadKDString(
                "“名称”重复。",
                "CheckTmplEditPlugin_71",
                "fi-bcm-formplugin",
                new Object[] {}));
            return false;
        }

        // Custom diff mode 4 cannot be saved without a parsed formula in diffmodeformula, which
        // customEvent writes.
        if (dyObj.getInt("diffmode") == 4 && kd.bos.dataentity.utils.StringUtils.isEmpty(dyObj.getString("diffmodeformula"))) {
            this.getView().showErrorNotification(
                ResManager.loadKDString(
                "“自定义公式”未填写。",
                "CheckTmplEditPlugin_72",
                "fi-bcm-formplugin",
                new Object[] {}));
            return false;
        }

        // 差异替换方式是否可用
        boolean isMappingReplace = (DiffMethodEnum.MAXMAPPING.getValue()+ "").equals(dyObj.getString("diffmethod"));
        // The MAXMAPPING method is accepted only while the model parameter isCheckMaxLineReplace
        // is on.
        if (!ConfigServiceHelper.getBoolParam(modelId, "isCheckMaxLineReplace") && isMappingReplace) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前差额方式不可用，请开启参数isCheckMaxLineReplace后重新保存。", "CheckTmplEditPlugin_92", "fi-bcm-formplugin",new Object[0]));
            return false;
        }
        // 是否有配置差异替换方式
        if (StringUtils.isEmpty(dyObj.getString("diffmethod")) && (dyObj.getInt("diffmode") == 1
                || dyObj.getInt("diffmode") == 2
                || dyObj.getInt("diffmode") == 9
                || dyObj.getInt("diffmode") == 10)) {
            // Reached for diff modes 1, 2, 9 and 10 when no difference method is set.
            this.getView().showErrorNotification(ResManager.loadKDString("“差额方式”未填写。", "CheckTmplEditPlugin_90", "fi-bcm-formplugin",new Object[0]));
            return false;
        }

        boolean isEnableDatasort = false;
        boolean isEnableMultRule = false;

        // 校验适用情景
        if (dyObj.getDynamicObjectCollection(ctr_entryentity_scenarios).isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("“适用情景”不能为空。", "CheckTmplEditPlugin_88", "fi-bcm-formplugin",new Object[0]));
            return false;
        }

        // 对账分录校验
        DynamicObjectCollection col = (DynamicObjectCollection)dyObj.get("entryentity");
        if (col.size() == 0) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("请填充分录数据。",
                "CheckTmplEditPlugin_73",
                "fi-bcm-formplugin",
                new Object[]{}));
            return false;
        }

        boolean existAT = MemberReader.isExistAuditTrailDimension(modelId);
        boolean existCT = MemberReader.isExistChangeTypeDimension(modelId);

        // Per-row required fields, checked in this order: check account; check change type if the
        // model has that dimension; elimination account; elimination change type; check and
        // elimination audit trail if present; check company; elimination company; mapping account
        // on non-diff rows under MAXMAPPING; then data sort and GAAP rule on both sides when
        // initDim found those dimensions.
        for (int i = 0; i < col.size(); i++) {
            if (!kd.bos.dataentity.utils.StringUtils.isEmpty(col.get(i).getString("accounttree"))
                && col.get(i).getString("accounttree").split(",").length != 0) {
                if (existCT && kd.bos.dataentity.utils.StringUtils.isEmpty(col.get(i).getString("changetype"))) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("第 %s 行请录入对账“变动类型”。",
                            "CheckTmplEditPlugin_42", "fi-bcm-formplugin", new Object[0]), (i + 1)));
                    return false;
                }
                if (kd.bos.dataentity.utils.StringUtils.isEmpty(col.get(i).getString("elimaccounttree"))
                    || col.get(i).getString("elimaccounttree").split(",").length == 0) {
                    this.getView().showErrorNotification(String.format
                                            (ResManager.loadKDString("第 %s 行请录入抵销“科目”。",
                                                    "CheckTmplEditPlugin_43", "fi-bcm-formplugin",
                                                    new Object[] {}), (i + 1)));
                    return false;
                }
                if (existCT && kd.bos.dataentity.utils.StringUtils.isEmpty(col.get(i).getString("elim_changetype"))) {
                    this.getView().showErrorNotification(String.format
                                            (ResManager.loadKDString("第 %s 行请录入抵销“变动类型”。",
                                                    "CheckTmplEditPlugin_44", "fi-bcm-formplugin",
                                                    new Object[] {}), (i + 1)));
                    return false;
                }
                if (existAT && kd.bos.dataentity.utils.StringUtils.isEmpty(col.get(i).getString("audittrail"))) {
                    this.getView().showErrorNotification(String.format
                                            (ResManager.loadKDString("第 %s 行请录入对账“审计线索”。",
                                                    "CheckTmplEditPlugin_45", "fi-bcm-formplugin",
                                                    new Object[] {}), (i + 1)));
                    return false;
                }
                if (existAT && kd.bos.dataentity.utils.StringUtils.isEmpty(col.get(i).getString("elimaudittrail"))) {
                    this.getView().showErrorNotification(String.format
                                            (ResManager.loadKDString("第 %s 行请录入抵销“审计线索”。",
                                                    "CheckTmplEditPlugin_46", "fi-bcm-formplugin",
                                                    new Object[] {}), (i + 1)));
                    return false;
                }
                if (col.get(i).get("company") != null && !"".equals(col.get(i).get("company"))) {
                    if (col.get(i).get("elimcompany") == null || "".equals(col.get(i).get("elimcompany"))) {
                        this.getView().showErrorNotification(String.format
                                            (ResManager.loadKDString("第 %s 行请录入抵销“往来组织”。",
                                                    "CheckTmplEditPlugin_47", "fi-bcm-formplugin",
                                                    new Object[] {}), (i + 1)));
                        return false;
                    }

                    // 差额替换校验
                    if (isMappingReplace && !col.get(i).getBoolean("diffitem") && kd.bos.dataentity.utils.StringUtils.isEmpty(col.get(i).getString("mappingaccount"))) {
                        this.getView().showErrorNotification(String.format(
                                        ResManager.loadKDString("第%s行请录入需进行“差额替换”的科目。",
                                        "CheckTmplEditPlugin_91", "fi-bcm-formplugin",new Object[0]), (i + 1)));
                        return false;
                    }

                    if (isExistDataSortDim() && kd.bos.dataentity.utils.StringUtils.isEmpty(col.get(i).getString(ctl_datasorttree))) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("第 %s 行请录入对账“数据分类”。",
                                    "CheckTmplEditPlugin_48", "fi-bcm-formplugin", new Object[] {}), (i + 1)));
                        return false;
                    }
                    if (isExistDataSortDim() && kd.bos.dataentity.utils.StringUtils.isEmpty(col.get(i).getString(ctl_elim_datasorttree))) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("第%s行请录入抵销“数据分类”。",
                                "CheckTmplEditPlugin_4801", "fi-bcm-formplugin",new Object[0]) , (i + 1)));
                        return false;
                    }
                    if (isExistMultruleDim() && kd.bos.dataentity.utils.StringUtils.isEmpty(col.get(i).getString(ctl_multigaaptree))) {
                        this.getView().showErrorNotification(String.format
                                            (ResManager.loadKDString("第 %s 行请录入对账“准则”。",
                                                    "CheckTmplEditPlugin_49", "fi-bcm-formplugin",
                                            new Object[] {}), (i + 1)));
                        return false;
                    }
                    if (isExistMultruleDim() && kd.bos.dataentity.utils.StringUtils.isEmpty(col.get(i).getString(ctl_elim_multigaaptree))) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("第%s行请录入抵销“准则”。",
                                "CheckTmplEditPlugin_4901", "fi-bcm-formplugin",new Object[0]), (i + 1)));
                        return false;
                    }
                } else {
                    this.getView().showErrorNotification(String.format
                                        (ResManager.loadKDString("第 %s 行请录入对账“往来组织”。",
                                                "CheckTmplEditPlugin_52", "fi-bcm-formplugin",
                                                new Object[] {}), (i + 1)));
                    return false;
                }
            } else {
                this.getView().showErrorNotification(String.format
                                    (ResManager.loadKDString("第 %s 行请录入对账“科目”。",
                                            "CheckTmplEditPlugin_41", "fi-bcm-formplugin", new Object[] {})
                            , (i + 1)));
                return false;
            }
        }

        // Non-diff rows may not use group "0". All offending row numbers are gathered and reported
        // together, joined with "、", e.g. "2、5".
        List<String> num = new ArrayList<>(16);
        for (int i = 0; i < col.size(); i++) {
            DynamicObject dy = col.get(i);
            if(!dy.getBoolean("diffitem") && "0".equals(dy.get("entrygroup"))){
                num.add(i + 1 + "");
            }

        }
        if(num.size() > 0){
            this.getView().showErrorNotification(
                String.format(ResManager.loadKDString(
                            "第 %s 行非差额项“分组”不可选择“不区分”。",
                            "CheckTmplEditPlugin_76",
                            "fi-bcm-formplugin",
                            new Object[] {}), String.join("、", num)));
            return false;
        }

        // 本方/差额项勾稽校验
        List<DynamicObject> list1 = col.stream().filter(e -> !e.getBoolean("diffitem")).filter(e -> "0".equals(e.getString("entrymyop"))).collect(Collectors.toList());
        List<DynamicObject> list2 = col.stream().filter(e -> !e.getBoolean("diffitem")).filter(e -> !"0".equals(e.getString("entrymyop"))).collect(Collectors.toList());
        if (list1.size() > 0 && list2.size() > 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("模板设置为“本方”或“对方”后，其他非差额行不可再设置为“本方&对方”。", "CheckTmplEditPlugin_77", "fi-bcm-formplugin", new Object[0]));
            return false;
        }

        // 根据根节点取各个维度设置值
        QFilter mFilter = new QFilter("model", "=", modelId);
        // User-defined dimensions are numbered in dseq order, so the first becomes "dim1";
        // dimNameCache maps those keys to names and short numbers for messages.
        QFilter isSys = new QFilter("issysdimension", "=", false);
        QFilter[] filters = new QFilter[] {mFilter, isSys};
        DynamicObjectCollection allUserDefines = QueryServiceHelper.query("bcm_dimension", "id,name,shortnumber", filters, "dseq");
        int size = 0;
        HashMap<String, String> dimNameCache = new HashMap<>(16);
        if (allUserDefines != null && allUserDefines.size() > 0) {
            size = allUserDefines.size();
            for(int i = 0; i< allUserDefines.size(); i++) {
                DynamicObject dy = allUserDefines.get(i);
                String key = "dim" + (i+1);
                dimNameCache.put(key, dy.getString("name"));
                dimNameCache.put(key + "sNum", dy.getString("shortnumber"));
            }
        }
        // Each row needs at least one non-zero member for every user-defined dimension on both
        // sides. The loop uses the queried count, so with three user dimensions it checks
        // dim1..dim3 and elimdim1..elimdim3.
        if (size > 0) {
            for(int i = 0; i< col.size(); i++) {
                // 校验对账自定义
                DynamicObjectCollection userDefines = col.get(i).getDynamicObjectCollection("detailscope");
                if (userDefines == null || userDefines.size() == 0) {
                    this.getView().showErrorNotification(String.format(
                                    ResManager.loadKDString("第 %1$s 行请录入对账“%2$s”。",
                                            "CheckTmplEditPlugin_53", "fi-bcm-formplugin",
                                            new Object[] {}),
                            (i + 1), dimNameCache.get("dim1")));
                    return false;
                }
                //先验证再添加抵销自定义
                //区分维度
                DynamicObjectCollection elimUserDefine = col.get(i).getDynamicObjectCollection("elimdetailscope");
                if (elimUserDefine == null || elimUserDefine.size() == 0) {
                    this.getView().showErrorNotification(String.format(
                                    ResManager.loadKDString("第 %1$s 行请录入抵销“%2$s”。",
                                            "CheckTmplEditPlugin_54", "fi-bcm-formplugin",
                                            new Object[] {}),
                            (i + 1), dimNameCache.get("dim1")));
                    return false;
                }
                HashMap<String, List<Pair<Long, Integer>>> mapCache = getStringListHashMap(size, userDefines, "");
                HashMap<String, List<Pair<Long, Integer>>> elimMapCache = getStringListHashMap(size, elimUserDefine, elim_prefix);

                for (int index = 1; index <= size; index++) {
                    String currentDimKey = "dim" + index;
                    String currentDimName = dimNameCache.get(currentDimKey);
                    List<Pair<Long, Integer>> ids = mapCache.get(currentDimKey);
                    if (ids == null || ids.size() == 0) {
                        this.getView().showErrorNotification(String.format(
                                ResManager.loadKDString("第 %1$s 行请录入对账“%2$s”。",
                                        "CheckTmplEditPlugin_53", "fi-bcm-formplugin",
                                        new Object[] {}),
                                (i + 1), currentDimName));
                        return false;
                    }
                    List<Pair<Long, Integer>> elimIds = elimMapCache.get(elim_prefix + currentDimKey);
                    if (elimIds == null || elimIds.size() == 0) {
                        this.getView().showErrorNotification(String.format(
                                ResManager.loadKDString("第 %1$s 行请录入抵销“%2$s”。",
                                        "CheckTmplEditPlugin_54", "fi-bcm-formplugin",
                                        new Object[] {}),
                                (i + 1), currentDimName));
                        return false;
                    }
                }
            }
        }

        // Duplicate check. Each non-diff row with an account and a change type builds a key from
        // the change-type id followed by memberid+scope of its detail rows, sorted by sign.
        // Example: change type 100, account member 7 at scope 10 and dim1 member 5 at scope 90
        // give "100710590"; two rows with the same key fail.
        List<String> combIds = new ArrayList<>(10);
        if (col.size() != 0) {
            for (DynamicObject obj : col) {
                if (obj.get(ctl_account) != null && obj.get(ctl_changetype) != null &&
                        !Boolean.parseBoolean(obj.get("diffitem").toString())) {
                    StringBuilder idComb = new StringBuilder();

                    idComb.append(obj.getDynamicObject(ctl_changetype).getLong("id"));

                    String allDimIds = getRowDimIds(obj);
                    idComb.append(allDimIds);

                    if (isEnableDatasort && obj.get("datasort") != null) {
                        idComb.append(obj.getDynamicObject("datasort").getLong("id"));
                    }
                    if (isEnableMultRule && obj.get("multigaap") != null) {
                        idComb.append(obj.getDynamicObject("multigaap").getLong("id"));
                    }
                    combIds.add(idComb.toString());
                }
            }
        }
        // isRepeat returns true when all keys are distinct, so false here means a duplicate.
        if (!isRepeat(combIds)) {
            this.getView().showErrorNotification(ResManager
                    .loadKDString("科目与变动类型（与自定义维度）组合数据重复。",
                            "CheckTmplEditPlugin_57",
                            "fi-bcm-formplugin",
                            new Object[]{}));
            return false;
        }

        // 至少存在一行非差额项
        if (col.stream().filter(e -> e.getBoolean("diffitem")).count() == col.size()) {
            // Reached when every row is a diff item.
            this.getView().showErrorNotification(ResManager.loadKDString("至少存在一行为非“差额项”行。",
                            "CheckTmplEditPlugin_58", "fi-bcm-formplugin", new Object[] {}));
            return false;
        }

        // 分组。
        // 每个分组至少存在1项“差额项”，至多2项
        // 存在2项时，必须1借1贷
        Set<String> entryGroup = new HashSet<>(16);
        // Group rules. Non-diff rows collect their groups in entryGroup; diff rows add their
        // single elimination account to diffEntryGroup under their group, with "1" used when the
        // group is null. Because this is a HashMultimap, the same account twice in one group
        // counts once.
        Multimap<String, Long> diffEntryGroup = HashMultimap.create();
        for (int i = 0; i < col.size(); i++) {
            DynamicObject dynamicObject = col.get(i);
            List<Long> elimAccountList = getAccount(dynamicObject, false);
            List<Long> accountList = getAccount(dynamicObject, true);

            // A diff row must name exactly one elimination audit trail and one elimination
            // account. None of its accounts may be a defined-property value, and that elimination
            // account must be a leaf.
            if (dynamicObject.getBoolean("diffitem")) {
                String elimAudittrail = dynamicObject.getString("elimaudittrail");
                if (elimAudittrail.contains(",")) {
                    this.getView().showErrorNotification(ResManager
                            .loadKDString(
                                    "“差额项”抵销“审计线索”只能为一个明细。",
                                    "CheckTmplEditPlugin_59",
                                    "fi-bcm-formplugin",
                                    new Object[]{}));
                    return false;
                }
                if (dynamicObject.getString("elimaccounttree").contains(",")) {
                    this.getView().showErrorNotification(ResManager
                            .loadKDString(
                                    "“差额项”“科目”只能为一个明细。",
                                    "CheckTmplEditPlugin_60",
                                    "fi-bcm-formplugin",
                                    new Object[]{}));
                    return false;
                }
                diffEntryGroup.put(dynamicObject.getString("entrygroup") == null ? "1":dynamicObject.getString("entrygroup"), elimAccountList.get(0));
                // The check-side accounts are appended after the first element, so get(0) below
                // still addresses the elimination account.
                elimAccountList.addAll(accountList);
                // 差额项不能引入自定义属性
                QFilter f1 = new QFilter("id", "in", elimAccountList);
                DynamicObjectCollection query = QueryServiceHelper.query("bcm_definedpropertyvalue","id", f1.toArray());
                if (query != null && query.size() != 0){
                    this.getView().showErrorNotification(ResManager
                            .loadKDString(
                                    "“差额项”“科目”不能是自定义属性。",
                                    "CheckTmplEditPlugin_61",
                                    "fi-bcm-formplugin",
                                    new Object[]{}));
                    return false;
                }
                // 差额项抵销科目只能为明细
                IDNumberTreeNode acct = MemberReader.findMemberById(dyObj.getLong("model_id"),
                        "bcm_accountmembertree", elimAccountList.get(0));
                if(!acct.isLeaf()){
                    this.getView().showErrorNotification(ResManager
                            .loadKDString(
                                    "“差额项”抵销“科目”只能为一个明细。",
                                    "CheckTmplEditPlugin_62",
                                    "fi-bcm-formplugin",
                                    new Object[]{}));
                    return false;
                }
            } else {
                // 非差额项抵销科目/对账科目：若有多个，则两边科目对应
                if (elimAccountList.size() > 1 && (!elimAccountList.containsAll(accountList) || !accountList.containsAll(elimAccountList))){
                    // Reached when a non-diff row has several elimination accounts that are not
                    // exactly the same set as its check accounts; a single elimination account is
                    // always accepted.
                    String resStr = String.format(ResManager.loadKDString(
                    "第%s行抵销科目配置应为单选或与对账科目配置范围一致。", "CheckTmplEditPlugin_83",
                        "fi-bcm-formplugin", new Object[0]),(i + 1));
                    this.getView().showErrorNotification(resStr);
                    return false;
                }
                entryGroup.add(dynamicObject.getString("entrygroup") == null ? "1":dynamicObject.getString("entrygroup"));
            }
        }

        // A non-diff group without its own diff items is allowed only when group "0" has some. A
        // group may have at most two diff items, and two must be one debit and one credit unless
        // the diff mode is 4.
        for (String group : entryGroup) {
            Collection<Long> accounts = diffEntryGroup.get(group);
            if (accounts == null || accounts.size() <= 0) {
                if (!diffEntryGroup.containsKey("0")) {
                    this.getView().showErrorNotification(String
                            .format(ResManager
                                    .loadKDString(
                                            "分组%s未配置差额项。",
                                            "CheckTmplEditPlugin_86",
                                            "fi-bcm-formplugin",
                                            new Object[]{}), group));
                    return false;
                }
                continue;
            }
            String groupName = "0".equals(group) ? ResManager
                    .loadKDString(
                            "不区分",
                            "CheckTmplEditPlugin_85",
                            "fi-bcm-formplugin",
                            new Object[]{}) : group;
            if (accounts.size() > 2) {
                this.getView()
                        .showErrorNotification(String
                                .format(ResManager
                                        .loadKDString(
                                                "分组%s的“差额项”最多设置2项。",
                                                "CheckTmplEditPlugin_65",
                                                "fi-bcm-formplugin",
                                                new Object[]{}), groupName));
                return false;
            }
            // isDc marks an account with the BORROW_PLUS_lOAN_MINUS direction. If both accounts
            // share a direction, one anyMatch is true and the other false, so they differ and the
            // rule fails. One of each makes both true, and the rule passes.
            if (accounts.size() == 2 &&
                4 != dyObj.getInt("diffmode") &&
                    accounts.stream().anyMatch(p -> isDc(modelId, p)) !=
                        accounts.stream().anyMatch(p -> !isDc(modelId, p))) {
                this.getView()
                        .showErrorNotification(String
                            .format(ResManager.loadKDString(
                                            "分组%s的“差额项”勾选2项时，必须是一借一贷。",
                                            "CheckTmplEditPlugin_63",
                                            "fi-bcm-formplugin",
                                            new Object[]{}), groupName));
                return false;
            }
        }
        // 每一个差额项拉通都在“分组”维度存在值（不区分视为一个分组）。不存在则报错“分组XX未配置差额项。”
        // 仅存在一个分组时，“不区分”视为一个“分组”
        // 当存在多个“分组”时，且未配置“不区分”分录，则差额项中不能存在“不区分”分组
        Set<String> diffGroupKeys = new HashSet<>(diffEntryGroup.keySet());
        // Leftover diff groups have no matching non-diff group. If every non-diff group already
        // has its own diff items, any leftover fails, with a separate message when "0" is among
        // them. Otherwise "0" is allowed as the shared fallback and only other leftovers fail.
        // Example: non-diff groups {1,2} and diff groups {1,0} leave "0" removed and nothing else,
        // so group 2 uses group "0".
        boolean containAllEntryGroup = diffGroupKeys.containsAll(entryGroup);
        diffGroupKeys.removeAll(entryGroup);
        if (diffGroupKeys.size() > 0) {
            if (containAllEntryGroup) {
                if (diffGroupKeys.contains("0")) {
                    this.getView().showErrorNotification(ResManager
                            .loadKDString(
                                    "所有分组都已配置差额项，无需配置不区分分组差额项。",
                                    "CheckTmplEditPlugin_87",
                                    "fi-bcm-formplugin",
                                    new Object[]{}));
                    return false;
                }
                this.getView().showErrorNotification(
                        String.format (ResManager
                        .loadKDString(
                                "差额项配置的分组%s不存在对应分组的非差额项行。", "CheckTmplEditPlugin_89",
                                "fi-bcm-formplugin",
                                new Object[]{}), String.join("、",diffGroupKeys)));
                return false;
            } else {
                diffGroupKeys.remove("0");
                if (diffGroupKeys.size() > 0) {
                    this.getView().showErrorNotification(String
                            .format(ResManager
                                    .loadKDString(
                                            "差额项配置的分组%s不存在对应分组的非差额项行。",
                                            "CheckTmplEditPlugin_89",
                                            "fi-bcm-formplugin",new Object[]{}), String.join("、",diffGroupKeys)));
                    return false;
                }
            }
        }

        // Guava's multimap returns an empty collection for an absent key, so this block always
        // runs, and an empty "0" group passes both size checks.
        if (diffEntryGroup.get("0") != null) {
            Collection<Long> accounts = diffEntryGroup.get("0");
            if (accounts.size() > 2) {
                this.getView()
                        .showErrorNotification(String
                                .format(ResManager
                                                .loadKDString(
                                                        "分组%s的“差额项”最多设置2项。",
                                                        "CheckTmplEditPlugin_65",
                                                        "fi-bcm-formplugin",
                                                        new Object[]{}),
                                        ResManager
                                                .loadKDString(
                                                        "不区分",
                                                        "CheckTmplEditPlugin_85",
                                                        "fi-bcm-formplugin",
                                                        new Object[]{})));
                return false;
            }
            if (accounts.size() == 2 &&
                    4 != dyObj.getInt("diffmode") &&
                    accounts.stream().anyMatch(p -> isDc(modelId, p)) !=
                            accounts.stream().anyMatch(p -> !isDc(modelId, p))) {
                this.getView()
                        .showErrorNotification(String
                                .format(ResManager.loadKDString(
                                                "分组%s的“差额项”勾选2项时，必须是一借一贷。",
                                                "CheckTmplEditPlugin_63",
                                                "fi-bcm-formplugin",
                                                new Object[]{}),
                                        ResManager
                                                .loadKDString(
                                                        "不区分",
                                                        "CheckTmplEditPlugin_85",
                                                        "fi-bcm-formplugin",
                                                        new Object[]{})));
                return false;
            }
        }

        // The final rule comes from CheckHelper.checkAssign. Its message is shown as a tip only
        // when it fails with text, and its boolean is the method's result.
        Pair<Boolean, String> checkAssignRes = CheckHelper.checkAssign(modelId, dyObj);
        if (!checkAssignRes.p1 && StringUtils.isNotEmpty(checkAssignRes.p2)) {
            getView().showTipNotification(checkAssignRes.p2);
        }
        return checkAssignRes.p1;
    }

    /**
     * Always sends "success" to the parent on close, whether or not anything was saved.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        this.getView().returnDataToParent("success");
    }

    public String getEntityKey() {
        return "bcm_checktmpl";
    }

    /**
     * With true it reads check accounts (detailscope rows signed "accounttree"); with false it
     * reads elimination accounts (elimdetailscope rows signed "elimaccounttree"). The result keeps
     * detail-row order.
     */
    private List<Long> getAccount(DynamicObject obj, boolean accountBolean) {
        final String account = accountBolean ? "" : "elim";
        List<Long> dpropertyid = new ArrayList<>(10);
        DynamicObjectCollection dn = obj.getDynamicObjectCollection(account + "detailscope");
        dn.stream().filter(p -> (account + ctl_accounttree).equals(p.getString(account + "sign")))
                .forEach(p -> dpropertyid.add(p.getLong(account + "memberid")));
        return dpropertyid;
    }

    /**
     * Looks the account up in the model's account tree and compares its drcrdirect property with
     * the BORROW_PLUS_lOAN_MINUS index.
     */
    private static boolean isDc(Long modelId, Long accountId) {
        return DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS.getOIndex().equals(MemberReader.findMemberById(modelId,
                "bcm_accountmembertree", accountId).getProperty("drcrdirect"));
    }

    /**
     * Groups detail rows by sign into lists of (memberid, scope) pairs, skipping member id 0 and
     * pairs already present. A sign whose rows all have id 0 still maps to an empty list, which
     * the caller treats as missing.
     */
    private HashMap<String, List<Pair<Long, Integer>>> getStringListHashMap(int size, DynamicObjectCollection userDefines,
                                                                            String preKey) {
        HashMap<String, List<Pair<Long, Integer>>> mapCache = new HashMap<>(16);
        for (DynamicObject userDefine : userDefines) {
            String sign = userDefine.getString(preKey + "sign");
            for (int index = 1; index <= size; index++) {
                List<Pair<Long, Integer>> list = mapCache.get(sign);
                if (list == null) {
                    list = new ArrayList<>(10);
                }
                long memberId = userDefine.getLong(preKey + "memberid");
                int scope = userDefine.getInt(preKey + "scope");
                if (memberId != 0) {
                    Pair<Long, Integer> p = Pair.onePair(memberId, scope);
                    if (!list.contains(p)) {
                        list.add(p);
                    }
                }
                mapCache.put(sign, list);
            }
        }
        return mapCache;
    }

    /**
     * getRowDimIds
     *
     * @param dyObj dyObj
     * @return String
     */
    private String getRowDimIds(DynamicObject dyObj) {
        // Builds the dimension part of the duplicate key. Sorting by sign makes the key
        // independent of detail-row order, and rows with a null memberid add nothing.
        StringBuilder rowDimIds = new StringBuilder();
        DynamicObjectCollection dynamicObjects = dyObj.getDynamicObjectCollection("detailscope");
        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            List<DynamicObject> sortecDymic = dynamicObjects.stream().sorted(Comparator.comparing(e -> e.getString("sign"))).collect(Collectors.toList());
            for (DynamicObject detail : sortecDymic) {
                if (detail != null) {
                    Object memberId = detail.get("memberid");
                    if (memberId != null) {
                        rowDimIds.append(memberId).append(detail.get("scope"));
                    }
                }
            }
        }

        return rowDimIds.toString();
    }

    /**
     * Returns true when the list has no duplicates by equals, and false for a null list.
     */
    private static boolean isRepeat(List<? extends Object> list) {
        if (null == list) {
            return false;
        }
        return list.size() == new HashSet<>(list).size();
    }

    /**
     * Sets up a freshly created template; without a model id it does nothing. The f7Key2Dim map
     * tells the single-member F7s which dimension each field uses. For a new template the model,
     * scenario and catalog come from the caller's parameters; the catalog is JSON text whose "id"
     * is used. Create time, elimination type and difference method get defaults, and copy is
     * disabled. The data-changed flag is reset last, so these defaults alone do not count as
     * edits.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if (this.getModelId() == 0) {
            return;
        }
        Map<String, String> f7Key2Dim = new HashMap<>();
        f7Key2Dim.put("mappingaccount", DimTypesEnum.ACCOUNT.getNumber());
        f7Key2Dim.put("elim_mycompany", DimTypesEnum.MYCOMPANY.getNumber());
        getPageCache().put("f7Key2Dim", toByteSerialized(f7Key2Dim));

        OperationStatus status = this.getView().getFormShowParameter().getStatus();

        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        // 新增时将模型和考虑情景带出
        if (OperationStatus.ADDNEW.equals(status)) {
            this.getModel().setValue("model", map.get("KEY_MODEL_ID"));
            this.getModel().setValue("scenario", map.get("KEY_SCENARIO_ID"));
            JSONObject obj = JSONObjectUtil.parseObjectOrder(
                map.get("catalog").toString());
            String catalogId = obj.getString("id");
            this.getModel().setValue("templatecatalog", catalogId);

            this.getModel().setValue("createtime", TimeServiceHelper.now());
            this.getModel().setValue("elimtype", ElimTypeEnum.EICA.getValue());
            this.getModel().setValue("diffMethod", DiffMethodEnum.DIFFITEM.getValue());
            this.getView().setEnable(false, "copy");
            Container container = this.getControl("flexpanelap1");
            container.setCollapse(false);
        } else if(OperationStatus.EDIT.equals(status)) {
            // In edit mode a read-only permission disables confirm but still lets the user change
            // fields.
            if (PermClassEntityHelper.PermClassEnum.READONLY.getValue().equals(map.get("checkTmplPerm"))) {
                this.getView().showTipNotification(ResManager
                                .loadKDString("当前模板为只读状态，修改后不可保存。", "CheckTmplEditPlugin_9", "fi-bcm-formplugin", new Object[0]));
                this.getView().setEnable(false, "btn_confirm");
            }
        }

        this.getView().setVisible(false, "flexpanelscope");
        this.initShowEffective(true);
        this.initShowScenarios(true);
        this.getModel().setDataChanged(false);
    }


    /**
     * Only for a new template: fills empty scope cells on every row with default members for each
     * dimension the model has. dimMappedIdMap keys system dimensions by number and user dimensions
     * by their mapped field, so PRESET_DIMFIELDS names can be looked up directly.
     */
    private void setDefaultValueForEntryEntity() {
        if (isAddNewStatus()) {
            Map<String, DynamicObject> dimMaps = MemberReader.getDimDyoByModelId(this.getModelId());
            Map<String, Long> dimMappedIdMap = dimMaps.values().stream().collect(Collectors.toMap(e -> e.getBoolean("issysdimension") ? e.getString("number"): e.getString("fieldmapped"), e ->e.getLong("id")));
            Map<String, String> difinedDimMap = dimMaps.values().stream().filter(e -> !e.getBoolean("issysdimension")).collect(Collectors.toMap(e -> e.getString("fieldmapped"), e ->e.getString("number")));
            String modelNum = MemberReader.findModelNumberById(this.getModelId());

            DynamicObjectCollection col = this.getModel().getEntryEntity("entryentity");
            // Each default writes cell text, scope cache and a detail row through
            // setDefaultValueForRows. Company, data sort, GAAP rule and user dimensions fill both
            // sides; audit trail fills only the check side.
            if (dimMappedIdMap.containsKey(DimEntityNumEnum.AUDITTRIAL.getNumber())) {
                // 设置审计线索默认值：ATTotal
                DynamicObject dimObj = BusinessDataServiceHelper.newDynamicObject("bcm_dimension");
                dimObj.set("id", dimMappedIdMap.get(DimEntityNumEnum.AUDITTRIAL.getNumber()));
                IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, DimTypesEnum.AUDITTRIAL.getNumber(), "ATTotal");
                setDefaultValueForRows(ctl_audittrail, col, node, dimObj);
            }
            if (dimMappedIdMap.containsKey(DimEntityNumEnum.INTERCOMPANY.getNumber())) {
                // 设置往来组织默认值：ICEntity
                DynamicObject dimObj = BusinessDataServiceHelper.newDynamicObject("bcm_dimension");
                dimObj.set("id", dimMappedIdMap.get(DimEntityNumEnum.INTERCOMPANY.getNumber()));
                IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, DimTypesEnum.INTERCOMPANY.getNumber(), "ICEntity");
                setDefaultValueForRows(ctl_company, col, node, dimObj);
                setDefaultValueForRows(ctl_elim_company, col, node, dimObj);
            }
            if (dimMappedIdMap.containsKey(DimEntityNumEnum.DATASORT.getNumber())) {
                // 设置数据分类默认值：DataSort
                DynamicObject dimObj = BusinessDataServiceHelper.newDynamicObject("bcm_dimension");
                dimObj.set("id", dimMappedIdMap.get(DimEntityNumEnum.DATASORT.getNumber()));
                IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, DimTypesEnum.DATASORT.getNumber(), "DataSort");
                setDefaultValueForRows(ctl_datasorttree, col, node, dimObj);
                setDefaultValueForRows(ctl_elim_datasorttree, col, node, dimObj);
            }
            if (dimMappedIdMap.containsKey(DimEntityNumEnum.MULTIGAAP.getNumber())) {
                // 设置准则维度默认值：MultiGAAP
                DynamicObject dimObj = BusinessDataServiceHelper.newDynamicObject("bcm_dimension");
                dimObj.set("id", dimMappedIdMap.get(DimEntityNumEnum.MULTIGAAP.getNumber()));
                IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, DimTypesEnum.MULTIGAAP.getNumber(), "MultiGAAP");
                setDefaultValueForRows(ctl_multigaaptree, col, node, dimObj);
                setDefaultValueForRows(ctl_elim_multigaaptree, col, node, dimObj);
            }
            //处理预置自定义维度
            CheckConstant.PRESET_DIMFIELDS.forEach(sign -> {
                if (dimMappedIdMap.containsKey(sign)) {
                    // 设置自定义维度默认值：维度根节点
                    DynamicObject dimObj = BusinessDataServiceHelper.newDynamicObject("bcm_dimension");
                    dimObj.set("id", dimMappedIdMap.get(sign));
                    // A user dimension's root is looked up using the dimension number as both the
                    // dimension and the member number.
                    IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, difinedDimMap.get(sign), difinedDimMap.get(sign));
                    setDefaultValueForRows(sign, col, node, dimObj);
                    setDefaultValueForRows(elim_prefix+sign, col, node, dimObj);
                }
            });

            // Change types are set on every row of both sides, whatever values the rows already
            // hold.
            if (dimMappedIdMap.containsKey(DimEntityNumEnum.CHANGETYPE.getNumber())) {
                // 设置变动类型默认值：期末余额
                IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, DimEntityNumEnum.CHANGETYPE.getNumber(), "EndingBalance");
                for (int i = 0; i < col.size(); i++) {
                    this.getModel().setValue("changetype", node.getId(), i);
                    this.getModel().setValue("elim_changetype", node.getId(), i);
                }
            }
            this.getView().updateView("entryentity");
        }
    }

    /**
     * For each row with an empty cell, writes one default member. The scope is 10 for the check
     * audit trail and 90 otherwise. It writes display text "name,rangeName", a one-element JSON
     * list in the scope cache, and a detail row on the side given by the sign prefix. Rows that
     * already have text are left untouched.
     */
    private void setDefaultValueForRows(String sign, DynamicObjectCollection col, IDNumberTreeNode node, DynamicObject dimObj) {
        for (int row = 0; row < col.size(); row++) {
            DynamicObject entry = col.get(row);
            if (StringUtils.isEmpty(entry.getString(sign))) {
                StringBuilder sb = new StringBuilder();
                List<Map<String, String>> list = new ArrayList<>(16);
                Map<String, String> map = new HashMap<>(16);
                map.put("id", node.getId().toString());
                // 审计线索维度的范围取10，其他维度取90
                map.put("scope", ctl_audittrail.equals(sign) ? "10" : "90");
                map.put("number", node.getNumber());
                map.put("name", node.getName());
                map.put("pid", null);
                list.add(map);
                sb.append(node.getName()).append(',').append(RangeEnum.getRangeByVal(ctl_audittrail.equals(sign)?10:90).getName());

                String scopeValue = SerializationUtils.toJsonString(list);
                setScopeCache(row, sign, scopeValue);
                this.getModel().setValue(sign, sb.toString(), row);
                if (sign.startsWith(elim_prefix)) {
                    DynamicObjectCollection edetails = entry.getDynamicObjectCollection("elimdetailscope");
                    DynamicObject dynamicObject = edetails.addNew();
                    dynamicObject.set("elimdimension", dimObj);
                    dynamicObject.set("elimmemberid", node.getId());
                    // Elimination defaults always use scope "90".
                    dynamicObject.set("elimscope", "90");
                    dynamicObject.set("elimsign", sign);
                    dynamicObject.set("seq", edetails.size());
                } else {
                    DynamicObjectCollection details = entry.getDynamicObjectCollection("detailscope");
                    DynamicObject dynamicObject = details.addNew();
                    dynamicObject.set("dimension", dimObj);
                    dynamicObject.set("memberid", node.getId());
                    dynamicObject.set("scope", ctl_audittrail.equals(sign) ? "10" : "90");
                    dynamicObject.set("sign", sign);
                    dynamicObject.set("seq", details.size());
                }
            }
        }
    }


    /**
     * Splits the operation source's text on '@' and compares the first part with the save and copy
     * class names. Save normalises the entity through beforeDoSave. Copy checks permission and
     * stashes the number and permission-class id in the page cache for afterDoOperation.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs beforeArg) {
        super.beforeDoOperation(beforeArg);
        String key = beforeArg.getSource().toString();
        if (StringUtils.isEmpty(key)) {
            return;
        }
        String[] split = key.split(String.valueOf('@'));
        if (split.length > 0) {
            if ("kd.bos.entity.operate.Save".equals(split[0])) {
                beforeDoSave();
            }
            if ("kd.bos.form.operate.Copy".equals(split[0])) {
                checkPerm("btn_copy");
                String tmplNum = this.getModel().getValue("number").toString();
                getPageCache().put("copy_tmplnumber", tmplNum);
                // 复制新增将权限类带入
                if (null != this.getModel().getValue(prmcalss)) {
                    String value = ((DynamicObject) this.getModel().getValue(prmcalss)).getString("id");
                    getPageCache().put(prmcalss, value);
                }
            }
        }

    }

    /**
     * Only in mode 4: sets the resolve flag and asks the formula control for its text; the answer
     * arrives later as a getText custom event.
     */
    private void handelFormulasave() {
        if(Integer.parseInt((String)this.getModel().getValue(diffmode)) == 4){
            getPageCache().put(handleformularesolve, "true");
            CustomControl custom = this.getView().getControl(FORMULA_SETTING_TXT);
            custom.setData(CheckedFormulaUtil.packGetText());
        }
    }

    /**
     * After copy, restores the stashed permission class, refreshes dimension columns, stamps
     * create and modify time and the modifier, marks the copy disabled ("0") and logs it. After
     * adding a line, replaces the blank new row with a copy of the row before it and clears that
     * copy's accounts; a grid with one row is left alone.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String number = this.getModel().getValue("number").toString();
        String name = this.getModel().getValue("name").toString();
        switch (e.getOperateKey()) {
            case btn_copy:
                this.getModel().setValue(prmcalss, getPageCache().get(prmcalss));
                this.refreshPageByDim();
                Date nowDate = TimeServiceHelper.now();
                this.getModel().setValue("createtime", nowDate);
                this.getModel().setValue("modifytime", nowDate);
                this.getModel().setValue("modifier", RequestContext.get().getUserId());
                this.getModel().setValue("isenable", "0");
                // 复制新增，记录操作日志
                this.writeMultiLangLog(getOperationCopy(),
                   new OPDescMultiLangEnumBridge("对账模板“%1$s %2$s”复制%3$s。", "CheckTmplEditPlugin_96", "fi-bcm-formplugin",
                        OPDescMultiLangEnumBridge.genBridgeArgs(number, name, getOperationStstusSuccess())));
                break;
            case btn_addline: {
                DynamicObjectCollection dyObjColl = this.getModel().getEntryEntity(ctl_entryentity);
                if (dyObjColl.size() <= 1) {
                    return;
                }
                this.getModel().deleteEntryRow(ctl_entryentity, dyObjColl.size() - 1);
                this.getModel().copyEntryRow(ctl_entryentity, new int[]{dyObjColl.size() - 1}, true);
                // 清空复制行的科目
                int row = dyObjColl.size() - 1;
                this.getModel().setValue(ctl_accounttree, null, row);
                this.getModel().setValue(ctl_elim_accounttree, null, row);

                DynamicObjectCollection dyObjCollNew = this.getModel().getEntryEntity(ctl_entryentity);
                DynamicObject dy = dyObjCollNew.get(dyObjCollNew.size() - 1);
                // If the copied row is a diff item, its my/op is forced to "0", and the columns
                // locked on diff rows are disabled on it.
                if (dy != null && dy.getBoolean("diffitem")) {
                    this.getModel().setValue("entrymyop", "0", dyObjCollNew.size() - 1);
                    this.getView().setEnable(false, dyObjCollNew.size() - 1, new String[]{"entrymyop", "mappingaccount"});
                    this.getView().setEnable(false, dyObjCollNew.size() - 1, this.diffItemCheckColumns);
                }
                this.refreshTmplEntryBackColor();
                break;
            }
            default:
                break;
        }
    }

    private boolean isissingledc() {
        return this.getModel().getDataEntity().getBoolean("issingledc");
    }

    /**
     * Binds an opened template, in an order that matters: columns are refreshed and scope text and
     * cache reloaded for edit or copy before the combos and defaults that rely on them. Then come
     * the combos, permission class, formula panel and text, entry defaults, validity and scenario
     * texts, my-company mirroring, new-template defaults and colours. The changed flag is reset
     * last.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (this.getModelId() == 0) {
            return;
        }
        Map<String, String> f7Key2Dim = new HashMap<>();
        f7Key2Dim.put("mappingaccount", DimTypesEnum.ACCOUNT.getNumber());
        f7Key2Dim.put("elim_mycompany", DimTypesEnum.MYCOMPANY.getNumber());
        getPageCache().put("f7Key2Dim", toByteSerialized(f7Key2Dim));

        List<Map<String, String>> list = (List<Map<String, String>>) SerializationUtils
                .fromJsonString(getPageCache().get(pagecache_definedim), List.class);

        this.refreshPageByDim();

        // A copied template gets a new create time and starts disabled.
        Boolean iscopy = getFormCustomParam("iscopy") == null ? false : (Boolean)getFormCustomParam("iscopy");
        if (iscopy) {
            this.getModel().setValue("createtime", TimeServiceHelper.now());
            this.getModel().setValue("isenable", "0");
        }
        if (this.isEditStatus() || iscopy) {
            // 赋值自定义
            initUserDefinedScopeForMulF7(list.size());
            // 初始化模板 为版本模板情景赋值
            Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
            if(this.getModel().getValue("scenario") == null || "".equals(this.getModel().getValue("scenario").toString())){
                this.getModel().setValue("scenario", map.get("KEY_SCENARIO_ID"));
            }
        }

        // 隐藏预制维度范围配置
        this.getView().setVisible(false, "flexpanelscope");
        // 差异方式
        this.updateDiffModeView();
        // 分组
        this.updateEntryGroupView();
        // 检查配置
        this.initCheckConfig();
        // 更新模板权限
        Long pageId = (Long) getFormCustomParam("pageId");
        // When a pageId is passed, the entity id is set to it only long enough for loadPermClass
        // to read that template's permission class, and is then cleared again.
        this.getModel().getDataEntity().set("id", pageId != null ? pageId : this.getModel().getDataEntity().get("id"));
        PermClassEntityHelper.loadPermClass(this.getModel(), this.getModelId(), false);
        if (pageId != null) {
            this.getModel().getDataEntity().set("id", null);
        }

        // 自定义差异公式
        this.getView().setVisible(Integer.parseInt((String)this.getModel().getValue(diffmode)) == 4, "flexpanelap2");
        if (4 == Integer.parseInt((String)this.getModel().getValue(diffmode))) {
            Container container = this.getControl("advconap");
            container.setCollapse(false);
        }

        // 获取编辑界面权限
        if (!iscopy && PermClassEntityHelper.PermClassEnum.READONLY.getValue().equals(getFormCustomParam("checkTmplPerm"))) {
            this.getView().showTipNotification(
                ResManager.loadKDString(
                            "当前模板为只读状态，修改后不可保存。",
                            "CheckTmplEditPlugin_9",
                            "fi-bcm-formplugin",
                            new Object[] {}));
            this.getView().setEnable(false, "btn_confirm");
        } else {
            this.getView().setEnable(true, "btn_confirm");
        }


        // A stored formula is turned back into factor chunks by packFormula; in both branches the
        // f(x) button is hidden.
        String formula = (String)this.getModel().getValue(diffmodeformula);
        CustomControl custom = this.getView().getControl(FORMULA_SETTING_TXT);
        if(StringUtils.isNotEmpty(formula)){
            custom.setData(FormulaServiceHelper.packUpdateTextWithHide((JSONObject) packFormula(formula), HIDEBTNS));
        }else{
            custom.setData(FormulaServiceHelper.packUpdateTextWithHide(new JSONObject(), HIDEBTNS));
        }

        initEntryDetailConfig();

        initShowEffective(true);
        initShowScenarios(true);

        DynamicObjectCollection col = this.getModel().getEntryEntity(ctl_entryentity);
        for (int row = 0; row < col.size(); row++) {
            // Each row's check my-company, when set, is copied to the elimination my-company.
            presetValueWhenLoadData(row, ctl_mycompany, ctl_elim_mycompany);
        }
        if (!iscopy) {
            setDefaultValueForEntryEntity();
        }
        refreshTmplEntryBackColor();
        this.getModel().setDataChanged(false);
    }

    /**
     * Offers group "0" plus groups 1..N. N is 5 unless checkTmplEntryGroupSize is a number from 5
     * to 20, and it is raised to the highest group already used so stored rows stay selectable.
     * Example: a parameter of "30" is ignored, giving 5, and a row in group 7 then raises N to 7.
     * Any error while reading the parameter is logged and the default kept.
     */
    private void updateEntryGroupView() {
        int entryGroupSize = 5;
        try {
            String batchSizStr = ConfigServiceHelper.getStringParam(this.getModelId(), "checkTmplEntryGroupSize");
            if (StringUtils.isNotEmpty(batchSizStr) && NumberUtils.isNumber(batchSizStr)) {
                int i = new BigDecimal(batchSizStr).intValue();
                if(i >= 5 && i <=20){
                    entryGroupSize = i;
                }
            }
        } catch (Exception e) {
            log.error("init config checkTmplEntryGroupSize  error" + e.getCause());
        }
        DynamicObjectCollection doc = this.getModel().getEntryEntity(ctl_entryentity);
        if (doc != null && doc.size() > 0) {
            Optional<Integer> max = doc.stream().map(e -> e.getInt("entrygroup")).max(Integer::compareTo);
            if (max.isPresent() && max.get() > entryGroupSize) {
                entryGroupSize = max.get();
            }
        }

        ComboEdit entrygroup = this.getView().getControl("entrygroup");
        List<ComboItem> items = new ArrayList<>(10);
        items.add(new ComboItem(
            new LocaleString(
                ResManager.loadKDString(
                            "不区分",
                            "CheckTmplEditPlugin_85",
                            "fi-bcm-formplugin",
                            new Object[] {})),
                        "0"));
        for (int i = 1; i <= entryGroupSize; i++) {
            ComboItem item = new ComboItem(new LocaleString(String
                    .format(ResManager
                                    .loadKDString("分组%s",
                                    "CheckTmplEditPlugin_84",
                                    "fi-bcm-formplugin",
                                    new Object[] {}),
                            i)), i + "");
            items.add(item);
        }
        entrygroup.setComboItems(items);
    }

    /**
     * Rebuilds the validity summary from the hidden validity rows, grouped by apply type, year
     * number and year scope in TreeMap key order. Each group adds text "apply-or-except, year,
     * scope, periods or all periods;". It also adds a JSON entry keyed
     * "groupKey@yearId@applytype@yearscope" holding the set of period ids; this JSON is what the
     * validity dialog receives. Returns "" when there are no rows.
     */
    private String initShowEffective(boolean isUpdateValue) {
        DynamicObjectCollection effectives = this.getModel().getEntryEntity(ctr_entryentity_effective);
        if (effectives.size() > 0) {
            Map<String, List<DynamicObject>> eMap = effectives.stream().collect(Collectors.groupingBy(this::groupBySeq));
            TreeMap<String, List<DynamicObject>> treeMap = new TreeMap<>(eMap);
            Map<String, Set<Long>> effectivedata = new TreeMap<>();
            StringBuilder str = new StringBuilder();
            for (Map.Entry<String, List<DynamicObject>> effectiveEntry : treeMap.entrySet()) {
                List<DynamicObject> es = effectiveEntry.getValue();
                Set<Long> periodIds = es.stream()
                    .filter(ef -> null != ef.getDynamicObject("effectiveperiod")
                            && 0L != ef.getDynamicObject("effectiveperiod").getLong("id"))
                        .map(e -> e.getDynamicObject("effectiveperiod").getLong("id"))
                        .collect(Collectors.toSet());

                // The first row of a group supplies the whole group's year, apply type and year
                // scope.
                DynamicObject effective = es.get(0);
                effectivedata.put(effectiveEntry.getKey() + "@" + Optional.ofNullable(effective.getDynamicObject("effectiveyear")).map(year -> year.getString("id")).orElse("null")
                        + "@" + effective.getString("applytype")
                        + "@" + effective.getString("yearscope"), periodIds);
                str.append("1".equals(effective.getString("applytype")) ?
                    ResManager.loadKDString("适用", "CheckTmplEditPlugin_78", "fi-bcm-formplugin", new Object[0]) :
                    ResManager.loadKDString("例外", "CheckTmplEditPlugin_79", "fi-bcm-formplugin", new Object[0]));
                str.append(Optional.ofNullable(effective.getDynamicObject("effectiveyear")).map(year -> year.getString("name")).orElse(""));
                str.append(YearScopeEnum.getEnumByType(effective.getString("yearscope")).getName());
                if (!periodIds.isEmpty()) {
                    for (DynamicObject esp : es) {
                        DynamicObject effectiveperiod = esp.getDynamicObject("effectiveperiod");
                        str.append(effectiveperiod.getString("name"));
                    }
                } else {
                    str.append(ResManager.loadKDString("所有期间", "CheckTmplEditPlugin_80", "fi-bcm-formplugin", new Object[0]));
                }
                str.append(';');
            }
            if(isUpdateValue){
                this.getModel().setValue(ctr_effectivetext, str.toString());
            }
            return JSON.toJSONString(effectivedata);
        }
        return "";
    }

    /**
     * Returns the serialized scenario items for the scenario dialog and optionally refreshes the
     * display text. For a new template with no rows, the caller's KEY_SCENARIO_ID becomes a
     * default applicable item with scope "10", and a matching hidden scenario row is added.
     */
    private String initShowScenarios(boolean isUpdateText) {
        String name = "";
        List<Map<String, Object>> items = new ArrayList<>(16);
        DynamicObjectCollection scenarios = this.getModel().getEntryEntity(ctr_entryentity_scenarios);
        if(scenarios != null && scenarios.size() > 0) {
            Pair<String, List<Map<String, Object>>> p = PaperTemplateSceneSettingHelper.getItemAndNameByDyn(scenarios);
            name = p.p1;
            items = p.p2;
        } else if (this.isAddNewStatus()) {
            Long sceneId = LongUtil.toLong(getFormCustomParam("KEY_SCENARIO_ID"));
            IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(this.getModelId(), sceneId);
            if (sceneNode != IDNumberTreeNode.NotFoundTreeNode) {
                name = PaperTemplateSceneSettingHelper.formateDisplay(
                        sceneNode.getNumber(), sceneNode.getName(), RangeEnum.VALUE_10.getValue() + "", PaperTemplateScenarioSettingConstant.ExceptEnum.APPLICABLE.getCode());
                items.add(MapInitHelper.ofMap("id", sceneNode.getId(), "scope", "10", "isexcept", "0"));
                if (scenarios != null) {
                    DynamicObject addNew = scenarios.addNew();
                    addNew.set("seq", 1);
                    addNew.set("isexcept", "0");
                    DynamicObject member = BusinessDataServiceHelper.newDynamicObject("bcm_scenemembertree");
                    member.set("id", sceneNode.getId());
                    addNew.set("scenariomeb", member);
                    addNew.set("scenarioscope", "10");
                }
            }
        }
        if(isUpdateText) {
            this.getView().getModel().setValue(ctr_mulscenariotext, name);
        }
        return toByteSerialized(items);
    }

    /**
     * Group key "applytype#yearNumber#yearscope"; rows with equal values share one validity line.
     */
    private String groupBySeq(DynamicObject o) {
        return String.join("#", o.getString("applytype"),o.getString("effectiveyear.number"), o.getString("yearscope"));
    }

    /**
     * Puts each row in its diff-item state on load. Diff rows get my/op "0" and no mapping
     * account, both locked. Other rows get group "1" and my/op "0" when these are empty, and an
     * editable mapping account.
     */
    private void initEntryDetailConfig(){
        DynamicObjectCollection doc = this.getModel().getEntryEntity(ctl_entryentity);
        int row = 0;
        for (DynamicObject dy : doc) {
            if (dy.getBoolean("diffitem")) {
                this.getModel().setValue("entrymyop", "0", row);
                this.getView().setEnable(false, row, "entrymyop");
                this.getModel().setValue("mappingaccount", null, row);
                this.getView().setEnable(false, row, "mappingaccount");
            } else {
                if(dy.get("entrygroup") == null || StringUtils.isEmpty(dy.getString("entrygroup"))){
                    this.getModel().setValue("entrygroup", "1", row);
                }
                if(dy.get("entrymyop") == null || StringUtils.isEmpty(dy.getString("entrymyop"))){
                    this.getModel().setValue("entrymyop", "0", row);
                }
                this.getView().setEnable(true, row, "mappingaccount");
            }
            row++;
        }
    }

    /**
     * Reacts to the diff-item box. Checking copies the elimination side onto the check side,
     * forces my/op "0", clears the mapping account and locks those fields and the check columns.
     * Unchecking resets my/op to "0" and unlocks them. The new value is cast to boolean, so it
     * must be non-null.
     */
    private void updateEntryDetailConfig(ChangeData changeData) {
        if ((boolean)changeData.getNewValue()) {
            copyCheckEntryDataFromElim(changeData.getRowIndex());
            this.getModel().setValue("entrymyop", "0", changeData.getRowIndex());
            this.getView().setEnable(false, changeData.getRowIndex(), "entrymyop");
            this.getModel().setValue("mappingaccount", null, changeData.getRowIndex());
            this.getView().setEnable(false, changeData.getRowIndex(), "mappingaccount");
            this.getView().setEnable(false, changeData.getRowIndex(), this.diffItemCheckColumns);
        } else {
            this.getModel().setValue("entrymyop", "0", changeData.getRowIndex());
            this.getView().setEnable(true, changeData.getRowIndex(), "entrymyop");
            this.getView().setEnable(true, changeData.getRowIndex(), "mappingaccount");
            this.getView().setEnable(true, changeData.getRowIndex(), this.diffItemCheckColumns);
        }
        getView().updateView("entryentity");
    }

    /**
     * Check-side scope signs that are overwritten from their "elim" partners when a row becomes a
     * diff item.
     */
    private List<String> checkEntryColumnSign = Arrays.asList(new String[] {ctl_company, ctl_multigaaptree, ctl_datasorttree, ctl_accounttree, ctl_audittrail, "dim1", "dim2", "dim3", "dim4", "dim5", "dim6" });

    /**
     * Copies the change type and every scope in checkEntryColumnSign from the elimination side to
     * the check side within one init block.
     */
    private void copyCheckEntryDataFromElim(int rowIndex) {
        this.getModel().beginInit();
        // 覆盖变动类型
        this.getModel().setValue(ctl_changetype, this.getModel().getValue("elim_changetype", rowIndex), rowIndex);
        // 覆盖对账域维度
        checkEntryColumnSign.forEach(sign -> {
            updateScopeFieldValueFromElim(sign, rowIndex);
        });
        this.getModel().endInit();
    }

    /**
     * Reloads display text and scope cache of every scope cell from the stored detail rows. Member
     * ids from both sides are collected once, then each dimension's member entity resolves them to
     * numbers and names. size is the number of user-defined dimensions, so only that many preset
     * dimension fields are processed. Data sort and GAAP rule are skipped when the model lacks
     * them.
     */
    private void initUserDefinedScopeForMulF7(int size) {
        DynamicObjectCollection doc = this.getModel().getEntryEntity(ctl_entryentity);
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject entry : doc) {
            DynamicObjectCollection details = entry.getDynamicObjectCollection("detailscope");
            if (details != null) {
                for (DynamicObject dy : details) {
                    Long id = dy.getLong("memberid");
                    if (id != null && id != 0) {
                        ids.add(id);
                    }
                }
            }
            DynamicObjectCollection elimdetails = entry.getDynamicObjectCollection("elimdetailscope");
            if (elimdetails != null) {
                for (DynamicObject dy : elimdetails) {
                    Long id = dy.getLong("elimmemberid");
                    if (id != null && id != 0) {
                        ids.add(id);
                    }
                }
            }
        }
        initUserDefinedScopeForMulF7(doc, ids, CheckConstant.PRESET_DIMFIELDS, size, "bcm_userdefinedmembertree");
        initUserDefinedScopeForMulF7(doc, ids, ctl_company, "bcm_icmembertree");
        initUserDefinedScopeForMulF7(doc, ids, ctl_audittrail, "bcm_audittrialmembertree");
        initUserDefinedScopeForMulF7(doc, ids, ctl_accounttree, "bcm_accountmembertree");
        if (isExistDataSortDim()) {
            initUserDefinedScopeForMulF7(doc, ids, ctl_datasorttree, "bcm_datasortmembertree");
        }
        if (isExistMultruleDim()) {
            initUserDefinedScopeForMulF7(doc, ids, ctl_multigaaptree, "bcm_rulemembertree");
        }
    }
    /**
     * Both flags come from initDim's page-cache entries.
     */
    private boolean isExistDataSortDim() {
        return "true".equals(getPageCache().get(pagecache_isspptdatasort));
    }
    private boolean isExistMultruleDim() {
        return "true".equals(getPageCache().get(pagecache_isspptmultrule));
    }
    /**
     * Processes the first signSize signs of the list, each on both sides.
     */
    private void initUserDefinedScopeForMulF7(DynamicObjectCollection doc, Set<Long> ids,
            List<String> signs, int signSize, String signEntity) {
        Map<Long, Tuple<String, String, Boolean>> maps = fillIdToInfoMap(signEntity, ids);
        for (int i = 0; i < doc.size(); i++) {
            DynamicObject entry = doc.get(i);
            if (entry != null) {
                DynamicObjectCollection details = entry.getDynamicObjectCollection("detailscope");
                if (details != null) {
                    for (int j = 0; j < signSize; j++) {
                        String sign = signs.get(j);
                        DynamicObjectCollection result = getSignCollection(sign, details);
                        cacheScopeString(i, sign, result, false, maps);
                    }
                }
                DynamicObjectCollection elimdetails = entry.getDynamicObjectCollection("elimdetailscope");
                if (elimdetails != null) {
                    for (int j = 0; j < signSize; j++) {
                        String elimSign = elim_prefix + signs.get(j);
                        DynamicObjectCollection result = getSignCollection(elimSign, elimdetails);
                        cacheScopeString(i, elimSign, result, true, maps);
                    }
                }
            }
        }
    }

    private void initUserDefinedScopeForMulF7(DynamicObjectCollection doc, Set<Long> ids,
                                              String sign, String signEntity) {
        Map<Long, Tuple<String, String, Boolean>> maps = fillIdToInfoMap(signEntity, ids);
        for (int i = 0; i < doc.size(); i++) {
            DynamicObject entry = doc.get(i);
            if (entry != null) {
                DynamicObjectCollection details = entry.getDynamicObjectCollection("detailscope");
                if (details != null) {
                    DynamicObjectCollection result = getSignCollection(sign, details);
                    cacheScopeString(i, sign, result, false, maps);
                }
                DynamicObjectCollection elimdetails = entry.getDynamicObjectCollection("elimdetailscope");
                if (elimdetails != null) {
                    String elimSign = elim_prefix + sign;
                    DynamicObjectCollection result = getSignCollection(elimSign, elimdetails);
                    cacheScopeString(i, elimSign, result, true, maps);
                }
            }
        }
    }

    /**
     * Resolves ids to (number, name, isProperty) for members of the given entity in the current
     * model. Ids found among defined-property values are then overwritten with
     * "propertyNumber:number", "propertyName:name" and a true flag. Ids found in neither are
     * absent, and cacheScopeString then skips them.
     */
    private Map<Long, Tuple<String, String, Boolean>> fillIdToInfoMap(String entity, Set<Long> ids) {
        Map<Long, Tuple<String, String, Boolean>> maps = new HashMap<>(16);
        String selectFields = "id,name,number";
        QFilter f1 = new QFilter("model", "=", this.getModelId());
        QFilter f2 = new QFilter("id", "in", ids);
        QFilter[] filters = new QFilter[] { f1, f2 };
        BusinessDataServiceHelper.loadFromCache(entity, selectFields, filters)
                .forEach((k, po) -> maps.put(po.getLong("id"), Tuple
                        .create(po.getString("number"), po.getString("name"), Boolean.FALSE)));
        BusinessDataServiceHelper
                .loadFromCache("bcm_definedpropertyvalue",
                        selectFields + ",propertyid.number, propertyid.name", filters)
                .forEach((k, po) -> maps.put(po.getLong("id"),
                        Tuple.create(po.getString("propertyid.number") + ':' + po.getString("number"),
                                po.getString("propertyid.name") + ':' + po.getString("name"),
                                Boolean.TRUE)));
        return maps;
    }

    /**
     * Elimination signs are matched against elimsign and all others against sign, ignoring case.
     */
    private DynamicObjectCollection getSignCollection(String sign, DynamicObjectCollection collection) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject dy : collection) {
            if (sign.startsWith(elim_prefix)) {
                if (dy.getString("elimsign").equalsIgnoreCase(sign)) {
                    result.add(dy);
                }
            } else {
                if (dy.getString("sign").equalsIgnoreCase(sign)) {
                    result.add(dy);
                }
            }
        }
        return result;
    }
    /**
     * Buffer reused across cacheScopeString calls; each call empties it at its end, so it only
     * ever holds the current cell's text.
     */
    private StringBuilder scopeTextSb = new StringBuilder();
    /**
     * A nested if on the absolute check difference with three thresholds, each branch choosing a
     * diffmodetype factor; loaded when formulatmpl is "1".
     */
    public static final String default_formula_1 = "if(abs(CVT(\"check@diff\"))>100,CVT(\"diffmodetype@2.1\"),if(abs(CVT(\"check@diff\"))>50,CVT(\"diffmodetype@1.1\"),if(abs(CVT(\"check@diff\"))>10,CVT(\"diffmodetype@2.1\"),CVT(\"diffmodetype@5\"))))";
    /**
     * Two parts joined by "&&": an if on whether the my and opposite original amounts are equal,
     * choosing diff item one or two, and a dc0 factor. customEvent splits on the same "&&".
     */
    public static final String default_formula_2 = "if(CVT(\"check@myoc\")=CVT(\"check@opoc\"),CVT(\"check@diffitem1\"),CVT(\"check@diffitem2\"))&&(CVT(\"dc0@dc0\"))";
    /**
     * Builds one cell's text and cache from its detail rows. Each resolved member adds its name,
     * followed by the range name unless the scope is VALUE_10, each piece ending in a comma; the
     * last comma is dropped. Example: member A at scope 10 and B at scope 90 give "A,B,<range name
     * of 90>". A cell with no resolved member is not written.
     */
    private void cacheScopeString(int row, String sign, DynamicObjectCollection dynamicObjects, boolean isElim,
            Map<Long, Tuple<String, String, Boolean>> maps) {
        List<Map<String, String>> list = new ArrayList<>(10);
        for (DynamicObject dy : dynamicObjects) {
            Map<String, String> map = new HashMap<>(16);
            if(isElim) {
                //抵销缓存场景处理
                long id = dy.getLong("elimmemberid");
                Tuple<String, String, Boolean> tuple = maps.get(id);
                if (id > 0 && tuple != null) {
                    String number = tuple.p1;
                    String name = tuple.p2;
                    map.put("id", Long.toString(id));
                    map.put("number", number);
                    map.put("name", name);
                    int scope = dy.getInt("elimscope");
                    map.put("scope", Integer.toString(scope));
                    if(RangeEnum.getRangeByVal(scope) == RangeEnum.VALUE_10){
                        scopeTextSb.append(name).append(',');
                    } else {
                        scopeTextSb.append(name).append(',').append(RangeEnum.getRangeByVal(scope).getName()).append(',');
                    }
                }
            } else {
                long id = dy.getLong("memberid");
                Tuple<String, String, Boolean> tuple = maps.get(id);
                if (id > 0 && tuple != null) {
                    String number = tuple.p1;
                    String name = tuple.p2;
                    map.put("id", Long.toString(id));
                    map.put("number", number);
                    map.put("name", name);
                    int scope = dy.getInt("scope");
                    map.put("scope", Integer.toString(scope));
                    if(RangeEnum.getRangeByVal(scope) == RangeEnum.VALUE_10){
                        scopeTextSb.append(name).append(',');
                    } else {
                        scopeTextSb.append(name).append(',').append(RangeEnum.getRangeByVal(scope).getName()).append(',');
                    }

                }
            }
            if (map.size() > 0) {
                list.add(map);
            }
        }
        // 缓存维度域List
        if (list.size() > 0) {
            String result = scopeTextSb.toString();
            this.getModel().beginInit();
            this.getModel().setValue(sign, result.substring(0, result.length() - 1), row);
            String scope = SerializationUtils.toJsonString(list);
            setScopeCache(row, sign, scope);
            this.getModel().endInit();
            this.getView().updateView(sign ,row);
        }
        // 清空长度
        scopeTextSb.setLength(0);
    }

    /**
     * Copies the check field's id to the elimination field in init mode and refreshes the cell; a
     * null check value leaves the elimination field as it is.
     */
    private void presetValueWhenLoadData(int rowIndex, String ctlCheck, String ctlElim) {
        DynamicObject obj = (DynamicObject) this.getModel().getValue(ctlCheck, rowIndex);
        if (obj != null) {
            this.getModel().beginInit();
            this.getModel().setValue(ctlElim, obj.getLong("id"), rowIndex);
            this.getModel().endInit();
            this.getView().updateView(ctlElim, rowIndex);
        }
    }

    /**
     * Supplies a clone of the original entity type; a clone failure is rethrown unchecked.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * 初始化F7过滤
     */
    private void initF7Filters() {
        // Limits the change-type and my-company pickers on both sides to leaf members of the
        // model; with no model nothing is set.
        long modelid = this.getModelId();
        if (modelid == 0) {
            return;
        }
        // 只过滤到明细
        QFBuilder qf2 = new QFBuilder();
        qf2.add("model", "=", modelid);
        qf2.add("isleaf", "=", true);
        ((BasedataEdit) this.getControl(ctl_changetype)).setQFilters(qf2.toList());
        ((BasedataEdit) this.getControl(ctl_elim_changetype)).setQFilters(qf2.toList());
        ((BasedataEdit) this.getControl(ctl_mycompany)).setQFilters(qf2.toList());
        ((BasedataEdit) this.getControl(ctl_elim_mycompany)).setQFilters(qf2.toList());
    }

    /**
     * The account single-member F7 also gets the mapping-account filter, so only offset, leaf,
     * real-storage accounts of the model can be picked.
     */
    @Override
    protected void initBasedataEditSingleMemberF7(String f7Key, BasedataEditSingleMemberF7 f7) {
        super.initBasedataEditSingleMemberF7(f7Key, f7);
        if ("Account".equals(f7Key)) {
            f7.setCustomFilter(this.getCustomFilter("mappingaccount"));
        }
    }

    /**
     * Appends the same mapping-account filter to any account-dimension F7, creating the filter
     * list when there is none.
     */
    @Override
    public void setSingleF7Filter(BasedataEditSingleMemberF7 bdEdit) {
        super.setSingleF7Filter(bdEdit);
        if (DimTypesEnum.ACCOUNT.getNumber().equalsIgnoreCase(bdEdit.getDimNumber())) {
            List<QFilter> qFilters = bdEdit.getQFilters();
            if (qFilters == null) {
                qFilters = new ArrayList<>(16);
            }
            qFilters.add(getCustomFilter("mappingaccount"));
            bdEdit.setQFilters(qFilters);
        }
    }

    /**
     * 初始化维度信息
     */
    private void initDim() {
        // Reads the model's dimensions once per page; later calls return at once because the
        // cached list exists. Non-system dimensions, in dseq order, go into the JSON list with
        // their mapped field as ctl_number. System dimensions only set the my-company, data-sort
        // and GAAP-rule flags. With no model nothing is cached.
        if (getPageCache().get(pagecache_definedim) != null) {
            return;
        }
        long modelId = this.getModelId();
        if (modelId == 0) {
            return;
        }

        String selectFields = "id,name,number,issysdimension,fieldmapped";
        QFilter[] qfilter = new QFilter[] { new QFilter("model", "=", modelId) };

        DynamicObjectCollection userDefines = QueryServiceHelper.query("bcm_dimension", selectFields, qfilter, "dseq");
        List<Map<String, String>> list = new ArrayList<>(10);
        boolean isSpptMyCompany = false;
        boolean isSpptDataSort = false;
        boolean isSpptMultRule = false;
        for (DynamicObject dim : userDefines) {
            if (!dim.getBoolean("issysdimension")) {
                Map<String, String> dimdMap = new HashMap<>(16);
                dimdMap.put("id", dim.getString("id"));
                dimdMap.put("name", dim.getString("name"));
                dimdMap.put("number", dim.getString("number"));
                dimdMap.put("ctl_number", dim.getString("fieldmapped"));
                list.add(dimdMap);
            } else {
                if (PresetConstant.MYCOMPANY_DIM.equals(dim.getString("number"))) {
                    isSpptMyCompany = true;
                } else if (PresetConstant.DATASORT_DIM.equals(dim.getString("number"))) {
                    isSpptDataSort = true;
                }  else if (PresetConstant.RULE_DIM.equals(dim.getString("number"))) {
                    isSpptMultRule = true;
                }
            }
        }
        getPageCache().put(pagecache_isspptmycompany, String.valueOf(isSpptMyCompany));
        getPageCache().put(pagecache_isspptdatasort, String.valueOf(isSpptDataSort));
        getPageCache().put(pagecache_isspptmultrule, String.valueOf(isSpptMultRule));
        getPageCache().put(pagecache_definedim, SerializationUtils.toJsonString(list));
    }

    /**
     * 根据维度刷新界面
     */
    private void refreshPageByDim() {
        // Shows or hides columns from the cached flags. Check-side my-company is always hidden,
        // and preset dimension fields with no user dimension mapped to them are hidden on both
        // sides. Mapped fields are shown, and their headers on both sides are renamed to the
        // dimension name.
        this.getView().setVisible(isExistDataSortDim(), new String[] {ctl_datasorttree, ctl_elim_datasorttree});
        this.getView().setVisible(isExistMultruleDim(), new String[] {ctl_multigaaptree, ctl_elim_multigaaptree});
        this.getView().setVisible(false, ctl_mycompany);
        this.getView().setVisible("true".equals(getPageCache().get(pagecache_isspptmycompany)),
                new String[] {ctl_elim_mycompany});
        List<Map<String, String>> dims = (List<Map<String, String>>) SerializationUtils
                .fromJsonString(getPageCache().get(pagecache_definedim), List.class);
        // 隐藏无需维度
        Set<String> debar = dims.stream().map(e -> e.get("ctl_number")).collect(Collectors.toSet());
        CheckConstant.PRESET_DIMFIELDS.forEach(e -> {
            if (!debar.contains(e)) {
                this.getView().setVisible(false, e);
                this.getView().setVisible(false, elim_prefix+e);
            }
        });
        // 重命名维度名称
        for (Map<String, String> dim : dims) {
            String number = dim.get("ctl_number");
            this.getView().setVisible(true, number);
            this.getView().setVisible(true, elim_prefix+ number);
            ((EntryGrid) this.getControl(ctl_entryentity)).setColumnProperty(number, "header", new LocaleString(dim.get("name")));
            ((EntryGrid) this.getControl(ctl_entryentity)).setColumnProperty(elim_prefix+ number, "header", new LocaleString(dim.get("name")));
        }
    }

    @Override
    public long getModelId() {
        // The page-cache value, which showMulTiF7 writes, wins over the form parameter. With
        // neither, a tip is shown and 0 is returned, which callers treat as no model; a
        // non-numeric value would make parseLong throw.
        String modelId = getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isEmpty(modelId)) {
            modelId = getFormCustomParam("KEY_MODEL_ID") == null ? "" : getFormCustomParam("KEY_MODEL_ID").toString();
        }
        if (StringUtils.isEmpty(modelId)) {
            this.getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
            return 0;
        }
        return Long.parseLong(modelId);
    }

    /**
     * Routes scope-cell clicks to the right picker. For a user-defined field, the cached dimension
     * whose ctl_number equals the key, or the key with its first "elim" removed, supplies the
     * dimension number; "elimdim2" matches "dim2". Other keys map to fixed dimension numbers, the
     * account picker, or the validity and scenario dialogs.
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (isUserDefinedColumn(key)) {
            if (getPageCache().get(pagecache_definedim) == null) {
                return;
            }
            List<Map<String, String>> list = (List<Map<String, String>>) SerializationUtils
                    .fromJsonString(getPageCache().get(pagecache_definedim), List.class);
            if (list == null || list.size() == 0) {
                return;
            }
            for(Map<String, String> map : list) {
                String dim = map.get("ctl_number");
                if(key.equals(dim) || key.replaceFirst("elim", "").equals(dim)){
                    showMulTiF7(key, map.get("number"), ResManager.loadKDString("自定义维度", "CheckTmplEditPlugin_10", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
            }
        } else {
            if (ctl_company.equals(key) || ctl_elim_company.equals(key)) {
                showMulTiF7(key, "InternalCompany", ResManager.loadKDString("往来组织", "CheckTmplEditPlugin_11", "fi-bcm-formplugin", new Object[0]));
            } else if (ctl_audittrail.equals(key) || ctl_elim_audittrail.equals(key)) {
                showMulTiF7(key, "AuditTrail", ResManager.loadKDString("审计线索", "CheckTmplEditPlugin_12", "fi-bcm-formplugin", new Object[0]));
            }  else if (ctl_datasorttree.equals(key) || ctl_elim_datasorttree.equals(key)) {
                showMulTiF7(key, "DataSort", DimEntityNumEnum.DATASORT.getName());
            } else if (ctl_multigaaptree.equals(key) || ctl_elim_multigaaptree.equals(key)) {
                showMulTiF7(key, "MultiGAAP", DimEntityNumEnum.MULTIGAAP.getName());
            } else if (ctl_accounttree.equals(key) || ctl_elim_accounttree.equals(key)) {
                showAccountMulTiF7(key);
            } else if(ctr_effectivetext.equals(key)) {
                openExpiredDateF7(ctr_effectivetext);
            } else if(ctr_mulscenariotext.equals(key)) {
                openMulSecenarioPage();
            }
        }
    }

    /**
     * 情景适用
     */
    private void openMulSecenarioPage() {
        // Opens the scenario dialog modally with the current items. Its action id equals
        // ctr_mulscenariotext, so closedCallBack can recognise the result.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_templatemutiscenceset");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("model", getModelId());
        formShowParameter.setCustomParam("selecteditems", initShowScenarios(false));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "mulscenariotext"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 打开有效期间设置界面
     * @param key 分录标识
     */
    private void openExpiredDateF7(String key) {
        // Opens the validity dialog, passing the current validity JSON when there is any; the
        // result comes back under the action "ExpiredDate".
        long modelIdl = getModelId();
        if (0 == modelIdl) {
            this.getView()
                .showTipNotification(
                    ResManager.loadKDString(
                        "请选择“体系”。",
                        "ConvertSettingPlugin_9",
                        "fi-bcm-formplugin",
                        new Object[] {}));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_expire_date_f7");
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(
            ResManager.loadKDString(
                "有效期间",
                "ConvertSettingPlugin_28",
                "fi-bcm-formplugin",
                new Object[] {}));
        formShowParameter.setCustomParam("KEY_MODEL_ID", modelIdl);
        formShowParameter.setCustomParam("entryId", key);
        // 已有有效期间则带入设置界面
        String data = initShowEffective(false);
        if (!org.apache.commons.lang3.StringUtils.isEmpty(data)) {
            formShowParameter.setCustomParam("effective", data);
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, "ExpiredDate");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 科目多选F7面板
     */
    private void showAccountMulTiF7(String key) {
        // Works on the first selected row. The row's current scope JSON is put in the page cache
        // under the same "row{n}{key}" sign the dialog receives. The action id "dimensionId,key"
        // lets closedCallBack find the dimension and the cell.
        DynamicObject account = QueryDimensionServiceHelper.getMsgByNumber(getModelId(), "Account");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_checktmpl_accountf7");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(account.getString("name"));
        parameter.setCustomParam("KEY_MODEL_ID", getModelId());
        parameter.setCustomParam("dimensionId", account.getLong("id"));
        EntryGrid entryentity = this.getControl(ctl_entryentity);
        int selRowIndex = entryentity.getSelectRows()[0];
        parameter.setCustomParam("sign", getMulF7Sign(selRowIndex, key));
        getPageCache().put(getMulF7Sign(selRowIndex, key), getScopeCache(selRowIndex, key));

        CloseCallBack closeCallBack = new CloseCallBack(this, account.getString("id") + ',' + key);
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    /**
     * 维度多选F7面板
     */
    private void showMulTiF7(String key, String number, String title) {
        // Same contract as the account picker for other dimensions; a missing dimension does
        // nothing. Intercompany uses its own form, and the model id is cached so getModelId finds
        // it. Check-side audit trail, and data sort and GAAP rule on both sides, offer scopes 10
        // and 90; elimination audit trail offers only 10; other keys pass no scope list.
        DynamicObject dim = QueryDimensionServiceHelper.getMsgByNumber(getModelId(), number);
        if (dim == null) {
            return;
        }
        FormShowParameter para = new FormShowParameter();
        // 往来组织使用专用的多选F7
        if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dim.getString("number"))) {
            para.setFormId("bcm_mulmemberf7_tem_ic");
        } else {
            para.setFormId("bcm_mulmemberf7base_tem");
        }
        para.getOpenStyle().setShowType(ShowType.Modal);
        getPageCache().put("KEY_MODEL_ID", String.valueOf(getModelId()));
        // 设置回写标记
        EntryGrid entryentity = this.getControl(ctl_entryentity);
        int selRowIndex = entryentity.getSelectRows()[0];
        Map<String, Object> params = new HashMap<>(16);
        params.put("dimension", dim.getInt("dseq") + "");
        params.put("sign", getMulF7Sign(selRowIndex, key));
        params.put("resourceKey", key);
        getPageCache().put(getMulF7Sign(selRowIndex, key), getScopeCache(selRowIndex, key));

        QFilter customFilter = this.getCustomFilter(key);
        if (customFilter != null) {
            params.put("customFilter", customFilter.toSerializedString());
        }

        if (ctl_audittrail.equals(key) || ctl_datasorttree.equals(key) || ctl_elim_datasorttree.equals(key) || ctl_multigaaptree.equals(key) || ctl_elim_multigaaptree.equals(key)) {
            params.put("showScopes", ObjectSerialUtil.toByteSerialized(new int[] {10, 90}));
        } else if(ctl_elim_audittrail.equals(key)) {
            params.put("showScopes", ObjectSerialUtil.toByteSerialized(new int[] {10}));
        }
        para.setCustomParams(params);

        para.setCaption(dim.getString("name"));

        CloseCallBack closeCallBack = new CloseCallBack(this, dim.getString("id") + ',' + key);
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
    }

    /**
     * 设置额外过滤条件
     */
    private QFilter getCustomFilter(String key) {
        // Audit-trail pickers show members whose data source is entry adjustment, plus all
        // non-leaf members. The mapping account filter keeps offset, leaf, real-storage accounts
        // of the model. Other keys get null, meaning no extra filter.
        if (ctl_audittrail.equals(key) || ctl_elim_audittrail.equals(key)){
            return new QFilter("datasource", "=", DataSourceEnum.ENTRYADJUSTMENT.getOIndex())
                    .or("isleaf", "=", false);
        }
        if("mappingaccount".equals(key)) {
            QFilter qf3 = new QFilter("model", "=", this.getModelId());
            qf3.and("accountpart.isaccountoffset", "=", true);
            qf3.and("isleaf", "=", true);
            qf3.and("storagetype", "in", StorageTypeEnum.getRealStorageEnumIndexs());
            return qf3;
        }
        return null;
    }

    /**
     * Row 3 and key "dim1" give "row3dim1".
     */
    private String getMulF7Sign(int row, String key) {
        return String.format("row%d%s", row, key);
    }

    /**
     * Applies dialog results; a null return does nothing. An action id with a comma after position
     * 0 is a scope pick, "ExpiredDate" is a validity result, and the scenario action is a scenario
     * result.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if(closedCallBackEvent.getReturnData() == null){
            return;
        }
        String actionId = closedCallBackEvent.getActionId();
        if (actionId != null && actionId.indexOf(',') > 0) {
            String dimId = actionId.split(",")[0];
            String key = actionId.split(",")[1];
            EntryGrid entryentity = this.getControl(ctl_entryentity);
            // The result always goes to the first selected row, which has to still be the row the
            // dialog was opened from.
            int selRowIndex = entryentity.getSelectRows()[0];

            DynamicObject dimObj = BusinessDataServiceHelper.loadSingle(dimId, "bcm_dimension");
            // 缓存维度域List
            DynamicObjectCollection doc = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
            if (doc != null && doc.size() > 0) {
                // Validation throws before anything is written, so a rejected pick leaves the cell
                // unchanged.
                validateSelectMulF7Members(doc, key);
                StringBuilder sb = new StringBuilder();
                List<Map<String, String>> list = new ArrayList<>(doc.size());
                // Returned rows are read by column position: 2 number, 3 name, 4 id, 5 scope, 6
                // parent id.
                for(int i = 0; i < doc.size(); i++) {
                    Map<String, String> map = new HashMap<>(16);
                    map.put("id", doc.get(i).get(4).toString());
                    map.put("scope", doc.get(i).get(5).toString());
                    map.put("number", doc.get(i).get(2).toString());
                    map.put("name", doc.get(i).get(3).toString());
                    map.put("pid", doc.get(i).getString(6));
                    if(RangeEnum.getRangeByVal(doc.get(i).getInt(5)) == RangeEnum.VALUE_10){
                        sb.append(doc.get(i).get(3)).append(',');
                    } else {
                        sb.append(doc.get(i).get(3)).append(',').append(RangeEnum.getRangeByVal(doc.get(i).getInt(5)).getName()).append(',');

                    }
                    list.add(map);
                }
                String scopeValue = SerializationUtils.toJsonString(list);
                setScopeCache(selRowIndex, key, scopeValue);
                String sbStr = "";
                if (sb.length() > 0) {
                    sbStr = sb.substring(0, sb.length() - 1);
                }
                // Text, cache and detail rows are all written for the picked cell; the text has
                // the same format cacheScopeString builds.
                this.getModel().setValue(key, sbStr , selRowIndex);

                DynamicObjectCollection entities = this.getModel().getEntryEntity(ctl_entryentity);
                DynamicObject entry = entities.get(selRowIndex);
                if (key.startsWith("dim") || ctl_company.equals(key) || ctl_audittrail.equals(key) || ctl_accounttree.equals(key)|| ctl_datasorttree.equals(key)|| ctl_multigaaptree.equals(key)) {
                    setDetailScope("detailscope", key, entry, dimObj, doc);
                } else if (key.startsWith("elim")) {
                    setDetailScope("elimdetailscope", key, entry, dimObj, doc);
                }

                // 抵销标记的数据同步更新到对账标记
                if (ELIM_SCOPR_DIM.contains(key) && entry.getBoolean("diffitem")) {
                    // On a diff-item row an elimination pick is also written to the matching check
                    // field, keeping the two sides equal as updateEntryDetailConfig set them.
                    String tarKey = key.replace("elim", "");
                    this.getModel().setValue(tarKey, sbStr , selRowIndex);
                    setDetailScope("detailscope", tarKey, entry, dimObj, doc);
                }
                // 检查配置中的维度同步更新到同分组的其他非差额项行
                String checkConfigValue = (String)this.getModel().getValue("checkconfig");
                if (checkConfigValue == null) {
                    checkConfigValue = "";
                }
                List<String> checkConfigList = Arrays.asList(checkConfigValue.split(","));
                // If the key is a dimension marked in checkconfig and the row is not a diff item,
                // the same selection is copied to every other non-diff row of the same group, so
                // checked dimensions stay identical across the group. Rows are addressed by seq -
                // 1.
                if (checkconfigs.containsKey(key) && checkConfigList.contains(checkconfigs.get(key)) && !entry.getBoolean("diffitem")) {
                    String finalSbStr = sbStr;
                    String entrygroup = entry.getString("entrygroup") == null ? "" : entry.getString("entrygroup");
                    this.getModel().getEntryEntity(ctl_entryentity).stream().filter(d -> entrygroup.equals(d.getString("entrygroup"))).forEach(d -> {
                        if (!d.getBoolean("diffitem") && selRowIndex != d.getInt("seq") - 1) {
                            int index = d.getInt("seq") - 1;
                            setScopeCache(index, key, scopeValue);
                            this.getModel().setValue(key, finalSbStr , index);
                            setDetailScope("detailscope", key, d, dimObj, doc);
                        }
                    });
                }
            }
            // An empty pick clears text, cache and detail rows, but only for the keys listed;
            // other elimination keys keep their values.
            if (doc != null && doc.size() == 0 && (key.startsWith("dim") || key.startsWith("elimdim")
                    || ctl_company.equals(key) || ctl_audittrail.equals(key) || ctl_accounttree.equals(key)
                    || ctl_datasorttree.equals(key) || ctl_multigaaptree.equals(key))) {
                // 清空已选范围
                setScopeCache(selRowIndex, key, "");
                this.getModel().setValue(key, null, selRowIndex);
                DynamicObject entry = this.getModel().getEntryRowEntity("entryentity", selRowIndex);
                if (!key.startsWith("elim")) {
                    DynamicObjectCollection details = entry.getDynamicObjectCollection("detailscope");
                    clearSignData(key, details);
                } else {
                    // 抵销
                    DynamicObjectCollection elimdetails = entry.getDynamicObjectCollection("elimdetailscope");
                    clearSignData(key, elimdetails);
                }
            }
        } else if("ExpiredDate".equals(actionId)) {
            // The validity result is serialized JSON text with "text" and "effective". effective
            // maps "seq@yearId@applytype@yearscope" to period ids, with "null" standing for no
            // year.
            String data = (String) deSerializedBytes(String.valueOf(closedCallBackEvent.getReturnData()));
            JSONObject obj = JSON.parseObject(data);
            // 回填有效期间
            this.getModel().setDataChanged( false );
            this.getModel().setValue(ctr_effectivetext, obj.get("text"));
            this.getModel().deleteEntryData(ctr_entryentity_effective);
            if (StringUtils.isNotEmpty(obj.getString("effective"))) {
                Map<String, Set<Long>> effective = JSON.parseObject(obj.getString("effective"),new TypeReference<Map<String, Set<Long>>>(){});
                if(effective == null || effective.size() == 0){
                    return;
                }
                Map<String, Set<Long>> effectiveMap = new TreeMap<>();
                AtomicInteger lineCount = new AtomicInteger();
                effective.forEach((key, value) -> {
                    Set<Long> set = new HashSet<>(value);
                    effectiveMap.put(key, set);
                    // One entry row per period, or one row for a key with no periods. Example:
                    // keys with periods {5,6} and {} create 3 rows.
                    lineCount.addAndGet(value.size() == 0 ? 1 : value.size());
                });

                Set<String> yearIds = new HashSet<>();
                effectiveMap.keySet().forEach(k -> yearIds.add(k.split("@")[1]));
                Map<Object, DynamicObject> years = new HashMap<>();
                yearIds.remove("null");
                if (yearIds.size() > 0) {
                    // Years are loaded once by id, skipping "null", and then looked up per key.
                    years = BusinessDataServiceHelper.loadFromCache("bcm_fymembertree", "name, number", new QFBuilder("id", "in", LongUtil.toLongList(yearIds)).toArray());
                }

                // 批量创建分录行
                this.getModel().batchCreateNewEntryRow(ctr_entryentity_effective, lineCount.get());
                int row = 0;
                for (Map.Entry<String, Set<Long>> entry : effectiveMap.entrySet()) {
                    String[] split = entry.getKey().split("@");
                    Set<Long> periodIds = entry.getValue();
                    if (periodIds.size() > 0) {
                        // Periods are loaded ordered by number and written to consecutive rows
                        // that share the key's seq, year, apply type and year scope.
                        Collection<DynamicObject> periodDys = BusinessDataServiceHelper.loadFromCache("bcm_periodmembertree",
                                "id, name, number", new QFBuilder("id", "in", periodIds).toArray(), "number").values();
                        for (DynamicObject p : periodDys) {
                            DynamicObject rowObj = this.getModel().getEntryRowEntity(ctr_entryentity_effective, row);
                            rowObj.set("seq", split[0]);
                            rowObj.set("effectiveyear", split[1].equals("null") ? null : years.get(Long.valueOf(split[1])));
                            rowObj.set("applytype", split[2]);
                            rowObj.set("yearscope", split[3]);
                            rowObj.set("effectiveperiod", p);
                            row ++;
                        }
                        periodDys.clear();
                    } else {
                        DynamicObject rowObj = this.getModel().getEntryRowEntity(ctr_entryentity_effective, row);
                        rowObj.set("seq", split[0]);
                        rowObj.set("effectiveyear", split[1].equals("null") ? null :years.get(Long.valueOf(split[1])));
                        rowObj.set("applytype", split[2]);
                        rowObj.set("yearscope", split[3]);
                        row ++;
                    }
                }
            }
        } else if(ctr_mulscenariotext.equals(actionId)) {
            // The scenario result is a serialized map with "name" and "items". Old rows are
            // removed, and one row per item is created with seq, except flag, member id and scope.
            Map<String, Object> tmplScene = (Map<String, Object>) deSerializedBytes(String.valueOf(closedCallBackEvent.getReturnData()));
            // 回填情景适用
            this.getModel().setDataChanged( false );
            this.getModel().setValue(ctr_mulscenariotext, tmplScene.get("name"));
            Object items = tmplScene.get("items");
            this.getModel().deleteEntryData(ctr_entryentity_scenarios);
            if (items instanceof List) {
                List<Map<String, Object>> datas = (List<Map<String, Object>>) items;
                if(datas.size() > 0) {
                    this.getModel().batchCreateNewEntryRow(ctr_entryentity_scenarios, datas.size());
                    int row = 0;
                    for (Map<String, Object> m : datas) {
                        DynamicObject rowObj = this.getModel().getEntryRowEntity(ctr_entryentity_scenarios, row);
                        rowObj.set("seq", row);
                        rowObj.set("isexcept", m.get("isexcept"));
                        DynamicObject member = BusinessDataServiceHelper.newDynamicObject("bcm_scenemembertree");
                        member.set("id",m.get("id"));
                        rowObj.set("scenariomeb",member);
                        rowObj.set("scenarioscope", m.get("scope"));
                        row ++;
                    }
                }
            }
        }
    }

    /**
     * Read-modify-write of the row's scope-cache map: an empty field starts a new map, the sign's
     * entry is replaced, and the map is serialized back in init mode. An empty value keeps the key
     * with "".
     */
    private void setScopeCache(int index, String key, String value) {
        Map<String, String> scopeCacheMap = new HashMap<>(16);
        String scopeCache = (String) this.getModel().getValue(ctr_scopecache, index);
        if (StringUtils.isNotEmpty(scopeCache)) {
            scopeCacheMap = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(scopeCache);
        }
        scopeCacheMap.put(key, value);
        this.getModel().beginInit();
        this.getModel().setValue(ctr_scopecache, ObjectSerialUtil.toByteSerialized(scopeCacheMap), index);
        this.getModel().endInit();
    }

    /**
     * Returns "" when the row has no cache, or the sign has no entry or an empty one.
     */
    private String getScopeCache(int index, String key) {
        String result = "";
        String scopeCacheStr = (String) this.getModel().getValue(ctr_scopecache, index);
        if (StringUtils.isNotEmpty(scopeCacheStr)) {
            Map<String, String> scopeCache = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(scopeCacheStr);
            if (StringUtils.isNotEmpty(scopeCache.get(key))) {
                result = scopeCache.get(key);
            }
        }
        return result;
    }

    /**
     * Checks picks only for audit trail, data sort and GAAP rule keys. A leaf must use scope "10",
     * and on the elimination side scope "10" is allowed only on leaves. Any breach throws a
     * business exception carrying the message.
     */
    private void validateSelectMulF7Members(DynamicObjectCollection doc, String key) {
        String entityNumber = "";
        boolean isElim = key.startsWith("elim");
        if (ctl_audittrail.equals(key) || ctl_elim_audittrail.equals(key)) {
            entityNumber = "bcm_audittrialmembertree";
        } else if (ctl_datasorttree.equals(key) || ctl_elim_datasorttree.equals(key)) {
            entityNumber = "bcm_datasortmembertree";
        } else if(ctl_multigaaptree.equals(key) || ctl_elim_multigaaptree.equals(key)) {
            entityNumber = "bcm_rulemembertree";
        }
        if (StringUtils.isNotEmpty(entityNumber)) {
            for (DynamicObject d : doc) {
                String scope = d.get(5).toString();
                IDNumberTreeNode memberNode = MemberReader.findMemberById(getModelId(), entityNumber, LongUtil.toLong(d.get(4)));
                //对账明细节点只能配置自己
                if (memberNode.isLeaf() && !"10".equals(scope)) {
                    throw new KDBizException(ResManager.loadKDString("明细请选择仅自己。",
                            "CheckTmplEditPlugin_14", "fi-bcm-formplugin", new Object[0]));
                }
                //抵销仅自己上节点只能选择明细
                if(isElim && "10".equals(scope) && !memberNode.isLeaf()) {
                    throw new KDBizException(ResManager.loadKDString("仅自己，只能选择明细。",
                            "CheckTmplEditPlugin_15", "fi-bcm-formplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * Replaces the rows of one sign in the named detail collection with one row per returned
     * member. When the collection name starts with "elim" it uses the elim-prefixed fields. seq is
     * the one-based position after each add.
     */
    private void setDetailScope(String key, String sign, DynamicObject entry, DynamicObject dimObj, DynamicObjectCollection doc) {
        DynamicObjectCollection details = entry.getDynamicObjectCollection(key);
        if (details != null) {
            clearSignData(sign, details);
            int count = details.size();
            for (int i = 0; i < doc.size(); i++) {
                DynamicObject dynamicObject = details.addNew();
                if (key.startsWith("elim")) {
                    dynamicObject.set("elimdimension", dimObj);
                    dynamicObject.set("elimmemberid", doc.get(i).get(4));
                    dynamicObject.set("elimscope", doc.get(i).get(5));
                    dynamicObject.set("elimsign", sign);
                } else {
                    dynamicObject.set("dimension", dimObj);
                    dynamicObject.set("memberid", doc.get(i).get(4));
                    dynamicObject.set("scope", doc.get(i).get(5));
                    dynamicObject.set("sign", sign);
                }
                dynamicObject.set("seq", details.size());
            }
        }
    }

    /**
     * Removes every row whose sign column matches, ignoring case; stepping i back after a removal
     * keeps the next row from being skipped.
     */
    private void clearSignData(String sign, DynamicObjectCollection details) {
        for (int i = 0; i < details.size(); i++) {
            DynamicObject dy = details.get(i);
            if (sign.startsWith(elim_prefix)) {
                if (dy.getString("elimsign").equalsIgnoreCase(sign)) {
                    details.remove(i);
                    i--;
                }
            } else {
                if (dy.getString("sign").equalsIgnoreCase(sign)) {
                    details.remove(i);
                    i--;
                }
            }
        }
    }


    /**
     * 初始化检查配置下拉项
     */
    private void initCheckConfig() {
        // Fills the check-config picker: audit trail "7", data sort "10" and GAAP rule "11" when
        // present. Then each cached dimension whose mapped field starts with "dim" is added,
        // valued by its one-based position in the cached list, so the second user dimension gets
        // "2". checkconfigs and beforeDoSave work with these codes.
        if (getPageCache().get(pagecache_definedim) == null) {
            return;
        }
        List<Map<String, Object>> userDefinedDims = (List<Map<String, Object>>) SerializationUtils
                .fromJsonString(getPageCache().get(pagecache_definedim), List.class);

        ComboEdit checkConfig = this.getControl("checkconfig");
        List<ComboItem> items = new ArrayList<>(10);
        if (isExistAuditTrailDimension()) {
            ComboItem audittrailItem = new ComboItem(new LocaleString(
                ResManager.loadKDString(
                                "审计线索",
                                "CheckTmplEditPlugin_12",
                                "fi-bcm-formplugin",
                                new Object[] {})),
                    "7");
            items.add(audittrailItem);
        }
        if (isExistDataSortDim()) {
            ComboItem dataSortItem = new ComboItem(new LocaleString(DimTypesEnum.DATASORT.getName()), "10");
            items.add(dataSortItem);
        }
        if (isExistMultruleDim()) {
            ComboItem ruleItem = new ComboItem(new LocaleString(DimTypesEnum.MULTIGAAP.getName()), "11");
            items.add(ruleItem);
        }
        if (userDefinedDims != null) {
            for (int i = 0; i < userDefinedDims.size(); i++) {
                Map<String, Object> map = userDefinedDims.get(i);
                // 是否自定义维度
                if (map.get("ctl_number") != null && map.get("ctl_number").toString().startsWith("dim")) {
                    ComboItem userDefinedDimItem = new ComboItem(new LocaleString(map.get("name").toString()), (i + 1) + "");
                    items.add(userDefinedDimItem);
                }
            }
        }
        checkConfig.setComboItems(items);
        this.getView().updateView("checkconfig");
    }

    /**
     * Reads id and drcrdirect for the given account ids in one data-set query; try-with-resources
     * closes the data set.
     */
    private Map<Long, String> queryDc(Set<Long> ids) {
        Map<Long, String> dcMap = new HashMap<>(16);
        try (DataSet obj = QueryServiceHelper.queryDataSet("", "bcm_accountmembertree", "id, drcrdirect",
                new QFilter[] {new QFilter("id", "in", ids)}, null)) {
            obj.forEachRemaining(e ->
                dcMap.put(e.getLong("id"), e.getString("drcrdirect")));
        }
        return dcMap;
    }

    /**
     * Single-id form of queryDc.
     */
    private Map<Long, String> getDc(Long id) {
        Set<Long> ids = new HashSet<>(16);
        ids.add(id);
        return queryDc(ids);
    }

    /**
     * True for preset dimension fields of either side; a null key gives false.
     */
    private boolean isUserDefinedColumn(String key) {
        return key != null
                && (CheckConstant.PRESET_DIMFIELDS.contains(key) || CheckConstant.PRESET_ELIM_DIMFIELDS.contains(key));
    }

    /**
     * Inserts a non-editable factor into the formula editor. A random sign is mapped in the page
     * cache to its code text, and the control shows the label. Key "check" with number "diff"
     * stores CVT("check@diff").
     */
    private void addFactor(String key, String value, String number) {
        CustomControl custom = this.getView().getControl(FORMULA_SETTING_TXT);
        String sign = getComboSign(DIFFFORMULACV);
        number = "CVT(\""+key+"@"+number+"\")";
        this.getPageCache().put(sign, number);
        custom.setData(CheckedFormulaUtil.packAddTextNoEdit(sign, value));
    }

    /**
     * Appends five random letters or digits, lowercased, to the given prefix.
     */
    private static String getComboSign(String type) {
        return type + RandomStringUtils.randomAlphanumeric(5).toLowerCase(Locale.ENGLISH);
    }

    /**
     * Wraps the display text as {"data": ..., "operate": "updateText"} for the formula control.
     */
    private Object packFormula(String formula){
        JSONObject data = new JSONObject();
        data.put("data", buildDatabyFormulaJudge(formula, getPageCache(), this.getModelId()));
        data.put("operate", "updateText");
        return data;
    }

    /**
     * Consumes the formula piece by piece until nothing remains: each CVT(...) call is replaced by
     * a factor chunk, and all other text is copied.
     */
    private String buildDatabyFormulaJudge(String formula, IPageCache pageCache , long modelid) {

        StringBuffer sb = new StringBuffer();

        String tempData = buildJudgeFormulaDisplay(formula , sb, pageCache , modelid);

        while (tempData.length() > 0) {
            tempData = buildJudgeFormulaDisplay(tempData , sb, pageCache , modelid);
        }

        return sb.toString();
    }

    /**
     * Returns the unconsumed rest. Text before the next "CVT(" is copied; text with none is copied
     * whole and ends the loop. A call at position 0, up to the first ')', is converted by
     * analyFullFormula. Example: if(CVT("a@b")>1 copies "if(", then converts CVT("a@b") and
     * returns ">1", which the next pass copies. Any exception returns "" and ends the loop.
     */
    private String buildJudgeFormulaDisplay(String data , StringBuffer sb, IPageCache pageCache , long modelid) {

        int beginPosition = data.indexOf("CVT(");
        if (beginPosition > 0) {
            sb.append(data.substring(0, beginPosition));
            return data.substring(beginPosition);
        } else if(beginPosition==-1){
            sb.append(data);
            return "";

        }else{
            try{
                String item = data.substring(beginPosition,  data.indexOf(')') + 1);
                sb.append(analyFullFormula(item , pageCache, modelid));
                return data.substring(data.indexOf(')') + 1);
            }catch(Exception e){
                return "";
            }
        }
    }

    /**
     * Answers the formula control. With the resolve flag set, the text is cleaned, split on "&&"
     * into a main part and an optional second part, and stripped of a leading "=". It is then
     * checked for Chinese characters, converted from factor signs to codes and parsed; an
     * expression that yields no formula throws. The rebuilt formula goes into diffmodeformula, the
     * flag is removed, and a pending save continues. Without the flag the text is rebuilt from the
     * page cache and sent back.
     */
    @Override
    public void customEvent(CustomEventArgs eventArgs) {
        switch (eventArgs.getEventName()) {
            case "getText":
                String text = eventArgs.getEventArgs();
                CheckedFormulaUtil.FormulaBuilder formulas = null;
                CheckedFormulaUtil.FormulaBuilder formulas2 = null;
                if(getPageCache().get(handleformularesolve) != null){
                    // Newlines and all Unicode control characters are removed before parsing.
                    text = text.replaceAll("\n", "");
                    text = text.replaceAll("\\p{C}", "");
                    if(StringUtils.isEmpty(text)){
                        this.getView().showTipNotification(ResManager.loadKDString("请填写公式。", "CheckTmplEditPlugin_30", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                    String text2 = "";
                    String formula2 = "";
                    if(StringUtils.isNotEmpty(text)){
                        if(text.contains("&&")){
                            String[] split = text.split("&&");
                            text = split[0];
                            text2 = split[1];
                        }
                        if(text.startsWith("=")){
                            text = text.replaceFirst("=", "");
                        }
                        if (ChkCheckServiceHelper.isChinese(text)) {
                            throw new KDBizException(ResManager.loadKDString("公式中不应包含中文或中文字符，请检查公式。", "CheckTmplEditPlugin_31", "fi-bcm-formplugin", new Object[0]));
                        }
                        final Object[] resultList = CheckedFormulaUtil.changeVFuntionToNumber(text, getPageCache());
                        String exepr = CheckedFormulaUtil.getFormulaFromObjectResult(resultList);
                        FormulaPoolManager poolMng = ChkCheckServiceHelper.getPoolMng(exepr);
                        if (!poolMng.iterator().hasNext()) {
                            throw new KDBizException(ResManager.loadKDString("公式解析失败，请检查公式。", "CheckTmplEditPlugin_32", "fi-bcm-formplugin", new Object[0]));
                        }
                        // resultList[0] holds the formula builder and resultList[1] the text
                        // passed to the diff-executability check.
                        formulas = (CheckedFormulaUtil.FormulaBuilder)resultList[0];
                        // 默认支持差异处理公式
                        CheckedFormulaUtil.checkCanExcecuteDiff((String)resultList[1], formulas.getCompsb().toString(), true);
                    }
                    if(StringUtils.isNotEmpty(text2)){
                        Object[] resultList = CheckedFormulaUtil.changeVFuntionToNumber(text2, getPageCache());
                        formulas2 = (CheckedFormulaUtil.FormulaBuilder)resultList[0];
                    }
                    String result = this.getFormula(formulas, formulas2);
                    this.getModel().setValue(diffmodeformula,result);
                    getPageCache().remove(handleformularesolve);

                    if (getPageCache().get("isSaveItemClick") != null) {
                        if(this.validateCheckTmpl()){
                            this.doSaveCheckTmplData();
                        }
                        // The pending-save flag is cleared whether or not validation passed.
                        getPageCache().remove("isSaveItemClick");
                    }
                }else{
                    CustomControl custom = this.getView().getControl(FORMULA_SETTING_TXT);
                    String newtext = FormulaServiceHelper.rebuildFormula(text, getPageCache());
                    JSONObject data = new JSONObject();
                    data.put("operate", "updateText");
                    data.put("data", newtext);
                    custom.setData(data);

                }
                break;
            case HIDEBTNS:
            default:
                break;
        }
    }

    /**
     * Joins the left, comparison and right parts of each builder, adding "&&" and the second
     * formula when there is one. Returns null when the main part was never parsed.
     */
    private String getFormula(CheckedFormulaUtil.FormulaBuilder formulas, CheckedFormulaUtil.FormulaBuilder formulas2) {
        if (formulas == null) {
            return null;
        }
        String formula = formulas.getLeftsb().toString() + formulas.getCompsb().toString() + formulas.getRigntsb().toString();
        if(formulas2 != null){
            formula = formula + "&&" + formulas2.getLeftsb().toString() + formulas2.getCompsb().toString() + formulas2.getRigntsb().toString();
        }
        return  formula;
    }


    /**
     * Turns one expression into the editor's chunk format. After parsing, uppercase letters in the
     * encoded expression mark factors, and all other characters are copied. At each complete
     * factor the next parsed formula is emitted as {"sign","label "}; CVT factors get a random
     * sign and a label chosen by their "kind@code" parameter. Each sign's formula text and label
     * go into the page cache. Any failure becomes a business exception.
     */
    public static String analyFullFormula(String formula , IPageCache pageCache , long modelId){

        ExpressParser parser = new ExpressParser();
        EncoderService encoder = new EncoderService();
        StringBuilder sb = new StringBuilder();
        Map<String , String> cache = Maps.newHashMap();
        try {
            Pair<String, List<IFormula>> pair = parser.parse(formula, encoder);

            // 解析后的表达式中，大写字母位置对应公式因子，其余字符原样保留
            int flag = 0;
            for (int i = 0; i < pair.p1.length(); i++) {
                if (pair.p1.charAt(i) < 'A' || pair.p1.charAt(i) > 'Z') {
                    String oper = String.valueOf(pair.p1.charAt(i));
                    sb.append(oper);
                } else if (ExpressionServiceHelper.checkFactorComplete(i, pair.p1)) {
                    IFormula iFormula = pair.p2.get(flag);
                    sb.append("{\"");
                    StringBuffer chinaName = new StringBuffer();
                    String sign = "";
                    if("CVT".equals(iFormula.getName())) {
                        sign = getComboSign(DIFFFORMULACV);
                        sb.append(sign);
                        // The parameter "check@diff" splits into kind "check" and code "diff".
                        String[] number = iFormula.getParamList().get(0).toString().split("@");
                        if(number[0].equals("check")){
                            if("diff".equals(number[1])){
                                chinaName.append(ResManager.loadKDString("对账差异","CheckTmplEditPlugin_34", "fi-bcm-formplugin",new Object[0]));
                            }else if("myoc".equals(number[1])){
                                chinaName.append(ResManager.loadKDString("本方原币","CheckTmplEditPlugin_35", "fi-bcm-formplugin",new Object[0]));
                            }else if("opoc".equals(number[1])){
                                chinaName.append(ResManager.loadKDString("对方原币","CheckTmplEditPlugin_36", "fi-bcm-formplugin",new Object[0]));
                            }else if("diffitem1".equals(number[1])){
                                chinaName.append(ResManager.loadKDString("差额项一","CheckTmplEditPlugin_25", "fi-bcm-formplugin",new Object[0]));
                            }else if("diffitem2".equals(number[1])){
                                chinaName.append(ResManager.loadKDString("差额项二","CheckTmplEditPlugin_26", "fi-bcm-formplugin",new Object[0]));
                            }else if("absum".equals(number[1])){
                                chinaName.append(ResManager.loadKDString("本方对账金额","CheckTmplEditPlugin_81", "fi-bcm-formplugin",new Object[0]));
                            }else if("basum".equals(number[1])){
                                chinaName.append(ResManager.loadKDString("对方对账金额","CheckTmplEditPlugin_82", "fi-bcm-formplugin",new Object[0]));
                            }
                        }else if(number[0].equals("diffmodetype")){
                            // A diffmodetype code without a dot is read as a DiffModeEnum number;
                            // a code with a dot is used as a key into the model's diff items.
                            if(!number[1].contains(".")){
                                chinaName.append(String.format(ResManager.loadKDString("差异处理：%s","CheckTmplEditPlugin_27", "fi-bcm-formplugin",new Object[0]), DiffModeEnum.getEnumName(Integer.parseInt(number[1]))));
                            }else {
                                Map<String, String> diffItems = CheckUtil.getDiffItems(modelId);
                                chinaName.append(String.format(ResManager.loadKDString("差异处理：%s","CheckTmplEditPlugin_27", "fi-bcm-formplugin",new Object[0]), diffItems.get(number[1])));
                            }
                        }else if(number[0].equals("dc0")) {
                            chinaName.append(ResManager.loadKDString("差异处理：抵销金额放科目贷方","CheckTmplEditPlugin_28", "fi-bcm-formplugin",new Object[0]));
                        }else if(number[0].equals("dc1")) {
                            chinaName.append(ResManager.loadKDString("差异处理：抵销金额放科目借方","CheckTmplEditPlugin_29", "fi-bcm-formplugin",new Object[0]));
                        }
                    }
                    // Non-CVT factors keep an empty sign and label, so they all share the "" cache
                    // entry.
                    cache.put(sign , iFormula.toString());
                    cache.put(sign  + "name", chinaName.toString());
                    sb.append("\",\"");
                    sb.append(chinaName);
                    sb.append(" \"}");
                    flag++;
                }
            }
            if(!cache.isEmpty()){
                pageCache.put(cache);
            }
        } catch (Exception e1) {
            throw new KDBizException(ThrowableHelper.toString(e1));
        }
        return sb.toString();
    }
}
