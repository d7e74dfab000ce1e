// Stand-in for the host platform's grid settings store (kd.bos): the current user's setting "<form>.<grid>" of bos_usersetting,
// a JSON list of {"fieldKey", "hide"}.
package kd.bos.userconfig;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

public class GridConfigDAO {
    public List<GridConfigurationRow> getGridConfig(String formId, String gridKey) {
        String setting = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(), formId + "." + gridKey);
        return setting == null ? new ArrayList<>() : JSON.parseArray(setting, GridConfigurationRow.class);
    }
}
