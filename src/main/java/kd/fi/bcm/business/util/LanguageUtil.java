package kd.fi.bcm.business.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;
import kd.bos.login.model.Language;

/**
 * The languages enabled in the environment and multi-language names.
 */
public final class LanguageUtil {

    private LanguageUtil() {
    }

    /**
     * The languages enabled in the environment: those listed in the session's "enabledlangs"
     * (language tags such as zh_CN), else every language the platform knows.
     */
    public static List<Lang> getCurrentEnvEnableLang() {
        List<Lang> langs = new ArrayList<>(4);
        Object enabled = standin.DataStore.get().context().get("enabledlangs");
        if (enabled instanceof Collection) {
            for (Object o : (Collection<?>) enabled) {
                for (Lang lang : Lang.values()) {
                    if (lang.name().equals(String.valueOf(o))) {
                        langs.add(lang);
                    }
                }
            }
        }
        if (langs.isEmpty()) {
            for (Lang lang : Lang.values()) {
                langs.add(lang);
            }
        }
        return langs;
    }

    /** The enabled languages with their numbers (language tags) and display names. */
    public static List<Language> getLanguageSetting() {
        List<Language> languages = new ArrayList<>(4);
        for (Lang lang : getCurrentEnvEnableLang()) {
            languages.add(new Language(lang.name(), lang.getLocale().getDisplayName(lang.getLocale())));
        }
        return languages;
    }

    /** The text of the resource in each enabled language (the text itself where none is kept). */
    public static Map<Lang, String> getTranslate(String text, String resId, String project) {
        Map<Lang, String> result = new LinkedHashMap<>(4);
        for (Lang lang : getCurrentEnvEnableLang()) {
            String value = resId == null || resId.isEmpty() ? text
                    : ResManager.getLocaleString(text, resId, project).getItem(lang.name());
            result.put(lang, value == null ? text : value);
        }
        return result;
    }

    /** A multi-language name from the translations, the given name for the languages without one. */
    public static LocaleString getName(String name, Map<Lang, String> translations) {
        LocaleString result = new LocaleString(name);
        for (Lang lang : getCurrentEnvEnableLang()) {
            String value = translations == null ? null : translations.get(lang);
            result.setItem(lang.name(), value == null || value.isEmpty() ? name : value);
        }
        return result;
    }
}
