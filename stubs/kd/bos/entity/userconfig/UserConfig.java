// Stand-in for the host platform's user setting (kd.bos), written from its callers.
package kd.bos.entity.userconfig;

import java.io.Serializable;

public class UserConfig implements Serializable {
    private static final long serialVersionUID = 1L;
    private String key;
    private String setting;

    public UserConfig() {
    }

    public UserConfig(String key, String setting) {
        this.key = key;
        this.setting = setting;
    }

    public String getKey() {
        return key;
    }

    public String getSetting() {
        return setting;
    }

    public void setSetting(String setting) {
        this.setting = setting;
    }
}
