// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.formplugin.member.f7;

import java.io.Serializable;

public class SelectedMember implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Long id;
    private final String number;
    private final String name;
    private final Integer scope;

    public SelectedMember(Long id, String number, String name, Integer scope) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.scope = scope;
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

    public Integer getScope() {
        return scope;
    }
}
