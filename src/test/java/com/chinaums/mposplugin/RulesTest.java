/*
 * Plain JUnit checks, with no Android runtime, of Const's code lookups, TimeUtil's masking, amount
 * and code helpers, and the Validator with its rules. The lookups must round-trip each MAIN code
 * and return null for unknown codes. The validator checks chain rules and expect a false result
 * from the first rule the input fails.
 */
package com.chinaums.mposplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Const 的查找、TimeUtil 的规则和校验规则
 */
public class RulesTest {

    /**
     * Page type 4 and function type 12 both map to the cancel transaction; 9 maps to nothing.
     */
    @Test
    public void transactionsParseFromPageTypesAndFunctionTypes() {
        assertSame(Const.Transaction.UMS_TRADE_PAY_CANCEL, Const.Transaction.parseTransaction(4));
        assertSame(Const.Transaction.UMS_TRADE_PAY_CANCEL, Const.Transaction.parseTransaction(12));
        assertSame(Const.Transaction.UMS_TRADE_REFUND, Const.Transaction.parseTransaction(22));
        assertSame(Const.Transaction.UMS_TRADE_QUERY_BALANCE, Const.Transaction.parseTransaction(14));
        assertNull(Const.Transaction.parseTransaction(9));
        assertSame(Const.Transaction.UMS_TRADE_CSCANB,
                Const.Transaction.parseTransaction(Const.Transaction.UMS_TRADE_CSCANB.getCode()));
        assertNull(Const.Transaction.parseTransaction("UNKNOWN"));
        for (Const.MAIN main : Const.MAIN.values()) {
            assertSame(main, Const.MAIN.parseMAIN(main.getCode()));
        }
        assertNull(Const.MAIN.parseMAIN("9999"));
    }

    /**
     * Account 6222021234567890 keeps 622202 and 7890; a 10-digit number comes back unchanged; a
     * phone keeps 3 leading and 4 trailing digits; a card number is split into groups of four.
     */
    @Test
    public void maskingKeepsOnlyTheEnds() {
        assertEquals("622202******7890", TimeUtil.maskAccount("6222021234567890"));
        assertEquals("1234567890", TimeUtil.maskAccount("1234567890"));
        assertNull(TimeUtil.maskAccount(null));
        assertEquals("138****5678", TimeUtil.maskPhone("13812345678"));
        assertEquals("6222 0212 3456 7890 1", TimeUtil.formatCardNum("62220212345678901"));
    }

    /**
     * With flag 1 the amount is read as fen, so 12345 gives 123.45 and 5 gives 0.05; with flag 0,
     * 12 gives 12.00; a blank amount parses to 0.
     */
    @Test
    public void amountsAndCodes() {
        assertEquals("123.45", TimeUtil.formatAmount("12345", 1));
        assertEquals("0.05", TimeUtil.formatAmount("5", 1));
        assertEquals("12.00", TimeUtil.formatAmount("12", 0));
        assertEquals("", TimeUtil.formatAmount(null, 1));
        assertEquals(0, TimeUtil.parseAmount(" "));
        assertEquals(120, TimeUtil.parseAmount("120"));
        assertEquals("IC卡读取失败", TimeUtil.errorCodeMessage(-8001));
        assertEquals("未知错误", TimeUtil.errorCodeMessage(-8025));
        assertEquals("20240101123", TimeUtil.getRefundCode("MO-20240101-123"));
        assertTrue(TimeUtil.isRemoteError("1001"));
        assertFalse(TimeUtil.isRemoteError(" "));
        assertFalse(TimeUtil.isRemoteError(null));
        assertTrue(TimeUtil.isBlank(" \t"));
        assertFalse(TimeUtil.isNotEmpty(""));
    }

    /**
     * 12.5 passes all three rules with length 4; null fails NotEmptyRule, 1a fails NumberRule, and
     * 12345 fails MaxLengthRule(4); MaxLengthRule alone accepts null.
     */
    @Test
    public void validatorStopsAtTheFirstFailingRule() {
        Validator<String> quantity = new Validator<String>("quantity").addRule(new NotEmptyRule())
                .addRule(new NumberRule()).addRule(new MaxLengthRule(4));
        assertTrue(quantity.validate("12.5"));
        assertFalse(quantity.validate(null));
        assertFalse(quantity.validate("1a"));
        assertFalse(quantity.validate("12345"));
        assertTrue(new Validator<String>("body").addRule(new MaxLengthRule(3)).validate(null));
    }

    /**
     * Time must be yyyy-MM-dd HH:mm:ss and a real date, so 29 February passes in 2024 but fails in
     * 2023.
     */
    @Test
    public void formatRules() {
        assertTrue(new TimeFormatRule().check("2024-02-29 23:59:59"));
        assertFalse(new TimeFormatRule().check("2023-02-29 10:00:00"));
        assertFalse(new TimeFormatRule().check("20240101120000"));
        assertTrue(new PhoneRule().check("13812345678"));
        assertFalse(new PhoneRule().check("12812345678"));
        assertTrue(new EmailRule().check("pay.user@example.com.cn"));
        assertFalse(new EmailRule().check("pay.user@example"));
        assertFalse(new NotEmptyRule().check(""));
    }
}
