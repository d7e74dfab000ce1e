// The business-status (cell lock) query of a model: fixed and cross dimensions, a member list per data cell, the
// report and template, the status kinds asked for in order, and the key packer of the result map.
package kd.fi.bcm.business.bizstatus.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Mutable query filled step by step: when no cross dimensions are set, NoPermAccess derives them
 * and appends one member list per data cell, so every inner list of crossMembers lines up by
 * position with crossDimensions.
 */
public class QueryStatusCommandInfo {

    private final String modelNumber;
    private final Map<String, String> fixDimension = new LinkedHashMap<>(8);
    /**
     * Each value is a two-element array, the member id then its number; its keys are the
     * dimensions NoPermAccess leaves out of the cross dimensions.
     */
    private final Map<String, Object[]> commonDims = new LinkedHashMap<>(8);
    private List<String> crossDimensions = new ArrayList<>(8);
    /**
     * Only ever appended to, so building the cross members twice on one instance doubles them.
     */
    private final List<List<String>> crossMembers = new ArrayList<>(16);
    private final List<Integer> bizStatusQueryTypes = new ArrayList<>(16);
    private final Map<String, Object> params = new HashMap<>(8);
    /**
     * Turns a cell's dimension-to-member map into the key of the status result map; null until
     * set.
     */
    private Function<Map<String, String>, String> keyPacker;
    private Long reportId;
    private Long templateId;
    private String querySourcePage;
    private boolean withCwp;
    private boolean bizGroupInMerge;

    public QueryStatusCommandInfo(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void addFixDimension(String dim, String member) {
        fixDimension.put(dim, member);
    }

    public Map<String, String> getFixDimension() {
        return fixDimension;
    }

    /**
     * Putting a dimension again replaces its pair, and the map keeps the order of first insertion.
     */
    public void addCommonDims(String dim, Long id, String number) {
        commonDims.put(dim, new Object[] {id, number});
    }

    public Map<String, Object[]> getCommonDims() {
        return commonDims;
    }

    /**
     * Keeps the given list itself; null is allowed and reads as no cross dimensions.
     */
    public void setCrossDimensions(List<String> crossDimensions) {
        this.crossDimensions = crossDimensions;
    }

    public List<String> getCrossDimensions() {
        return crossDimensions;
    }

    public boolean hasCrossDims() {
        return crossDimensions != null && !crossDimensions.isEmpty();
    }

    public void addCrossMembers(List<String> members) {
        crossMembers.add(members);
    }

    public List<List<String>> getCrossMembers() {
        return crossMembers;
    }

    /**
     * Copies the elements into the field's own list, so the list held by the field never changes
     * identity; a null argument fails in addAll with a NullPointerException.
     */
    public void setBizStatusQueryTypes(List<Integer> types) {
        bizStatusQueryTypes.clear();
        bizStatusQueryTypes.addAll(types);
    }

    public List<Integer> getBizStatusQueryTypes() {
        return bizStatusQueryTypes;
    }

    public void setKeyPacker(Function<Map<String, String>, String> keyPacker) {
        this.keyPacker = keyPacker;
    }

    public Function<Map<String, String>, String> getKeyPacker() {
        return keyPacker;
    }

    /**
     * Free-form parameters; get returns null for a key never put.
     */
    public void put(String key, Object value) {
        params.put(key, value);
    }

    public Object get(String key) {
        return params.get(key);
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getQuerySourcePage() {
        return querySourcePage;
    }

    public void setQuerySourcePage(String querySourcePage) {
        this.querySourcePage = querySourcePage;
    }

    public boolean isWithCwp() {
        return withCwp;
    }

    public void setWithCwp(boolean withCwp) {
        this.withCwp = withCwp;
    }

    public boolean isBizGroupInMerge() {
        return bizGroupInMerge;
    }

    public void setBizGroupInMerge(boolean bizGroupInMerge) {
        this.bizGroupInMerge = bizGroupInMerge;
    }
}
