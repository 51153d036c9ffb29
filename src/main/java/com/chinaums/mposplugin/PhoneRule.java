/*
 * Only exact 11-digit strings match: 13812345678 passes and 12812345678 fails.
 */
package com.chinaums.mposplugin;

/**
 * 11位手机号，1开头，第二位为3到9
 */
public class PhoneRule implements Validator.Rule<String> {
    @Override
    public boolean check(String value) {
        return value != null && value.matches("1[3-9]\\d{9}");
    }
}
