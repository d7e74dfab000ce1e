package kd.fi.bcm.common.util;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;

/**
 * Adds fields to a form's entity at run time.
 */
public class DataEntityUtils {

    private DataEntityUtils() {
    }

    /**
     * Adds a base data (F7) field of the given key, referring to baseEntityId, to the form's main
     * entity and puts its edit control into the container.
     */
    public static void addBasedataF7ToMainEntity(Container container, MainEntityType mainEntityType, String key,
            String baseEntityId, IDataModel model, IFormView view) {
        BasedataProp prop = new BasedataProp();
        prop.setName(key);
        prop.setDisplayName(new LocaleString(key));
        prop.setBaseEntityId(baseEntityId);
        mainEntityType.addProperty(prop);
        putEdit(container, view, key);
    }

    /**
     * Adds a multi-value base data (F7) field of the given key, over the base entity, to the form's
     * main entity (rows holding "fbasedataid") and puts its edit control into the container.
     */
    public static void addMultiBasedataF7ToMainEntity(Container container, MainEntityType mainEntityType, String key,
            String baseEntityId, IDataModel model, IFormView view) {
        MulBasedataProp prop = new MulBasedataProp();
        prop.setName(key);
        prop.setDisplayName(new LocaleString(key));
        prop.setBaseEntityId(baseEntityId);
        DynamicObjectType item = new DynamicObjectType(key);
        BasedataProp row = new BasedataProp();
        row.setName("fbasedataid");
        row.setBaseEntityId(baseEntityId);
        item.addProperty(row);
        prop.setItemType(item);
        mainEntityType.addProperty(prop);
        putEdit(container, view, key);
    }

    /**
     * Adds a combo field of the given key (with the caption, the key when null) to the form's
     * main entity and puts its edit control into the container.
     */
    public static void addComboToMainEntity(Container container, MainEntityType mainEntityType, String key,
            LocaleString caption, IDataModel model, IFormView view) {
        ComboProp prop = new ComboProp();
        prop.setName(key);
        prop.setDisplayName(caption == null ? new LocaleString(key) : caption);
        mainEntityType.addProperty(prop);
        putEdit(container, view, key);
    }

    /**
     * A base data (F7) edit control of the given key on the form, whose list is narrowed by the
     * filter; the listener, when given, is told before the list opens.
     */
    public static BasedataEdit createF7Component(String key, IDataModel model, IFormView view, QFilter filter,
            BeforeF7SelectListener listener) {
        BasedataEdit edit = new BasedataEdit();
        edit.setKey(key);
        edit.setFieldKey(key);
        edit.setModel(model);
        edit.setView(view);
        if (filter != null) {
            edit.setQFilter(filter);
        }
        if (listener != null) {
            edit.addBeforeF7SelectListener(listener);
        }
        return edit;
    }

    /** Whether the entity's rows have a storage type (members stored as shares of others carry it). */
    public static boolean isIncludeShareField(String entityNumber) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        return type != null && type.getProperties().containsKey("storagetype");
    }

    /** Puts the form's edit control of the key into the container, unless it holds it already. */
    private static void putEdit(Container container, IFormView view, String key) {
        Control edit = view.getControl(key);
        if (container != null && edit != null && !container.getItems().contains(edit)) {
            container.getItems().add(edit);
        }
    }
}
