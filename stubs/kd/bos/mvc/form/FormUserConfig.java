// Stand-in for the host platform's form user settings (kd.bos), written from its callers.
package kd.bos.mvc.form;

import kd.bos.form.IFormUserConfig;

public class FormUserConfig implements IFormUserConfig {

    /** The current user's setting under the key (an empty one when none is kept). */
    public kd.bos.entity.userconfig.UserConfig loadUserConfig(String key) {
        long userId = kd.bos.context.RequestContext.get().getCurrUserId();
        return new kd.bos.entity.userconfig.UserConfig(key,
                kd.bos.servicehelper.user.UserConfigServiceHelper.getSetting(userId, key));
    }
}
