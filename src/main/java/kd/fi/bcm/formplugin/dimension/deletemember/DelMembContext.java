package kd.fi.bcm.formplugin.dimension.deletemember;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;

/**
 * What a member deletion check needs: the model and dimension, the members to delete (the chosen
 * ones and all their descendants), their numbers and names, and how a refusal is shown.
 */
public class DelMembContext {

    private final Long modelId;

    /** the member entity of the dimension */
    private final String entityId;

    private final Long dimensionId;

    private String dimensionNum;

    private List<Long> selectMemberIds = Collections.emptyList();

    private List<Long> allMemberIds = Collections.emptyList();

    /** numbers of the non-shared members to delete */
    private List<String> memberNums = Collections.emptyList();

    /** numbers of the internal-company organisations among them */
    private List<String> internalCompanyMembers = Collections.emptyList();

    /** parent_child numbers of the organisations whose parent is not shared */
    private List<String> orgMembRelNums = Collections.emptyList();

    private Map<Long, String> idNameMap = Collections.emptyMap();

    private Long schemeId;

    private boolean olapCheck = true;

    private IPageCache pageCache;

    /** how the page shows a refusal: MemberDelete.SHOW_FORM, SHOW_MESSAGE, or a tip when null */
    private String resultShowType;

    public DelMembContext(Long modelId, String entityId, Long dimensionId, String dimensionNum) {
        this.modelId = modelId;
        this.entityId = entityId;
        this.dimensionId = dimensionId;
        this.dimensionNum = dimensionNum;
    }

    public Long getModelId() {
        return modelId;
    }

    public String getEntityId() {
        return entityId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public String getDimensionNum() {
        return dimensionNum;
    }

    public void setDimensionNum(String dimensionNum) {
        this.dimensionNum = dimensionNum;
    }

    public List<Long> getSelectMemberIds() {
        return selectMemberIds;
    }

    public void setSelectMemberIds(List<Long> selectMemberIds) {
        this.selectMemberIds = selectMemberIds;
    }

    public List<Long> getAllMemberIds() {
        return allMemberIds;
    }

    public void setAllMemberIds(List<Long> allMemberIds) {
        this.allMemberIds = allMemberIds;
    }

    public List<String> getMemberNums() {
        return memberNums;
    }

    public void setMemberNums(List<String> memberNums) {
        this.memberNums = memberNums;
    }

    public List<String> getInternalCompanyMembers() {
        return internalCompanyMembers;
    }

    public void setInternalCompanyMembers(List<String> internalCompanyMembers) {
        this.internalCompanyMembers = internalCompanyMembers;
    }

    public List<String> getOrgMembRelNums() {
        return orgMembRelNums;
    }

    public void setOrgMembRelNums(List<String> orgMembRelNums) {
        this.orgMembRelNums = orgMembRelNums;
    }

    public Map<Long, String> getIdNameMap() {
        return idNameMap;
    }

    public void setIdNameMap(Map<Long, String> idNameMap) {
        this.idNameMap = idNameMap;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public boolean isOlapCheck() {
        return olapCheck;
    }

    public void setOlapCheck(boolean olapCheck) {
        this.olapCheck = olapCheck;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public void setPageCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    public String getResultShowType() {
        return resultShowType;
    }

    public void setResultShowType(String resultShowType) {
        this.resultShowType = resultShowType;
    }
}
