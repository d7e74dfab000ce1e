// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.common.member.f7;

import java.io.Serializable;

public class SelectedData implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Long dimensionId;
    private final Long memberId;
    private final Integer scope;

    public SelectedData(Long dimensionId, Long memberId, Integer scope) {
        this.dimensionId = dimensionId;
        this.memberId = memberId;
        this.scope = scope;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public Long getMemberId() {
        return memberId;
    }

    public Integer getScope() {
        return scope;
    }
}
