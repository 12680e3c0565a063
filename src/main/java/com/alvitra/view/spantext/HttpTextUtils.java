/*
 * Scans text with one regular expression: recognUrl collects every match, and recognUrlMore only
 * asks whether one exists. Both treat null as text with no addresses.
 */
package com.alvitra.view.spantext;

import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds web addresses (starting with http://, https:// or www.) in a text.
 */
public class HttpTextUtils {

    private static final Pattern URL_PATTERN = Pattern.compile(
            "(https?://|www\\.)[A-Za-z0-9\\-._~:/?#\\[\\]@!$&'()*+,;=%]*[A-Za-z0-9\\-_~:/?#\\[\\]@!$&'(*+;=%]");

    /**
     * Every address in the text, in order.
     */
    public static LinkedList<String> recognUrl(String text) {
        LinkedList<String> urls = new LinkedList<String>();
        if (text == null) {
            return urls;
        }
        Matcher matcher = URL_PATTERN.matcher(text);
        while (matcher.find()) {
            urls.add(matcher.group());
        }
        return urls;
    }

    /**
     * Whether the text holds at least one address.
     */
    public static boolean recognUrlMore(String text) {
        return text != null && URL_PATTERN.matcher(text).find();
    }
}
