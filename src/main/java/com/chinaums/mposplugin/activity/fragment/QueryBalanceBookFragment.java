/*
 * Books a balance-query order with the server through the hooks of AbstractBookAnOrderFragment and
 * then hands over to card swiping. The booking request carries a zero amount. When booking
 * succeeds, the returned orderId goes into a new TransactionInfo for the swipe page, while failure
 * or timeout finishes with a JSON error response for the balance-query transaction.
 */
package com.chinaums.mposplugin.activity.fragment;

import android.os.Bundle;

import com.chinaums.dnyfrgm.fw.PageSwitcherConst;
import com.chinaums.mposplugin.Const;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.TimeUtil;
import com.chinaums.mposplugin.DeviceUtil;
import com.chinaums.mposplugin.ResponseBuilder;
import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.model.TransactionInfo;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.net.action.ThirdPartyBookOrderAction;
import com.chinaums.mposplugin.net.base.BaseResponse;

public class QueryBalanceBookFragment extends AbstractBookAnOrderFragment {

    @Override
    protected void prepareOrderRequest(ThirdPartyBookOrderAction.Request request, Bundle bundle) {
        // 查询余额 AMOUNT 为 “0”
        request.amount = "0";
        // Message type for the booking request; the swipe step later sets a different value in
        // TransactionInfo.
        request.msgType = "61000507";
    }

    @Override
    protected void onOrderSuccess(ThirdPartyBookOrderAction.Response response, Bundle bundle) {
        // 后台交易预定成功，跳转到刷卡页面
        bundle.putString("orderId", response.orderId);
        // The orderId is put into the bundle first because openSwipeCardPage reads it from there.
        openSwipeCardPage(bundle);
    }

    @Override
    protected void onOrderFailure(BaseResponse baseResponse, String errorCode, String errorMsg, Bundle bundle) {
        Bundle resultBundle = new Bundle();
        resultBundle.putString("resultStatus", "fail");
        resultBundle.putString("resultInfo", errorMsg);
        // A remote code is passed through as a business error with the REMOTE platform; any other
        // code becomes a network error from the app with FAIL_NETWORK_N and the given message.
        if (TimeUtil.isRemoteError(errorCode)) {
            resultBundle.putString("ums_response", buildResponseJson(Const.Transaction.UMS_TRADE_QUERY_BALANCE, Const.SUB_CODE_PLATFORM.REMOTE.getCode(),
                    Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(), errorCode, errorMsg));
        } else {
            resultBundle.putString("ums_response", buildResponseJson(Const.Transaction.UMS_TRADE_QUERY_BALANCE, Const.SUB_CODE_PLATFORM.APP.getCode(),
                    Const.MAIN.NETWORK_ERROR.getCode(), Const.MAIN.NETWORK_ERROR.getMsg(),
                    Const.SUB.FAIL_NETWORK_N.getCode(), errorMsg));
        }
        finishWithResult(resultBundle);
    }

    @Override
    protected void onOrderTimeout(Bundle bundle) {
        Bundle resultBundle = new Bundle();
        resultBundle.putString("resultStatus", "fail");
        // A timeout is reported with status fail and info timeout; the sub code comes from
        // FAIL_NETWORK_N, while the sub message is taken from FAIL_NETWORK_T.
        resultBundle.putString("resultInfo", "timeout");
        resultBundle.putString("ums_response", buildResponseJson(Const.Transaction.UMS_TRADE_QUERY_BALANCE, Const.SUB_CODE_PLATFORM.APP.getCode(),
                Const.MAIN.NETWORK_ERROR.getCode(), Const.MAIN.NETWORK_ERROR.getMsg(),
                Const.SUB.FAIL_NETWORK_N.getCode(), Const.SUB.FAIL_NETWORK_T.getMsg()));
        finishWithResult(resultBundle);
    }

    /**
     * Wraps the platform code in a ResponseParam and builds the response JSON for the given
     * transaction, with null as the third argument.
     */
    private String buildResponseJson(Const.Transaction transaction, String sub_code_platform, String mainCode, String mainMsg, String subCode, String subMsg) {
        ResponseParam param = new ResponseParam();
        param.sub_code_platform = sub_code_platform;
        return ResponseBuilder.buildResponse(transaction, param, null, mainCode, mainMsg, subCode, subMsg);
    }

    /**
     * 打开刷卡界面
     */
    private void openSwipeCardPage(Bundle args) {
        // A fresh bundle: only the TransactionInfo reaches the swipe page, so the orderId travels
        // inside it and the booking arguments are left behind.
        Bundle bundle = new Bundle();
        TransactionInfo info = new TransactionInfo();
        info.supportICCard = true;
        info.supportReversal = false;
        // supportQpass follows DeviceUtil.isSupported; for this query, IC card support is switched
        // on and reversal is switched off.
        if (DeviceUtil.isSupported(activity, true)) {
            info.supportQpass = true;
        } else {
            info.supportQpass = false;
        }
        info.orderId = args.getString("orderId");
        info.msgType = "21000507";
        info.transactionType = 14;
        info.title = MyApplication.getResString(R.string.umsmpospi_query_balance);
        info.hint = MyApplication.getResString(R.string.umsmpospi_pay_with_ic_hint);
        bundle.putParcelable("TransactionInfo", info);
        switchPage("page_swipe_card", bundle, PageSwitcherConst.AnimType.NONE);
    }

}
