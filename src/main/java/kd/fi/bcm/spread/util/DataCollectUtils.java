package kd.fi.bcm.spread.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Checks made before collecting data from the general ledger.
 */
public class DataCollectUtils {

    private DataCollectUtils() {
    }

    /**
     * Model member number to the ledger-side member it is mapped to (bcm_membermapentity), for
     * the given members of the dimension.
     */
    public static Map<String, String> getDimMemMapByNum(long modelId, Collection<String> memberNumbers, String dimNumber) {
        Map<String, String> map = new HashMap<>(memberNumbers.size());
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("bcmdim.number", "=", dimNumber));
        filter.and(new QFilter("bcmmember", "in", memberNumbers));
        for (DynamicObject row : QueryServiceHelper.query("bcm_membermapentity", "bcmmember,asstmember", filter.toArray())) {
            map.putIfAbsent(row.getString("bcmmember"), row.getString("asstmember"));
        }
        return map;
    }

    /**
     * For a monthly period with the closing check (model parameter CM042) on for the scenario, and
     * an organisation it does not leave out: the message that
     * the organisation's ledger book is not closed, null when it is closed, is not mapped to a
     * ledger book or needs no check. A failing ledger call raises KDBizException.
     */
    @SuppressWarnings("unchecked")
    public static String checkGlBookClosing(long modelId, String entity, String scenario, String year, String period) {
        boolean isMonth = year != null && year.startsWith("FY") && period != null && period.startsWith("M_M");
        String modelNumber = MemberReader.findModelNumberById(modelId);
        long scenarioId = MemberReader.findScenaMemberByNum(modelNumber, scenario).getId();
        if (!isMonth || !ConfigServiceHelper.getCM042(modelId, scenarioId) || ConfigServiceHelper.getExceptOrgs4CM042(modelId).contains(entity)) {
            return null;
        }
        String bookOrg = getDimMemMapByNum(modelId, Collections.singleton(entity), "Entity").get(entity);
        if (bookOrg == null) {
            return null;
        }
        Map<String, Boolean> closed;
        try {
            closed = (Map<String, Boolean>) DispatchServiceHelper.invokeBizService("fi", "gl", "GLAccountBookService",
                    "isAccountBookCloseBatch", new ArrayList<>(Collections.singleton(bookOrg)), null,
                    year.substring(2), period.substring(3));
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        if (closed != null && Boolean.FALSE.equals(closed.get(bookOrg))) {
            return String.format(ResManager.loadKDString("组织%s总账未结账，不能取数。", "DataCollectUtils_0", "fi-bcm-spread"), entity);
        }
        return null;
    }
}
