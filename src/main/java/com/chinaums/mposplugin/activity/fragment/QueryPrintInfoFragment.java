/*
 * Shows the transaction summary text passed in args as "message", along with the success count and
 * total amount from the TransactionInfo, and prints that text on the selected card reader. To
 * print, it installs a delegate on the current driver, shows a loading dialog and starts the
 * Bluetooth connection. The delegate prints once the device connects; on the print result it
 * restores a plain delegate and finishes. Both the print result and Back end through finishWith,
 * which puts the same status in resultStatus and printStatus and builds ums_response for
 * UMS_DEVICE_QUERY_PRINT.
 */
package com.chinaums.mposplugin.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chinaums.dnyfrgm.base.BaseFragment;
import com.chinaums.mposplugin.Const;
import com.chinaums.mposplugin.DialogUtils;
import com.chinaums.mposplugin.DriverManager;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.ResponseBuilder;
import com.chinaums.mposplugin.TimeUtil;
import com.chinaums.mposplugin.model.DriverInfo;
import com.chinaums.mposplugin.model.TransactionInfo;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.chinaums.umsswipe.drivers.UMSSwipeDelegateAdaptor;

/**
 * 查询打印：显示交易汇总单（args 的 "message"）和成功笔数、金额；打印时连上当前刷卡器，把汇总单交给它打印，
 * 以打印结果（printStatus）结束交易
 */
public class QueryPrintInfoFragment extends BaseFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.umsmpospi_fragment_query_print_info, container, false);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.umsmpospi_query_print_title);
    }

    @Override
    protected void initView(View view) {
        TransactionInfo transactionInfo = (TransactionInfo) args.get("TransactionInfo");
        ((TextView) view.findViewById(R.id.tv_print_message)).setText(args.getString("message"));
        ((TextView) view.findViewById(R.id.tv_total_count)).setText(getString(R.string.umsmpospi_total_count,
                transactionInfo.totalCount));
        ((TextView) view.findViewById(R.id.tv_total_amount)).setText(getString(R.string.umsmpospi_total_amount,
                TimeUtil.formatAmount(transactionInfo.totalAmount, 1)));
        view.findViewById(R.id.btn_print).setOnClickListener(this);
    }

    /** 打印：没有选刷卡器时提示先选；否则连接刷卡器，连上后打印 */
    @Override
    public void onClick(View v) {
        final DriverInfo driverInfo = DriverManager.getCurrentDriver();
        // A negative driverId means no reader has been chosen: the user is told to pick one, and
        // nothing is connected.
        if (driverInfo.driverId < 0) {
            showToast(getString(R.string.umsmpospi_selectMachineType), getDialogHost());
            return;
        }
        // The delegate is set before startBluetooth so the connect event reaches it.
        driverInfo.driver.setUMSSwipeDelegate(new UMSSwipeDelegateAdaptor(activity) {
            @Override
            public void onDeviceConnected() {
                // The loading dialog opened below stays up; only its text changes to printing.
                DialogUtils.updateLoadingMessageById(activity, R.string.umsmpospi_printing, null);
                driverInfo.driver.printInfo(1, args.getString("message"));
            }

            @Override
            public void onDeviceDisconnected() {
                // A disconnect closes the dialog and leaves the user on this page to try again,
                // and no result is returned.
                DialogUtils.dismissLoading();
                showToast(getString(R.string.umsmpospi_connectedSwipeMachineFail), getDialogHost());
            }

            @Override
            public void onReturnPrintInfoResult(UMSSwipeBasic.PrintInfoResult result) {
                DialogUtils.dismissLoading();
                // A plain adaptor replaces this one, so later reader callbacks no longer reach
                // this finishing page.
                driverInfo.driver.setUMSSwipeDelegate(new UMSSwipeDelegateAdaptor(activity));
                finishWithPrintResult(result);
            }
        });
        showLoading(getString(R.string.umsmpospi_machineConnecting), false, getDialogHost());
        driverInfo.driver.startBluetooth(driverInfo.driverName, driverInfo.driverIdentifier);
    }

    /** OK 为打印成功，其他结果（缺纸、不支持、失败）为刷卡器处理失败 */
    private void finishWithPrintResult(UMSSwipeBasic.PrintInfoResult result) {
        boolean printed = result == UMSSwipeBasic.PrintInfoResult.OK;
        // On failure the result's name goes into the print-fail text, which also becomes the sub
        // message.
        String info = printed ? "success" : getString(R.string.umsmpospi_print_fail, String.valueOf(result));
        Const.SUB sub = printed ? Const.SUB.SUCCESS : Const.SUB.FAIL_POS_N;
        // Success gives status "success" with the APP platform, MAIN.SUCCESS and SUB.SUCCESS with
        // its own message. Failure gives "fail" with the DEVICE platform, BUSNESS_ERROR and
        // FAIL_POS_N.
        finishWith(printed ? "success" : "fail", info, printed ? Const.SUB_CODE_PLATFORM.APP : Const.SUB_CODE_PLATFORM.DEVICE,
                printed ? Const.MAIN.SUCCESS : Const.MAIN.BUSNESS_ERROR, sub, printed ? sub.getMsg() : info);
    }

    /** 返回：用户取消，不打印 */
    @Override
    public boolean onBackPressed() {
        String info = getString(R.string.umsmpospi_user_cancel_trans);
        // Cancel uses the APP platform and sub code CANCEL_BACK, and the cancel text serves as
        // both resultInfo and the sub message.
        finishWith("fail", info, Const.SUB_CODE_PLATFORM.APP, Const.MAIN.BUSNESS_ERROR, Const.SUB.CANCEL_BACK, info);
        return true;
    }

    private void finishWith(String status, String info, Const.SUB_CODE_PLATFORM platform, Const.MAIN main, Const.SUB sub, String subMsg) {
        Bundle bundle = new Bundle();
        bundle.putString("resultStatus", status);
        bundle.putString("printStatus", status);
        bundle.putString("resultInfo", info);
        // Only sub_code_platform is filled in on the ResponseParam passed to buildResponse.
        ResponseParam param = new ResponseParam();
        param.sub_code_platform = platform.getCode();
        bundle.putString("ums_response", ResponseBuilder.buildResponse(Const.Transaction.UMS_DEVICE_QUERY_PRINT, param, null,
                main.getCode(), main.getMsg(), sub.getCode(), subMsg));
        finishWithResult(bundle);
    }
}
