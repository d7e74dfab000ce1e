// Stand-in for the host platform's form user settings (kd.bos), written from its callers.
package kd.bos.mvc.form;

import kd.bos.context.RequestContext;
import kd.bos.entity.userconfig.UserConfig;
import kd.bos.form.IFormUserConfig;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

public class FormUserConfig implements IFormUserConfig {

    /** The current user's setting under the key (an empty one when none is kept). */
    public UserConfig loadUserConfig(String key) {
        long userId = RequestContext.get().getCurrUserId();
        return new UserConfig(key,
                UserConfigServiceHelper.getSetting(userId, key));
    }
}
