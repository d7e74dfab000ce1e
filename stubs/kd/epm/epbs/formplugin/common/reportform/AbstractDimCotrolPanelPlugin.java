// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.formplugin.common.reportform;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.epm.epbs.business.page.model.TextEditElement;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.cache.model.Dimension;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

/**
 * A panel of one member-picker field per dimension; the picked members of a dimension are kept in
 * the page cache under the dimension number as a JSON array of {id, number, name, scope}.
 */
public abstract class AbstractDimCotrolPanelPlugin extends AbstractBaseFormPlugin {
    protected abstract List<Dimension> getDimensionList();

    protected Set<String> getSingleDims() {
        return new HashSet<>();
    }

    protected TextEditElement createElement(String number, String name, String entitynumber) {
        return new TextEditElement(name, number, entitynumber);
    }

    protected JSONArray getMemberJSONDataCache(String dimNumber) {
        String cached = getPageCache().get(dimNumber);
        return cached == null ? new JSONArray() : JSON.parseArray(cached);
    }

    protected Object getdimMembers(Dimension dim) {
        return getMemberJSONDataCache(dim.getNumber());
    }

    protected Object formatControlValue(Dimension dim, Object v) {
        return v == null ? "" : v.toString();
    }

    protected void openF7(String f7Key, String dimNumber) {
    }

    /** The picked members of every dimension, as numbers: data {"dimsvalue": {dim: numbers}}. */
    protected EpbsOperationResult queryValidateAndResolve(IContext context) {
        Map<String, Set<String>> values = new LinkedHashMap<>();
        for (Dimension dim : getDimensionList()) {
            Object v = getdimMembers(dim);
            Set<String> numbers = new HashSet<>();
            if (v instanceof Set) {
                for (Object o : (Set<?>) v) {
                    numbers.add(String.valueOf(o));
                }
            } else if (v instanceof JSONArray) {
                for (Object o : (JSONArray) v) {
                    if (o instanceof JSONObject && ((JSONObject) o).getString("number") != null) {
                        numbers.add(((JSONObject) o).getString("number"));
                    }
                }
            }
            values.put(dim.getNumber(), numbers);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("dimsvalue", values);
        EpbsOperationResult result = new EpbsOperationResult();
        result.setData(data);
        return result;
    }
}
