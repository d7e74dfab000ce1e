// Stand-in for the host platform's list data provider listener (kd.bos), written from its callers.
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;

public interface CreateListDataProviderListener {
    void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args);

    /** Called by a list control the listener is registered on, to let it hand its own data provider. */
    default void createListDataProvider(BeforeCreateListDataProviderArgs args) {
    }
}
