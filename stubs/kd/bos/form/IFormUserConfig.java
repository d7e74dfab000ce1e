// Stand-in for the host platform's form user settings service (kd.bos), written from its callers.
package kd.bos.form;

public interface IFormUserConfig {
}
