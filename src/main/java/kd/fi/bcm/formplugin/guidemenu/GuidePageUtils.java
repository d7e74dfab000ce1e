package kd.fi.bcm.formplugin.guidemenu;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Pages opened from the guide pages (the guide operation page and its child page) take the
 * model and dimension members chosen on the guide page instead of the user's saved selection.
 */
public class GuidePageUtils {

    /** custom param that marks a page opened from a guide page */
    public static final String FROM_GUIDE_PAGE = "from_guide_page";

    private static final Set<String> GUIDE_FORMS = new HashSet<>(Arrays.asList("bcm_guideoppage", "bcm_guidechildpage"));

    private GuidePageUtils() {
    }

    /**
     * True for a page opened from a guide page: it carries the guide mark or its parent form is a
     * guide page.
     */
    public static boolean isFromGuide(IFormView view) {
        if (view == null || view.getFormShowParameter() == null) {
            return false;
        }
        FormShowParameter parameter = view.getFormShowParameter();
        Object mark = parameter.getCustomParam(FROM_GUIDE_PAGE);
        if (mark != null && !"false".equalsIgnoreCase(mark.toString())) {
            return true;
        }
        return GUIDE_FORMS.contains(parameter.getParentFormId()) || getGuideView(view) != null;
    }

    /**
     * The selection made on the guide page, or null when the page was not opened from one or the
     * guide page has no model chosen.
     */
    public static UserSelectModel getUserSelectAfterCreateNewData(IFormView view) {
        if (!isFromGuide(view)) {
            return null;
        }
        IFormView guideView = getGuideView(view);
        if (guideView == null) {
            return null;
        }
        String modelId = getSelectedId(guideView.getModel(), "model");
        if (modelId == null) {
            return null;
        }
        UserSelectModel userSelect = new UserSelectModel();
        userSelect.setModel(modelId);
        userSelect.setScene(getSelectedId(guideView.getModel(), "scenario"));
        userSelect.setYear(getSelectedId(guideView.getModel(), "year"));
        userSelect.setPeriod(getSelectedId(guideView.getModel(), "period"));
        userSelect.setOrg(getSelectedId(guideView.getModel(), "entity"));
        userSelect.setCurrency(getSelectedId(guideView.getModel(), "currency"));
        userSelect.setCslScheme(getSelectedId(guideView.getModel(), "cslscheme"));
        return userSelect;
    }

    /**
     * Narrows a template filter to the template catalog chosen on the guide page the page was
     * opened from; nothing changes when there is no guide page or no catalog chosen there.
     */
    public static void filterCatalogTree(IFormView view, QFilter filter) {
        if (!isFromGuide(view)) {
            return;
        }
        IFormView guideView = getGuideView(view);
        if (guideView == null || !guideView.getModel().getDataEntityType().getProperties().containsKey("templatecatalog")) {
            return;
        }
        String catalogId = getSelectedId(guideView.getModel(), "templatecatalog");
        if (catalogId != null) {
            filter.and(new QFilter("templatecatalog", "=", Long.valueOf(catalogId)));
        }
    }

    /**
     * Fills the model and the given dimension fields of a list page from the guide page's
     * selection. Returns false, changing nothing, when the page was not opened from a guide page
     * with a model chosen.
     */
    public static boolean refreshBillByUserSelect4List(List<String> dimKeys, IFormView view) {
        if (!isFromGuide(view)) {
            return false;
        }
        IFormView guideView = getGuideView(view);
        if (guideView == null) {
            return false;
        }
        String modelId = getSelectedId(guideView.getModel(), "model");
        if (modelId == null) {
            return false;
        }
        IDataModel model = view.getModel();
        model.setValue("model", modelId);
        view.getPageCache().put("KEY_MODEL_ID", modelId);
        model.beginInit();
        for (String key : dimKeys) {
            String memberId = getSelectedId(guideView.getModel(), key);
            if (memberId != null && model.getDataEntityType().getProperties().containsKey(key)) {
                model.setValue(key, memberId);
                view.getPageCache().put(key, memberId);
            }
        }
        model.endInit();
        for (String key : dimKeys) {
            view.updateView(key);
        }
        return true;
    }

    /**
     * Id of the organisation a tree page selects first: the one chosen on the guide page the page
     * was opened from (unless ignoreGuide), else the user's last organisation in the model; null
     * when there is none. With isCsl a leaf organisation gives way to its parent, since
     * consolidation pages work on consolidation nodes. Callers check the id against their tree.
     */
    public static String getUserSelectOrg(IFormView view, long userId, long modelId, boolean isCsl, boolean ignoreGuide) {
        String org = null;
        if (!ignoreGuide && isFromGuide(view)) {
            IFormView guideView = getGuideView(view);
            if (guideView != null && String.valueOf(modelId).equals(getSelectedId(guideView.getModel(), "model"))) {
                org = getSelectedId(guideView.getModel(), "entity");
            }
        }
        if (org == null || "0".equals(org)) {
            Object stored = UserSelectServiceHelper.getEntity(userId, modelId);
            org = stored == null ? null : stored.toString();
        }
        if (org == null || org.isEmpty() || "0".equals(org)) {
            return null;
        }
        if (isCsl) {
            try {
                IDNumberTreeNode node = MemberReader.findEntityMemberById(modelId, Long.valueOf(org));
                if (node != IDNumberTreeNode.NotFoundTreeNode && node.isLeaf() && node.getParent() != null) {
                    org = String.valueOf(node.getParent().getId());
                }
            } catch (NumberFormatException e) {
                return org;
            }
        }
        return org;
    }

    /**
     * Marks a report page opened from a guide page in its page cache (FROM_GUIDE_PAGE), so the
     * report tabs and child pages it opens later know it came from the guide; other pages are left
     * as they are.
     */
    public static void afterCreateNewData4Rpt(IFormView view) {
        if (isFromGuide(view)) {
            view.getPageCache().put(FROM_GUIDE_PAGE, "true");
        }
    }

    /**
     * The nearest guide page among the page and its parents, or null.
     */
    private static IFormView getGuideView(IFormView view) {
        IFormView current = view.getParentView();
        while (current != null) {
            if (GUIDE_FORMS.contains(current.getEntityId())) {
                return current;
            }
            current = current.getParentView();
        }
        return null;
    }

    /**
     * Id of the member chosen in a field of the guide page, or null when the field is absent or
     * empty.
     */
    private static String getSelectedId(IDataModel model, String key) {
        if (model == null || !model.getDataEntityType().getProperties().containsKey(key)) {
            return null;
        }
        Object value = model.getValue(key);
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getLong("id"));
        }
        return value == null ? null : value.toString();
    }
}
