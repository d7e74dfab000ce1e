/*
 * Builds, as a list of ListColumn objects, the base column set for a dimension member list.
 * Captions come from localized resource strings. Subclasses append their own columns in their
 * constructors or remove base ones.
 */
package kd.fi.bcm.formplugin.dimension.vo;

import java.util.ArrayList;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;

/**
 * The list columns every dimension's member list shows: number, name, storage type, aggregation,
 * description, modifier and modify time; the dimension lists add their own.
 */
public class BaseColumns extends ArrayList<IListColumn> {

    /**
     * Java runs this constructor before any subclass constructor, so these seven columns always
     * come first and subclass columns follow in the order added.
     */
    public BaseColumns() {
        addColumn("number", ResManager.loadKDString("编码", "BaseColumns_0", "fi-bcm-formplugin", new Object[0]));
        addColumn("name", ResManager.loadKDString("名称", "BaseColumns_1", "fi-bcm-formplugin", new Object[0]));
        addColumn("storagetype", ResManager.loadKDString("存储类型", "BaseColumns_2", "fi-bcm-formplugin", new Object[0]));
        addColumn("aggoprt", ResManager.loadKDString("聚合算法", "BaseColumns_3", "fi-bcm-formplugin", new Object[0]));
        addColumn("description", ResManager.loadKDString("描述", "BaseColumns_4", "fi-bcm-formplugin", new Object[0]));
        addColumn("modifier", ResManager.loadKDString("修改人", "BaseColumns_5", "fi-bcm-formplugin", new Object[0]));
        addColumn("modifytime", ResManager.loadKDString("修改时间", "BaseColumns_6", "fi-bcm-formplugin", new Object[0]));
    }

    /**
     * Each call appends a new column, even for a key already present, because ArrayList keeps
     * duplicates. The caption string is wrapped in a LocaleString as given.
     */
    protected void addColumn(String key, String caption) {
        ListColumn column = new ListColumn(key);
        column.setCaption(new LocaleString(caption));
        add(column);
    }
}
