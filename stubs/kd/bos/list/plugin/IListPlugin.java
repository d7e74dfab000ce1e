// Stand-in for the host platform's list plugin contract (kd.bos), written from its callers.
package kd.bos.list.plugin;

import kd.bos.form.events.BeforeCreateListColumnsArgs;

public interface IListPlugin {
    default void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }
}
