/*
 * Holds one external data source connection as three plain text fields, set through the
 * constructor or the setters and read through the getters; no field is checked.
 */
package kd.fi.bcm.common.util;

import java.io.Serializable;

/**
 * The connection of an external data source: address, user and password.
 */
public class DatasourceModel implements Serializable {

    /**
     * A fixed version id keeps serialized instances readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String dataConnect;

    private String userName;

    /**
     * Kept as plain text and serialized with the other fields.
     */
    private String password;

    public String getDataConnect() {
        return dataConnect;
    }

    public void setDataConnect(String dataConnect) {
        this.dataConnect = dataConnect;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public DatasourceModel() {
    }

    public DatasourceModel(String dataConnect, String userName, String password) {
        this.dataConnect = dataConnect;
        this.userName = userName;
        this.password = password;
    }
}
