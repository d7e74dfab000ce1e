// Stand-in for the host platform's list column (kd.bos), written from its callers.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public class ListColumn implements IListColumn {
    private String listFieldKey;
    private LocaleString caption;
    private int visible = 1;

    public ListColumn() {
    }

    public ListColumn(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public LocaleString getCaption() {
        return caption;
    }

    @Override
    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public int getVisible() {
        return visible;
    }

    @Override
    public void setVisible(int visible) {
        this.visible = visible;
    }

    /**
     * These setters and setWidth ignore their argument here, unlike the platform's column, which
     * keeps its order, filter and width settings.
     */
    @Override
    public void setColumnOrderAndFilter(boolean enabled) {
    }

    @Override
    public void setBlankFieldCanOrderAndFilter(boolean enabled) {
    }

    @Override
    public void setWidth(LocaleString width) {
    }

    @Override
    public void setColumnFilter(boolean enabled) {
    }

    @Override
    public void setColumnOrder(boolean enabled) {
    }
}
