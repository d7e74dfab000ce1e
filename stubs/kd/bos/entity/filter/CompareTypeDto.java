// Stand-in for the host platform's filter operator choice (kd.bos), written from its callers.
package kd.bos.entity.filter;

import java.io.Serializable;

public class CompareTypeDto implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String name;

    public CompareTypeDto() {
    }

    public CompareTypeDto(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
