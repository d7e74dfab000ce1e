package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The row or column header of a sheet: the dimensions laid out along it.
 */
public class Header implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<String> dimNums = new ArrayList<>(4);

    public List<String> getDimNums() {
        return dimNums;
    }

    public void setDimNums(List<String> dimNums) {
        this.dimNums = dimNums;
    }

    public int getDimNumsSize() {
        return dimNums.size();
    }

    public void clear() {
        dimNums.clear();
    }
}
