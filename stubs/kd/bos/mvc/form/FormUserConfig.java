// Stand-in for the host platform's form user settings (kd.bos), written from its callers.
package kd.bos.mvc.form;

import kd.bos.form.IFormUserConfig;

public class FormUserConfig implements IFormUserConfig {
}
