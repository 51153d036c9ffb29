/*
 * Runs a voucher-number cancellation of a POS payment, or hands the case to another page,
 * depending on what the caller put in args. When a voucher number is present, it first fetches
 * merchant info and only then, from that call's success callback, sends the cancel request, so the
 * two calls always run in that order. The shared transactionInfo, read from args, is filled in
 * along the way and passed to the electronic voucher page on success. Every failure or timeout
 * either returns to the order confirm page when a cancel code exists, or ends the fragment with a
 * result bundle that carries a built ums_response string.
 */
package com.chinaums.mposplugin.activity.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.chinaums.dnyfrgm.base.BaseFragment;
import com.chinaums.dnyfrgm.fw.PageSwitcherConst;
import com.chinaums.mposplugin.Const;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.TimeUtil;
import com.chinaums.mposplugin.DeviceUtil;
import com.chinaums.mposplugin.DialogUtils;
import com.chinaums.mposplugin.DebugLog;
import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.app.NetManager;
import com.chinaums.mposplugin.PreferenceUtil;
import com.chinaums.mposplugin.ResponseBuilder;
import com.chinaums.mposplugin.AppConfig;
import com.chinaums.mposplugin.model.MerchantInfo;
import com.chinaums.mposplugin.model.TransactionInfo;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.net.action.AcquireCancelAction;
import com.chinaums.mposplugin.net.action.GetMerchantInfoAction;
import com.chinaums.mposplugin.net.base.BaseResponse;
import com.chinaums.mposplugin.net.base.PayResponse;
import com.chinaums.mposplugin.MerchantInfoHolder;
import com.chinaums.mposplugin.ActionCallback;
import com.chinaums.mposplugin.util.MySlf4jLog;

/**
 * 凭证号撤销(Pos通支付)
 */
public class PosPayCancelFragment extends BaseFragment {
    /**
     * Taken from args in onActivityCreated and changed by the request callbacks, so it must be
     * present in args before any callback runs.
     */
    private TransactionInfo transactionInfo;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        transactionInfo = (TransactionInfo) args.get("TransactionInfo");

        // Routing: a non-empty voucherNo starts the network flow; otherwise a non-empty cancelCode
        // goes to the order confirm page, and with neither the plain revocation page is shown;
        // missing keys count as empty because of the "" default.
        if (!TextUtils.isEmpty(args.getString("voucherNo", ""))) {
            //获取商户信息
            queryMerchantInfo();
        } else if (TextUtils.isEmpty(args.getString("voucherNo", "")) && !TextUtils.isEmpty(args.getString("cancelCode", ""))) {
            switchPage("page_mobile_pay_revocation_order_confirm", args,
                    PageSwitcherConst.AnimType.NONE);
        } else {
            switchPage("page_mobile_pay_revocation", args, PageSwitcherConst.AnimType.NONE);
        }
    }

    /**
     * 查询商户信息。
     */
    private void queryMerchantInfo() {
        // 发送 ==================================================================
        GetMerchantInfoAction.Request request = new GetMerchantInfoAction.Request();
        // Each of the three callbacks dismisses the loading dialog first, so no outcome of this
        // request leaves it open.
        sendRequest(request, NetManager.TIMEOUT.NORMAL, GetMerchantInfoAction.Response.class, true, new ActionCallback() {
            @Override
            public void onSuccess(Context context, BaseResponse rsp) {
                DialogUtils.dismissLoading();

                GetMerchantInfoAction.Response response = (GetMerchantInfoAction.Response) rsp;
                // Only the signature-less and paper-sign fields of the shared merchant info are
                // overwritten; its other fields keep their values before it is stored back.
                MerchantInfo merchantInfo = MerchantInfoHolder.getMerchantInfo();
                merchantInfo.isSupportSignatureLess = response.isSupportSignatureLess;
                merchantInfo.supportSignatureLessAmount = response.supportSignatureLessAmount;
                merchantInfo.paperSign = response.paperSign;
                MerchantInfoHolder.setMerchantInfo(merchantInfo);
                DebugLog.debug("queryMerchantInfo  onSuccess");

                String isAllowLocNull = response.isAllowLocNull;
                // Any value other than "1" or "0", including null, leaves both
                // AppConfig.allowLocNull and the stored preference unchanged.
                if ("1".equals(isAllowLocNull)) {
                    AppConfig.allowLocNull = true;
                    PreferenceUtil.put(MyApplication.getContext(), MyApplication.getAllowLocNullKey(), "1");
                } else if ("0".equals(isAllowLocNull)) {
                    AppConfig.allowLocNull = false;
                    PreferenceUtil.put(MyApplication.getContext(), MyApplication.getAllowLocNullKey(), "0");
                }

                // The cancel request depends on the security code held in the merchant info, so it
                // is only sent after this update.
                requestRevocation();
            }

            @Override
            public void onError(Context context, String code, String err, BaseResponse rsp) {
                DialogUtils.dismissLoading();
                // The error text becomes the transaction's result description before
                // fillTransactionResult copies the transaction into the result bundle.
                transactionInfo.resultDesc = err;
                Bundle resultBundle = ResponseBuilder.fillTransactionResult(transactionInfo, new Bundle());
                // Codes that isRemoteError accepts are passed through as a REMOTE business error
                // with the server's code and message; other failures are reported as an APP
                // network error with FAIL_NETWORK_N, still carrying the raw message.
                if (TimeUtil.isRemoteError(code))
                    resultBundle.putString("ums_response", buildUmsResponse(Const.Transaction.UMS_TRADE_PAY_CANCEL, Const.SUB_CODE_PLATFORM.REMOTE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(), code, err));
                else
                    resultBundle.putString("ums_response", buildUmsResponse(Const.Transaction.UMS_TRADE_PAY_CANCEL, Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.NETWORK_ERROR.getCode(), Const.MAIN.NETWORK_ERROR.getMsg(), Const.SUB.FAIL_NETWORK_N.getCode(), err));
                finishWithResult(resultBundle);
            }

            @Override
            public void onTimeout(Context context) {
                DialogUtils.dismissLoading();
                // A timeout uses the generic business-fail text for the description, while the
                // ums_response uses the connect-timeout text.
                transactionInfo.resultDesc = MyApplication.getResString(R.string.umsmpospi_businessFail);
                Bundle resultBundle = ResponseBuilder.fillTransactionResult(transactionInfo, new Bundle());
                resultBundle.putString("ums_response", buildUmsResponse(Const.Transaction.UMS_TRADE_PAY_CANCEL, Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.NETWORK_ERROR.getCode(), Const.MAIN.NETWORK_ERROR.getMsg(), Const.SUB.FAIL_NETWORK_N.getCode(), getResources().getString(R.string.umsmpospi_connect_timeout)));

                finishWithResult(resultBundle);
            }
        });
    }

    @Override
    protected String getPageName() {
        return null;
    }

    @Override
    protected void initView(View rootView) {
    }

    /**
     * 请求撤销
     */
    private void requestRevocation() {
        AcquireCancelAction.Request request = new AcquireCancelAction.Request();
        request.orderId = transactionInfo.orderId;
        request.merOrderId = transactionInfo.merOrderId;
        // Converts the numeric amount to its decimal string, for example 1500 becomes "1500".
        request.amount = transactionInfo.amount + "";
        request.remark = transactionInfo.memo;
        request.voucherNo = transactionInfo.voucherNo;
        DebugLog.i("####%%%%传入的凭证号到撤销函数" + transactionInfo.voucherNo);
        // Fixed message type and sale type codes are sent with every cancel request.
        request.msgType = "51000541";
        request.saleType = "38";
        request.secuityCode = MerchantInfoHolder.getMerchantInfo().secuityCode;
        // signFormat is only set when HTML signing is supported; otherwise the request keeps its
        // default value.
        if (DeviceUtil.supportsHtmlSign(MyApplication.getContext(), true)) {
            request.signFormat = "html";
        }
        // 上送打印小票标识
        request.needSaleSlip = "1";
        // 需要验证签名
        request.needVerifySign = "1";
        // 需要返回结果要素
        request.needResultFeatures = "1";
        // Captured so each callback can log the elapsed time of the cancel request.
        final long startTime = System.currentTimeMillis();
        // Sent through NetManager directly with the VERY_SLOW timeout, unlike the merchant info
        // query above.
        NetManager.sendRequest(activity, request, NetManager.TIMEOUT.VERY_SLOW, AcquireCancelAction.Response.class, new ActionCallback() {
            @Override
            public void onSuccess(Context context, BaseResponse rsp) {
                MySlf4jLog.debug(TAG, "PosCodeRevocationFragment->凭证号撤销交易请求：成功。" + TimeUtil.elapsed(startTime));
                PayResponse response = (PayResponse) rsp;
                transactionInfo.payResponse = response;
                // The amount returned by the server replaces the local one, so the voucher shows
                // the confirmed amount; response.amount must be a decimal integer string, or
                // parseLong throws.
                transactionInfo.amount = Long.parseLong(response.amount);
                transactionInfo.isRevocation = true;
                transactionInfo.title = getResources().getString(R.string.umsmpospi_consumer_crevoked);
                // The three display flags come from the caller's args and default to true when
                // absent.
                transactionInfo.isShowSignPage = args.getBoolean("isShowSignPage", true);
                transactionInfo.isShowPrintButton = args.getBoolean("isShowPrintButton", true);
                transactionInfo.isAutoFillEmailOrPhone = args.getBoolean("isAutoFillEmailOrPhone", true);
                DebugLog.i("Pos通支付凭证号撤销成功！" + transactionInfo.amount);
                // This new bundle hides the args field inside this method, so the voucher page
                // receives only the TransactionInfo and none of the caller's other args.
                Bundle args = new Bundle();
                args.putParcelable("TransactionInfo", transactionInfo);
                switchPage("page_electric_voucher", args, PageSwitcherConst.AnimType.NONE);
            }

            @Override
            public void onError(Context context, String code, String err, BaseResponse rsp) {
                MySlf4jLog.debug(TAG, "PosCodeRevocationFragment->凭证号撤销交易请求,失败： errorCode=" + code + " errorMsg=" + err + TimeUtil.elapsed(startTime));
                DebugLog.i("Pos通支付凭证号撤销失败");
                // With a cancel code on hand, a failed cancel sends the user back to the order
                // confirm page with the original args instead of ending the fragment.
                if (!TextUtils.isEmpty(args.getString("cancelCode", ""))) {
                    switchPage("page_mobile_pay_revocation_order_confirm", args,
                            PageSwitcherConst.AnimType.NONE);
                } else {
                    Bundle resultBundle = new Bundle();
                    resultBundle.putString("cancelStatus", "fail");
                    resultBundle.putString("printStatus", "fail");
                    resultBundle.putString("signatureStatus", "fail");
                    resultBundle.putString("resultInfo", err);
                    // A remote error keeps the server's code and message; any other error is
                    // reported as FAIL_NETWORK_T with the trade-timeout text, so err is not shown
                    // in that case.
                    if (TimeUtil.isRemoteError(code)) {
                        resultBundle.putString("ums_response", buildUmsResponse(Const.Transaction.UMS_TRADE_PAY_CANCEL, Const.SUB_CODE_PLATFORM.REMOTE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(), code, err));
                    } else {
                        resultBundle.putString("ums_response", buildUmsResponse(Const.Transaction.UMS_TRADE_PAY_CANCEL, Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.NETWORK_ERROR.getCode(), Const.MAIN.NETWORK_ERROR.getMsg(), Const.SUB.FAIL_NETWORK_T.getCode(), getResources().getString(R.string.umsmpospi_tradeTimeOut)));
                    }
                    finishWithResult(resultBundle);
                }
            }

            @Override
            public void onTimeout(Context context) {
                MySlf4jLog.debug(TAG, "PosCodeRevocationFragment->凭证号撤销交易请求：超时。" + TimeUtil.elapsed(startTime));
                DebugLog.i("Pos通支付凭证号撤销超时");

                if (!TextUtils.isEmpty(args.getString("cancelCode", ""))) {
                    switchPage("page_mobile_pay_revocation_order_confirm", args,
                            PageSwitcherConst.AnimType.NONE);
                } else {
                    Bundle resultBundle = new Bundle();
                    // "timeout" rather than "fail" lets the caller tell a timeout apart from a
                    // rejected cancel; print and signature are marked as failed in both cases.
                    resultBundle.putString("cancelStatus", "timeout");
                    resultBundle.putString("printStatus", "fail");
                    resultBundle.putString("signatureStatus", "fail");
                    resultBundle.putString("resultInfo", getResources().getString(R.string.umsmpospi_tradeTimeOut));
                    resultBundle.putString("ums_response", buildUmsResponse(Const.Transaction.UMS_TRADE_PAY_CANCEL, Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.NETWORK_ERROR.getCode(), Const.MAIN.NETWORK_ERROR.getMsg(), Const.SUB.FAIL_NETWORK_T.getCode(), getResources().getString(R.string.umsmpospi_tradeTimeOut)));
                    finishWithResult(resultBundle);
                }
            }
        });
    }

    /**
     * Sets only the platform source on the ResponseParam and passes null as the third argument, so
     * the ums_response carries just the source and the two code and message pairs.
     */
    private String buildUmsResponse(Const.Transaction transaction, String tradeSource, String errCode, String errInfo, String subCodeErrCode, String subCodeErrInfo) {
        ResponseParam responseParam = new ResponseParam();
        responseParam.sub_code_platform = tradeSource;
        return ResponseBuilder.buildResponse(transaction, responseParam, null, errCode, errInfo, subCodeErrCode, subCodeErrInfo);
    }
}
