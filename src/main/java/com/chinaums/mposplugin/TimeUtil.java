/*
 * Static helpers for string checks, masking card and phone numbers, grouping card digits,
 * formatting and parsing amounts, describing card-reader error codes, extracting refund codes and
 * building timing text for logs. Each helper stands alone; a null input gives an empty string,
 * null, false or 0 depending on the helper.
 */
package com.chinaums.mposplugin;

import java.math.BigDecimal;

/**
 * 通用的静态工具：字符串、脱敏、金额、耗时、错误码
 */
public class TimeUtil {

    /** 刷卡器错误码 -8000 到 -8025 的说明，下标为 -8000 - errCode */
    private static final String[] READER_ERRORS = {
            "交易终止", "IC卡读取失败", "卡片已锁定", "应用已锁定", "无可用应用", "卡片数据错误",
            "卡片拒绝交易", "联机处理失败", "脱机数据认证失败", "持卡人验证失败", "交易金额超限",
            "卡片已过期", "卡片未生效", "卡片不允许此服务", "余额不足", "密码错误次数超限",
            "用户取消", "操作超时", "卡片已移开", "请使用其他方式读卡", "刷卡器通讯错误",
            "参数错误", "公钥不存在", "AID参数错误", "刷卡器存储空间不足", "未知错误"};

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * null、空串和只含空白的串都算空白
     */
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return s != null && s.length() > 0;
    }

    /**
     * 错误码非空即为服务器返回的错误；本地的网络失败没有错误码
     */
    public static boolean isRemoteError(String errorCode) {
        // A whitespace-only code such as "  " counts as blank, so it is treated as a local
        // failure.
        return !isBlank(errorCode);
    }

    /**
     * 卡号脱敏：保留前6位和后4位，中间用*代替；不超过10位的原样返回
     */
    public static String maskAccount(String pan) {
        if (pan == null || pan.length() <= 10) {
            return pan;
        }
        // A 16-digit number keeps 6 + 4 digits with 6 stars between, so 1234561234567890 becomes
        // 123456******7890.
        return pan.substring(0, 6) + stars(pan.length() - 10) + pan.substring(pan.length() - 4);
    }

    /**
     * 手机号脱敏：保留前3位和后4位，如 138****5678；不足7位的原样返回
     */
    public static String maskPhone(String phone) {
        if (phone == null || phone.length() < 7) {
            return phone;
        }
        // An 8-digit number gets one star: 12345678 becomes 123*5678.
        return phone.substring(0, 3) + stars(phone.length() - 7) + phone.substring(phone.length() - 4);
    }

    private static String stars(int count) {
        // count is never negative here, because both callers return early for lengths that would
        // make it so.
        char[] mask = new char[count];
        java.util.Arrays.fill(mask, '*');
        return new String(mask);
    }

    /**
     * 卡号每4位加一个空格，便于阅读
     */
    public static String formatCardNum(String cardNo) {
        // The lookahead stops a space being added after the last group, so 12345678 becomes "1234
        // 5678" with no trailing space.
        return cardNo == null ? "" : cardNo.replaceAll("(.{4})(?=.)", "$1 ");
    }

    /**
     * 格式化金额，保留两位小数。mode 为 1 时金额以分为单位，显示为元，如 "12345" 显示为 "123.45"；
     * 其他 mode 金额已是元。空白金额返回空串。
     */
    public static String formatAmount(String amount, int mode) {
        if (isBlank(amount)) {
            return "";
        }
        // "12345" with mode 1 moves the point two places to 123.45, and "5" with mode 0 becomes
        // 5.00; non-numeric text throws NumberFormatException.
        return new BigDecimal(amount.trim()).movePointLeft(mode == 1 ? 2 : 0)
                .setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    /**
     * 服务器返回的金额（分）转为 long，空白为 0
     */
    public static long parseAmount(String amount) {
        // Text that is not a whole number, such as "1.50", throws NumberFormatException.
        return isBlank(amount) ? 0 : Long.parseLong(amount.trim());
    }

    /**
     * 刷卡器错误码 -8025 到 -8000 的说明
     */
    public static String errorCodeMessage(int errCode) {
        int index = -8000 - errCode;
        // -8003 gives index 3; codes outside -8025 to -8000, including positive ones, get the last
        // entry, which -8025 also maps to.
        return index >= 0 && index < READER_ERRORS.length ? READER_ERRORS[index] : READER_ERRORS[READER_ERRORS.length - 1];
    }

    /**
     * 退货码：商户订单号中的数字
     */
    public static String getRefundCode(String mchntOrderId) {
        // Keeps only the digits, so "AB12-34C" becomes "1234", and null gives an empty string.
        return nullToEmpty(mchntOrderId).replaceAll("[^0-9]", "");
    }

    /**
     * 日志用的耗时文字，如 " 耗时:120ms"
     */
    public static String elapsed(long startMillis) {
        // Uses wall-clock time, so startMillis should also come from System.currentTimeMillis.
        return " 耗时:" + (System.currentTimeMillis() - startMillis) + "ms";
    }
}
