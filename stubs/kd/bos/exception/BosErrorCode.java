// Stand-in for the host platform's common error codes (kd.bos), written from its callers.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode systemError = new ErrorCode("bos.systemError", "%s");
    public static final ErrorCode bOS = new ErrorCode("bos.bOS", "%s");
}
