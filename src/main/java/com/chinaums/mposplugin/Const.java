/*
 * Constant tables shared by the plugin. Transaction ties each caller functionType code to the
 * page-side int types and to the Bundle key that reports its status. MAIN and SUB give the main
 * and sub return codes with their messages, SUB_CODE_PLATFORM names the source of a sub code, and
 * ChannelType holds channel and BIN table names. Lookups scan values() in declaration order and
 * return null when nothing matches, so callers must handle null.
 */
package com.chinaums.mposplugin;

/**
 * 插件的常量：交易类型、返回给调用方的主/子返回码、子返回码来源、渠道类型
 */
public class Const {

    /**
     * 交易。code 是调用方传入的 functionType；types 是页面里使用的 int 交易类型；
     * statusKey 是结果 Bundle 里表示这笔交易状态的键。
     */
    public enum Transaction {
        /** 银行卡消费 */
        UMS_TRADE_CARD_SALE("10001", "payStatus", 1),
        /** POS通支付 */
        UMS_TRADE_POS("10002", "payStatus", 2),
        /** 扫码收款（C扫B） */
        UMS_TRADE_CSCANB("10003", "payStatus", 3),
        /** 消费撤销 */
        UMS_TRADE_PAY_CANCEL("10004", "cancelStatus", 4, 12),
        /** 退货 */
        UMS_TRADE_REFUND("10005", "cancelStatus", 10, 22),
        /** 余额查询 */
        UMS_TRADE_QUERY_BALANCE("10006", "resultStatus", 14),
        /** 外卡消费 */
        UMS_TRADE_FOREIGN_CARD("10007", "payStatus", 17),
        /** 查询并打印签购单 */
        UMS_DEVICE_QUERY_PRINT("20001", "resultStatus");

        private final String code;
        private final String statusKey;
        /**
         * May be empty: UMS_DEVICE_QUERY_PRINT declares no int type, so the int lookup never finds
         * it and its getTransactionType gives 0.
         */
        private final int[] types;

        /**
         * Varargs lets one entry list several page types; UMS_TRADE_PAY_CANCEL passes 4 and 12,
         * and both map back to it.
         */
        Transaction(String code, String statusKey, int... types) {
            this.code = code;
            this.statusKey = statusKey;
            this.types = types;
        }

        public String getCode() {
            return code;
        }

        public String getStatusKey() {
            return statusKey;
        }

        /**
         * 页面用的 int 交易类型（第一个），没有时为 0
         */
        public int getTransactionType() {
            // Only the first type is returned, so UMS_TRADE_REFUND yields 10, never 22.
            return types.length > 0 ? types[0] : 0;
        }

        /**
         * 按页面的 int 交易类型查找交易，没有对应的交易时返回 null
         */
        public static Transaction parseTransaction(int transactionType) {
            // Checks every type of each entry in declaration order; 22 matches UMS_TRADE_REFUND
            // through its second type, while 5 matches nothing and gives null.
            for (Transaction transaction : values()) {
                for (int type : transaction.types) {
                    if (type == transactionType) {
                        return transaction;
                    }
                }
            }
            return null;
        }

        /**
         * 按调用方传入的 functionType 查找交易，没有对应的交易时返回 null
         */
        public static Transaction parseTransaction(String functionType) {
            for (Transaction transaction : values()) {
                // The comparison is code.equals(functionType), so a null functionType matches
                // nothing and gives null instead of throwing.
                if (transaction.code.equals(functionType)) {
                    return transaction;
                }
            }
            return null;
        }
    }

    /**
     * 主返回码
     */
    public enum MAIN {
        SUCCESS("0000", "成功"),
        BUSNESS_ERROR("1000", "业务失败"),
        NETWORK_ERROR("2000", "网络异常"),
        PARAM_ERROR("3000", "参数错误");

        private final String code;
        private final String msg;

        MAIN(String code, String msg) {
            this.code = code;
            this.msg = msg;
        }

        public String getCode() {
            return code;
        }

        public String getMsg() {
            return msg;
        }

        /**
         * 按返回码查找，没有对应的返回码时返回 null
         */
        public static MAIN parseMAIN(String code) {
            for (MAIN main : values()) {
                // A null or unknown code falls through to null; matching is exact, so "0000 " with
                // a trailing space does not match.
                if (main.code.equals(code)) {
                    return main;
                }
            }
            return null;
        }
    }

    /**
     * 插件自己的子返回码；服务器返回的错误码原样作为子返回码
     */
    public enum SUB {
        SUCCESS("S000", "交易成功"),
        SUCCESS_N_N_N("S001", "交易成功，未签名、未打印、未发短信"),
        CANCEL_BACK("C001", "用户返回，交易取消"),
        CANCEL_OTHER("C002", "交易取消"),
        CANCEL_POS("C003", "刷卡器取消交易"),
        FAIL_N("F001", "交易失败"),
        FAIL_NETWORK_N("F101", "网络异常，交易未完成"),
        FAIL_NETWORK_T("F102", "网络超时，交易结果未知"),
        FAIL_POS_N("F201", "刷卡器处理失败"),
        FAIL_POS_T("F202", "刷卡器上已取消交易"),
        FAIL_POS_TIMEOUT("F203", "刷卡超时"),
        FAIL_LOCATION("F301", "定位失败"),
        FAIL_GOODS_UPLOAD("F401", "商品信息上送失败"),
        PARAM_ERROR_F("P001", "参数格式错误");

        private final String code;
        private final String msg;

        SUB(String code, String msg) {
            this.code = code;
            this.msg = msg;
        }

        public String getCode() {
            return code;
        }

        public String getMsg() {
            return msg;
        }
    }

    /**
     * 子返回码的来源：插件、服务器、刷卡器
     */
    public enum SUB_CODE_PLATFORM {
        APP, REMOTE, DEVICE;

        public String getCode() {
            // The code is the constant's own name, so REMOTE gives "REMOTE".
            return name();
        }
    }

    /**
     * 渠道类型，与 AppConfig.channel 比较
     */
    public static final class ChannelType {
        public static final String CHANNEL_A = "A";
        public static final String CHANNEL_G = "G";
        public static final String BIN_TABLE_PRIMARY = "BIN_A";
        public static final String BIN_TABLE_SECONDARY = "BIN_B";
    }
}
