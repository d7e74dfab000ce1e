package kd.fi.bcm.business.invest.api.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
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

    /**
     * Takes the template ids of a row's config (";" joined) into tempIds and queues the action that
     * adds a "temp" row of each to the relation's effecttemp once the templates are read
     * (queryDataAndDoFillRowAction).
     */
    public static void collectTempAndFillRowAction(String config, DynamicObjectCollection effectTemp, List<Long> tempIds,
            List<Consumer<Map<Object, DynamicObject>>> fillRowActions) {
        List<Long> ids = parseIds(config);
        if (ids.isEmpty()) {
            return;
        }
        tempIds.addAll(ids);
        fillRowActions.add(id2Temp -> {
            for (Long id : ids) {
                DynamicObject temp = id2Temp.get(id);
                if (temp != null) {
                    DynamicObject row = effectTemp.addNew();
                    row.set(TEMP, temp);
                }
            }
        });
    }

    /**
     * As collectTempAndFillRowAction for the templates taken by group and number: each becomes a
     * "tempnew" row with its group and number.
     */
    public static void collectTempNewAndFillRowAction(String config, DynamicObjectCollection effectTemp, List<Long> tempNewIds,
            List<BiConsumer<Map<Object, DynamicObject>, Map<Object, DynamicObject>>> fillRowNewActions) {
        List<Long> ids = parseIds(config);
        if (ids.isEmpty()) {
            return;
        }
        tempNewIds.addAll(ids);
        fillRowNewActions.add((id2TempNew, id2Temp) -> {
            for (Long id : ids) {
                DynamicObject temp = id2TempNew.get(id);
                if (temp != null) {
                    DynamicObject row = effectTemp.addNew();
                    row.set(TEMP_NEW, temp);
                    row.set("group", temp.get("group"));
                    row.set("number", temp.getString("number"));
                }
            }
        });
    }

    /**
     * Reads the templates (bcm_invelimtemplate) of the ids collected in one query and runs the queued
     * actions with them: the "temp" actions with the templates by id, the "tempnew" ones with the
     * "tempnew" templates and all templates by id.
     */
    public static void queryDataAndDoFillRowAction(List<Long> tempIds, List<Consumer<Map<Object, DynamicObject>>> fillRowActions,
            List<Long> tempNewIds, List<BiConsumer<Map<Object, DynamicObject>, Map<Object, DynamicObject>>> fillRowNewActions) {
        Set<Long> all = new HashSet<>(tempIds);
        all.addAll(tempNewIds);
        Map<Object, DynamicObject> id2Temp = new HashMap<>(16);
        if (!all.isEmpty()) {
            for (DynamicObject temp : BusinessDataServiceHelper.load("bcm_invelimtemplate", "id,number,name,group",
                    new QFilter[]{new QFilter("id", "in", all)})) {
                id2Temp.put(temp.getLong("id"), temp);
            }
        }
        Map<Object, DynamicObject> id2TempNew = new HashMap<>(16);
        for (Long id : tempNewIds) {
            if (id2Temp.containsKey(id)) {
                id2TempNew.put(id, id2Temp.get(id));
            }
        }
        fillRowActions.forEach(action -> action.accept(id2Temp));
        fillRowNewActions.forEach(action -> action.accept(id2TempNew, id2Temp));
    }

    private static List<Long> parseIds(String config) {
        List<Long> ids = new ArrayList<>(4);
        if (config == null) {
            return ids;
        }
        for (String id : config.split(";")) {
            if (!id.trim().isEmpty() && id.trim().matches("\\d+")) {
                ids.add(Long.valueOf(id.trim()));
            }
        }
        return ids;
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
