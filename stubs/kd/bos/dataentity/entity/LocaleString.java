// Stand-in for the host platform's multi-language text (kd.bos): language name -> text, read in the session's language.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.Lang;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(String lang, String value) {
        put(lang, value);
    }

    public static LocaleString fromMap(Map<String, ?> map) {
        LocaleString s = new LocaleString();
        if (map != null) {
            map.forEach((lang, value) -> s.put(lang, value == null ? null : String.valueOf(value)));
        }
        return s;
    }

    @Override
    public String getLocaleValue() {
        String v = get(Lang.get().name());
        return v != null ? v : getDefaultItem();
    }

    @Override
    public void setLocaleValue(String value) {
        put(Lang.get().name(), value);
    }

    public String getLocaleValue_zh_CN() {
        return get(Lang.zh_CN.name());
    }

    public void setItem(String lang, String value) {
        put(lang, value);
    }

    public String getItem(String lang) {
        return get(lang);
    }

    @Override
    public String getDefaultItem() {
        String v = get(Lang.defaultLang().name());
        return v != null || isEmpty() ? v : values().iterator().next();
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
