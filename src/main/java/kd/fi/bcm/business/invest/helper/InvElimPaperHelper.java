package kd.fi.bcm.business.invest.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The investment elimination papers (bcm_invlimsheetentity) generated from elimination templates.
 */
public class InvElimPaperHelper {

    private static final String PAPER_ENTITY = "bcm_invlimsheetentity";

    private InvElimPaperHelper() {
    }

    /** Where a paper lies: scenario, year, period and org names, and the template number. */
    @FunctionalInterface
    public interface SheetLocateConsumer {
        void accept(String scenario, String year, String period, String org, String templateNumber);
    }

    /** Whether a paper was generated from any of the templates. */
    public static boolean isPaperGenerate(List<Object> templateIds) {
        return QueryServiceHelper.exists(PAPER_ENTITY, new QFilter[]{new QFilter("template", "in", templateIds)});
    }

    /** Hands the place of every paper generated from the templates to the consumer. */
    public static void getElimSheetLocate(List<Object> templateIds, SheetLocateConsumer consumer) {
        for (DynamicObject paper : QueryServiceHelper.query(PAPER_ENTITY,
                "scenario.name,year.name,period.name,entity.name,template.number",
                new QFilter[]{new QFilter("template", "in", templateIds)})) {
            consumer.accept(paper.getString("scenario.name"), paper.getString("year.name"),
                    paper.getString("period.name"), paper.getString("entity.name"), paper.getString("template.number"));
        }
    }
}
