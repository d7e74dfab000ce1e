/*
 * Holds four independent boolean debug flags, which DebugServiceHelper stores as one serialized
 * object in the cache. Every flag is false on a new instance.
 */
package kd.fi.bcm.common.log;

import java.io.Serializable;

/**
 * The debug switches of the app: investment elimination debugging, debug logs, logging of
 * data changing SQL, monitor logs.
 */
public class DebugSwitcher implements Serializable {

    /**
     * A fixed serialVersionUID keeps copies held in the cache readable after compatible changes to
     * the class.
     */
    private static final long serialVersionUID = 1L;

    private boolean debug_InvElim;

    private boolean debug_Log;

    /**
     * Has no shortcut in DebugServiceHelper; read it through getDebugSwitcher().isDebugDML().
     */
    private boolean debugDML;

    private boolean debug_MonitorLog;

    public boolean isDebug_InvElim() {
        return debug_InvElim;
    }

    public void setDebug_InvElim(boolean debug_InvElim) {
        this.debug_InvElim = debug_InvElim;
    }

    public boolean isDebug_Log() {
        return debug_Log;
    }

    public void setDebug_Log(boolean debug_Log) {
        this.debug_Log = debug_Log;
    }

    public boolean isDebugDML() {
        return debugDML;
    }

    public void setDebugDML(boolean debugDML) {
        this.debugDML = debugDML;
    }

    public boolean isDebug_MonitorLog() {
        return debug_MonitorLog;
    }

    public void setDebug_MonitorLog(boolean debug_MonitorLog) {
        this.debug_MonitorLog = debug_MonitorLog;
    }
}
