/*
 * Mutable holder of one solution's header fields and its list of dimension entries, filled through
 * setters and read back unchanged.
 */
package kd.fi.bcm.formplugin.excel.dto.adhoc;

import java.util.ArrayList;
import java.util.List;

/**
 * DTO of the Excel add-in API: an ad-hoc analysis solution (bcm_analyticssoluentry) with its dimension members.
 */
public class AdHocSolution {

    private Long id;
    private String number;
    private String name;
    private Long modelId;
    /**
     * Starts as an empty list so a new solution returns no members rather than null; the getter
     * hands out this same list, so callers can add to it directly, but setDimMembers may replace
     * it with null.
     */
    private List<AdHocSolutionDimMember> dimMembers = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public List<AdHocSolutionDimMember> getDimMembers() {
        return dimMembers;
    }

    public void setDimMembers(List<AdHocSolutionDimMember> dimMembers) {
        this.dimMembers = dimMembers;
    }
}
