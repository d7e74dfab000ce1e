package kd.fi.bcm.business.papertemplate;

import java.io.Serializable;

/**
 * One template of a paper-template import: its number (after renumbering), name and version, and why it
 * failed when it did.
 */
public class PaperTmplImportInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String number;
    private final String name;
    private final String version;
    private String failMsg;

    public PaperTmplImportInfo(String number, String name, String version) {
        this.number = number;
        this.name = name;
        this.version = version;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getFailMsg() {
        return failMsg;
    }

    public void setFailMsg(String failMsg) {
        this.failMsg = failMsg;
    }
}
