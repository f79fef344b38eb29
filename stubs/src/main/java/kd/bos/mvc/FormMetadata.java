// Stand-in for the host platform's kd.bos API: the app's form metadata, read from the properties resource "formmeta.properties": for each
// form id its plug-ins, app, stored entity, reference fields, entry fields, control kinds and operations.
package kd.bos.mvc;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import kd.bos.servicehelper.DataStore;

public final class FormMetadata {

    private static final Properties PROPS = new Properties();

    static {
        try (InputStream in = FormMetadata.class.getClassLoader().getResourceAsStream("formmeta.properties")) {
            if (in != null) {
                PROPS.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (String name : PROPS.stringPropertyNames()) {
            if (name.startsWith("view.")) {
                DataStore.addView(name.substring(5), PROPS.getProperty(name));
            }
        }
    }

    private FormMetadata() {
    }

    public static String get(String formId, String key) {
        return PROPS.getProperty(formId + "." + key);
    }

    public static boolean has(String formId) {
        return get(formId, "plugins") != null || get(formId, "entity") != null;
    }

    public static List<String> list(String formId, String key) {
        String value = get(formId, key);
        return value == null || value.trim().isEmpty() ? Collections.emptyList()
                : new ArrayList<>(Arrays.asList(value.trim().split("\\s*,\\s*")));
    }

    /** The value after "name:" in a "name:value,..." list, or null; "prefix*:value" names every name so begun. */
    public static String lookup(String formId, String key, String name) {
        for (String item : list(formId, key)) {
            int colon = item.indexOf(':');
            String itemName = colon > 0 ? item.substring(0, colon).toLowerCase() : "";
            if (colon > 0 && (itemName.equals(name.toLowerCase()) || itemName.endsWith("*")
                    && name.toLowerCase().startsWith(itemName.substring(0, itemName.length() - 1)))) {
                return item.substring(colon + 1);
            }
        }
        return null;
    }

    public static String entityOf(String formId) {
        String entity = get(formId, "entity");
        return entity == null ? formId : entity;
    }

    /** The entry holding a field, or null for a header field. */
    public static String entryOf(String formId, String field) {
        for (String item : list(formId, "entries")) {
            String[] parts = item.split(":");
            if (parts.length > 1 && Arrays.asList(parts[1].split("\\|")).contains(field.toLowerCase())) {
                return parts[0];
            }
        }
        return null;
    }

    public static Object newInstance(String className) {
        try {
            return Class.forName(className).newInstance();
        } catch (ClassNotFoundException e) {
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
