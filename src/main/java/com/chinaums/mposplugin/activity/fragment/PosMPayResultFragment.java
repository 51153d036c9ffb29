/*
 * Shows the outcome of a scan-to-pay transaction and hands a result bundle back to the hosting
 * activity. onCreateView picks a success or failure layout from the args bundle, initView binds
 * the views of the non-CSCANB layouts, and onActivityCreated loads transactionInfo and calls
 * showResult. In the non-CSCANB success path, showResult starts queryOrder; its success callback
 * fills the receipt rows and then runs sendReceiptSign. Button clicks end the page through one of
 * the finish methods, and each builds a ums_response string with ResponseBuilder before calling
 * finishWithResult. The args bundle, transactionInfo and the view fields are shared by these
 * steps, so the views must be bound before showResult runs.
 */
package com.chinaums.mposplugin.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.chinaums.dnyfrgm.base.BaseFragment;
import com.chinaums.mposplugin.ActionCallback;
import com.chinaums.mposplugin.AppConfig;
import com.chinaums.mposplugin.Const;
import com.chinaums.mposplugin.DebugLog;
import com.chinaums.mposplugin.DeviceUtil;
import com.chinaums.mposplugin.DialogUtils;
import com.chinaums.mposplugin.EnvConfig;
import com.chinaums.mposplugin.MerchantInfoHolder;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.ResponseBuilder;
import com.chinaums.mposplugin.TimeUtil;
import com.chinaums.mposplugin.activity.UmsMposActivity;
import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.app.NetManager;
import com.chinaums.mposplugin.model.SignRemarkInfo;
import com.chinaums.mposplugin.model.TransactionInfo;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.net.action.OrderInquiryAction;
import com.chinaums.mposplugin.net.action.SendReceiptSignAction;
import com.chinaums.mposplugin.net.base.BaseResponse;
import com.chinaums.mposplugin.net.base.PayResponse;
import com.chinaums.mposplugin.util.MySlf4jLog;
import com.google.zxing.client.activity.LandscapeMipcaActivityCapture;
import com.google.zxing.client.activity.MipcaActivityCapture;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Result page for a scan-to-pay transaction. It handles two flows, told apart by args
 * "payType". For CSCANB, every detail comes from args and is rendered at once. For other
 * types, the receipt is fetched with queryOrder, the signature is uploaded, and the final result
 * is built from transactionInfo.
 */
public class PosMPayResultFragment extends BaseFragment implements OnClickListener {
    /**
     * For non-CSCANB pages, initView sets this to the confirm or scan-again button. For a CSCANB
     * success page, onCreateView sets it to confirm. onClick compares the clicked view against it.
     */
    private Button actionButton;
    /**
     * Read from args in onActivityCreated for non-CSCANB pages only. It stays null for CSCANB, so
     * getTitle then returns the fixed fallback title.
     */
    private TransactionInfo transactionInfo;
    private TextView amountView, giveUpView, errorInfoView;
    /**
     * Built up while the receipt remarks are scanned. dealDate sets it and dealTime appends to it,
     * so date "D" followed by time "T" gives "D T", which is then stored as payResponse.dealDate.
     */
    private String dealDateTime;
    /**
     * Receives the key/value rows added from the receipt remarks in the non-CSCANB success layout.
     */
    private LinearLayout resultContainer;
    /**
     * Debounce flag for onClick. It is cleared on a click and set again by a timer 1500 ms later.
     */
    private boolean clickEnabled = true;

    /**
     * Picks the layout. Non-CSCANB pages use the "success" flag. CSCANB pages use billStatus:
     * UNPAID gives the failure layout, and PAID gives the success layout only when
     * transactionStatus is TRADE_SUCCESS, otherwise the failure layout. Only the CSCANB success
     * layout is filled here, because all its data is already in args.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        if (!"CSCANB".equalsIgnoreCase(args.getString("payType"))) {
            if (args.getBoolean("success", false)) {
                view = inflater.inflate(R.layout.umsmpospi_pos_code_result_s, container, false);
            } else {
                view = inflater.inflate(R.layout.umsmpospi_pos_code_result_f, container, false);
            }
        } else {
            if ("UNPAID".equals(args.getString("billStatus"))) {
                view = inflater.inflate(R.layout.umsmpospi_pos_code_result_f, container, false);
            } else if ("PAID".equals(args.getString("billStatus"))) {
                if ("TRADE_SUCCESS".equals(args.getString("transactionStatus"))) {

                    view = inflater.inflate(R.layout.umsmpospi_pos_code_result_s, container, false);

                    // CSCANB pages skip initView's binding, so the confirm button is found and
                    // wired here instead.
                    actionButton = (Button) view.findViewById(R.id.confirm);
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.setOnClickListener(this);

                    // This local shadows the amountView field, which stays null in the CSCANB
                    // flow.
                    TextView amountView = (TextView) view.findViewById(R.id.amount);
                    DecimalFormat df = new DecimalFormat("0.00");
                    // totalAmount is in hundredths. For example, "1234" becomes 12.34 and is shown
                    // as "12.34", and "5" becomes "0.05".
                    String amount = df.format(Double.parseDouble(args.getString("totalAmount")) / 100);
                    amountView.setText(amount);

                    // 拆分日期 时间
                    String payTime = args.getString("payTime");
                    // Splits at the first space only, so "A B" gives date "A" and time "B", and "A
                    // B C" gives "A" and "B C".
                    String splitDate = payTime.substring(0, payTime.indexOf(" "));
                    String splitTime = payTime.substring(payTime.indexOf(" ") + 1);

                    LinearLayout containView = (LinearLayout) view.findViewById(R.id.container);
                    addItemRow(containView, getActivity().getString(R.string.umsmpospi_merchantName), args.getString("billsMercName"), false);
                    addItemRow(containView, getActivity().getString(R.string.umsmpospi_bills_mid),
                            args.getString("merchantId"), false);
                    addItemRow(containView, getActivity().getString(R.string.umsmpospi_terminal_no),
                            args.getString("termId"), false);
                    addItemRow(containView, getActivity().getString(R.string.umsmpospi_merchant_orderId),
                            args.getString("merOrderId"), false);
                    addItemRow(containView, getActivity().getString(R.string.umsmpospi_trans_type),
                            args.getString("transType"), false);
                    addItemRow(containView, getActivity().getString(R.string.umsmpospi_trans_reference),
                            args.getString("transactionCode"), false);
                    addItemRow(containView, getActivity().getString(R.string.umsmpospi_trade_date), splitDate, false);
                    addItemRow(containView, getActivity().getString(R.string.umsmpospi_trade_time), splitTime, false);
                    // The raw targetSys code is shown through getPayTypeName as a localized
                    // channel name.
                    addItemRow(containView, getActivity().getString(R.string.umsmpospi_pay_type), getPayTypeName(args.getString("targetSys")), false);

                } else {
                    view = inflater.inflate(R.layout.umsmpospi_pos_code_result_f, container, false);
                }
            }

        }
        // When a CSCANB bill status is neither UNPAID nor PAID, no layout is inflated and null is
        // returned.
        return view;
    }

    /**
     * Back is consumed here, so the user can leave the page only through its buttons and the
     * result is always reported through a finish method.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected String getTitle() {
        // transactionInfo is only set after onActivityCreated, so the fallback title also covers
        // any call made before that.
        if (transactionInfo != null) {
            return transactionInfo.title;
        } else {
            return "扫码收款";
        }
    }

    /**
     * Binds views only for non-CSCANB layouts, using the same success flag that chose the layout
     * in onCreateView. A "visibility" arg equal to View.INVISIBLE hides the scan-again button on
     * the failure layout.
     */
    @Override
    protected void initView(View view) {
        if (!"CSCANB".equalsIgnoreCase(args.getString("payType"))) {
            if (args.getBoolean("success", false)) {
                actionButton = (Button) view.findViewById(R.id.confirm);
                resultContainer = (LinearLayout) view.findViewById(R.id.container);
                amountView = (TextView) view.findViewById(R.id.amount);
            } else {
                actionButton = (Button) view.findViewById(R.id.scan_again);
                giveUpView = (TextView) view.findViewById(R.id.give_up);
                errorInfoView = (TextView) view.findViewById(R.id.errorInfo);
                if (View.INVISIBLE == args.getInt("visibility", 0)) {
                    actionButton.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (!"CSCANB".equalsIgnoreCase(args.getString("payType"))) {
            // Loaded before showResult, which reads payResponse from it in the success path.
            transactionInfo = (TransactionInfo) args.get("TransactionInfo");
        }
        showResult();
    }

    /**
     * 查询订单
     */
    private void queryOrder(String orderId) {

        // Builds the receipt query for the order. The html signature format is requested only when
        // the device supports html signing.
        OrderInquiryAction.Request req = new OrderInquiryAction.Request();
        req.orderId = orderId;
        if (DeviceUtil.supportsHtmlSign(MyApplication.getContext(), true)) {
            req.signFormat = "html";
        }
        // The holder's remarks are copied into a new list, so later changes to the request list do
        // not reach the holder.
        List<SignRemarkInfo> remarks = new ArrayList<>();
        remarks.addAll(MerchantInfoHolder.getRemarks());
        req.remarks = remarks;

        ActionCallback callback = new ActionCallback() {

            @Override
            public void onSuccess(Context context, BaseResponse res) {
                MySlf4jLog.info(TAG, "签购单加载成功");
                OrderInquiryAction.Response response = (OrderInquiryAction.Response) res;
                // Any exception thrown while filling rows is logged, and a toast only appears in
                // debug builds. The signature upload below still runs either way.
                try {
                    // A merchant order id from the pay response takes precedence over the one
                    // returned by the inquiry.
                    if (transactionInfo.payResponse != null) {
                        if (TimeUtil.isNotEmpty(transactionInfo.payResponse.merOrderId)) {
                            response.merOrderId = transactionInfo.payResponse.merOrderId;
                        }
                    }

                    // Overwrites the local amount that showResult displayed with the server
                    // amount.
                    amountView.setText(TimeUtil.formatAmount(response.amount, 1));
                    // This line and the remark loop write to transactionInfo.payResponse without a
                    // null check. If it is null, the catch block logs the error and the remaining
                    // rows are skipped.
                    transactionInfo.payResponse.phoneNumber = response.phoneNumber;

                    // Each remark id in the list below adds a row and some also update
                    // payResponse. "operator" is used only when its value is not empty.
                    // "paySerialNum" is stored without a row. Rows appear in the order the server
                    // lists them, and dealTime is drawn without a separator.
                    if ((response.remarks != null) && (response.remarks.size() > 0)) {
                        for (int i = 0; i < response.remarks.size(); i++) {
                            SignRemarkInfo item = response.remarks.get(i);
                            if ("merchantName".equals(item.id)) {
                                transactionInfo.payResponse.billsMercName = item.value;
                                transactionInfo.payResponse.billsMercBranchName = item.value;
                                addItemRow(resultContainer, item.name, item.value, true);
                            }
                            if ("merchantId".equals(item.id)) {
                                addItemRow(resultContainer, item.name, item.value, true);
                            }
                            if ("termId".equals(item.id)) {
                                addItemRow(resultContainer, item.name, item.value, true);
                            }
                            if ("operator".equals(item.id) && item.value.length() > 0) {
                                transactionInfo.payResponse.operator = item.value;
                                addItemRow(resultContainer, item.name, item.value, true);
                            }
                            if ("voucherNo".equals(item.id)) {
                                addItemRow(resultContainer, item.name, item.value, true);
                            }
                            if ("transType".equals(item.id)) {
                                addItemRow(resultContainer, item.name, item.value, true);
                            }
                            if ("issNo".equals(item.id)) {
                                transactionInfo.payResponse.issBankName = item.value;
                                addItemRow(resultContainer, item.name, item.value, true);
                            }
                            if ("dealDate".equals(item.id)) {
                                addItemRow(resultContainer, item.name, item.value, true);
                                dealDateTime = item.value;
                            }
                            if ("dealTime".equals(item.id)) {
                                addItemRow(resultContainer, item.name, item.value, false);
                                dealDateTime += " " + item.value;
                            }
                            if ("paySerialNum".equals(item.id)) {
                                transactionInfo.payResponse.paySerialNum = item.value;
                            }
                        }
                        // Set only when remarks were present, so an empty remark list leaves
                        // dealDate unchanged.
                        transactionInfo.payResponse.dealDate = dealDateTime;
                    }
                } catch (Exception e) {
                    MySlf4jLog.error(TAG, e);
                    if (EnvConfig.isDebug()) {
                        Toast.makeText(activity, "接收数据出现问题了吗!", Toast.LENGTH_LONG).show();
                    }
                }
                // The payment went through: confirm is revealed even when the slip has no rows or
                // filling them failed, since back is blocked on this page.
                actionButton.setVisibility(View.VISIBLE);

                // 上送签名
                sendReceiptSign();
            }

            @Override
            public void onError(Context context, String code, String msg, BaseResponse res) {
                // The loading indicator is dismissed before the retry dialog is shown. Retry
                // queries again with transactionInfo.orderId. Cancel still reports success,
                // because the payment itself went through and only the receipt failed.
                DialogUtils.dismissLoading();
                MySlf4jLog.warn(TAG, "签购单加载失败 errorMsg=" + msg);
                showConfirmDialog(MyApplication.getResString(R.string.umsmpospi_ElectricVoucher_error_pos),
                        MyApplication.getResString(R.string.umsmpospi_ElectricVoucher_get),
                        MyApplication.getResString(R.string.umsmpospi_ElectricVoucher_cancel), new Runnable() {

                            @Override
                            public void run() {
                                // 重试
                                activity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        queryOrder(transactionInfo.orderId);
                                    }
                                });
                            }
                        }, new Runnable() {

                            @Override
                            public void run() {
                                // 取消
                                activity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        finishWithPosSuccess();
                                    }
                                });
                            }
                        }, getDialogHost());
            }

            @Override
            public void onTimeout(Context context) {
                // Same retry-or-finish dialog as in onError, used when the receipt request times
                // out.
                DialogUtils.dismissLoading();
                MySlf4jLog.warn(TAG, "签购单加载超时");
                showConfirmDialog(MyApplication.getResString(R.string.umsmpospi_ElectricVoucher_error_pos),
                        MyApplication.getResString(R.string.umsmpospi_ElectricVoucher_get),
                        MyApplication.getResString(R.string.umsmpospi_ElectricVoucher_cancel), new Runnable() {

                            @Override
                            public void run() {
                                // 重试
                                activity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        queryOrder(transactionInfo.orderId);
                                    }
                                });
                            }
                        }, new Runnable() {

                            @Override
                            public void run() {
                                // 取消
                                activity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        finishWithPosSuccess();
                                    }
                                });
                            }
                        }, getDialogHost());
            }

        };

        // The slow timeout is used for the receipt query, while the signature upload below uses
        // the normal one.
        sendRequest(req, NetManager.TIMEOUT.SLOW, OrderInquiryAction.Response.class, true, callback);
    }

    /**
     * 上送签名
     */
    private void sendReceiptSign() {
        // Fire-and-forget upload. Success, error and timeout are only logged with the elapsed time
        // since startTime, and the page's state and buttons are never changed by the outcome.
        SendReceiptSignAction.Request request = new SendReceiptSignAction.Request();
        request.orderId = transactionInfo.payResponse.orderId;
        request.salesSlip = transactionInfo.payResponse.salesSlip;
        request.remarks = transactionInfo.payResponse.remarks;
        // The flag strings "1" and "0" are sent as literal values in the request fields.
        request.needSendSms = "1";
        request.notUpdateSignState = "0";

        final long startTime = System.currentTimeMillis();
        sendRequest(request, NetManager.TIMEOUT.NORMAL, SendReceiptSignAction.Response.class, true,
                new ActionCallback() {

                    @Override
                    public void onTimeout(Context context) {
                        MySlf4jLog.debug(TAG, "##上送签名过程超时。" + TimeUtil.elapsed(startTime));
                    }

                    @Override
                    public void onError(Context context, String code, String msg, BaseResponse res) {
                        MySlf4jLog.debug(TAG, "##上送签名过程失败。 errorCode=" + code + " errorMsg=" + msg + TimeUtil
                                .elapsed(startTime));
                    }

                    @Override
                    public void onSuccess(Context context, BaseResponse res) {
                        MySlf4jLog.debug(TAG, "##上送签名过程成功。" + TimeUtil.elapsed(startTime));
                    }
                });
    }

    @Override
    protected void showConfirmDialog(String title, String content, String btnConfirmTitle,
                                      Runnable commitCallback, Runnable cancelCallback, Context host) {
        // Any exception thrown while showing the dialog is logged and swallowed, so a failing
        // dialog leaves the page as it is instead of ending it.
        try {
            super.showConfirmDialog(title, content, btnConfirmTitle, commitCallback, cancelCallback,
                    host);
        } catch (Exception e) {
            DebugLog.debug("basefragment showConfirmDialogFromPage 失败 msg=" + e.getMessage());

            MySlf4jLog.error(TAG, e);
        }

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The title bar is refreshed whenever the page becomes visible again, and onResume below
        // does the same.
        if (hidden == false) {
            refreshTitleBar(false, getPageName());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshTitleBar(false, getPageName());
    }

    /**
     * A non-CSCANB success shows the local amount first and then loads the receipt, which later
     * overwrites the amount with the server value. A failure shows errInfo and wires up the
     * give-up link. The action button of a CSCANB flow is wired in onCreateView.
     */
    private void showResult() {
        // Relies on the views that initView bound for the same branch. The success path needs
        // transactionInfo.payResponse for both the amount and the order id.
        if (!"CSCANB".equalsIgnoreCase(args.getString("payType"))) {
            if (args.getBoolean("success", false)) {
                amountView.setText(TimeUtil.formatAmount(transactionInfo.payResponse.amount, 1));
                queryOrder(transactionInfo.payResponse.orderId);
            } else {
                errorInfoView.setText(args.getString("errInfo"));
                giveUpView.setOnClickListener(this);
                // Repeats initView's visibility rule, so the scan-again button stays hidden when
                // the "visibility" arg is View.INVISIBLE.
                actionButton.setVisibility(View.INVISIBLE == args.getInt("visibility", 0) ? View.INVISIBLE : View.VISIBLE);
            }
            // The shared button is wired in both non-CSCANB branches, and onClick decides between
            // finishing and rescanning.
            actionButton.setOnClickListener(this);
        }
    }

    /**
     * Inflates one key/value row and appends it to containView. A null or empty key or value
     * leaves that text view as the layout defines it.
     */
    private void addItemRow(LinearLayout containView, String key, String value, boolean showSepLine) {
        LinearLayout item = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.umsmpospi_pos_pay_result_item,
                null);
        TextView keyView = (TextView) item.findViewById(R.id.key);
        if (TimeUtil.isNotEmpty(key)) {
            keyView.setText(key);
        }
        TextView valueView = (TextView) item.findViewById(R.id.value);
        if (TimeUtil.isNotEmpty(value)) {
            valueView.setText(value);
        }
        LayoutParams layoutParams = null;
        // On pads each row has a fixed height of 2.5 times the text size, for example 20 px text
        // gives 50 px rows. Elsewhere rows have zero height and weight 1, so they share the
        // container height equally.
        if (AppConfig.isPad) {
            float txtSize = MyApplication.getContext().getResources().getDimension(R.dimen.umsmpospi_pad_nomal_size);
            keyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSize);
            valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSize);
            layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, (int) (txtSize * 2.5));

        } else {
            float txtSize = MyApplication.getContext().getResources().getDimension(R.dimen.umsmpospi_normal_text_size);
            keyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSize);
            valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSize);
            layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);
        }
        item.setLayoutParams(layoutParams);

        containView.addView(item);
        // add divider line
        if (showSepLine) {
            Activity activity = getActivity();
            TextView separateLine = new TextView(activity);
            separateLine.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            containView.addView(separateLine);
        }

    }

    @Override
    public void onClick(View v) {

        // A click is dropped while the flag is off. The Timer turns it back on 1500 ms later, so a
        // second tap within that window does nothing.
        if (clickEnabled) {
            clickEnabled = false;
        } else {
            return;
        }
        new Timer().schedule(new TimerTask() {

            @Override
            public void run() {
                clickEnabled = true;
            }
        }, 1500);
        // The shared button means finish for a non-CSCANB success, scan again for a non-CSCANB
        // failure, and finish with the args-based response for CSCANB.
        if (v == actionButton) {
            if (!"CSCANB".equalsIgnoreCase(args.getString("payType"))) {
                if (args.getBoolean("success", false)) {
                    finishWithPosSuccess();

                } else {
                    // scan again
                    Intent intent = new Intent();
                    // Starts the scanner that matches the device type, passing the current
                    // transaction along. The result comes back to the hosting UmsMposActivity
                    // under request code 4096.
                    if (AppConfig.isPad) {
                        intent.setClass(activity, LandscapeMipcaActivityCapture.class);
                    } else {
                        intent.setClass(activity, MipcaActivityCapture.class);
                    }
                    intent.putExtra("TransactionInfo", transactionInfo);
                    UmsMposActivity umsContext = ((UmsMposActivity) activity);
                    umsContext.startActivityForResult(intent, 4096);
                }
            } else {
                finishWithCscanSuccess();
            }
        }

        // The give-up link exists only on the non-CSCANB failure layout, and it reports the
        // failure using the same errInfo that was displayed.
        if (!"CSCANB".equalsIgnoreCase(args.getString("payType"))) {
            if (v == giveUpView) {
                finishWithFailure(args.getString("errInfo"));
            }
        }
    }

    /**
     * Builds the CSCANB success response entirely from the args fields and returns the same
     * bundle to the caller, with the status keys added.
     */
    private void finishWithCscanSuccess() {
        // The args bundle itself is returned, so every input key is sent back together with these
        // status keys and ums_response.
        args.putString("payStatus", "success");
        args.putString("signatureStatus", "unUpload");
        args.putString("printStatus", "unPrint");
        args.putString("resultInfo", "success");
        ResponseParam responseParam = new ResponseParam();
        PayResponse payResponse = new PayResponse();
        payResponse.orderId = args.getString("orderId");
        payResponse.currencyCode = args.getString("currencyCode");
        payResponse.authNo = args.getString("authNo");
        payResponse.batchNo = args.getString("batchNo");
        payResponse.billsMercName = args.getString("billsMercName");
        payResponse.billsMID = args.getString("billsMID");
        payResponse.billsTID = args.getString("billsTID");
        payResponse.liqDate = args.getString("liqDate");
        payResponse.pAccount = args.getString("pAccount");
        payResponse.refId = args.getString("refId");
        payResponse.termId = args.getString("termId");
        payResponse.voucherDate = args.getString("voucherDate");
        payResponse.voucherNo = args.getString("voucherNo");
        payResponse.voucherTime = args.getString("voucherTime");
        // totalAmount is passed on as the raw string, unlike the display in onCreateView, which
        // divides it by 100.
        payResponse.amount = args.getString("totalAmount");
        // The whole payTime, not its split date part, goes into dealDate.
        payResponse.dealDate = args.getString("payTime");
        payResponse.merchantId = args.getString("merchantId");
        payResponse.transactionCode = args.getString("transactionCode");
        payResponse.targetSys = args.getString("targetSys");
        payResponse.merOrderId = args.getString("merOrderId");
        responseParam.sub_code_platform = Const.SUB_CODE_PLATFORM.APP.getCode();
        String umsResponse = ResponseBuilder.buildResponse(Const.Transaction.UMS_TRADE_CSCANB, responseParam, payResponse,
                Const.MAIN.SUCCESS.getCode(), Const.MAIN.SUCCESS.getMsg(), Const.SUB.SUCCESS_N_N_N.getCode(),
                Const.SUB.SUCCESS_N_N_N.getMsg());
        args.putString("ums_response", umsResponse);

        finishWithResult(args);
    }

    /**
     * When errInfo equals the trade-timeout string, the status is "timeout" with a network error.
     * Any other text gives "fail" with a business error. In that case a non-empty errorCode arg
     * becomes the sub code and switches the platform to REMOTE, for example errorCode "E1" gives
     * sub code "E1". Otherwise the FAIL_NETWORK_N code is used with platform APP.
     */
    private void finishWithFailure(String errInfo) {
        Bundle bundle = new Bundle();
        String umsResponse = null;
        ResponseParam responseParam = new ResponseParam();
        responseParam.sub_code_platform = Const.SUB_CODE_PLATFORM.APP.getCode();
        // errInfo is compared with equals, so it must be non-null here.
        if (errInfo.equals(MyApplication.getResString(R.string.umsmpospi_tradeTimeOut))) {
            bundle.putString("payStatus", "timeout");
            umsResponse = ResponseBuilder.buildResponse(Const.Transaction.UMS_TRADE_POS, responseParam, null, Const.MAIN.NETWORK_ERROR
                    .getCode(), Const.MAIN.NETWORK_ERROR.getMsg(), Const.SUB.FAIL_NETWORK_T.getCode(), errInfo);
        } else {
            bundle.putString("payStatus", "fail");
            String transError = args.getString("errorCode");
            if (TimeUtil.isNotEmpty(transError)) {
                responseParam.sub_code_platform = Const.SUB_CODE_PLATFORM.REMOTE.getCode();
            }
            String subCode = Const.SUB.FAIL_NETWORK_N.getCode();
            if (TimeUtil.isNotEmpty(transError)) {
                subCode = transError;
            }
            umsResponse = ResponseBuilder.buildResponse(Const.Transaction.UMS_TRADE_POS, responseParam, null, Const.MAIN
                            .BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(),
                    subCode, errInfo);
        }
        bundle.putString("signatureStatus", "unUpload");
        bundle.putString("printStatus", "unPrint");
        bundle.putString("resultInfo", errInfo);
        bundle.putString("ums_response", umsResponse);
        finishWithResult(bundle);
    }

    /**
     * POS支付成功
     */
    private void finishWithPosSuccess() {
        Bundle bundle = new Bundle();
        // Pay details are copied into the bundle only when a pay response exists, while the status
        // keys and ums_response are always added.
        if (transactionInfo.payResponse != null) {
            ResponseBuilder.putPayInfo(bundle, transactionInfo);
        }

        bundle.putString("payStatus", "success");
        bundle.putString("signatureStatus", "unUpload");
        bundle.putString("printStatus", "unPrint");
        bundle.putString("resultInfo", "success");
        ResponseParam responseParam = new ResponseParam();
        PayResponse payResponse = transactionInfo.payResponse;
        // A refund code derived from the merchant order id is added only when the transaction asks
        // to show it.
        if (transactionInfo.isShowPosRefundCode) {
            responseParam.extra.refundCode = TimeUtil.getRefundCode(payResponse.mchntOrderId);
        }
        responseParam.sub_code_platform = Const.SUB_CODE_PLATFORM.APP.getCode();
        String umsResponse = ResponseBuilder.buildResponse(Const.Transaction.UMS_TRADE_POS, responseParam, payResponse,
                Const.MAIN.SUCCESS.getCode(), Const.MAIN.SUCCESS.getMsg(), Const.SUB.SUCCESS_N_N_N.getCode(),
                Const.SUB.SUCCESS_N_N_N.getMsg());

        bundle.putString("ums_response", umsResponse);

        finishWithResult(bundle);
    }

    // 获取消费所使用的支付渠道
    private String getPayTypeName(String targetSys) {
        // Maps a channel code to its localized name by exact, case-sensitive match. Null gives "",
        // and an unknown code such as "XYZ" is returned unchanged.
        if (targetSys == null) {
            return "";
        }
        if ("WXPay".equals(targetSys)) {
            return getActivity().getString(R.string.umsmpospi_mposQRCodePagePayTypeWXPay);
        } else if ("UnionPay".equals(targetSys)) {
            return getActivity().getString(R.string.umsmpospi_mposQRCodePagePayTypeUnionPay);
        } else if ("Alipay 1.0".equals(targetSys)) {
            return getActivity().getString(R.string.umsmpospi_mposQRCodePagePayTypeAlipay1);
        } else if ("Alipay 2.0".equals(targetSys)) {
            return getActivity().getString(R.string.umsmpospi_mposQRCodePagePayTypeAlipay2);
        } else if ("BaiDu".equals(targetSys)) {
            return getActivity().getString(R.string.umsmpospi_mposQRCodePagePayTypeBaiDu);
        } else if ("SF".equals(targetSys)) {
            return getActivity().getString(R.string.umsmpospi_mposQRCodePagePayTypeSF);
        } else if ("ACP".equals(targetSys)) {
            return getActivity().getString(R.string.umsmpospi_mposQRCodePagePayTypeACP);
        } else if ("QmfWebPay".equals(targetSys)) {
            return getActivity().getString(R.string.umsmpospi_mposQRCodePagePayTypeQmfWebPay);
        } else if ("BestPay".equals(targetSys)) {
            return getActivity().getString(R.string.umsmpospi_mposQRCodePagePayTypeBestPay);
        } else if ("QMF".equals(targetSys)) {
            return getActivity().getString(R.string.umsmpospi_mposQRCodePagePayTypeQMF);
        } else if ("COMM".equals(targetSys)) {
            return getActivity().getString(R.string.umsmpospi_mposQRCodePagePayTypeCOMM);
        } else if ("YQB".equals(targetSys)) {
            return getActivity().getString(R.string.umsmpospi_mposQRCodePagePayTypeYQB);
        } else if ("JD".equals(targetSys)) {
            return getActivity().getString(R.string.umsmpospi_mposQRCodePagePayTypeJD);
        }
        return targetSys;
    }

    /**
     * Back presses are always consumed, in line with onKeyDown, so the page ends only through a
     * finish method.
     */
    @Override
    public boolean onBackPressed() {
        return true;
    }
}
