/*
 * Digits with an optional fractional part; "12." and ".5" fail, as does any sign.
 */
package com.chinaums.mposplugin;

/**
 * 非负数，可带小数，如 "2"、"12.50"
 */
public class NumberRule implements Validator.Rule<String> {
    @Override
    public boolean check(String value) {
        return value != null && value.matches("\\d+(\\.\\d+)?");
    }
}
