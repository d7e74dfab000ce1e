// Stand-in for the host platform's metadata store (kd.bos): forms are the layouts, entities the store's types.
package kd.bos.metadata.dao;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {
    /** A form's or entity's id is its number when the layout or the store knows it, else null. */
    public static String getIdByNumber(String number, MetaCategory category) {
        if (number == null) {
            return null;
        }
        boolean known = category == MetaCategory.Form
                ? MetadataDao.class.getClassLoader().getResource("forms/" + number + ".json") != null
                        || standin.DataStore.get().hasEntity(number)
                : standin.DataStore.get().hasEntity(number);
        return known ? number : null;
    }

    /** Whether a form or entity with the number exists (its layout or the store knows it). */
    public static boolean checkNumber(String number) {
        return getIdByNumber(number, MetaCategory.Form) != null;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        if (category == MetaCategory.Form) {
            FormMetadata form = new FormMetadata();
            form.setEntityId(standin.FormLayout.load(id).entity());
            return form;
        }
        return new EntityMetadata();
    }
}
