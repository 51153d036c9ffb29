/*
 * Shows the refund order id, the amount and the refund code, then on confirm sends a PayRequest
 * built from refundOrderId, refundCode and msgType in args through the base sendRequest. On
 * success it stores the PayResponse, takes the amount the server returns, sets the title and moves
 * to the voucher page with a new bundle. A server error or a timeout ends the transaction with a
 * refund failure result, and Back ends it with the refund cancel result.
 */
package com.chinaums.mposplugin.activity.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.chinaums.dnyfrgm.base.BaseFragment;
import com.chinaums.dnyfrgm.fw.PageSwitcherConst;
import com.chinaums.mposplugin.ActionCallback;
import com.chinaums.mposplugin.Const;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.TimeUtil;
import com.chinaums.mposplugin.app.NetManager;
import com.chinaums.mposplugin.model.SignRemarkInfo;
import com.chinaums.mposplugin.model.TransactionInfo;
import com.chinaums.mposplugin.net.base.BaseResponse;
import com.chinaums.mposplugin.net.base.PayRequest;
import com.chinaums.mposplugin.net.base.PayResponse;

/**
 * 退货确认：退货订单的订单号、金额和退货码，确认后发退货请求，成功到电子凭证页
 */
public class PosPayRefundOrderConfirmFragment extends BaseFragment {
    private TransactionInfo transactionInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        transactionInfo = (TransactionInfo) args.get("TransactionInfo");
        return inflater.inflate(R.layout.umsmpospi_fragment_order_confirm, container, false);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.umsmpospi_confirm_refund);
    }

    @Override
    protected void initView(View view) {
        LinearLayout rows = (LinearLayout) view.findViewById(R.id.container);
        // refundOrderId and refundCode come from args set by the earlier pages; the amount shown
        // is the one already in TransactionInfo.
        PosCodeRevocationOrderConfirmFragment.addInfoRow(activity, rows,
                new SignRemarkInfo(getString(R.string.umsmpospi_ums_orderId), args.getString("refundOrderId")));
        PosCodeRevocationOrderConfirmFragment.addInfoRow(activity, rows, new SignRemarkInfo(
                getString(R.string.umsmpospi_refund_amount), TimeUtil.formatAmount(transactionInfo.amount + "", 1) + "元"));
        PosCodeRevocationOrderConfirmFragment.addInfoRow(activity, rows,
                new SignRemarkInfo(getString(R.string.umsmpospi_refund_code), args.getString("refundCode")));
        Button confirm = (Button) view.findViewById(R.id.confirm);
        confirm.setText(R.string.umsmpospi_confirm_refund);
        confirm.setVisibility(View.VISIBLE);
        confirm.setOnClickListener(v -> requestRefund());
    }

    private void requestRefund() {
        PayRequest request = new PayRequest();
        request.orderId = args.getString("refundOrderId");
        request.refundCode = args.getString("refundCode");
        request.msgType = args.getString("msgType");
        sendRequest(request, NetManager.TIMEOUT.NORMAL, PayResponse.class, true, new ActionCallback() {
            @Override
            public void onSuccess(Context context, BaseResponse response) {
                transactionInfo.payResponse = (PayResponse) response;
                // From here on the voucher shows the amount the server confirms, not the requested
                // one. Long.parseLong throws on a missing or non-numeric amount.
                transactionInfo.amount = Long.parseLong(transactionInfo.payResponse.amount);
                // getTitle returns the confirm-refund string, so the voucher page shows that as
                // its title.
                transactionInfo.title = getTitle();
                // The new bundle carries only TransactionInfo, which is all the voucher page
                // reads.
                Bundle voucher = new Bundle();
                voucher.putParcelable("TransactionInfo", transactionInfo);
                switchPage("page_electric_voucher", voucher, PageSwitcherConst.AnimType.NONE);
            }

            @Override
            public void onError(Context context, String errorCode, String errorMsg, BaseResponse response) {
                // errorCode and errorMsg come from the server's response; for a failure inside
                // NetManager they are an empty code and the FAIL_NETWORK_N message.
                finishWithResult(PosPayRefundFragment.failureResult(errorCode, errorMsg));
            }

            @Override
            public void onTimeout(Context context) {
                // A timeout is reported as an app-side network error with sub code FAIL_NETWORK_T
                // and the trade-timeout text. No answer arrived, so the refund's state on the
                // server is not known here.
                finishWithResult(PosPayRefundFragment.errorResult(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.NETWORK_ERROR.getCode(),
                        Const.MAIN.NETWORK_ERROR.getMsg(), Const.SUB.FAIL_NETWORK_T.getCode(), getString(R.string.umsmpospi_tradeTimeOut)));
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        finishWithResult(PosPayRefundFragment.cancelResult());
        return true;
    }
}
