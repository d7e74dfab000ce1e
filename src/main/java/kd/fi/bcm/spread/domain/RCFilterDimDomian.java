package kd.fi.bcm.spread.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;

/**
 * The row/column filter a user set on a float: the member scopes per dimension (as float lines)
 * and the base point they filter. Only that base point is floated again while the filter is set.
 */
public class RCFilterDimDomian implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<BasePointInnerLineInfo> scopes = new ArrayList<>(4);

    private BasePointInfo curBaseInfo;

    public List<BasePointInnerLineInfo> getScopes() {
        return scopes;
    }

    public void setScopes(List<BasePointInnerLineInfo> scopes) {
        this.scopes = scopes;
    }

    public BasePointInfo getCurBaseInfo() {
        return curBaseInfo;
    }

    public void setCurBaseInfo(BasePointInfo curBaseInfo) {
        this.curBaseInfo = curBaseInfo;
    }

    /** The filter scope of the dimension, or null when the dimension is not filtered. */
    public BasePointInnerLineInfo getBaseLineInfo(String dimNumber) {
        for (BasePointInnerLineInfo line : scopes) {
            if (line.getDimension() != null && dimNumber.equals(line.getDimension().getNumber())) {
                return line;
            }
        }
        return null;
    }
}
