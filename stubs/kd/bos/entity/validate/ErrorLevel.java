// Stand-in for the host platform's validation error levels (kd.bos), written from its callers.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error, FatalError
}
