package com.ixvatro.common.i18n;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Properties;

/**
 * English text table: maps translation keys to texts (en.properties next to this class).
 */
public final class I18n {

    private static Properties texts;

    private I18n() {
    }

    /** The text for the key, or the key itself when there is none. */
    public static String get(String key) {
        String text = table().getProperty(key);
        return text != null ? text : key;
    }

    public static boolean has(String key) {
        return table().getProperty(key) != null;
    }

    private static synchronized Properties table() {
        if (texts == null) {
            Properties p = new Properties();
            try (InputStream in = I18n.class.getResourceAsStream("en.properties")) {
                if (in != null) {
                    p.load(new InputStreamReader(in, Charset.forName("UTF-8")));
                }
            } catch (Exception e) {
                // an unreadable table means untranslated keys
            }
            texts = p;
        }
        return texts;
    }
}
