/*
 * Edit page for an account member, bound to bcm_accountmember with tree entity
 * bcm_accountmembertree. After the base class binds data, it runs the association and
 * balance-direction setup, records the watched property values through PropertyChangeTips and
 * clears the changed flag. A change of account type or data type reapplies the exchange setting.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.fi.bcm.formplugin.dimensionnew.prpertychangeaction.PropertyChangeTips;

/**
 * 科目成员编辑
 */
public class AccountMemberEdit extends DimensionMemberBaseEdit {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setEnableOfAsso();
        setBalDirection();
        // The snapshot is taken after the setup calls, so values they leave on the page count as
        // the opened state for the later save comparison.
        PropertyChangeTips.afterOpenPage(getModel(), getView());
        // Marks the freshly bound page as unchanged, so the setup steps above are not treated as
        // user edits.
        getModel().setDataChanged(false);
    }

    /**
     * The exchange default of an account follows its data type and account type.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("accounttype".equals(name) || "datatype".equals(name)) {
            // The current datatype is read from the model even when accounttype changed, so both
            // triggers pass the same kind of value.
            setExchangeStyle((String) getModel().getValue("datatype"), true);
        }
    }

    @Override
    protected String getModelType() {
        return "bcm_accountmember";
    }

    @Override
    protected String getTreeModelType() {
        return "bcm_accountmembertree";
    }
}
