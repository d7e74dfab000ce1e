// Stand-in for the host platform's enabled language (kd.bos), written from its callers.
package kd.bos.login.model;

import java.io.Serializable;

public class Language implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String number;
    private final String name;

    public Language(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
