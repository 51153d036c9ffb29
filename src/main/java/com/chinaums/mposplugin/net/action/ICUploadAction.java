/*
 * Sends IC card data after a card transaction: TC data, script result data and reversal data,
 * along with the boxId and the KSN of the card data.
 */
package com.chinaums.mposplugin.net.action;

import com.chinaums.mposplugin.net.base.BaseRequest;
import com.chinaums.mposplugin.net.base.NormalResponse;

/**
 * 上送IC卡 TC、脚本结果和冲正数据
 */
public class ICUploadAction {

  public static class Request extends BaseRequest {
    /**
     * Uses msgType 11000506. The response adds no fields to NormalResponse, so only its inherited
     * fields carry the result.
     */
    public String msgType = "11000506";
    public String boxId;
    public String tcIcData;
    public String scrRstIcData;
    public String icCardDataKsn;
    public String orderId;
    public String reversalIcData;

    @Override
    public String getFunctionCode() {
      return "81010002";
    }
  }

  public static class Response extends NormalResponse {
  }
}
