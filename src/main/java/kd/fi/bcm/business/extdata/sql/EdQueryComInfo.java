/*
 * Collects the settings of a query on one extends model. Member filters per dimension, selected
 * columns, a custom filter and the org options are all set through setters and default to null,
 * false or 0. The derived values are computed on every call: the model id is found through
 * MemberReader, and the group type and the storage column maps are found through it. Nothing is
 * cached in the object.
 */
package kd.fi.bcm.business.extdata.sql;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.ExtFieldMappedService;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * A query of the extended data of one extends model: member filters per dimension, a filter on the stored
 * columns, and the dimensions and extended fields to read.
 */
public class EdQueryComInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String modelNum;
    private final String extGroup;
    private final String extModel;
    /**
     * Keeps filters in the order they are added.
     */
    private Map<String, String[]> dimFilter = new LinkedHashMap<>(16);
    private String[] dimselects;
    private String[] extselects;
    private QFilter customFilter;
    private long mainOrgId;
    private String parentOrg;
    private boolean multiOrg;
    private Map<String, List<Long>> mulOrgNumMap;
    private boolean needSum;
    private boolean dataUseInQuery;

    /** modelNum: the model's show number (or number); extGroup and extModel: numbers. */
    public EdQueryComInfo(String modelNum, String extGroup, String extModel) {
        this.modelNum = modelNum;
        this.extGroup = extGroup;
        this.extModel = extModel;
    }

    public String getModelNum() {
        return modelNum;
    }

    public String getExtGroup() {
        return extGroup;
    }

    public String getExtModel() {
        return extModel;
    }

    public long getModelId() {
        // The model number is first looked up as a show number, and only when that gives 0 is it
        // looked up as a plain number.
        long id = MemberReader.findModelIdByShowNum(modelNum);
        return id != 0L ? id : MemberReader.findModelIdByNum(modelNum);
    }

    /** The group type of the extends group (ExtendDimGroupType). */
    public String getGrouptype() {
        // Resolves the model id again on each call before reading the group type.
        return ExtDataServiceHelper.getGroupType(getModelId(), extGroup);
    }

    public void addDimFilter(String dim, String[] members) {
        // A second filter for the same dimension replaces the earlier members.
        dimFilter.put(dim, members);
    }

    public Map<String, String[]> getDimFilter() {
        return dimFilter;
    }

    public void setDimFilter(Map<String, String[]> dimFilter) {
        // Replaces the whole map, including filters already added.
        this.dimFilter = dimFilter;
    }

    public String[] getDimselects() {
        return dimselects;
    }

    public void setDimselects(String[] dimselects) {
        this.dimselects = dimselects;
    }

    public String[] getExtselects() {
        return extselects;
    }

    public void setExtselects(String[] extselects) {
        this.extselects = extselects;
    }

    public QFilter getCustomFilter() {
        return customFilter;
    }

    public void setCustomFilter(QFilter customFilter) {
        this.customFilter = customFilter;
    }

    public long getMainOrgId() {
        return mainOrgId;
    }

    public void setMainOrgId(long mainOrgId) {
        this.mainOrgId = mainOrgId;
    }

    public String getParentOrg() {
        return parentOrg;
    }

    public void setParentOrg(String parentOrg) {
        this.parentOrg = parentOrg;
    }

    public boolean isMultiOrg() {
        return multiOrg;
    }

    public void setMultiOrg(boolean multiOrg) {
        this.multiOrg = multiOrg;
    }

    public Map<String, List<Long>> getMulOrgNumMap() {
        return mulOrgNumMap;
    }

    public void setMulOrgNumMap(Map<String, List<Long>> mulOrgNumMap) {
        this.mulOrgNumMap = mulOrgNumMap;
    }

    public boolean isNeedSum() {
        return needSum;
    }

    public void setNeedSum(boolean needSum) {
        this.needSum = needSum;
    }

    public boolean isDataUseInQuery() {
        return dataUseInQuery;
    }

    public void setDataUseInQuery(boolean dataUseInQuery) {
        this.dataUseInQuery = dataUseInQuery;
    }

    /** Extended field number to its storage column. */
    public Map<String, String> getFieldMappedForCols(String[] cols) {
        // Only numbers that are extended fields of the model with a non-empty fieldmapped appear
        // in the result; the rest are left out.
        return new ExtFieldMappedService(getModelId(), extGroup).getColsFieldMapped(cols);
    }

    /** Dimension number to its storage column. */
    public Map<String, String> getFieldMappedForDims(String[] dims) {
        // Only model dimensions and "org" are kept, keyed by the spelling given and mapped to the
        // lower-case number, e.g. "Entity" gives "entity".
        return new ExtFieldMappedService(getModelId(), extGroup).getDimsFieldMapped(dims);
    }
}
