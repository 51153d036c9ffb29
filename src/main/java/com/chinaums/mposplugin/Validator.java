/*
 * Checks one field's value against rules added through addRule, which returns the validator so
 * calls can be chained. validate runs the rules in the order they were added and stops at the
 * first one that fails, logging the field, the value and the rule's class name, then returns
 * false. With no rules added it returns true.
 */
package com.chinaums.mposplugin;

import java.util.ArrayList;
import java.util.List;

/**
 * 字段校验：按加入的顺序检查每条规则，全部通过才算合法
 */
public class Validator<T> {

    /**
     * 一条校验规则
     */
    public interface Rule<T> {
        boolean check(T value);
    }

    private final String fieldName;
    private final List<Rule<? super T>> rules = new ArrayList<>();

    public Validator(String fieldName) {
        this.fieldName = fieldName;
    }

    public Validator<T> addRule(Rule<? super T> rule) {
        rules.add(rule);
        return this;
    }

    public boolean validate(T value) {
        for (Rule<? super T> rule : rules) {
            if (!rule.check(value)) {
                DebugLog.debug("校验失败：" + fieldName + "=" + value + " " + rule.getClass().getSimpleName());
                return false;
            }
        }
        return true;
    }
}
