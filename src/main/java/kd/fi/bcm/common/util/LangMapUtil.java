package kd.fi.bcm.common.util;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;

/**
 * Texts by language as one multi-language value.
 */
public final class LangMapUtil {

    private LangMapUtil() {
    }

    /** The texts under their languages; the default language's text is also the value shown by default. */
    public static LocaleString toLocaleString(Map<Lang, String> texts, Lang defaultLang) {
        LocaleString value = new LocaleString();
        texts.forEach((lang, text) -> value.put(lang.name(), text));
        String shown = texts.get(defaultLang);
        if (shown == null && !texts.isEmpty()) {
            shown = texts.values().iterator().next();
        }
        if (shown != null) {
            value.setLocaleValue(shown);
        }
        return value;
    }
}
