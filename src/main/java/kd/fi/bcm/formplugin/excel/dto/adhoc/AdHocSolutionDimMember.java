package kd.fi.bcm.formplugin.excel.dto.adhoc;

/**
 * DTO of the Excel add-in API: one dimension of an ad-hoc solution, where it stands (page, row or col), its order
 * there and its members as the solution stores them.
 */
public class AdHocSolutionDimMember {

    private Long dimensionId;
    private String dimensionNumber;
    private String position;
    private int orderIndex;
    private String members;

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public int getOrderIndex() {
        return orderIndex;
    }

    public void setOrderIndex(int orderIndex) {
        this.orderIndex = orderIndex;
    }

    public String getMembers() {
        return members;
    }

    public void setMembers(String members) {
        this.members = members;
    }
}
