package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.userconfig.GridConfigDAO;

/**
 * Column settings (shown / hidden) of an entry grid, kept per user as the grid setting "form.entry".
 */
public class EntryGridUtils {

    private EntryGridUtils() {
    }

    /**
     * When the user has no setting of the entry grid yet, makes one of every column of the entry (all shown), lets
     * the caller adjust it and saves it; a setting the user already has is kept.
     */
    public static void createDefaultSetting(IFormView view, String entryKey, Consumer<List<GridConfigurationRow>> adjust) {
        String formId = view.getFormShowParameter().getFormId();
        if (!new GridConfigDAO().getGridConfig(formId, entryKey).isEmpty()) {
            return;
        }
        IDataEntityType entryType = view.getModel().getDataEntityType().getAllEntities().get(entryKey);
        List<GridConfigurationRow> rows = new ArrayList<>(16);
        for (IDataEntityProperty property : entryType.getProperties()) {
            rows.add(new GridConfigurationRow(property.getName(), false));
        }
        adjust.accept(rows);
        UserConfigServiceHelper.setSetting(RequestContext.get().getCurrUserId(), formId + "." + entryKey,
            JSON.toJSONString(rows));
    }
}
