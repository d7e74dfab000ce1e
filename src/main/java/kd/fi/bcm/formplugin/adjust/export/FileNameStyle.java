package kd.fi.bcm.formplugin.adjust.export;

import java.io.Serializable;

/**
 * An option of the naming rule of export files and sheets: its group, number and shown name.
 */
public class FileNameStyle implements Serializable {

    private static final long serialVersionUID = 1L;

    private final char group;
    private final String number;
    private final String name;

    public FileNameStyle(char group, String number, String name) {
        this.group = group;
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
