/*
 * Shows the signature page after a card payment. onCreateView takes the TransactionInfo from args,
 * initView shows the formatted amount and the masked card number, and the confirm button ends the
 * transaction with a success result built from that TransactionInfo and the success string. Back
 * is swallowed, so confirm is the only way to leave this page.
 */
package com.chinaums.mposplugin.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chinaums.dnyfrgm.base.BaseFragment;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.ResponseBuilder;
import com.chinaums.mposplugin.TimeUtil;
import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.model.TransactionInfo;

/**
 * 刷卡交易成功后的签名页：显示金额和脱敏卡号，确定后以交易成功结束（ums_response 带支付结果）
 */
public class ElectricSignMsgFragment extends BaseFragment {
    private TransactionInfo transactionInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read here because getTitle and initView both dereference this field and would throw
        // while it is still null.
        transactionInfo = (TransactionInfo) args.get("TransactionInfo");
        return inflater.inflate(R.layout.umsmpospi_fragment_electric_sign, container, false);
    }

    @Override
    protected String getTitle() {
        return transactionInfo.title;
    }

    @Override
    protected void initView(View root) {
        ((TextView) root.findViewById(R.id.tv_amount)).setText(TimeUtil.formatAmount(String.valueOf(transactionInfo.amount), 1));
        // 支付超时后查到订单已支付时没有支付结果
        if (transactionInfo.payResponse != null) {
            ((TextView) root.findViewById(R.id.tv_card_num)).setText(TimeUtil.maskAccount(transactionInfo.payResponse.pAccount));
        }
        root.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result carries the TransactionInfo as the earlier pages left it, including
                // any payResponse.
                finishWithResult(ResponseBuilder.buildSuccessResult(transactionInfo,
                        MyApplication.getResString(R.string.umsmpospi_success)));
            }
        });
    }

    /** 已经扣款，返回键不取消交易 */
    @Override
    public boolean onBackPressed() {
        return true;
    }
}
