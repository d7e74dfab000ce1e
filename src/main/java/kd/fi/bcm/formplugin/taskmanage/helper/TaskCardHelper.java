package kd.fi.bcm.formplugin.taskmanage.helper;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;

/**
 * Texts of the task cards and task pages.
 */
public class TaskCardHelper {

    private TaskCardHelper() {
    }

    /**
     * Hands the changed context values to a card of the same cockpit page: the page keeps each card's page id in
     * its page cache under the card's form id; the card's own context fields take the values (its field change
     * refreshes it) and the card is sent to the client. Nothing happens when the card is not on the page.
     */
    public static void refreshRelaCard(IFormView view, String cardFormId, List<Pair<String, Object>> changes) {
        IFormView page = view.getParentView();
        if (page == null) {
            return;
        }
        String cardPageId = page.getPageCache().get(cardFormId);
        IFormView card = cardPageId == null ? null : page.getView(cardPageId);
        if (card == null) {
            return;
        }
        for (Pair<String, Object> change : changes) {
            card.getModel().setValue(change.p1, change.p2);
        }
        page.sendFormAction(card);
    }

    /** As refreshRelaCard, when the changed field is one of those the card follows. */
    public static void refreshRelaCardByChangeDim(PropertyChangedArgs e, IFormView view, String cardFormId, List<String> dims) {
        String field = e.getProperty().getName();
        if (dims.contains(field)) {
            refreshRelaCard(view, cardFormId, Collections.singletonList(Pair.onePair(field, e.getChangeSet()[0].getNewValue())));
        }
    }

    /**
     * The name the model gives a dimension, found by its key (the dimension number, in any case);
     * the number itself when the model has no such dimension.
     */
    public static String getDimTitle(Long modelId, String dimKey) {
        SysDimensionEnum sysDim = SysDimensionEnum.getEnumByNumberIgnoreCase(dimKey);
        String number = sysDim == null ? dimKey : sysDim.getNumber();
        DynamicObject dimension = QueryServiceHelper.queryOne("bcm_dimension", "name",
                new QFilter[] {new QFilter("model", "=", modelId), new QFilter("number", "=", number)});
        return dimension == null ? number : dimension.getString("name");
    }
}
