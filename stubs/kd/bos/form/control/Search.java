// Stand-in for the host platform's search box (kd.bos), written from its callers.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private final List<SearchEnterListener> enterListeners = new ArrayList<>();
    private String searchKey;

    public void addEnterListener(SearchEnterListener listener) {
        enterListeners.add(listener);
    }

    public String getSearchKey() {
        return searchKey;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    /**
     * The user searches by fields (maps of fieldName and value, the value a list of texts): the enter listeners hear
     * the first value as the text, with the fields.
     */
    public void search(List<Map<String, Object>> searchFields) {
        String text = "";
        if (!searchFields.isEmpty() && searchFields.get(0).get("value") instanceof List && !((List<?>) searchFields.get(0).get("value")).isEmpty()) {
            text = String.valueOf(((List<?>) searchFields.get(0).get("value")).get(0));
        }
        this.searchKey = text;
        for (SearchEnterListener l : new ArrayList<>(enterListeners)) {
            SearchEnterEvent event = new SearchEnterEvent(this, text);
            event.setSearchFields(searchFields);
            l.search(event);
        }
    }

    /** The user enters text: the enter listeners hear it. */
    public void search(String text) {
        this.searchKey = text;
        for (SearchEnterListener l : new ArrayList<>(enterListeners)) {
            l.search(new SearchEnterEvent(this, text));
        }
    }
}
