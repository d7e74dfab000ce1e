// Stand-in for the host platform's language enum (kd.bos), written from its callers.
package kd.bos.lang;

import java.util.Locale;

public enum Lang {
    zh_CN(Locale.SIMPLIFIED_CHINESE), zh_TW(Locale.TRADITIONAL_CHINESE), en_US(Locale.US);

    private final Locale locale;

    Lang(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }

    public String getLangTag() {
        return locale.toLanguageTag();
    }

    /** The session's language (context "lang"), else the default. */
    public static Lang get() {
        Object lang = standin.DataStore.get().context().get("lang");
        for (Lang l : values()) {
            if (l.name().equals(lang)) {
                return l;
            }
        }
        return defaultLang();
    }

    public static Lang defaultLang() {
        return zh_CN;
    }
}
