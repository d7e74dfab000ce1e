// Stand-in for the application's data collection dispatcher of integration schemes (the scheduler that hands
// collections to background workers is not here): a collection is prepared and run at once in the foreground.
package kd.fi.bcm.business.integrationnew.service;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;

public class IntegrateDispatcher2 {

    private IntegrateDispatcher2() {
    }

    /**
     * Builds the collection of the schemes for the organisation at the model, scenario, year, period and currency (the
     * templates as "templateIds", the report currency as "currencyDim") and runs it through collect. Always in the
     * foreground, so it returns true.
     */
    public static boolean submitTask(boolean sync, long orgId, DynamicObjectCollection schemes, Pair<Long, String> currencyDim,
            Pair<Long, String> model, Pair<Long, String> scene, Pair<Long, String> currency, Pair<Long, String> year,
            Pair<Long, String> period, Set<Long> templateIds, Consumer<IntegrateEntity> collect) {
        IntegrateEntity entity = new IntegrateEntity();
        entity.setModel(model.p1, model.p2);
        entity.setScene(scene.p1, scene.p2);
        entity.setYear(year.p1, year.p2);
        entity.setPeriod(period.p1, period.p2);
        entity.setCurrency(currency.p1, currency.p2);
        String orgNumber = MemberReader.findEntityMemberById(model.p1, orgId).getNumber();
        for (DynamicObject scheme : schemes) {
            entity.addOrgSchemePair(orgId, orgNumber, scheme.getLong("id"), scheme.getString("number"));
        }
        entity.putCustomParam("templateIds", templateIds);
        entity.putCustomParam("currencyDim", currencyDim);
        entity.putCustomParam("sync", sync);
        collect.accept(entity);
        return true;
    }

    /**
     * Runs the prepared collection (its org-scheme pairs) through collect, at once in the foreground whether asked
     * synchronous or not, so it returns true (a false would tell the caller it went to the background).
     */
    public static boolean submitTaskDistribute(IntegrateEntity entity, boolean sync, boolean entryIntegrate,
            Consumer<IntegrateEntity> collect) {
        entity.putCustomParam("sync", sync);
        entity.putCustomParam("isEntryIntegrate", entryIntegrate);
        collect.accept(entity);
        return true;
    }

    /**
     * The members with the ids of the dimension's member entity (its memberform): how many were found, and each by
     * its id (id, number, name).
     */
    public static Pair<Integer, Map<Object, DynamicObject>> getMember(DynamicObject dimension, List<Long> memberIds) {
        Map<Object, DynamicObject> members = new LinkedHashMap<>(memberIds.size());
        String entity = dimension.getString("memberform");
        if (entity != null && !entity.isEmpty() && !memberIds.isEmpty()) {
            for (DynamicObject member : QueryServiceHelper.query(entity, "id,number,name",
                    new QFilter[]{new QFilter("id", "in", memberIds)})) {
                members.put(member.getLong("id"), member);
            }
        }
        return Pair.onePair(members.size(), members);
    }
}
