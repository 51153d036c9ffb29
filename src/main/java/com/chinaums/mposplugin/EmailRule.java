package com.chinaums.mposplugin;

/**
 * 邮箱地址：名字@域名.后缀
 */
public class EmailRule implements Validator.Rule<String> {
    @Override
    public boolean check(String value) {
        return value != null && value.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}");
    }
}
