package kd.fi.bcm.formplugin.model;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.ModelOlapScheme;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * Base of the page that copies or clears cube data of a model. Each dimension has member-range fields
 * "from_&lt;dim&gt;" and "to_&lt;dim&gt;" (copy) or "clear_&lt;dim&gt;" (clear); the ranges chosen are kept in a
 * {@link ModelOlapScheme} (sides "0" source, "1" target, "2" clear) cached in the page.
 */
public abstract class AbstractModelOlapOperation extends AbstractBaseFormPlugin {

    private static final String CACHE_SCHEME = "modelOlapScheme";
    private static final String[][] SIDES = {{"from_", "0"}, {"to_", "1"}, {"clear_", "2"}};

    protected ModelOlapScheme modelOlapScheme;

    /** The numbers of the model's dimensions, each needing its ranges. */
    protected List<String> dims = new ArrayList<>(16);

    @Override
    public void initialize() {
        super.initialize();
        dims = new ArrayList<>(16);
        if (getModelId() != 0L) {
            getSchemeContext().getDimensions().forEach(d -> dims.add(d.getNumber()));
        }
    }

    /** The page's buttons, whose clicks the page handles. */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn_copy", "btn_clear", "btn_save", "btn_change", "btn_reset", "btn_ok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        modelOlapScheme = new ModelOlapScheme(getModelId());
        cacheModelOlapScheme();
    }

    /**
     * Whether the page copies (custom parameter operationStatus true) rather than clears.
     */
    protected boolean isCopy() {
        return Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam("operationStatus"));
    }

    protected ModelOlapScheme getModelOlapScheme() {
        if (modelOlapScheme == null) {
            String cached = getPageCache().get(CACHE_SCHEME);
            modelOlapScheme = cached == null ? new ModelOlapScheme(getModelId()) : SerializationUtils.deSerializeFromBase64(cached);
        }
        return modelOlapScheme;
    }

    protected void cacheModelOlapScheme() {
        getPageCache().put(CACHE_SCHEME, SerializationUtils.serializeToBase64(getModelOlapScheme()));
    }

    /** The scheme as this request left it stays in the page cache: the plugin lasts one request. */
    @Override
    public void destory() {
        if (modelOlapScheme != null) {
            cacheModelOlapScheme();
        }
        super.destory();
    }

    protected Map<String, Map<Dimension, DimensionScope>> getSchemeDetails() {
        return getModelOlapScheme().getSchemeDetails();
    }

    protected SchemeContext getSchemeContext() {
        return SchemeContext.getInstanceThreadCahce(getModelId());
    }

    /**
     * The range chosen in a field ("from_account", ...), null when none.
     */
    protected DimensionScope getDimensionRange(String key) {
        Dimension dim = getDimensionByKey(key);
        return dim == null ? null : getSchemeDetails().get(getSide(key)).get(dim);
    }

    /**
     * Puts the range into a field (by member names) and into the scheme; null clears both.
     */
    protected void setDimensionRange(String key, DimensionScope scope) {
        setDimensionRange(key, scope, true);
    }

    /**
     * As {@link #setDimensionRange(String, DimensionScope)}; without isSetScheme the range is shown only (a
     * source's range mirrored on the target), the scheme keeping it on the source side alone.
     */
    protected void setDimensionRange(String key, DimensionScope scope, boolean isSetScheme) {
        putRange(key, scope, isSetScheme, scope == null ? null : scope.toString());
    }

    /**
     * As {@link #setDimensionRange(String, DimensionScope)}, the field showing the member numbers.
     */
    protected void setDimensionRangeContainNumber(String key, DimensionScope scope) {
        putRange(key, scope, true, scope == null ? null : scope.getNumberString());
    }

    /**
     * Empties every range field and starts a new scheme.
     */
    protected void resetForm() {
        getModel().beginInit();
        for (String dim : dims) {
            for (String[] side : SIDES) {
                String key = side[0] + dim.toLowerCase(Locale.ENGLISH);
                if (getModel().getDataEntityType().getProperties().containsKey(key)) {
                    getModel().setValue(key, null);
                    getView().setEnable(Boolean.TRUE, key);
                }
            }
        }
        getModel().endInit();
        getView().updateView();
        modelOlapScheme = new ModelOlapScheme(getModelId());
        cacheModelOlapScheme();
    }

    /**
     * Fills the clear fields with the ranges the opener passed (custom parameter paramData:
     * dimension number to member id and range).
     */
    protected void initPassValue() {
        Map<String, Map<Object, Object>> paramData = getView().getFormShowParameter().getCustomParam("paramData");
        if (paramData == null) {
            return;
        }
        paramData.forEach((dimNumber, members) -> {
            Dimension dim = getSchemeContext().getDimensionByNumber(dimNumber);
            if (dim == null || members == null) {
                return;
            }
            DimensionScope scope = new DimensionScope(String.valueOf(getModelId()), dim);
            members.forEach((id, range) -> scope.addDimeMemRange(Long.parseLong(String.valueOf(id)), Integer.parseInt(String.valueOf(range))));
            setDimensionRangeContainNumber("clear_" + dimNumber.toLowerCase(Locale.ENGLISH), scope);
        });
        cacheModelOlapScheme();
    }

    private void putRange(String key, DimensionScope scope, boolean keep, String text) {
        Dimension dim = getDimensionByKey(key);
        if (dim != null && keep) {
            Map<Dimension, DimensionScope> side = getSchemeDetails().get(getSide(key));
            if (scope == null || scope.isEmpty()) {
                side.remove(dim);
            } else {
                side.put(dim, scope);
            }
        }
        getModel().setValue(key, text);
    }

    private static String getSide(String key) {
        for (String[] side : SIDES) {
            if (key.startsWith(side[0])) {
                return side[1];
            }
        }
        return null;
    }

    private Dimension getDimensionByKey(String key) {
        String dimNumber = key.substring(key.indexOf('_') + 1);
        for (Dimension dim : getSchemeContext().getDimensions()) {
            if (dim.getNumber().equalsIgnoreCase(dimNumber)) {
                return dim;
            }
        }
        return null;
    }
}
