// Stand-in for the host platform's cube member storage kinds (kd.bos), written from its callers.
package kd.bos.olap.metadata;

public enum MemberStorageTypes {
    Stored, DynamicCalc, ShareData, LabelOnly
}
