/*
 * A key/value pair; GetOrderInfoAction.Response lists these in resultSet.
 */
package com.chinaums.mposplugin.model;

/**
 * 订单查询返回的一条明细
 */
public class TransactionDetailResultInfo {
    public String key;
    public String value;
}
