/*
 * Holds five brace-wrapped placeholder strings as private CharSequence constants. Each is assigned
 * once in the static initializer through a shared temporary variable.
 */
package com.jalnolia.codescan;

final class ResultTokens {

    private static final CharSequence CODE_TOKEN;
    private static final CharSequence RAW_CODE_TOKEN;
    private static final CharSequence META_TOKEN;
    private static final CharSequence FORMAT_TOKEN;
    private static final CharSequence TYPE_TOKEN;

    static {
        String tmp = "{CODE}";
        CODE_TOKEN = tmp;
        tmp = "{RAWCODE}";
        RAW_CODE_TOKEN = tmp;
        tmp = "{META}";
        META_TOKEN = tmp;
        tmp = "{FORMAT}";
        FORMAT_TOKEN = tmp;
        tmp = "{TYPE}";
        TYPE_TOKEN = tmp;
    }
}
