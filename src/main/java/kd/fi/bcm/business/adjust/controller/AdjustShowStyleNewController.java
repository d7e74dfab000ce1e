package kd.fi.bcm.business.adjust.controller;

import java.util.Arrays;
import java.util.List;

import kd.bos.form.IFormView;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.AdjustTemplateModel;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;

/**
 * Which actions the adjustment entry editor offers: editing while the entry is not yet submitted (new,
 * temporarily saved, saved, sent back or taken back) and the user may change its data; the flow steps
 * by its status; the linkage actions on the entry page, the way back on the linkage page.
 */
public class AdjustShowStyleNewController {

    private static final List<RptAdjustStatusEnum> EDITABLE = Arrays.asList(RptAdjustStatusEnum.TEMPSAVE, RptAdjustStatusEnum.SAVE,
            RptAdjustStatusEnum.BACK, RptAdjustStatusEnum.CANCEL_COMMIT);

    private static final String[] EDIT_ITEMS = {"btn_save", "btn_tempsave", "btn_saveastmp", "btn_addentry", "btn_autogroup", "btn_group",
            "btn_cleargroup", "btn_clearallgroup", "btn_adddiffentry", "btn_recollectdata", "btn_inputmode", "btn_normal_to_period",
            "btn_normal_to_year", "btn_continue_to_normal"};

    private static final String[] LINKAGE_ITEMS = {"btn_createlinkage", "btn_createlinkage2", "btn_delete_link", "btn_viewlinkage",
            "btn_checkTarLinkRepeat"};

    private AdjustShowStyleNewController() {
    }

    /** The editor's actions for the entry (see the class). */
    public static void refreshManualSpreadShowStyle(IFormView view, AdjustStyleNewContext ctx, boolean isLinkPage, AdjustModel adjust) {
        RptAdjustStatusEnum status = adjust.getStatus() == null || adjust.getStatus().isEmpty() ? RptAdjustStatusEnum.TEMPSAVE
                : RptAdjustStatusEnum.getStatusEnumBy(adjust.getStatus());
        boolean perm = ctx.isDataPerm();
        boolean editable = perm && EDITABLE.contains(status);
        view.setEnable(editable, EDIT_ITEMS);
        view.setEnable(editable, "btn_submit");
        view.setEnable(perm && status == RptAdjustStatusEnum.COMMIT, "btn_audit");
        view.setEnable(perm && (status == RptAdjustStatusEnum.AUDIT || status == RptAdjustStatusEnum.CANCEL_RATIFY), "btn_ratify");
        view.setEnable(perm && (status == RptAdjustStatusEnum.COMMIT || status == RptAdjustStatusEnum.AUDIT), "btn_back");
        view.setVisible(!isLinkPage, LINKAGE_ITEMS);
        view.setVisible(isLinkPage, "btn_viewadjust");
        boolean showList = Boolean.TRUE.equals(ctx.getProperty("showAdjustList"));
        view.setVisible(showList, "btn_last", "btn_next");
    }

    /**
     * The common template editor's actions: a template is saved (when the user may change it) but takes
     * no flow steps and no linkage.
     */
    public static void refreshCommonUseReportShowStyle(IFormView view, AdjustStyleNewContext ctx, AdjustTemplateModel template) {
        boolean perm = ctx.isDataPerm();
        view.setEnable(perm, EDIT_ITEMS);
        view.setVisible(Boolean.FALSE, "btn_submit", "btn_audit", "btn_ratify", "btn_back", "btn_last", "btn_next", "btn_viewadjust");
        view.setVisible(Boolean.FALSE, LINKAGE_ITEMS);
    }

    /** The key of the header field of the dimension: its member entity and its number, e.g. "bcm_currencymembertree_Currency". */
    public static String buildF7Key(Dimension dimension) {
        return dimension.getMemberEntityNumber() + "_" + dimension.getNumber();
    }
}
