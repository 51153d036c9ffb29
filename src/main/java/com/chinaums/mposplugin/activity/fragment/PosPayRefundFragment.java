/*
 * Runs a refund of a paid merchant order through the pre-order steps of
 * AbstractBookAnOrderFragment. prepareOrderRequest fills the order request, and on success the
 * flow either goes straight to the refund confirm page, when the caller gave a refund code, or
 * starts a QR scanner activity. onActivityResult then routes the scanned code to the confirm page,
 * or to manual code entry when the scan is empty. The static helpers build the error result
 * bundles returned by finishWithResult.
 */
package com.chinaums.mposplugin.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.chinaums.dnyfrgm.fw.PageSwitcherConst;
import com.chinaums.mposplugin.Const;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.TimeUtil;
import com.chinaums.mposplugin.DialogUtils;
import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.ResponseBuilder;
import com.chinaums.mposplugin.AppConfig;
import com.chinaums.mposplugin.model.TransactionInfo;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.net.action.ThirdPartyBookOrderAction;
import com.chinaums.mposplugin.net.base.BaseResponse;
import com.google.zxing.client.activity.LandscapeMipcaActivityCapture;
import com.google.zxing.client.activity.MipcaActivityCapture;

import org.apache.commons.lang3.StringUtils;

/**
 * 扫商户已支付订单二维码退款(Pos通支付)
 */
public class PosPayRefundFragment extends AbstractBookAnOrderFragment {
    /**
     * Marks the scanner launch; onActivityResult has a parameter with the same name, so it
     * compares against this.requestCode.
     */
    public final int requestCode = 17;

    @Override
    protected void prepareOrderRequest(ThirdPartyBookOrderAction.Request request, Bundle bundle) {
        // Amount, operator and original order id are copied as strings from the caller's args.
        request.amount = args.getString("amount");
        request.msgType = "69901540";
        // 退货确认页用预下单的 msgType 发退货请求
        bundle.putString("msgType", request.msgType);
        request.operator = args.getString("operator");
        request.originOrderId = args.getString("originOrderId");
    }

    @Override
    protected void onOrderSuccess(ThirdPartyBookOrderAction.Response rspData, Bundle args) {
        DialogUtils.dismissLoading();
        // Here args is the bundle passed in by the base class, not this.args; the new refund order
        // id is added to it for the confirm page.
        args.putString("refundOrderId", rspData.orderId);
        // A refundCode supplied by the caller skips scanning altogether.
        if (!TextUtils.isEmpty(this.args.getString("refundCode", ""))) {
            args.putParcelable("TransactionInfo", buildTransactionInfo());
            this.switchPage("page_pos_pay_refund_order_confirm", args, PageSwitcherConst.AnimType.NONE);
        } else {
            Intent intent = new Intent();
            // Tablets get the landscape scanner activity and other devices the default one; both
            // receive the same TransactionInfo.
            if (AppConfig.isPad) {
                intent.setClass(this.activity, LandscapeMipcaActivityCapture.class);
            } else {
                intent.setClass(this.activity, MipcaActivityCapture.class);
            }
            intent.putExtra("TransactionInfo", buildTransactionInfo());
            this.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
            String refundCode = data.getStringExtra("result");

            // A non-empty scan result is saved as refundCode in this.args and goes to the confirm
            // page; an empty result opens the manual refund code page with the refund-code title
            // instead.
            if (StringUtils.isNotEmpty(refundCode)) {
                this.args.putString("refundCode", refundCode);
                this.args.putParcelable("TransactionInfo", buildTransactionInfo());
                this.switchPage("page_pos_pay_refund_order_confirm",
                        this.args, PageSwitcherConst.AnimType.NONE);
            } else {
                TransactionInfo transactionInfo = buildTransactionInfo();
                transactionInfo.title = getResources().getString(R.string.umsmpospi_refund_code);
                args.putParcelable("TransactionInfo", transactionInfo);
                this.switchPage("page_refund_code_input", this.args, PageSwitcherConst.AnimType.NONE);
            }
        } else if (requestCode == this.requestCode && resultCode == Activity.RESULT_CANCELED) {
            // Backing out of the scanner ends the fragment with the user-cancel result; any other
            // result code for this request is ignored.
            finishWithResult(cancelResult());
        }
    }

    /**
     * Builds a new TransactionInfo from this.args on every call, so each page receives its own
     * copy.
     */
    private TransactionInfo buildTransactionInfo() {
        final TransactionInfo transactionInfo = new TransactionInfo();
        transactionInfo.title = getResources().getString(R.string.umsmpospi_confirm_refund);
        // Type 22 marks this as a refund for the confirmation pages. Errors are reported under
        // type 10 in errorResult.
        transactionInfo.transactionType = 22;
        transactionInfo.memo = args.getString("memo");
        transactionInfo.saleSlipFavorite = args.getString("saleSlipFavorite");
        transactionInfo.isShowEVoucherPage = args.getBoolean("isShowEVoucherPage", true);
        transactionInfo.signMobileNo = args.getString("consumerPhone", "");
        transactionInfo.signEmailNo = args.getString("consumerEmail");
        // The amount arg must hold a decimal integer string, for example "100" becomes 100;
        // parseInt throws on null or non-numeric text.
        transactionInfo.amount = Integer.parseInt(args.getString("amount"));
        transactionInfo.isShowSignPage = args.getBoolean("isShowSignPage", true);
        transactionInfo.isShowPrintButton = args.getBoolean("isShowPrintButton", true);
        transactionInfo.isAutoFillEmailOrPhone = args.getBoolean("isAutoFillEmailOrPhone", true);
        return transactionInfo;
    }

    // region 第三方预下单回调

    @Override
    protected void onOrderFailure(BaseResponse rsp, String code, String message, Bundle args) {
        finishWithResult(failureResult(code, message));
    }

    @Override
    protected void onOrderTimeout(Bundle args) {
        // A pre-order timeout is reported as an APP network error with FAIL_NETWORK_N and the
        // connect-timeout text.
        finishWithResult(errorResult(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.NETWORK_ERROR.getCode(), Const.MAIN.NETWORK_ERROR.getMsg(), Const.SUB.FAIL_NETWORK_N.getCode(), MyApplication.getResString(R.string.umsmpospi_connect_timeout)));
    }

    // endregion

    /** 请求失败的结果：有错误码时是服务器的业务错误，否则是网络异常（退货确认页的失败也用它） */
    static Bundle failureResult(String code, String message) {
        if (TimeUtil.isRemoteError(code))
            return errorResult(Const.SUB_CODE_PLATFORM.REMOTE.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(), code, message);
        else
            return errorResult(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.NETWORK_ERROR.getCode(), Const.MAIN.NETWORK_ERROR.getMsg(), Const.SUB.FAIL_NETWORK_N.getCode(), message);
    }

    /** 用户取消退货的结果（退货码页、退货确认页返回也用它） */
    static Bundle cancelResult() {
        return errorResult(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.CANCEL_BACK.getCode(), MyApplication.getResString(R.string.umsmpospi_user_cancel_trans));
    }

    /** 退货的错误结果（退货确认页的失败、超时也用它） */
    static Bundle errorResult(String tradeSource, String errCode, String errInfo, String subCodeErrCode, String subCodeErrInfo) {
        final TransactionInfo transactionInfo = new TransactionInfo();
        transactionInfo.transactionType = 10;
        transactionInfo.resultDesc = subCodeErrInfo;
        Bundle resultBundle = new Bundle();
        final ResponseParam responseParam = new ResponseParam();
        responseParam.sub_code_platform = tradeSource;


        // The ums_response is built for the transaction type parsed from type 10, with only the
        // platform source set on the ResponseParam.
        resultBundle.putString("ums_response", ResponseBuilder.buildResponse(Const.Transaction.parseTransaction(transactionInfo.transactionType), responseParam, null, errCode, errInfo, subCodeErrCode, subCodeErrInfo));
        // The main code decides how the rest of the bundle is filled: NETWORK_ERROR (for example
        // from onOrderTimeout) goes through buildNetworkErrorResult, BUSNESS_ERROR (for example
        // from cancelResult) through fillTransactionResult, and any other code leaves only
        // ums_response.
        switch (Const.MAIN.parseMAIN(errCode)) {
            case NETWORK_ERROR:
                resultBundle = ResponseBuilder.buildNetworkErrorResult(resultBundle, transactionInfo.transactionType, transactionInfo.resultDesc);
                break;
            case BUSNESS_ERROR:
                resultBundle = ResponseBuilder.fillTransactionResult(transactionInfo, resultBundle);
                break;
            default:
                break;
        }

        return resultBundle;
    }
}
