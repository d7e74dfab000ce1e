package kd.fi.bcm.business.report.easyworkbench;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.easyworkbench.AuthorityScopeEnum;

/**
 * Work schemes of the easy workbench (bcm_report_workscheme): a named choice of model,
 * consolidation scheme, scenario, year, period and currency. A scheme is used by its creator, by
 * everybody, or by the holders of its permission class (scope); only enabled schemes (status "1")
 * are offered. The scheme a user last worked on is kept in the user's selection of the screen.
 */
public class WorkSchemeServiceHelper {

    public static final String ENTITY = "bcm_report_workscheme";

    private static final String ENABLE = "1";

    private static final String SCHEME_FIELDS = "id,dseq,name,model,model.id,model.number,cslscheme,cslscheme.id,cslscheme.number,"
            + "scenario,scenario.id,scenario.number,year,year.id,year.number,period,period.id,period.number,currency,currency.id,"
            + "status,scope,permclass,modifytime,creator";

    private WorkSchemeServiceHelper() {
    }

    /**
     * The enabled schemes the current user may use, in scheme order.
     */
    public static DynamicObjectCollection getWorkSchemes() {
        long userId = RequestContext.get().getCurrUserId();
        DynamicObjectCollection schemes = QueryServiceHelper.query(ENTITY, SCHEME_FIELDS,
                new QFilter[]{new QFilter("status", "=", ENABLE)}, "dseq");
        Map<Long, Set<Long>> permClassesByModel = new HashMap<>(4);
        schemes.removeIf(scheme -> !isVisible(scheme, userId, permClassesByModel));
        return schemes;
    }

    private static boolean isVisible(DynamicObject scheme, long userId, Map<Long, Set<Long>> permClassesByModel) {
        if (scheme.getLong("creator") == userId) {
            return true;
        }
        AuthorityScopeEnum scope = AuthorityScopeEnum.getEnumByValue(scheme.getString("scope"));
        if (scope == AuthorityScopeEnum.ALL) {
            return true;
        }
        if (scope != AuthorityScopeEnum.PERM_CLASS || scheme.getLong("permclass") == 0L) {
            return false;
        }
        long modelId = scheme.getLong("model.id");
        if (MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId))) {
            return true;
        }
        return permClassesByModel.computeIfAbsent(modelId, PermClassEntityHelper::getHasDataPermission)
                .contains(scheme.getLong("permclass"));
    }

    /**
     * The stored scheme, or null when there is none with that id.
     */
    public static DynamicObject getWorkSchemeById(long schemeId) {
        if (schemeId <= 0L || !QueryServiceHelper.exists(ENTITY, schemeId)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(schemeId, ENTITY);
    }

    /**
     * The organisations a scheme works on: the organisation members of its model, of its
     * consolidation scheme when it has one.
     */
    public static Set<Long> getOrgIds(long schemeId) {
        DynamicObject scheme = getWorkSchemeById(schemeId);
        if (scheme == null) {
            return Collections.emptySet();
        }
        QFilter filter = new QFilter("model", "=", scheme.getLong("model.id"));
        long cslSchemeId = scheme.getLong("cslscheme.id");
        if (cslSchemeId != 0L) {
            filter.and(new QFilter("cslscheme", "=", cslSchemeId).or(new QFilter("number", "=", "Entity")));
        }
        Set<Long> orgIds = new HashSet<>(16);
        for (DynamicObject org : QueryServiceHelper.query("bcm_entitymembertree", "id", new QFilter[]{filter})) {
            orgIds.add(org.getLong("id"));
        }
        return orgIds;
    }

    /**
     * The schemes the user created, in scheme order, for the scheme editor.
     */
    public static DynamicObjectCollection querySchemesByCreator(long userId) {
        return QueryServiceHelper.query(ENTITY, "id,dseq,name,model,cslscheme,scenario,year,period,currency,status,scope,permclass,modifytime",
                new QFilter[]{new QFilter("creator", "=", userId)}, "dseq");
    }

    /**
     * The first fault of the edited rows, or null when they may be saved: each row needs a name, a
     * model, a scenario, a year and a period, a row limited to a permission class needs the class,
     * and no two rows may share a name.
     */
    public static String validateSchemeData(List<SchemeRowData> rows) {
        Set<String> names = new HashSet<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            SchemeRowData row = rows.get(i);
            int line = i + 1;
            String name = row.getName() == null ? "" : row.getName().toString().trim();
            if (name.isEmpty()) {
                return String.format(ResManager.loadKDString("第%d行：方案名称不能为空。", "WorkSchemeServiceHelper_0", "fi-bcm-business"), line);
            }
            if (row.getModel() == null) {
                return String.format(ResManager.loadKDString("第%d行：请选择体系。", "WorkSchemeServiceHelper_1", "fi-bcm-business"), line);
            }
            if (row.getScenario() == null || row.getYear() == null || row.getPeriod() == null) {
                return String.format(ResManager.loadKDString("第%d行：请选择情景、财年和期间。", "WorkSchemeServiceHelper_2", "fi-bcm-business"), line);
            }
            if (AuthorityScopeEnum.PERM_CLASS == AuthorityScopeEnum.getEnumByValue(row.getScope() == null ? null : row.getScope().toString())
                    && row.getPermClass() == null) {
                return String.format(ResManager.loadKDString("第%d行：请选择权限类。", "WorkSchemeServiceHelper_3", "fi-bcm-business"), line);
            }
            if (!names.add(name)) {
                return String.format(ResManager.loadKDString("方案名称“%s”重复。", "WorkSchemeServiceHelper_4", "fi-bcm-business"), name);
            }
        }
        return null;
    }

    /**
     * Stores the user's schemes as edited: rows with an id update that scheme, the others are
     * added with the user as creator, the user's schemes no longer among the rows are deleted, and
     * the rows' order becomes the schemes' order.
     */
    public static void saveSchemes(long userId, List<SchemeRowData> rows) {
        Map<Long, DynamicObject> stored = new HashMap<>(16);
        for (DynamicObject scheme : BusinessDataServiceHelper.load(ENTITY, "id,dseq,name,model,cslscheme,scenario,year,period,currency,"
                + "status,scope,permclass,modifytime,creator,createtime", new QFilter[]{new QFilter("creator", "=", userId)})) {
            stored.put(scheme.getLong("id"), scheme);
        }
        List<DynamicObject> saves = new ArrayList<>(rows.size());
        Set<Long> kept = new HashSet<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            SchemeRowData row = rows.get(i);
            DynamicObject scheme = stored.get(row.getId());
            if (scheme == null) {
                scheme = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                scheme.set("creator", userId);
                scheme.set("createtime", TimeServiceHelper.now());
            } else {
                kept.add(row.getId());
            }
            scheme.set("dseq", i + 1);
            scheme.set("name", row.getName());
            scheme.set("model", row.getModel());
            scheme.set("cslscheme", row.getCslScheme());
            scheme.set("scenario", row.getScenario());
            scheme.set("year", row.getYear());
            scheme.set("period", row.getPeriod());
            scheme.set("currency", row.getCurrency());
            scheme.set("status", row.getStatus());
            scheme.set("scope", row.getScope());
            scheme.set("permclass", row.getPermClass());
            scheme.set("modifytime", TimeServiceHelper.now());
            saves.add(scheme);
        }
        Set<Object> removed = new HashSet<>(stored.keySet());
        removed.removeAll(kept);
        if (!removed.isEmpty()) {
            DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("id", "in", removed)});
        }
        if (!saves.isEmpty()) {
            SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
        }
    }

    /**
     * The scheme the current user last worked on in the screen, or null.
     */
    public static Long getSchemeIdFromUserMemory(ApplicationTypeEnum app, String formId) {
        UserSelectModel memory = UserSelectServiceHelper.getUserSelectByForm(String.valueOf(RequestContext.get().getCurrUserId()),
                UserSelectServiceHelper.getDefaultFileds(formId) + ",config", app, formId, 0L);
        if (memory == null || memory.getConfig() == null || memory.getConfig().get("schemeId") == null) {
            return null;
        }
        return Long.valueOf(memory.getConfig().get("schemeId").toString());
    }

    /**
     * Keeps the scheme (and its model) as the current user's last one in the screen.
     */
    public static void saveSchemeToUserMemory(ApplicationTypeEnum app, String formId, long schemeId, long modelId) {
        String userId = String.valueOf(RequestContext.get().getCurrUserId());
        UserSelectModel memory = UserSelectServiceHelper.getUserSelectByForm(userId,
                UserSelectServiceHelper.getDefaultFileds(formId) + ",config", app, formId, 0L);
        Map<String, Object> config = new HashMap<>(4);
        if (memory != null && memory.getConfig() != null) {
            config.putAll(memory.getConfig());
        }
        config.put("schemeId", schemeId);
        UserSelectModel usm = new UserSelectModel();
        usm.setOnlyModel(false);
        usm.setApplication(app);
        usm.setModifier(userId);
        usm.setFormid(formId);
        usm.setModel(String.valueOf(modelId));
        usm.setConfig(config);
        UserSelectServiceHelper.saveUserSelect(usm);
    }

    /**
     * One edited row of the scheme editor.
     */
    public static class SchemeRowData {

        private final long id;
        private final Object name;
        private final DynamicObject model;
        private final DynamicObject cslScheme;
        private final DynamicObject scenario;
        private final DynamicObject year;
        private final DynamicObject period;
        private final DynamicObject currency;
        private final Object status;
        private final Object scope;
        private final DynamicObject permClass;

        public SchemeRowData(long id, Object name, DynamicObject model, DynamicObject cslScheme, DynamicObject scenario,
                             DynamicObject year, DynamicObject period, DynamicObject currency, Object status, Object scope,
                             DynamicObject permClass) {
            this.id = id;
            this.name = name;
            this.model = model;
            this.cslScheme = cslScheme;
            this.scenario = scenario;
            this.year = year;
            this.period = period;
            this.currency = currency;
            this.status = status;
            this.scope = scope;
            this.permClass = permClass;
        }

        public long getId() {
            return id;
        }

        public Object getName() {
            return name;
        }

        public DynamicObject getModel() {
            return model;
        }

        public DynamicObject getCslScheme() {
            return cslScheme;
        }

        public DynamicObject getScenario() {
            return scenario;
        }

        public DynamicObject getYear() {
            return year;
        }

        public DynamicObject getPeriod() {
            return period;
        }

        public DynamicObject getCurrency() {
            return currency;
        }

        public Object getStatus() {
            return status;
        }

        public Object getScope() {
            return scope;
        }

        public DynamicObject getPermClass() {
            return permClass;
        }
    }
}
