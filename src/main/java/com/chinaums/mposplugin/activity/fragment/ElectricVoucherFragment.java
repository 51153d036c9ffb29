/*
 * Shows the voucher after a revocation or refund succeeds. The TransactionInfo from args supplies
 * the title, the formatted amount with 元 appended, and one row for each remark in its pay
 * response, each added through PosCodeRevocationOrderConfirmFragment.addInfoRow. The done button
 * returns a success result with the literal message "success", and Back does nothing.
 */
package com.chinaums.mposplugin.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chinaums.dnyfrgm.base.BaseFragment;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.ResponseBuilder;
import com.chinaums.mposplugin.TimeUtil;
import com.chinaums.mposplugin.model.SignRemarkInfo;
import com.chinaums.mposplugin.model.TransactionInfo;

/**
 * 电子凭证（撤销、退货成功后）：标题、金额和签购单明细，点完成把成功结果返回给调用方
 */
public class ElectricVoucherFragment extends BaseFragment {
    private TransactionInfo transactionInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        transactionInfo = (TransactionInfo) args.get("TransactionInfo");
        return inflater.inflate(R.layout.umsmpospi_fragment_electric_voucher, container, false);
    }

    @Override
    protected String getTitle() {
        return transactionInfo.title;
    }

    @Override
    protected void initView(View view) {
        ((TextView) view.findViewById(R.id.amount)).setText(TimeUtil.formatAmount(transactionInfo.amount + "", 1) + "元");
        LinearLayout rows = (LinearLayout) view.findViewById(R.id.container);
        // payResponse must already be set, as the refund confirm page does before switching here;
        // a null remarks list just leaves the rows empty.
        if (transactionInfo.payResponse.remarks != null) {
            for (SignRemarkInfo row : transactionInfo.payResponse.remarks) {
                PosCodeRevocationOrderConfirmFragment.addInfoRow(activity, rows, row);
            }
        }
        view.findViewById(R.id.confirm).setOnClickListener(
                v -> finishWithResult(ResponseBuilder.buildSuccessResult(transactionInfo, "success")));
    }

    /** 撤销、退货已完成，返回键不结束交易，点完成返回成功结果 */
    @Override
    public boolean onBackPressed() {
        return true;
    }
}
