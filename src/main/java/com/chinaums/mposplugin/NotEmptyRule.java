/*
 * Passes any non-null string of length one or more, so " " passes.
 */
package com.chinaums.mposplugin;

/**
 * 不能为 null 或空串
 */
public class NotEmptyRule implements Validator.Rule<String> {
    @Override
    public boolean check(String value) {
        return TimeUtil.isNotEmpty(value);
    }
}
