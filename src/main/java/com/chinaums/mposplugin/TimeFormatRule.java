/*
 * Makes two checks: the regex fixes the layout, then a strict SimpleDateFormat parse rejects
 * impossible values, so a string with month 13 or hour 25 has the right shape but fails.
 */
package com.chinaums.mposplugin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 时间格式为 yyyy-MM-dd HH:mm:ss，且是存在的时间
 */
public class TimeFormatRule implements Validator.Rule<String> {
    @Override
    public boolean check(String value) {
        if (value == null || !value.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        // Lenient parsing would roll month 13 over into the next year and accept it, so leniency
        // is turned off.
        format.setLenient(false);
        try {
            format.parse(value);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }
}
