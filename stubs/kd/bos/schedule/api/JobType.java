// Stand-in for the host platform's job kinds (kd.bos), written from its callers.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME, BIZ, SYSTEM;
}
