package com.chinaums.mposplugin.net.base;

/**
 * 标准的 Order Response 返回
 * 包含订单号和订单时间
 */
public abstract class OrderResponse extends NormalResponse {
  /**
   * Field names are matched to JSON keys by Gson, so renaming them changes the wire format.
   */
  public String orderTime;
  public String orderId;
  public String memo;
}
