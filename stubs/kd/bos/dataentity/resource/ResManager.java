// Stand-in for the host platform's resource manager (kd.bos): returns the given text, formatted with its arguments.
package kd.bos.dataentity.resource;

import java.util.IllegalFormatException;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {
    public static String loadKDString(String text, String key, String app, Object... args) {
        // Key and app go unused here; the platform looks the text up by them.
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        try {
            return String.format(text, args);
        } catch (IllegalFormatException e) {
            return text;
        }
    }

    public static String loadResFormat(String text, String key, String app, Object... args) {
        return loadKDString(text, key, app, args);
    }

    public static LocaleString getLocaleString(String text, String key, String app) {
        return new LocaleString(text);
    }
}
