// Stand-in for the host platform's list column (kd.bos), written from its callers.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public interface IListColumn {
    String getListFieldKey();

    void setVisible(int visible);

    void setColumnOrderAndFilter(boolean enabled);

    void setBlankFieldCanOrderAndFilter(boolean enabled);

    void setColumnFilter(boolean enabled);

    void setCaption(LocaleString caption);

    void setWidth(LocaleString width);

    void setColumnOrder(boolean enabled);
}
