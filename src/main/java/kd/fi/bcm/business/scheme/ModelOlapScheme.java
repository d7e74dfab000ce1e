/*
 * Holds one copy or clear job of a model's cube data and converts it to and from a
 * bcm_modelolap_record row. The constructor seeds the three side keys. The record constructor
 * rebuilds each side's DimensionScope objects from the schemedetail JSON through a SchemeContext.
 * toDy writes them back in the same nesting: side, then dimension number, then member id to scope.
 * The rundetails text comes from toString over resolveParams, which callers fill through
 * setResolveParams or getResolveParams before calling toDy.
 */
package kd.fi.bcm.business.scheme;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A copy or clear of cube data of a model (bcm_modelolap_record): the member scopes chosen per
 * dimension for the source ("0"), the target ("1") and the data to clear ("2"), and the members
 * they resolve to. schemedetail keeps the choice (member id to scope per side and dimension
 * number), rundetails the resolved members as shown to the user.
 */
public class ModelOlapScheme implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long model;
    private String number;
    private String storagetype;
    private String status;
    private String remark;
    /**
     * Side key to dimension to chosen scope; the inner maps are LinkedHashMaps, so toDy writes
     * dimensions in the order they were added or read.
     */
    private final Map<String, Map<Dimension, DimensionScope>> schemeDetails = new HashMap<>(4);
    /**
     * Key to resolved member numbers; only toString reads it, so it must be filled before toDy for
     * rundetails to show anything.
     */
    private Map<String, Set<String>> resolveParams = new HashMap<>(16);

    public ModelOlapScheme(long model) {
        this.model = model;
        // All three sides exist from the start, so callers can fetch a side without a null check,
        // and toDy writes every side, an empty one as {}.
        schemeDetails.put("0", new LinkedHashMap<>(16));
        schemeDetails.put("1", new LinkedHashMap<>(16));
        schemeDetails.put("2", new LinkedHashMap<>(16));
    }

    /**
     * From a stored record.
     */
    public ModelOlapScheme(long model, DynamicObject record) {
        this(model);
        this.number = record.getString("number");
        this.storagetype = record.getString("storagetype");
        this.status = record.getString("status");
        this.remark = record.getString("remark");
        String detail = record.getString("schemedetail");
        // A missing or empty schemedetail leaves the three empty sides set up by this(model).
        if (detail == null || detail.isEmpty()) {
            return;
        }
        SchemeContext context = new SchemeContext(model);
        JSONObject json = JSON.parseObject(detail);
        for (String side : json.keySet()) {
            JSONObject dims = json.getJSONObject(side);
            // Sides already seeded are reused; any other side key in the JSON gets a new map
            // instead of being dropped.
            Map<Dimension, DimensionScope> sideMap = schemeDetails.computeIfAbsent(side, k -> new LinkedHashMap<>(16));
            for (String dimNumber : dims.keySet()) {
                Dimension dim = context.getDimensionByNumber(dimNumber);
                // A dimension number that the model's dimensions don't include is skipped, so its
                // members are not kept by the next toDy.
                if (dim == null) {
                    continue;
                }
                DimensionScope scope = new DimensionScope(String.valueOf(model), dim);
                JSONObject members = dims.getJSONObject(dimNumber);
                // Each entry is member id to scope, so {"1001":2} gives addDimeMemRange(1001, 2);
                // toString on the value accepts either a JSON number or a string, and a
                // non-numeric id or scope throws NumberFormatException.
                members.forEach((id, range) -> scope.addDimeMemRange(Long.parseLong(id), Integer.parseInt(range.toString())));
                sideMap.put(dim, scope);
            }
        }
    }

    public long getModel() {
        return model;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setStoragetype(String storagetype) {
        this.storagetype = storagetype;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Map<String, Map<Dimension, DimensionScope>> getSchemeDetails() {
        return schemeDetails;
    }

    public Map<String, Set<String>> getResolveParams() {
        return resolveParams;
    }

    public void setResolveParams(Map<String, Set<String>> resolveParams) {
        this.resolveParams = resolveParams;
    }

    public DynamicObject toDy() {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("bcm_modelolap_record");
        record.set("model", model);
        record.set("number", number);
        record.set("storagetype", storagetype);
        record.set("status", status);
        record.set("remark", remark);
        // toString is taken here, so rundetails shows resolveParams as it stands at the moment of
        // this call.
        record.set("rundetails", toString());
        // Mirrors the JSON read by the record constructor: member 1001 with scope 2 in dimension X
        // on side 0 becomes {"0":{"X":{"1001":2}}}, so a saved record reads back into the same
        // scopes.
        Map<String, Map<String, Map<String, Integer>>> detail = new LinkedHashMap<>(4);
        schemeDetails.forEach((side, dims) -> {
            Map<String, Map<String, Integer>> dimMap = new LinkedHashMap<>(16);
            dims.forEach((dim, scope) -> {
                Map<String, Integer> members = new LinkedHashMap<>(8);
                scope.getdimMembers().forEach(item -> members.put(item.get("id"), Integer.valueOf(item.get("scope"))));
                dimMap.put(dim.getNumber(), members);
            });
            detail.put(side, dimMap);
        });
        record.set("schemedetail", JSON.toJSONString(detail));
        return record;
    }

    /**
     * The resolved members, one "key: members" line per chosen dimension.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Copying into a TreeMap sorts the keys, so the text does not depend on HashMap order; a
        // null key would make the copy throw NullPointerException.
        new TreeMap<>(resolveParams).forEach((key, members) -> sb.append(key).append(": ").append(String.join(",", members)).append('\n'));
        return sb.toString();
    }
}
