package kd.fi.bcm.common.erp.upload;

import java.io.Serializable;

/**
 * A member with its scope (a RangeEnum value) in the filter of an ERP upload scheme.
 */
public class ErpUploadMemberScopeFilterBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long memberId;

    private String memberNumber;

    private Integer scope;

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }

    public Integer getScope() {
        return scope;
    }

    public void setScope(Integer scope) {
        this.scope = scope;
    }
}
