/*
 * Holds a catalog's id, number and name, which are fixed at construction and read by getter or by
 * a string key.
 */
package kd.fi.bcm.business.template.model;

import java.io.Serializable;

/**
 * The catalog a template is filed under.
 */
public class TemplateCatalogInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String number;
    private final String name;

    public TemplateCatalogInfo(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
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

    /**
     * Id, Number or Name by key, ignoring case.
     */
    public Object get(String key) {
        // A null or unknown key falls through every test and gives null rather than an error; "ID"
        // or "Number" match because the test ignores case.
        if ("id".equalsIgnoreCase(key)) {
            return id;
        }
        if ("number".equalsIgnoreCase(key)) {
            return number;
        }
        return "name".equalsIgnoreCase(key) ? name : null;
    }
}
