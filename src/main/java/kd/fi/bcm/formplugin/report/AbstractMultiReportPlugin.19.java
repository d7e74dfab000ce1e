/*
 * Builds the runtime controls for the report page's dimension selectors and handles the page's own
 * buttons. onGetControl turns show_more and show_less into link-style buttons and shortcut_select
 * into a combo. Intercompany and currency keys get plain base-data pickers, and other dimension
 * keys get single-member pickers that run commonSelect before opening. The cache flag
 * isIgnoreChangeSaved links the two tries at opening a picker while data is unsaved: the first try
 * is cancelled to ask about saving and sets the flag, and the next try goes through and clears it.
 * click marks tasks complete and expands or collapses the extra field panel.
 */
package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONObject;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.model.IDimension;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements MainPage, IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {

    @Override
    public void onGetControl(OnGetControlArgs e) {
        String ctrlKey = e.getKey();
        // Keys that fail checkControlKeyPrefix, and any key ending in _id, never get a member
        // picker; only the three named keys below get a custom control, and the rest return
        // without one.
        if (!checkControlKeyPrefix(this.getView(), ctrlKey) || ctrlKey.endsWith("_id")) {
            if ("show_more".equals(ctrlKey) || "show_less".equals(ctrlKey)) {
                ButtonAp btnMore = new ButtonAp();
                btnMore.setKey(ctrlKey);
                // 蓝色字体，链接方式
                btnMore.setForeColor("#0000ff");
                btnMore.setButtonStyle(1);
                e.setControl(btnMore.buildRuntimeControl());
            }
            // 快捷选择下拉
            else if ("shortcut_select".equals(ctrlKey)) {
                ComboEdit combo = new ComboEdit();
                combo.setFieldKey("shortcut_select");
                combo.setKey(ctrlKey);
                combo.setModel(this.getModel());
                combo.setView(this.getView());
                combo.setFieldKey(ctrlKey);

                e.setControl(combo);
            }
            return;
        }

        // The intercompany picker is a plain base-data edit filtered by model and range, not a
        // single-member picker, so commonSelect never runs for it.
        if (DimEntityNumEnum.INTERCOMPANY.getEntityNum().equals(ctrlKey)) {
            BasedataEdit bsEdit = getBosF7(ctrlKey);
            bsEdit.addBeforeF7SelectListener(d->{
                // With unsaved edits and auto-save needed, the open is cancelled and the flag is
                // set. On the next try the flag sends control to the else branch, which sets the
                // caption and clears the flag. With edits but no auto-save, neither branch acts.
                if(!this.isTrueFlagInCache("isIgnoreChangeSaved") && this.isModified()) {
                    if (needAutoSave() && !(isWorkPaperTemplate() )){
                        showConfirm(kd.bos.dataentity.resource.ResManager.loadKDString("数据已经发生变化,是否进行保存？", "AbstractMultiReportPlugin_16", "fi-bcm-formplugin", new Object[0]), "beforeChangeMember_confirmSave");
                        d.setCancel(true);
                        cacheTrueOrFalseFlag("isIgnoreChangeSaved", true);
                    }
                }else{
                    d.getFormShowParameter().setCaption(getDimName(ctrlKey));
                    this.removeCache("isIgnoreChangeSaved");
                }
            });
            e.setControl(bsEdit);
            return;
        }

        if (DimEntityNumEnum.CURRENCY.getEntityNum().equals(ctrlKey)) {
            BasedataEdit bsEdit = getBosF7(ctrlKey);
            bsEdit.addBeforeF7SelectListener(d -> {
                FormShowParameter parameter = d.getFormShowParameter();
                // Other entries already in customData are kept; the JSON object is created only
                // when the parameter is absent.
                JSONObject customParamJson = (JSONObject) parameter.getCustomParam("customData");
                if(customParamJson == null) {
                    customParamJson = new JSONObject();
                }
                customParamJson.put("showCurrencyOC", "true");
                parameter.setCustomParam("customData", customParamJson);
            });
            e.setControl(bsEdit);
            return;
        }

        String dimNumber = getDimNumberByCtrlKey(ctrlKey);
        BasedataEdit bsEdit = updateBasedataEdit(ctrlKey, dimNumber);

        e.setControl(bsEdit);

    }




    private BasedataEdit getBosF7(String ctrlKey) {
        BasedataEdit bsEdit = new BasedataEdit();
        bsEdit.setKey(ctrlKey);
        bsEdit.setModel(getModel());
        bsEdit.setView(this.getView());
        bsEdit.setFieldKey(ctrlKey);
        // Members always come from the current model, further limited by the range filter for this
        // control key.
        QFilter qFilter = new QFilter("model", "=", this.getModelId());
        QFilter rangeFilter = getAllMemberByRange(ctrlKey);
        qFilter.and(rangeFilter);
        bsEdit.setQFilter(qFilter);
        return bsEdit;
    }

    private String getDimNumberByCtrlKey(String ctrlKey) {
        String dimNumber = SysDimensionEnum.getDimNumberByMemberTreefrom(ctrlKey);
        // Keys not known to SysDimensionEnum fall back to the text after the last underscore, so
        // "f7_Account" gives "Account"; a key with no underscore gives lastIndexOf -1 plus 1 = 0,
        // which is the whole key.
        return dimNumber != null ? dimNumber : ctrlKey.substring(ctrlKey.lastIndexOf("_")+1);
    }

    private void commonSelect(BeforeF7SelectEvent e, String ctrlKey) {
        if(!this.isTrueFlagInCache("isIgnoreChangeSaved") && this.isModified()) {
            if (needAutoSave() && !(isWorkPaperTemplate())) {
                this.showConfirm(kd.bos.dataentity.resource.ResManager.loadKDString("数据已经发生变化,是否进行保存？", "AbstractMultiReportPlugin_16", "fi-bcm-formplugin", new Object[0]), "beforeChangeMember_confirmSave");
                e.setCancel(true);
                this.cacheTrueOrFalseFlag("isIgnoreChangeSaved", true);
            }
        }else{
            e.getFormShowParameter().setCaption(getDimName(ctrlKey));
            this.removeCache("isIgnoreChangeSaved");
        }
        FormShowParameter formShowParameter = e.getFormShowParameter();
        formShowParameter.setCaption(ResManager.loadKDString("成员选择", "AbstractMultiReportPlugin_70", "fi-bcm-formplugin", new Object[0]));
        // The cast holds because this method is only wired in through updateBasedataEdit, which
        // builds BasedataEditSingleMemberF7 pickers.
        BasedataEditSingleMemberF7 bdEdit = (BasedataEditSingleMemberF7) e.getSource();
        QFilter modelFilter = new QFilter("model", "=", bdEdit.getModelId());
        QFilter numberFilter = new QFilter("number", "=", QueryDimensionServiceHelper.getDimNumberEgnoreCase(bdEdit.getDimNumber(), bdEdit.getModelId()));
        // If no dimension matches the model and number, the picker keeps its earlier dimension id,
        // value and entity.
        DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq,memberform", new QFilter[]{modelFilter, numberFilter});
        if (dimObj != null) {
            bdEdit.setDimId(dimObj.getLong("id"));
            bdEdit.setF7Value(dimObj.getInt("dseq"));
            bdEdit.setEntity(dimObj.getString("memberform"));
        }

        // Variable dimensions drop every range limit and filter on the model alone.
        if(isVarDimension(ctrlKey)) {
            bdEdit.setQFilter(new QFilter("model", "=", this.getModelId()));
        } else if("bcm_entitymembertree".equals(ctrlKey)) {
            QFilter rangeFilter = getAllMemberByRange(ctrlKey);
            // 如果有通过维度公式设置的过滤器，则不使用根据模板维度集限制范围
            boolean isOrgInFilter = false;
            // An Entity dimension in the spread model's filter domain means the organisation range
            // comes from that formula filter, so the template distribution limit below is skipped.
            if(getSpreadModel().getFilter() != null && getSpreadModel().getFilter().getFilterDomain() != null) {
                for(IDimension dimension : getSpreadModel().getFilter().getFilterDomain().getDimensions()) {
                    if("Entity".equals(dimension.getNumber())) {
                        isOrgInFilter = true;
                    }
                }
            }
            if(!isOrgInFilter) {
                // 只能选择模板选择的组织
                Set<Long> orgIdsByTemplate = TemplateDistributionOrgUtil.getOrgIdsByTemplateDis(this.getTemplateModel().getModelId(), this.getTemplateId());
                rangeFilter.and("id", "in", orgIdsByTemplate);
            }

            // Only members whose isexchangerate is '0' are kept. Under isCSTE, members must also
            // have isleaf '0'.
            QFilter dis = rangeFilter.and(new QFilter("isexchangerate", "=", Character.valueOf('0')));
            if (isCSTE()) {
                dis.and(new QFilter("isleaf", "=", Character.valueOf('0')));
            }
            // These conditions are ANDed onto the model filter that updateBasedataEdit set as the
            // custom filter.
            QFilter customFilter = bdEdit.getCustomFilter();
            customFilter.and(dis);
        } else {
            QFilter rangeFilter = getAllMemberByRange(ctrlKey);
            QFilter customFilter = bdEdit.getCustomFilter();
            customFilter.and(rangeFilter);
            if("bcm_periodmembertree".equals(ctrlKey)) {
                //期间切换特殊处理
                customFilter.and(new QFilter("number", "<>", "CurrentPeriod"));
                customFilter.and(new QFilter("number", "<>", "LastPeriod"));
            } else if("bcm_currencymembertree".equals(ctrlKey)) {
                // 组织层级小于3时，币别PC不显示
                DynamicObject org = getRealOrg();
                // For example, an organisation at level 2 hides PC while one at level 3 shows it.
                // With no organisation, PC stays.
                if(org != null && org.getInt("level") < 3) {
                    customFilter.and(new QFilter("number", "!=", "PC"));
                }
            }
        }
    }

    /**
     * Empty hook that subclasses may override to change list parameters for a control key.
     */
    protected void specialFilter(String ctrlKey, ListShowParameter param) {


    }

    private BasedataEdit updateBasedataEdit(String f7Key,String dimNumber) {
        // Only the Entity dimension opens in CUSTOM mode, and every other dimension opens from its
        // ROOT.
        SingleF7TypeEnum type = DimTypesEnum.ENTITY.getNumber().equals(dimNumber) ? SingleF7TypeEnum.CUSTOM : SingleF7TypeEnum.ROOT;

        BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.getBasedataEditSingleMemberF7(this.getView(),this.getModel(),this.getModelId(),dimNumber,f7Key,e -> commonSelect(e,f7Key),false,type);
        QFilter qFilter = new QFilter("model", "=", this.getModelId());
        // The same model filter object serves as both the custom filter and the query filter, so
        // commonSelect starts from it.
        f7.setCustomFilter(qFilter);
        f7.setQFilter(qFilter);
        // The entity is first set to the control key; commonSelect may later replace it with the
        // dimension's memberform.
        f7.setEntity(f7Key);
        //不显示CslScheme
        Map<String, Object> customData = f7.getCustomData();
        // A null map is replaced with a new one, so the isShowCslScheme flag always reaches the
        // picker.
        if(null == customData){
            customData = new HashMap<>(1);
            f7.setCustomData(customData);
        }
        customData.put("isShowCslScheme" , Boolean.FALSE.toString());
        f7.addAfterF7SelectListener(new AfterF7SelectListener() {
            @Override
            public void afterF7Select(AfterF7SelectEvent evt) {
               // Runs after every selection made in this picker.
               AbstractMultiReportPlugin.this.destory();
            }
        });

        return f7;
    }


    @Override
    public void click(EventObject evt) {
        String itemKey = ((Control) evt.getSource()).getKey();
        switch (itemKey) {
            // The true argument is passed the same way to both mark-complete and cancel-complete.
            case "taskcomplete": {
                //标记当前报表完成
                this.markTaskComplete(true);
                break;
            }
            case "taskcancelcomplete": {
                //取消标记报表完成
                this.markCancelTaskComplete(true);
                break;
            }
            case "show_more": {
                //展开更多
                this.setReportViewVisible(true, "morefieldsetpanel", "show_less");
                this.setReportViewVisible(false, "show_more");
                // The cached flag and the saved user choice keep the expanded state, so it can be
                // restored later; show_less reverses all three steps.
                this.cacheTrueOrFalseFlag("has_display_more", true);
                saveUserSelect("isShowMore", true);
                break;
            }
            case "show_less": {
                //收起更多
                this.setReportViewVisible(false, "morefieldsetpanel", "show_less");
                this.setReportViewVisible(true, "show_more");
                this.cacheTrueOrFalseFlag("has_display_more", false);
                saveUserSelect("isShowMore", false);
                break;
            }
            default: {
                break;
            }
        }
    }

   /**
    * Empty hook that subclasses may override to push report status to the main page.
    */
   protected void updateReportStatusToMainPage(){

    }
}
