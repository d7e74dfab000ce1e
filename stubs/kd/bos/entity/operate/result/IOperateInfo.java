// Stand-in for the host platform's operation message (kd.bos), written from its callers.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();

    String getTitle();

    Object getPkValue();

    kd.bos.entity.validate.ErrorLevel getLevel();
}
