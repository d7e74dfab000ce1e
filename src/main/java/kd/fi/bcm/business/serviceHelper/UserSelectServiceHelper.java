/*
 * Keeps each user's last dimension selections in bcm_userselect and turns rows into
 * UserSelectModel objects. Every read and the save build their condition with filter, which
 * matches a user, an optional application and either one screen or the shared row (empty or null
 * formid), optionally within one model. toModel maps a row to a model through idOf, which treats 0
 * as no selection. saveUserSelect loads the row for the same user, application and screen or
 * creates it, so repeated saves update one row; setEntity and getEntity work on all rows of a user
 * and model, whatever the screen.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * Stores and reads the users' last selections (bcm_userselect): one row per user (modifier),
 * application and screen (formid; empty for the selection shared by all screens).
 */
public class UserSelectServiceHelper {

    private static final String ENTITY = "bcm_userselect";

    /**
     * saveUserSelect loads an existing row with these fields plus config, so each field it sets is
     * in this list.
     */
    private static final String DEFAULT_FIELDS = "issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,"
            + "scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel";

    private UserSelectServiceHelper() {
    }

    /**
     * Gives the same list for every screen; formId is not read.
     */
    public static String getDefaultFileds(String formId) {
        return DEFAULT_FIELDS;
    }

    /**
     * The shared selection (empty or null formid) of the user and application, or null when none
     * is kept.
     */
    public static UserSelectModel getUserSelect(String userId, String selectFields, ApplicationTypeEnum application) {
        return toModel(getUserSelectDynamicObject(userId, selectFields, application));
    }

    /**
     * The selection kept for the screen, else the shared one.
     */
    public static UserSelectModel getUserSelectByForm(String userId, String selectFields, ApplicationTypeEnum application,
                                                      String formId) {
        // At most two queries: the screen's own row first, then the shared row when the screen has
        // none; null only when neither exists.
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, selectFields, filter(userId, application, formId, null));
        return toModel(row != null ? row : getUserSelectDynamicObject(userId, selectFields, application));
    }

    /**
     * The selection kept for the screen itself (no shared fallback); with a scheme id above 0 only
     * when it was kept for that scheme (the schemeId of its config), else null.
     */
    public static UserSelectModel getUserSelectByForm(String userId, String selectFields, ApplicationTypeEnum application,
                                                      String formId, long schemeId) {
        UserSelectModel model = toModel(QueryServiceHelper.queryOne(ENTITY, selectFields, filter(userId, application, formId, null)));
        if (model == null || schemeId <= 0L) {
            return model;
        }
        // The kept value is compared as text, so a config holding 12 or "12" matches schemeId 12,
        // while a config without schemeId, or with 7, gives null.
        Object kept = model.getConfig() == null ? null : model.getConfig().get("schemeId");
        return kept != null && String.valueOf(schemeId).equals(kept.toString()) ? model : null;
    }

    /**
     * The shared selection with the data-model choice (dmmodel) as its model.
     */
    public static UserSelectModel getDmUserSelectByForm(String userId, String selectFields, ApplicationTypeEnum application) {
        DynamicObject row = getUserSelectDynamicObject(userId, selectFields, application);
        UserSelectModel model = toModel(row);
        // toModel already set the model from the model field; it is replaced only by a non-zero
        // dmmodel. row is not null here because toModel returns null only for a null row.
        if (model != null && row.getLong("dmmodel") != 0L) {
            model.setModel(row.getString("dmmodel"));
        }
        return model;
    }

    /**
     * Shared row only: formid empty or null, any model.
     */
    public static DynamicObject getUserSelectDynamicObject(String userId, String selectFields, ApplicationTypeEnum application) {
        return QueryServiceHelper.queryOne(ENTITY, selectFields, filter(userId, application, "", null));
    }

    public static DynamicObject getUserSelectDynamicObject(String modelId, String userId, String selectFields,
                                                           ApplicationTypeEnum application) {
        // Same as the overload above but limited to the model; a null modelId would match any
        // model.
        return QueryServiceHelper.queryOne(ENTITY, selectFields, filter(userId, application, "", modelId));
    }

    /**
     * Saves a selection: with onlyModel just the model, else every member it carries. A scenario
     * that limits its periods (SPConfig) drops a stored period outside them.
     */
    public static void saveUserSelect(UserSelectModel model) {
        // A null formid is stored as empty so the row is found again by the shared-selection
        // filter.
        String formId = model.getFormid() == null ? "" : model.getFormid();
        // Same filter as the reads, so a save updates the row those reads return instead of adding
        // a second one.
        DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY, DEFAULT_FIELDS + ",config",
                filter(model.getModifier(), model.getApplication(), formId, null));
        if (row == null) {
            // Key fields are written only on a new row; modifier must parse as a long.
            row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("modifier", Long.parseLong(model.getModifier()));
            row.set("application", model.getApplication() == null ? null : model.getApplication().getAppnum());
            row.set("formid", formId);
        }
        // setId skips null or empty ids, so a blank member keeps the value the row already stored
        // rather than clearing it.
        setId(row, "model", model.getModel());
        row.set("onlymodel", model.isOnlyModel());
        // With onlyModel only model and dmmodel are written; the other stored members stay as they
        // were.
        if (!model.isOnlyModel()) {
            setId(row, "dmmodel", model.getDmmodel());
            setId(row, "scenario", model.getScene());
            setId(row, "year", model.getYear());
            setId(row, "period", model.getPeriod());
            setId(row, "entity", model.getOrg());
            setId(row, "currency", model.getCurrency());
            setId(row, "cslscheme", model.getCslScheme());
            row.set("issummury", model.isSummury());
            // A null config leaves the stored config unchanged.
            if (model.getConfig() != null) {
                row.set("config", SerializationUtils.toJsonString(model.getConfig()));
            }
            // Runs after period was set, so it checks the new period or, when none was given, the
            // stored one. Example: scene periods [101, 102] and period 103 clear the period, 102
            // stays; a missing scene row gives an empty list and clears any period.
            if (model.isSPConfig() && model.getScene() != null && row.getLong("period") != 0L) {
                DynamicObject scene = QueryServiceHelper.queryOne("bcm_scenemembertree", "number",
                        new QFilter[]{new QFilter("id", "=", Long.parseLong(model.getScene()))});
                List<Long> periods = scene == null ? Collections.emptyList() : ScenePeriodServiceHelper.getScenePeriodByModel(
                        Long.parseLong(model.getModel()), Collections.singletonList(scene.getString("number")))
                        .getOrDefault(scene.getString("number"), Collections.emptyList());
                if (!periods.contains(row.getLong("period"))) {
                    row.set("period", null);
                }
            }
        } else {
            setId(row, "dmmodel", model.getDmmodel());
        }
        // The modify date is refreshed on every save.
        row.set("modifydate", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /**
     * Keeps org as the user's last org on the selections of the model.
     */
    public static void setEntity(long userId, long modelId, Object org) {
        // A null org is passed on as null, which setId ignores, so the entity fields stay as they
        // are.
        setEntity(userId, modelId, org == null ? null : org.toString());
    }

    public static void setEntity(long userId, long modelId, String org) {
        // Every row of the user and model, of any application and screen, gets the org; save runs
        // only when a row exists.
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, "id,entity", new QFilter[]{
                new QFilter("modifier", "=", userId), new QFilter("model", "=", modelId)});
        for (DynamicObject row : rows) {
            setId(row, "entity", org);
        }
        if (rows.length > 0) {
            SaveServiceHelper.save(rows);
        }
    }

    /**
     * The org (id) the user last chose in the model, null if none.
     */
    public static Object getEntity(long userId, long modelId) {
        // Any row of the user and model with an org set; when several match, which one comes back
        // is up to the query.
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "entity", new QFilter[]{
                new QFilter("modifier", "=", userId), new QFilter("model", "=", modelId), new QFilter("entity", "!=", 0L)});
        return row == null ? null : row.getString("entity");
    }

    private static void setId(DynamicObject row, String field, String id) {
        // A null or empty id leaves the field unchanged; a non-numeric id throws
        // NumberFormatException.
        if (id != null && !id.isEmpty()) {
            row.set(field, Long.parseLong(id));
        }
    }

    /**
     * userId must be numeric. A null application matches every application; an empty or null
     * formId matches rows whose formid is empty or null; a null modelId matches every model.
     */
    private static QFilter[] filter(String userId, ApplicationTypeEnum application, String formId, String modelId) {
        QFilter filter = new QFilter("modifier", "=", Long.parseLong(userId));
        if (application != null) {
            filter.and(new QFilter("application", "=", application.getAppnum()));
        }
        if (formId == null || formId.isEmpty()) {
            filter.and(new QFilter("formid", "=", "").or(new QFilter("formid", "is null", null)));
        } else {
            filter.and(new QFilter("formid", "=", formId));
        }
        if (modelId != null) {
            filter.and(new QFilter("model", "=", Long.parseLong(modelId)));
        }
        return new QFilter[]{filter};
    }

    /**
     * Each field is read only when the row holds it (containsProperty), so a query with fewer
     * selectFields gives a model whose other members are null or false.
     */
    private static UserSelectModel toModel(DynamicObject row) {
        if (row == null) {
            return null;
        }
        UserSelectModel model = new UserSelectModel();
        model.setModel(idOf(row, "model"));
        model.setScene(idOf(row, "scenario"));
        model.setYear(idOf(row, "year"));
        model.setPeriod(idOf(row, "period"));
        model.setOrg(idOf(row, "entity"));
        model.setCurrency(idOf(row, "currency"));
        model.setCslScheme(idOf(row, "cslscheme"));
        model.setDmmodel(idOf(row, "dmmodel"));
        model.setModifier(idOf(row, "modifier"));
        model.setFormid(row.containsProperty("formid") ? row.getString("formid") : null);
        model.setApplication(row.containsProperty("application") ? ApplicationTypeEnum.getEnumByNumber(row.getString("application")) : null);
        model.setOnlyModel(row.containsProperty("onlymodel") && row.getBoolean("onlymodel"));
        model.setIsSummury(row.containsProperty("issummury") && row.getBoolean("issummury"));
        // Config is parsed from JSON only when the text is non-empty; otherwise it stays null,
        // which the scheme check in getUserSelectByForm treats as no match.
        if (row.containsProperty("config") && row.getString("config") != null && !row.getString("config").isEmpty()) {
            model.setConfig(SerializationUtils.fromJsonString(row.getString("config"), Map.class));
        }
        return model;
    }

    /**
     * Reference fields come back as a DynamicObject and are read by their id, plain fields as a
     * number; an id of 0 becomes null, so a model never holds "0".
     */
    private static String idOf(DynamicObject row, String field) {
        if (!row.containsProperty(field) || row.get(field) == null) {
            return null;
        }
        Object value = row.get(field);
        long id = value instanceof DynamicObject ? ((DynamicObject) value).getLong("id") : row.getLong(field);
        return id == 0L ? null : String.valueOf(id);
    }
}
