/*
 * Holds one dimension's member selection for an ERP upload scheme: the dimension by name and id,
 * an entity number, an ordered list of member filters, a sequence number and the display text.
 */
package kd.fi.bcm.common.erp.upload;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The members of one dimension an ERP upload scheme takes, with the text showing them.
 */
public class ErpUploadMemberScopeBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dimension;

    /**
     * A Long, so it stays null until set.
     */
    private Long dimensionId;

    private String entityNumber;

    /**
     * Starts as an empty list, so a new bean returns a list rather than null. The getter hands out
     * this same list, so a caller that adds to it changes the bean. The setter replaces the list
     * with whatever it is given.
     */
    private List<ErpUploadMemberScopeFilterBean> memberScope = new ArrayList<>(2);

    /**
     * A primitive int, so it reads 0 until set.
     */
    private int seq;

    private String showText;

    public String getDimension() {
        return dimension;
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<ErpUploadMemberScopeFilterBean> getMemberScope() {
        return memberScope;
    }

    public void setMemberScope(List<ErpUploadMemberScopeFilterBean> memberScope) {
        this.memberScope = memberScope;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getShowText() {
        return showText;
    }

    public void setShowText(String showText) {
        this.showText = showText;
    }
}
