/*
 * Uploads goods lines and gets back goodsTradeNo, which TransactionInfo also keeps.
 */
package com.chinaums.mposplugin.net.action;

import com.chinaums.mposplugin.model.GoodsInfo;
import com.chinaums.mposplugin.net.base.NormalResponse;
import com.chinaums.mposplugin.net.base.QueryRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * 上送商品信息，返回商品交易号
 */
public class GetGoodsInfoAction {

  public static class Request extends QueryRequest {
    /**
     * Uses msgType 11000501 under function code 81010002.
     */
    public String msgType = "11000501";
    public String secuityCode;
    /**
     * Starts as an empty ArrayList, so callers can add GoodsInfo items without creating the list
     * first.
     */
    public List<GoodsInfo> goodsList = new ArrayList<>();
    public String merName;
    public String memberId;
    public String counterNo;
    public String expireTime;

    @Override
    public String getFunctionCode() {
      return "81010002";
    }
  }

  public static class Response extends NormalResponse {
    public String goodsTradeNo;
  }
}
