// Stand-in for the host platform's multi-language text (kd.bos): language name -> text.
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
    String getLocaleValue();

    void setLocaleValue(String value);

    String getDefaultItem();
}
