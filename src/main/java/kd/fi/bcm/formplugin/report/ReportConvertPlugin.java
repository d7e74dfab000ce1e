package kd.fi.bcm.formplugin.report;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.convert.ReportConvertParam;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * The conversion dialog (bcm_reportconvert) the report list, the report pages and the workbench open on an org, scenario,
 * year and period: it shows the org's conversion path towards the target currency (the parent's currency unless the user
 * picks another) and the org scope, and its OK hands the path and the scope back to the opener as a ReportConvertParam.
 */
public class ReportConvertPlugin extends AbstractBaseFormPlugin {

    private static final String BTN_OK = "btnok";
    private static final String BTN_CANCEL = "btncancel";
    private static final String CVT_PATH = "cvtpath";
    private static final String CVT_SCOPE = "cvtscope";
    private static final String CURRENCY = "currency";
    /** The scope of the org alone. */
    private static final String SCOPE_ORG = "10";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK, BTN_CANCEL);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String parentCurrency = MemberReader.findEntityMemberById(getModelId(), LongUtil.toLong(getFormCustomParam("bcm_entitymembertree")))
                .getParent().getCurrency();
        if (parentCurrency != null && !parentCurrency.isEmpty()) {
            this.getModel().setValue(CURRENCY, MemberReader.findCurrencyMemberByNum(MemberReader.findModelNumberById(getModelId()), parentCurrency).getId());
        }
        this.getModel().setValue(CVT_PATH, getCvtPathText());
        this.getModel().setValue(CVT_SCOPE, SCOPE_ORG);
        this.getView().setVisible(Boolean.TRUE.equals(this.getView().getFormShowParameter().getCustomParam("isShowOrgScope")), CVT_SCOPE);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (CURRENCY.equals(e.getProperty().getName())) {
            this.getModel().setValue(CVT_PATH, getCvtPathText());
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_OK.equals(key)) {
            this.getView().returnDataToParent(new ReportConvertParam(getCvtPath(), (String) this.getModel().getValue(CVT_SCOPE)));
            this.getView().close();
        } else if (BTN_CANCEL.equals(key)) {
            this.getView().close();
        }
    }

    /** The conversion path as the dialog shows it: its currencies joined by arrows. */
    private String getCvtPathText() {
        return getCvtPath().stream().map(p -> p.p2).collect(Collectors.joining(" -> "));
    }

    /** The org's conversion path at the dialog's scenario, year and period: its currency, then the target currency. */
    private List<Pair<Long, String>> getCvtPath() {
        DynamicObject currency = (DynamicObject) this.getModel().getValue(CURRENCY);
        FixedItem item = FixedItem.newOne(SimpleItem.newOne(getModelId(), MemberReader.findModelNumberById(getModelId())),
                SimpleItem.newOne(LongUtil.toLong(getFormCustomParam("bcm_scenemembertree")), null),
                SimpleItem.newOne(LongUtil.toLong(getFormCustomParam("bcm_fymembertree")), null),
                SimpleItem.newOne(LongUtil.toLong(getFormCustomParam("bcm_periodmembertree")), null),
                SimpleItem.newOne(LongUtil.toLong(getFormCustomParam("bcm_entitymembertree")), null));
        return ConvertServiceHelper.getOrgConvertPath(item, currency == null ? null : currency.getString("number")).toList();
    }
}
