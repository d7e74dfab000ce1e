// Stand-in for the host platform's page cache (kd.bos), written from its callers.
package kd.bos.form;

import java.util.List;
import java.util.Map;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void put(Map<String, String> values);

    void remove(String key);

    String getPageId();

    String getBigObject(String key);

    void putBigObject(String key, String value);

    void removeBigObject(String key);

    Map<String, String> getAll();

    void batchRemove(List<String> keys);

    void saveChanges();
}
