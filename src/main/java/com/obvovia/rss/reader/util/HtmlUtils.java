/*
 * Regex filters over article HTML: stripTags removes non-text elements whole before snippets are
 * built, and stripUnhandledTags blanks out tags that Html.fromHtml would not render.
 */
package com.obvovia.rss.reader.util;

import java.util.regex.Pattern;

public class HtmlUtils {

    /**
     * Scripts, styles, images and embedded frames or players, with whatever they enclose.
     */
    private static final Pattern NO_SNIPPET_CONTENT = Pattern.compile(
            "<(script|style|iframe|object|video|audio)\\b.*?</\\1\\s*>|<(img|iframe|embed|source)\\b[^>]*>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Any tag that Html.fromHtml does not render.
     */
    private static final Pattern UNHANDLED_TAG = Pattern.compile(
            "</?(?!(?:a|b|big|blockquote|br|cite|del|dfn|div|em|font|h[1-6]|i|li|p|s|small|span|strike|strong|sub|sup|tt|u|ul)\\b)[a-z!][^>]*>",
            Pattern.CASE_INSENSITIVE);

    /**
     * Drops the markup whose content has no place in a one-line snippet.
     */
    public static String stripTags(String html) {
        // The lazy DOTALL body match stops at the nearest closing tag of the same name, across
        // lines; a script, style, object, video or audio element that has no closing tag stays in
        // place.
        return NO_SNIPPET_CONTENT.matcher(html).replaceAll("");
    }

    /**
     * Drops the tags that Html.fromHtml does not render and keeps their text, with a space where a
     * tag was so that table cells and the like do not run together.
     */
    public static String stripUnhandledTags(String html) {
        return UNHANDLED_TAG.matcher(html).replaceAll(" ");
    }
}
