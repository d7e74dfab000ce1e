/*
 * Kinds of received message, each paired with a fixed string name that getTypeName returns.
 */
package kd.fi.bcm.formplugin.analysishelper.enums;

/**
 * description:接收消息的类型
 */
public enum ReceiveMessageType {

    FASTANALYSIS("FastAnalysis"),
    USERINPUT("UserInput"),
    CHECKCONFIG("CheckConfig"),
    SYSTEMBASE("SystemBase");

    /**
     * Assigned once in the constructor and never changed afterwards.
     */
    private String typeName;

    ReceiveMessageType(String typeName) {
        this.typeName = typeName;
    }

    public String getTypeName() {
        return typeName;
    }
}
