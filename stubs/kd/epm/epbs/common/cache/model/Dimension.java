// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.common.cache.model;

import java.io.Serializable;

public class Dimension implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Long id;
    private final String number;
    private final String name;
    private final String memberTreemodel;
    private final boolean sysDimension;

    public Dimension(Long id, String number, String name, String memberTreemodel, boolean sysDimension) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.memberTreemodel = memberTreemodel;
        this.sysDimension = sysDimension;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getMemberTreemodel() {
        return memberTreemodel;
    }

    public boolean isSysDimension() {
        return sysDimension;
    }
}
