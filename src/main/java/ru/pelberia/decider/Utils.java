/*
 * Static helpers for reading text, ints and int attributes from the first matching element of a
 * parsed XML reply. When the document, element, attribute or number is missing, they fall back to
 * "" or to the caller's default. There are also helpers for the app's version name, the device
 * serial and two-digit date fields.
 */
package ru.pelberia.decider;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class Utils {
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // An unknown package name is logged and mapped to "", never to null.
            return "";
        }
    }

    public static String getDeviceId() {
        return Build.SERIAL;
    }

    private static Node firstNode(Document document, String tag) {
        // Only item(0) is read, so later elements with the same tag are ignored. item(0) of an
        // empty node list is null.
        return document == null ? null : document.getElementsByTagName(tag).item(0);
    }

    /**
     * The text of the first element with this tag, or "" when there is none.
     */
    public static String parseString(Document document, String tag) {
        final Node node = firstNode(document, tag);
        return node == null ? "" : node.getTextContent();
    }

    public static int parseInt(Document document, String tag, int defaultValue) {
        // Example: <yes> 12 </yes> gives 12 after trimming. A missing tag gives "", which fails to
        // parse and so returns defaultValue.
        return toInt(parseString(document, tag), defaultValue);
    }

    public static int parseInt(Document document, String tag, String attribute, int defaultValue) {
        final Node node = firstNode(document, tag);
        final Node attr = node == null ? null : node.getAttributes().getNamedItem(attribute);
        // Example: the attribute "code" on <auth code="0"/> gives 0. A missing element or
        // attribute gives defaultValue.
        return attr == null ? defaultValue : toInt(attr.getNodeValue(), defaultValue);
    }

    private static int toInt(String value, int defaultValue) {
        try {
            // trim lets " 7 " parse as 7. Empty text, non-numeric text or a value outside the int
            // range falls back to defaultValue.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static String padDate(int value) {
        // Pads 0 to 9 with a leading zero: 5 gives "05", while 12 stays "12".
        return value < 10 ? "0" + value : String.valueOf(value);
    }
}
