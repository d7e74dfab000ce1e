package kd.fi.bcm.common.model;

import java.io.Serializable;

/**
 * How the AI assistant panel opens: which side it is on, whether that side may be switched or is
 * locked, and the process preselected.
 */
public class BcmGaiInitConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean switchSide;

    private boolean lockSide;

    private String selectedProcessId;

    public boolean isSwitchSide() {
        return switchSide;
    }

    public void setSwitchSide(boolean switchSide) {
        this.switchSide = switchSide;
    }

    public boolean isLockSide() {
        return lockSide;
    }

    public void setLockSide(boolean lockSide) {
        this.lockSide = lockSide;
    }

    public String getSelectedProcessId() {
        return selectedProcessId;
    }

    public void setSelectedProcessId(String selectedProcessId) {
        this.selectedProcessId = selectedProcessId;
    }
}
