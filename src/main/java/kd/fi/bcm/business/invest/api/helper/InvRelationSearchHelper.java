package kd.fi.bcm.business.invest.api.helper;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.BiFunction;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.invest.function.TripleConsumer;
import kd.fi.bcm.common.Pair;

/**
 * The elimination templates a shareholding relation (bcm_invrelation, bcm_dynamicstockratio) is
 * linked to. Its entry "effecttemp" holds a row per linked template: "temp" a template as chosen,
 * "tempnew" a template that stands for its group and number, so that the template of the same
 * group and number used in the period applies. Shown on a row as the templates' names (comma
 * joined), their ids (";" joined, the row's config) and their numbers (comma joined).
 */
public class InvRelationSearchHelper {

    private static final String EFFECT_TEMP = "effecttemp";

    private static final String TEMP = "temp";

    private static final String TEMP_NEW = "tempnew";

    private InvRelationSearchHelper() {
    }

    /** The "tempnew" templates of the relations (id, number, name, group), by id. */
    public static Map<Object, DynamicObject> getNewTempId2Dy(Collection<DynamicObject> relations) {
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject relation : relations) {
            DynamicObjectCollection effectTemp = relation.getDynamicObjectCollection(EFFECT_TEMP);
            if (effectTemp == null) {
                continue;
            }
            for (DynamicObject row : effectTemp) {
                Long id = idOf(row.get(TEMP_NEW));
                if (id != null) {
                    ids.add(id);
                }
            }
        }
        Map<Object, DynamicObject> id2Dy = new HashMap<>(16);
        if (ids.isEmpty()) {
            return id2Dy;
        }
        for (DynamicObject temp : QueryServiceHelper.query("bcm_invelimtemplate", "id,number,name,group",
                new QFilter[]{new QFilter("id", "in", ids)})) {
            id2Dy.put(temp.getLong("id"), temp);
        }
        return id2Dy;
    }

    /**
     * The relation's templates: p1 those chosen as they are, p2 for each "tempnew" row the template
     * that the finder gives for its group and number (rows it finds none for are left out).
     */
    public static Pair<DynamicObjectCollection, DynamicObjectCollection> getTempAndTempNewPair(DynamicObject relation,
            Map<Object, DynamicObject> newTempId2Dy, BiFunction<Long, String, DynamicObject> findByGroupAndNumber) {
        DynamicObjectCollection temps = new DynamicObjectCollection();
        DynamicObjectCollection tempsNew = new DynamicObjectCollection();
        DynamicObjectCollection effectTemp = relation.getDynamicObjectCollection(EFFECT_TEMP);
        if (effectTemp == null) {
            return Pair.onePair(temps, tempsNew);
        }
        for (DynamicObject row : effectTemp) {
            Object temp = row.get(TEMP);
            if (temp instanceof DynamicObject) {
                temps.add((DynamicObject) temp);
            }
            DynamicObject tempNew = newTempId2Dy.get(idOf(row.get(TEMP_NEW)));
            if (tempNew != null) {
                DynamicObject used = findByGroupAndNumber.apply(tempNew.getLong("group"), tempNew.getString("number"));
                if (used != null) {
                    tempsNew.add(used);
                }
            }
        }
        return Pair.onePair(temps, tempsNew);
    }

    /** Hands the templates' text to the action: names, config (ids) and numbers. */
    public static void buildShowTxtAndConfig(Collection<DynamicObject> temps, TripleConsumer<String, String, String> action) {
        build(temps, action);
    }

    /** As {@link #buildShowTxtAndConfig} for the templates taken by group and number. */
    public static void buildShowTxtAndConfigNew(Collection<DynamicObject> temps, TripleConsumer<String, String, String> action) {
        build(temps, action);
    }

    private static void build(Collection<DynamicObject> temps, TripleConsumer<String, String, String> action) {
        if (temps == null) {
            return;
        }
        StringJoiner showTxt = new StringJoiner(",");
        StringJoiner config = new StringJoiner(";");
        StringJoiner numbers = new StringJoiner(",");
        for (DynamicObject temp : temps) {
            showTxt.add(temp.getString("name"));
            config.add(String.valueOf(temp.getLong("id")));
            numbers.add(temp.getString("number"));
        }
        action.accept(showTxt.toString(), config.toString(), numbers.toString());
    }

    private static Long idOf(Object value) {
        if (value instanceof DynamicObject) {
            long id = ((DynamicObject) value).getLong("id");
            return id == 0L ? null : id;
        }
        if (value instanceof Number && ((Number) value).longValue() != 0L) {
            return ((Number) value).longValue();
        }
        return null;
    }
}
