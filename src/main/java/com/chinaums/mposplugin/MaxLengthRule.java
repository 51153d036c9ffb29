/*
 * Validator rule that passes null and any string of at most maxLength characters; with 4, "abcd"
 * passes and "abcde" fails.
 */
package com.chinaums.mposplugin;

/**
 * 长度不超过 maxLength；null 不检查长度
 */
public class MaxLengthRule implements Validator.Rule<String> {
    private final int maxLength;

    public MaxLengthRule(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    public boolean check(String value) {
        return value == null || value.length() <= maxLength;
    }
}
