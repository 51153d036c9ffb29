/*
 * Collects a refund code when scanning gave none. It reuses the code-input layout, relabels it,
 * hides the scan button and enables confirm from the start. On confirm the code is checked with
 * PosCodeRevocationInputCodeFragment.isValidCode, and only a valid code is stored in args as
 * "refundCode" before the same args go on to the refund confirm page. Back ends the transaction
 * with the refund cancel result.
 */
package com.chinaums.mposplugin.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chinaums.dnyfrgm.base.BaseFragment;
import com.chinaums.dnyfrgm.fw.PageSwitcherConst;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.model.TransactionInfo;

/**
 * 输入退货码（扫码没有得到退货码时），校验同撤销码，确认后到退货确认页
 */
public class PosPayRefundCodeInputFragment extends BaseFragment {
    private TextView codeInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.umsmpospi_fragment_refund_code, container, false);
    }

    @Override
    protected String getTitle() {
        return ((TransactionInfo) args.get("TransactionInfo")).title;
    }

    @Override
    protected void initView(View view) {
        ((TextView) view.findViewById(R.id.text2)).setText(R.string.umsmpospi_refund_code);
        codeInput = (TextView) view.findViewById(R.id.cet_authority_code);
        codeInput.setHint(R.string.umsmpospi_refund_code);
        view.findViewById(R.id.toScan).setVisibility(View.GONE);
        View confirm = view.findViewById(R.id.btn_confirm);
        // Enabled from the start, so an empty or short code is left for isValidCode to judge when
        // confirm is tapped.
        confirm.setEnabled(true);
        confirm.setOnClickListener(v -> submitRefundCode());
    }

    private void submitRefundCode() {
        String refundCode = codeInput.getText().toString();
        if (PosCodeRevocationInputCodeFragment.isValidCode(activity, refundCode, R.string.umsmpospi_refund_code, getMessageListener())) {
            // Stored in the shared args so the confirm page reads it under this key, both to
            // display it and to build the request.
            args.putString("refundCode", refundCode);
            switchPage("page_pos_pay_refund_order_confirm", args, PageSwitcherConst.AnimType.NONE);
        }
    }

    @Override
    public boolean onBackPressed() {
        finishWithResult(PosPayRefundFragment.cancelResult());
        return true;
    }
}
