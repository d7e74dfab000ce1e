/*
 * Backs the form for adding an account member, on top of the inherited member-edit behaviour. On
 * load and on new data it fills the account type combo with fixed entries. It fills the exchange
 * and entry-rate combos from the rate accounts of the form's model. On load it also loads
 * permission classes and locks them for shared members. It narrows the belongscheme F7, saves
 * permission classes after a successful save, and caches the current number on toolbar clicks.
 */
package kd.fi.bcm.formplugin.accountmember;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.dimensionnew.AccountMemberEdit;

/**
 * 新增科目插件
 */
public class AccountMemberAddPlugin extends AccountMemberEdit implements RowClickEventListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The permission-class F7 is limited by the model id passed in as the custom parameter
        // KEY_MODEL_ID.
        PermClassEntityHelper.setPermClassFilter(
                (BasedataEdit) this.getControl("permclass"),
                getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        addAssoBeforeF7SelectListener(e);
        BasedataEdit belongscheme = this.getControl("belongscheme");
        // Registering this plugin routes the belongscheme F7 to beforeF7Select below.
        belongscheme.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        reloadPullDownList();
        // The last argument tells loadPermClass whether the member is stored as shared.
        PermClassEntityHelper.loadPermClass(getModel(),getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID") ,StorageTypeEnum.SHARE.index.equals(getModel().getValue("storagetype")));
        if (StorageTypeEnum.SHARE.index.equals(getModel().getValue("storagetype"))) {
            // Shared members cannot have their permission class edited.
            getView().setEnable(false, "permclass");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new member gets the same combo items as a loaded one, so the type and rate fields can
        // be chosen from the start.
        reloadPullDownList();
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // This runs only after a successful save operation.
        if ("save".equals(e.getOperateKey()) && e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
            PermClassEntityHelper.savePermClass(getModel(), getModelId(), getView().getFormShowParameter().getStatus());
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        final String fieldKey = evt.getProperty().getName();
        if ("belongscheme".equals(fieldKey)) {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            // 方案筛选条件不过滤组织
            param.setCustomParam("belongscheme_filter","belongscheme");
            // belongSchemeFilterNoOrg is inherited; its filter is appended to any filters already
            // on the list.
            QFilter filter = belongSchemeFilterNoOrg();
            param.getListFilterParameter().getQFilters().add(filter);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Any toolbar click caches the current number as "lastNumber", when a number is set.
        Object number = getModel().getValue("number");
        if (number != null) {
            getPageCache().put("lastNumber", number.toString());
        }
    }

    /**
     * 重新加载下拉列表
     */
    private void reloadPullDownList() {
        // Account type codes are not in display order: asset 1, liability 2, equity 3, profit and
        // loss 10, cash flow 7, exchange rate 8, non-financial 9, other 11.
        ComboEdit edit = (ComboEdit) this.getControl("accounttype");
        List<ComboItem> items = new ArrayList<>(10);
        // 资产
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("资产", "AccountMemberAddPlugin_5", "fi-bcm-formplugin", new Object[0])), "1"));
        // 负债
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("负债", "AccountMemberAddPlugin_6", "fi-bcm-formplugin", new Object[0])), "2"));
        // 权益
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("权益", "AccountMemberAddPlugin_7", "fi-bcm-formplugin", new Object[0])), "3"));
        // 损益
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("损益", "AccountMemberAddPlugin_8", "fi-bcm-formplugin", new Object[0])), "10"));
        // 现金流量
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("现金流量", "AccountMemberAddPlugin_9", "fi-bcm-formplugin", new Object[0])), "7"));
        // 汇率类
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("汇率类", "AccountMemberAddPlugin_10", "fi-bcm-formplugin", new Object[0])), "8"));
        // 非财务类
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("非财务类", "AccountMemberAddPlugin_11", "fi-bcm-formplugin", new Object[0])), "9"));
        // 其他
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("其他", "AccountMemberAddPlugin_12", "fi-bcm-formplugin", new Object[0])), "11"));
        edit.setComboItems(items);

        // 汇率字段下拉列表由体系下的汇率科目构成
        ComboEdit edit1 = (ComboEdit) this.getControl("exchange");
        ComboEdit entryRate_edit = (ComboEdit) this.getControl("entryrate");
        List<ComboItem> items1 = new ArrayList<>(10);
        // 查询该体系下的汇率，加入到汇率下拉列表
        DynamicObjectCollection userdefinedrateAccount = getRateAccount();

        if (userdefinedrateAccount != null) {
            for (DynamicObject account : userdefinedrateAccount) {
                // Three built-in rate accounts map to fixed exchange codes: ClosingRate to
                // TERMINAL, AverageRate to AVERAGE and UserdefinedRate to UserdefinedRate. Any
                // other rate account uses its own number as the code.
                if ("ClosingRate".equals(account.getString("number"))) {
                    items1.add(new ComboItem(new LocaleString(account.getString("name")),
                            ExchangeEnum.TERMINAL.index));
                } else if ("AverageRate".equals(account.getString("number"))) {
                    items1.add(new ComboItem(new LocaleString(account.getString("name")),
                            ExchangeEnum.AVERAGE.index));
                } else if ("UserdefinedRate".equals(account.getString("number"))) {
                    items1.add(new ComboItem(new LocaleString(account.getString("name")),
                            ExchangeEnum.UserdefinedRate.index));
                } else {
                    items1.add(new ComboItem(new LocaleString(account.getString("name")),
                            account.getString("number")));
                }
            }
        }
        List<ComboItem> items_entryRate = new ArrayList<>(10);
        // entryrate gets a separate list copied before ONE and NONE are appended, so those two
        // options appear only in the exchange combo.
        items_entryRate.addAll(items1);
        entryRate_edit.setComboItems(items_entryRate);
        // A blank entry rate defaults to the TERMINAL code, the same code ClosingRate maps to.
        if (StringUtils.isBlank((String)getModel().getValue("entryrate"))) {
            getModel().setValue("entryrate", ExchangeEnum.TERMINAL.index);
        }
        items1.add(new ComboItem(new LocaleString(ExchangeEnum.ONE.getName()), ExchangeEnum.ONE.index));
        items1.add(new ComboItem(new LocaleString(ExchangeEnum.NONE.getName()), ExchangeEnum.NONE.index));
        // For example, with rate accounts ClosingRate and a custom one numbered R1, entryrate
        // offers two items and exchange offers four: the same two plus ONE and NONE.
        edit1.setComboItems(items1);
    }

    /**
     * Reads the model basedata on the form and returns all its rates via ExportUtil. It returns
     * null when no model is set or its id is null; entryrate then gets no items and exchange gets
     * only ONE and NONE.
     */
    private DynamicObjectCollection getRateAccount() {
        Object model = getModel().getValue("model");
        if (model != null) {
            String modelId = ((DynamicObject) model).getString("id");
            if (modelId != null) {
                DynamicObjectCollection defineDyc = ExportUtil
                        .getAllRates(Long.parseLong(modelId));
                return defineDyc;
            }
        }
        return null;
    }
}
