/*
 * Provides localized UI strings from a Properties table that is loaded from and saved to
 * "Keywords_<locale>.properties" under filesPath in UTF-8. getString first tries the key as given,
 * then its KEY_ form, and finally builds readable text from the key itself. Translations only
 * appear after load, and save writes the current table back with Java-escaped values.
 */
package com.quareria.cart;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

class Keywords {

    public Properties prop = new java.util.Properties();
    private String currentLocale;
    private String filesPath;
    public List<Keyword> list = Arrays.asList();

    /**
     * Proper-cases each space-separated word, so "swipe card" becomes "Swipe Card".
     */
    static String toCamelCase(String s) {
        String[] parts = s.split(" ");
        String camelCaseString = "";
        for (String part : parts) {
            camelCaseString = camelCaseString + toProperCase(part) + " ";
        }
        return camelCaseString.trim();
    }

    /**
     * Needs a non-empty string, because substring(0, 1) throws on "". Two adjacent spaces passed
     * to toCamelCase produce such a part.
     */
    static String toProperCase(String s) {
        return s.substring(0, 1).toUpperCase() +
                s.substring(1).toLowerCase();
    }


    public Keywords(String filesPath2) {
        filesPath=filesPath2;
    }

    public String getString(String key) {
        String s = prop.getProperty(key);
        // For "Swipe, Tap or Insert Card" this looks up "KEY_SWIPE,_TAP_OR_INSERT_CARD".
        if (s == null) s = prop.getProperty("KEY_" + key.trim().toUpperCase().replace(" ", "_"));
        if (s == null) {
            if (key.equals("KEY_CURRENCY")) return "";
            // With no translation, "Swipe, Tap or Insert Card" comes back as "Swipe, Tap Or Insert
            // Card".
            return toCamelCase(key.replace("KEY_","").replace("_"," "));
        }
        return s;
    }

    public void save(java.util.Locale locale) {
        save(locale.toString());
    }
    public void save() {
        // Needs currentLocale, which only a prior load sets.
        save(currentLocale.toString());
    }
    public void load(java.util.Locale locale) {
        load(locale.toString());
        // Overwrites the name set inside load(String) with the unmapped locale string.
        currentLocale = locale.toString();
    }
    public void load(String locale) {
        System.err.println("currentLocale:");
        System.err.println(locale);
        // Maps "iw_IL" to "he_il", and the file name lowercases and underscores the rest, so
        // "en-US" reads "Keywords_en_us.properties".
        locale = locale.replace("iw_IL","he_il");
        currentLocale = locale;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(filesPath + "Keywords_" + locale.toLowerCase().replace("-", "_") + ".properties"), "UTF-8"));
            // prop is cleared only after the file opened, so a missing file leaves the previous
            // strings in place.
            prop.clear();
            prop.load(reader);
        } catch (Exception e) {
        }
    }

    public void save(String locale) {
        locale = locale.replace("iw_IL","he_il");
        try {
            String filename = filesPath + "Keywords_" + locale.toLowerCase().replace("-", "_") + ".properties";
            // Removes any old file so the append-mode writer starts from an empty file. Keys are
            // written unescaped and each value is escaped.
            new File(filename).delete();
            Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename, true), "UTF-8"));
            Enumeration<?> e = prop.propertyNames();

            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();

                try {
                    String val = prop.getProperty(key);
                    if (val != null) {
                        out.write(key + "=" + StringEscapeUtils.escapeJava(val) + "\n");
                    }
                } catch (Exception ee) {
                }
            }

            out.close();

        } catch (IOException e) {
        }
    }

    public void delete(String key2) {

    }
}
