/*
 * Carries a member's number and id as one serializable value, made either from the two values or
 * from a member tree node; both fields are fixed once built and have no setters.
 */
package kd.fi.bcm.business.convert.ctx;

import java.io.Serializable;

import kd.fi.bcm.common.cache.IDNumberTreeNode;

/**
 * A member named by number and id.
 */
public class SimpleVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String number;
    private final Long id;

    /**
     * Private, so instances come only from the newOne factories.
     */
    private SimpleVo(String number, Long id) {
        this.number = number;
        this.id = id;
    }

    public static SimpleVo newOne(String number, Long id) {
        return new SimpleVo(number, id);
    }

    /**
     * Reads the node's number and id when called, so a null node throws here.
     */
    public static SimpleVo newOne(IDNumberTreeNode node) {
        return new SimpleVo(node.getNumber(), node.getId());
    }

    public String getNumber() {
        return number;
    }

    public Long getId() {
        return id;
    }
}
