package com.volcengine.text;

public final class StringBuilderUtil {
    private StringBuilderUtil() {
    }

    public static StringBuilder create(String text) {
        return new StringBuilder(text);
    }
}
