// Stand-in for the host platform's list plugin contract (kd.bos), written from its callers.
package kd.bos.list.plugin;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.HyperLinkClickArgs;

public interface IListPlugin {
    default void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    /** A hyperlink of a list row clicked; setCancel stops the list's own jump. */
    default void billListHyperLinkClick(HyperLinkClickArgs args) {
    }
}
