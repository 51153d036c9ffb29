/*
 * Lets the user pick a card reader and enter its address. Tapping the reader button passes the
 * button's text and the trimmed address to DriverManager.setCurrentDriver, then hands the same
 * args on to the swipe-card page. Back ends the whole transaction with the user-cancel result
 * built from the TransactionInfo in args.
 */
package com.chinaums.mposplugin.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.chinaums.dnyfrgm.base.BaseFragment;
import com.chinaums.dnyfrgm.fw.PageSwitcherConst;
import com.chinaums.mposplugin.DriverManager;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.model.TransactionInfo;

/**
 * 刷卡器设置：列出 DriverManager 能驱动的刷卡器（NewlandMe30Pos），填写地址后选用，回到刷卡页
 */
public class DeviceSettingFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.umsmpospi_fragment_device_setting, container, false);
    }

    @Override
    protected String getTitle() {
        // When TITLE_TEXT is absent the title is empty.
        return args.getString("TITLE_TEXT", "");
    }

    @Override
    protected void initView(View root) {
        final TextView address = (TextView) root.findViewById(R.id.et_device_address);
        final Button reader = (Button) root.findViewById(R.id.btn_device_me30);
        reader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first argument is the button's own label text, so editing the label changes
                // what is passed here.
                DriverManager.setCurrentDriver(reader.getText().toString(), address.getText().toString().trim());
                switchPage("page_swipe_card", args, PageSwitcherConst.AnimType.NONE);
            }
        });
    }

    /** 返回：以刷卡页离开时的用户取消结果结束交易 */
    @Override
    public boolean onBackPressed() {
        finishWithResult(PosCodeRevocationOrderConfirmFragment.cancelResult((TransactionInfo) args.get("TransactionInfo")));
        return true;
    }
}
