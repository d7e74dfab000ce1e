package kd.fi.bcm.business.invest.componet;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;

/**
 * The org F7s (bcm_entitymembertree) of a page: the filters chosen are added to each of the fields'
 * F7 list when it opens, worked out then from the page's values.
 */
public class OrgF7Com {

    private final IFormView view;

    private final List<String> fieldKeys;

    private final List<Supplier<QFilter>> filters = new ArrayList<>(4);

    public OrgF7Com(IFormView view, List<String> fieldKeys) {
        this.view = view;
        this.fieldKeys = fieldKeys;
    }

    /** Orgs of the model chosen in the page's model field. */
    public OrgF7Com addModelFilter(String modelKey) {
        filters.add(() -> new QFilter("model", "=", modelId(modelKey)));
        return this;
    }

    /** Orgs the user has permission on (every org for a model administrator). */
    public OrgF7Com addPermFilter(String modelKey) {
        filters.add(() -> {
            long modelId = modelId(modelKey);
            PermissionService perm = PermissionServiceImpl.getInstance(modelId);
            return perm.isAdmin() ? null : perm.getReadOrWritePermFilter(MemberReader.getDimensionIdByNum(modelId, "Entity"),
                    "bcm_entitymembertree", "id");
        });
        return this;
    }

    /** Leaves out the exchange-rate orgs. */
    public OrgF7Com addExchangeRateFilter() {
        filters.add(() -> new QFilter("isexchangerate", "!=", "1"));
        return this;
    }

    /** Independent legal entities only: leaf orgs, or others marked isindependentorg; the root "Entity" left out. */
    public OrgF7Com addIndependentFilter() {
        filters.add(() -> new QFilter("isleaf", "=", "1")
                .or(new QFilter("isleaf", "!=", "1").and(new QFilter("isindependentorg", "=", "1")))
                .and(new QFilter("number", "!=", "Entity")));
        return this;
    }

    /** Hands the filters to the fields' F7s. */
    public void registerFilters() {
        for (String key : fieldKeys) {
            BasedataEdit edit = view.getControl(key);
            if (edit == null) {
                continue;
            }
            edit.addBeforeF7SelectListener(event -> filters.forEach(filter -> {
                QFilter one = filter.get();
                if (one != null) {
                    event.addCustomQFilter(one);
                }
            }));
        }
    }

    private long modelId(String modelKey) {
        Object model = view.getModel().getValue(modelKey);
        return model instanceof DynamicObject ? ((DynamicObject) model).getLong("id") : LongUtil.toLong(model);
    }
}
