package kd.fi.bcm.formplugin.report;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.container.Container;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;

/**
 * Base of the table adjustment (表式调整) forms opened from a report: the selected cells come with
 * their members (selectDimCell, commonMember) and the members before redirection (oriSelectDimCell,
 * oriCommonMember). A table adjustment is written on the adjustment process (ERAdj, RAdj for
 * consolidated processes) and the adjustment audit trail CWP; the report value before it is read on
 * the input process (EIRpt) over ATTotal and the value after it on the report process over ATTotal.
 */
public class BaseTableAdjustplugin extends AbstractBaseFormPlugin implements DynamicPage {

    protected static final String SELECTCELL = "selectDimCell";

    protected static final String ORI_SELECTCELL = "oriSelectDimCell";

    protected static final String COMMONMEMBER = "commonMember";

    protected static final String ORI_COMMONMEMBER = "oriCommonMember";

    /** Page cache key of the adjustment audit trail member. */
    protected static final String ADJUST_AT_MEM = "adjustAtMem";

    /** Colour of the editable adjustment columns. */
    protected static final String COLOR = "#FF6B00";

    private static final String CWP = "CWP";

    private static final String ATTOTAL = "ATTotal";

    private static final String PANEL = "fieldsetpanelap";

    private static final String F7_FIELDS = "f7MapFields";

    /** Number and name of the audit trail member the adjustment is written on. */
    protected String adjAtMem;

    protected String adjAtName;

    /** The form's save button reaches the plugin's click. */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn_save");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String cube = getView().getFormShowParameter().getCustomParam("cube");
        adjAtMem = CWP;
        IDNumberTreeNode node = MemberReader.findMemberByNumber(cube, DimTypesEnum.AUDITTRIAL.getNumber(), CWP);
        adjAtName = node == IDNumberTreeNode.NotFoundTreeNode ? CWP : node.getName();
        getPageCache().put(ADJUST_AT_MEM, adjAtMem);
    }

    protected TextEditElement createTextEditElement(String name, String sign, LocaleString width, int editStyle, boolean lock) {
        TextEditElement element = new TextEditElement(name, sign, "");
        element.setEditStyle(editStyle);
        element.setWidth(width);
        if (lock) {
            element.setLock("new,edit,view");
        }
        return element;
    }

    /** a + b + c, blanks counting as 0. */
    protected Object add(Object a, Object b, Object c) {
        return toDecimal(a).add(toDecimal(b)).add(toDecimal(c));
    }

    /** a - b - c, blanks counting as 0. */
    protected Object subtract(Object a, Object b, Object c) {
        return toDecimal(a).subtract(toDecimal(b)).subtract(toDecimal(c));
    }

    private static BigDecimal toDecimal(Object v) {
        if (v == null || v.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    private static boolean isEntityProcess(String process) {
        return "EIRpt".equals(process) || "ERpt".equals(process) || "ERAdj".equals(process);
    }

    /** The member the adjustment is written on: adjustment process and audit trail. */
    protected String dealProcessAndAudit(String dim, String mem, String adjustAtMem) {
        if (DimTypesEnum.PROCESS.getNumber().equals(dim)) {
            return isEntityProcess(mem) ? "ERAdj" : "RAdj";
        }
        return DimTypesEnum.AUDITTRIAL.getNumber().equals(dim) ? adjustAtMem : mem;
    }

    /** The member of the report value after adjustment: report process over ATTotal. */
    protected String dealProcessAndAudit4Attotal(String dim, String mem) {
        if (DimTypesEnum.PROCESS.getNumber().equals(dim)) {
            return isEntityProcess(mem) ? "ERpt" : mem;
        }
        return DimTypesEnum.AUDITTRIAL.getNumber().equals(dim) ? ATTOTAL : mem;
    }

    /** The member of the report value before adjustment: input process over ATTotal. */
    protected String dealProcessAndAudit4Cell(String dim, String mem) {
        if (DimTypesEnum.PROCESS.getNumber().equals(dim)) {
            return isEntityProcess(mem) ? "EIRpt" : mem;
        }
        return DimTypesEnum.AUDITTRIAL.getNumber().equals(dim) ? ATTOTAL : mem;
    }

    /**
     * The name shown for a member of the dimension (or member entity): the audit trail shows the
     * adjustment audit trail.
     */
    protected String dealProcessAndAuditname(String dim, String adjustAtName, String name) {
        return DimTypesEnum.AUDITTRIAL.getNumber().equals(dim) || DimEntityNumEnum.AUDITTRIAL.getEntityNum().equals(dim)
                ? adjustAtName : name;
    }

    /**
     * Puts a locked F7 field for each common dimension (member entity to bcm_dimension row) in the
     * view point panel and keeps their keys for bindCtrlMapping.
     */
    protected void initNewStylePageViewPanel(Map<String, DynamicObject> commonDimModelNum2dimDy) {
        FlexPanelAp panel = new FlexPanelAp();
        panel.setKey(PANEL);
        StringBuilder keys = new StringBuilder();
        for (Map.Entry<String, DynamicObject> e : commonDimModelNum2dimDy.entrySet()) {
            EntryFieldAp f7Field = new EntryFieldAp();
            String key = sugarF7Key(e.getKey(), e.getValue().getString("number"));
            f7Field.setKey(key);
            f7Field.setName(new LocaleString(e.getValue().getString("name")));
            f7Field.setLock("new,edit,view");
            BasedataField basedata = new BasedataField();
            basedata.setBaseEntityId(e.getKey());
            basedata.setDisplayProp("name,number");
            f7Field.setField(basedata);
            panel.getItems().add(f7Field);
            keys.append(keys.length() == 0 ? "" : ";").append(key);
        }
        getView().updateControlMetadata(PANEL, panel.createControl());
        getPageCache().put(F7_FIELDS, keys.toString());
    }

    /**
     * Adds the F7 fields of the common dimensions to the form's entity, so their members can be set.
     */
    protected void bindCtrlMapping(Map<String, DynamicObject> commonDimModelNum2dimDy) {
        for (Map.Entry<String, DynamicObject> e : commonDimModelNum2dimDy.entrySet()) {
            String key = sugarF7Key(e.getKey(), e.getValue().getString("number"));
            if (!getModel().getDataEntityType().getProperties().containsKey(key)) {
                DataEntityUtils.addBasedataF7ToMainEntity((Container) getControl(PANEL), getModel().getDataEntityType(), key,
                        e.getKey(), getModel(), getView());
            }
        }
    }
}
