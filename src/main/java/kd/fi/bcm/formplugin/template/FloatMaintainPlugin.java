package kd.fi.bcm.formplugin.template;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.MembAddPositionEnum;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;

/**
 * Base of the dialogs that maintain the members of a floating line. The dialog is opened with the float dimension
 * ("dinemsionumber"), its member entity ("dinemsionrntity") and the line's settings ("innerinfo", serialized); on
 * creation it keeps them in the page cache under the keys below, together with the id of the member that new members
 * are added to, and then fills its entry (refreshEntity). Its buttons btn_save and btn_cancel go to click.
 */
public abstract class FloatMaintainPlugin extends AbstractBaseFormPlugin {

    protected static final Log log = LogFactory.getLog(FloatMaintainPlugin.class);

    /** Page-cache key of the member entity of the float dimension. */
    protected String entityname = "entityname";
    /** Page-cache key of the id of the member that the line adds members to. */
    protected String dimenmemberid = "dimenmemberid";
    /** Page-cache key of the number of the float dimension. */
    protected String dimensionnumber = "dimensionnumber";
    /** Page-cache key of the serialized spread model. */
    protected String spreadCache = KEY_SPREAD_MODEL;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn_save", "btn_cancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String entity = (String) getFormCustomParam("dinemsionrntity");
        String dimNumber = (String) getFormCustomParam("dinemsionumber");
        getPageCache().put(entityname, entity);
        getPageCache().put(dimensionnumber, dimNumber);
        String inner = (String) getFormCustomParam("innerinfo");
        if (StringUtils.isNotEmpty(inner)) {
            BasePointInnerLineInfo info = (BasePointInnerLineInfo) deSerializedBytes(inner);
            if (info.getMemberAddOf() != null) {
                DynamicObject addOf = QueryServiceHelper.queryOne(entity, "id", new QFilter[] {
                        new QFilter("model", "=", getModelId()), new QFilter("dimension.number", "=", dimNumber),
                        new QFilter("number", "=", info.getMemberAddOf().getNumber())});
                if (addOf != null) {
                    getPageCache().put(dimenmemberid, addOf.getString("id"));
                }
            }
        }
        refreshEntity();
    }

    /** Fills the dialog's entry from its parameters. */
    protected abstract void refreshEntity();

    /** The spread model kept as JSON; a new one-sheet model when none is kept. */
    protected SpreadManager getSpreadModelFromSerial(String serial) {
        return StringUtils.isNotEmpty(serial) ? JsonSerializerUtil.toSpreadManager(serial) : new SpreadManager("Sheet1", null);
    }

    /**
     * The member that new members go under: the selected member itself when the line adds direct children, its parent
     * when it adds brothers.
     */
    protected long getParent(String selectId) {
        long id = Long.parseLong(selectId);
        String inner = (String) getFormCustomParam("innerinfo");
        if (StringUtils.isEmpty(inner)
                || ((BasePointInnerLineInfo) deSerializedBytes(inner)).getAddPositionEnum() != MembAddPositionEnum.Brother) {
            return id;
        }
        DynamicObject member = QueryServiceHelper.queryOne(getPageCache().get(entityname), "parent",
                new QFilter[] {new QFilter("id", "=", id)});
        return member == null ? id : member.getLong("parent");
    }
}
