/*
 * Shows the order about to be revoked and sends the revocation request once the user confirms.
 * onActivityCreated reads TransactionInfo from args, sizes the button bar and queries order
 * information; whether that query succeeds, times out or fails, showOrderDetails then appends memo
 * rows and a prompt and reveals the confirm button. The confirm click sends an AcquireCancelAction
 * request built from orderId, merOrderId and cancelCode in args. Success opens the electronic
 * voucher page with a new TransactionInfo built from the response, timeout or error finish with a
 * failure bundle, and back navigation finishes with the cancel result from cancelResult.
 */
package com.chinaums.mposplugin.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chinaums.dnyfrgm.base.BaseFragment;
import com.chinaums.dnyfrgm.fw.PageSwitcherConst;
import com.chinaums.mposplugin.Const;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.TimeUtil;
import com.chinaums.mposplugin.DebugLog;
import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.app.NetManager;
import com.chinaums.mposplugin.ResponseBuilder;
import com.chinaums.mposplugin.AppConfig;
import com.chinaums.mposplugin.DeviceConfig;
import com.chinaums.mposplugin.model.SignRemarkInfo;
import com.chinaums.mposplugin.model.TransactionInfo;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.net.action.AcquireCancelAction;
import com.chinaums.mposplugin.net.action.GetOrderInfoAction;
import com.chinaums.mposplugin.net.base.BaseResponse;
import com.chinaums.mposplugin.net.base.PayResponse;
import com.chinaums.mposplugin.MerchantInfoHolder;
import com.chinaums.mposplugin.ActionCallback;
import com.chinaums.mposplugin.util.MySlf4jLog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * POS通撤销确认界面
 */
public class PosCodeRevocationOrderConfirmFragment extends BaseFragment implements View.OnClickListener{
    /**
     * Taken from args in onActivityCreated; supplies the order ids for the query, the memo for the
     * details, and the sign mobile and email copied onto the voucher.
     */
    private TransactionInfo transactionInfo;
    /**
     * 撤销按钮
     */
    private Button confirmButton;
    /**
     * 按钮父控件
     */
    private LinearLayout buttonContainer;
    /**
     * 详情父控件
     */
    private LinearLayout detailContainer;

    /**
     * Cleared on each accepted click and set again by a Timer task 1500 ms later, so clicks inside
     * that window send nothing.
     */
    private boolean clickEnabled = true;// 按钮是否可点击，避免连续点击

    /**
     * Public no-argument constructor, which Android needs in order to re-create the fragment.
     */
    public PosCodeRevocationOrderConfirmFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.umsmpospi_fragment_order_confirm, container, false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back key and onBackPressed both finish with the cancel result and return true so the
            // event goes no further.
            returnCancelled();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onBackPressed() {
        returnCancelled();
        return true;
    }

    @Override
    protected String getTitle() {
        // transactionInfo is null until onActivityCreated has assigned it, and until then the
        // title is empty.
        if (transactionInfo != null)
            return "撤销确认";
        return "";
    }

    @Override
    protected void initView(View view) {
        // showOrderDetails makes this button visible once the details are in place; its click
        // listener is attached in onActivityCreated.
        confirmButton = (Button) view.findViewById(R.id.confirm);
        buttonContainer = (LinearLayout) view.findViewById(R.id.btn_container);
        //详情
        detailContainer = (LinearLayout) view
                .findViewById(R.id.container);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // loadOrderInfo dereferences this TransactionInfo, so args must carry one;
        // adjustLayoutHeight and the listener setup use the views bound in initView.
        transactionInfo = (TransactionInfo) args.get("TransactionInfo");
        // 调整按钮布局高度
        adjustLayoutHeight();
        // 查询订单信息
        loadOrderInfo(transactionInfo);
        confirmButton.setOnClickListener(PosCodeRevocationOrderConfirmFragment.this);
    }

    /**
     * 通过网络请求获取订单信息
     */
    private void loadOrderInfo(final TransactionInfo transaction) {
        // On success, rows are added for each non-empty orderId, merOrderId and orderAmt in the
        // response; every outcome then ends in showOrderDetails, so the confirm button appears
        // even when the query fails.
        GetOrderInfoAction.Request request = new GetOrderInfoAction.Request();
        request.orderId = transaction.orderId;
        request.merOrderId = transaction.merOrderId;
        request.noDetailInfo = "";

        sendRequest(request, NetManager.TIMEOUT.NORMAL,
                GetOrderInfoAction.Response.class, true,
                new ActionCallback() {
                    @Override
                    public void onSuccess(Context context, BaseResponse response) {
                        GetOrderInfoAction.Response orderInfoResponse = (GetOrderInfoAction.Response) response;
                        SignRemarkInfo info;
                        if (TimeUtil.isNotEmpty(orderInfoResponse.orderId)) {
                            info = new SignRemarkInfo(
                                    MyApplication
                                            .getResString(R.string.umsmpospi_ums_orderId),
                                    orderInfoResponse.orderId);
                            addInfoRow(activity, detailContainer, info);
                        }
                        if (TimeUtil.isNotEmpty(orderInfoResponse.merOrderId)) {
                            info = new SignRemarkInfo(
                                    MyApplication
                                            .getResString(R.string.umsmpospi_merchant_orderId),
                                    orderInfoResponse.merOrderId);
                            addInfoRow(activity, detailContainer, info);
                        }
                        // orderAmt is turned into a string for TimeUtil.formatAmount and suffixed
                        // with 元; its label is the revocation amount string, which addInfoRow
                        // shows in blue bold.
                        if (TimeUtil.isNotEmpty( orderInfoResponse.orderAmt)) {
                            info = new SignRemarkInfo(
                                    MyApplication
                                            .getResString(R.string.umsmpospi_revocation_amount),
                                    TimeUtil.formatAmount(orderInfoResponse.orderAmt
                                            + "", 1) + "元");
                            addInfoRow(activity, detailContainer, info);
                        }
                        showOrderDetails(transaction);
               }

                    @Override
                    public void onTimeout(Context context) {
                        // Timeout and error still show the memo and the confirm button, so
                        // revocation can go ahead without the queried rows.
                        showOrderDetails(transaction);
                    }

                    @Override
                    public void onError(Context context, String errorCode, String errorMsg,
                                  BaseResponse response) {
                        showOrderDetails(transaction);
                    }
                });
    }

    /**
     * 展示订单详细
     */
    private void showOrderDetails(TransactionInfo info) {
        // Memo rows come from the TransactionInfo passed in, not from the query response; the
        // prompt and the visible confirm button follow in every case, including an empty memo.
        SignRemarkInfo signRemarkInfo;
        if (TimeUtil.isNotEmpty(info.memo)) {
            // A key-value memo gets a header row with the memo label and no value, then one row
            // per pair; any other non-empty memo becomes a single memo row.
            if (isKeyValueMemo(info.memo)) {
                signRemarkInfo = new SignRemarkInfo(MyApplication.getResString(R.string.umsmpospi_memo), null);
                addInfoRow(activity, detailContainer, signRemarkInfo);
                String[] pairs = info.memo.split("\\&");
                for (int i = 0; i < pairs.length; i++) {
                    // isKeyValueMemo has already required an '=' in every pair, so index is never
                    // -1; the split is at the first '=', e.g. "a=1&b=2" yields rows a/1 and b/2,
                    // and "a=1=2" yields a/1=2.
                    int index = pairs[i].indexOf("=");
                    signRemarkInfo = new SignRemarkInfo(pairs[i].substring(0, index), pairs[i].substring(index + 1));
                    addInfoRow(activity, detailContainer, signRemarkInfo);
                }
            } else {
                signRemarkInfo = new SignRemarkInfo(MyApplication.getResString(R.string.umsmpospi_memo), info.memo);
                addInfoRow(activity, detailContainer, signRemarkInfo);
            }
        }
        TextView prompt = new TextView(activity);
        prompt.setText(R.string.umsmpospi_revocation_prompt);
        detailContainer.addView(prompt);
        confirmButton.setVisibility(View.VISIBLE);
    }

    /**
     * 判断是否为键值对形式的串码 形如：产品ID=20141010101&产品名称=测试产品&企业订单号=100100100
     */
    private boolean isKeyValueMemo(String memo) {
        // 判断字符间是否以两个&&相连
        boolean malformed = memo.indexOf("&&") != -1;
        // 判断最后一个字符是否为&
        malformed = malformed || memo.lastIndexOf("&") == memo.length() - 1;
        // A trailing '&' has to be caught before splitting, because split drops trailing empty
        // strings and the loop would never see that empty pair; "&&" is rejected here as well.
        if (malformed)
            return false;

        // Each pair needs non-empty text on both sides of its first '=': "a=1&b=2" passes, "a=1&b"
        // fails at b, and "a=&b=2" fails because "a=".split("=") gives one part.
        String[] pairs = memo.split("\\&");
        int index = 0;
        for (int i = 0; i < pairs.length; i++) {
            index = pairs[i].indexOf("=");
            String[] parts = pairs[i].split("=");
            // 判断是否有两串字符用“=”相连
            if (parts.length < 2)
                return false;
            // 判断等号两边是否为空
            if (!TimeUtil.isNotEmpty(pairs[i].substring(0, index))
                    || !TimeUtil.isNotEmpty(pairs[i].substring(index + 1,
                    pairs[i].length())))
                return false;
        }
        return true;
    }

    /**
     * 根据设备屏幕调整布局高度
     */
    private void adjustLayoutHeight() {
        // The bar height is a fraction of screen width, 9.23% in portrait (width < height) and
        // 6.83% otherwise; e.g. 1080 px wide in portrait gives (int) 99.684 = 99 px.
        ViewGroup.LayoutParams params;

        params = buttonContainer.getLayoutParams();
        if (DeviceConfig.getScreenWidth() < DeviceConfig.getScreenHeight())
            params.height = (int) (DeviceConfig.getScreenWidth() * 0.0923);
        else
            params.height = (int) (DeviceConfig.getScreenWidth() * 0.0683);

        buttonContainer.setLayoutParams(params);
        confirmButton.setText(R.string.umsmpospi_revocation_confirm);
    }

    /**
     * 返回取消
     */
    public void returnCancelled() {
        // Passes this page's transactionInfo, whose resultDesc cancelResult overwrites.
        finishWithResult(cancelResult(transactionInfo));
    }

    /** 用户返回取消交易的结果（与刷卡页离开时相同，刷卡器设置页返回也用它） */
    static Bundle cancelResult(TransactionInfo transactionInfo) {
        // The TransactionInfo must be non-null: its resultDesc is overwritten, its transactionType
        // picks the response's transaction, and fillTransactionResult then adds its fields to the
        // same bundle holding the business-error, cancel-back ums_response.
        Bundle cancelBundle = new Bundle();
        transactionInfo.resultDesc = MyApplication.getResString(R.string.umsmpospi_revokeSwipeCard);

      //封装返回错误
        ResponseParam responseParam = new ResponseParam();
        responseParam.sub_code_platform = Const.SUB_CODE_PLATFORM.APP.getCode();
        cancelBundle.putString("ums_response", ResponseBuilder.buildResponse(Const.Transaction.parseTransaction(transactionInfo.transactionType),responseParam,null, Const.MAIN.BUSNESS_ERROR.getCode(),
                Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.CANCEL_BACK.getCode(),MyApplication.getResString(R.string.umsmpospi_revokeSwipeCard)));

        return ResponseBuilder.fillTransactionResult(transactionInfo, cancelBundle);
    }

    /**
     * 动态添加订单详情（凭证页、退货确认页也用它添加一行）
     */
    static void addInfoRow(Activity activity, LinearLayout container, SignRemarkInfo info) {

        // One inflated row per call, whose first and second children are taken as the name and
        // value TextViews; a null or empty name or value leaves that view's text unchanged.
        LinearLayout layoutContainer = (LinearLayout) LayoutInflater
                .from(activity).inflate(
                        R.layout.umsmpospi_order_confirm_item, null);

        TextView name = (TextView) layoutContainer.getChildAt(0);
        if (TimeUtil.isNotEmpty(info.name))
            name.setText(info.name);
        TextView value = (TextView) layoutContainer.getChildAt(1);
        if (TimeUtil.isNotEmpty(info.value))
            value.setText(info.value);

        // Pads use the larger dimension; the size is set in pixels because getDimension already
        // returns pixels.
        if (AppConfig.isPad) {
            float textSize = MyApplication.getContext().getResources()
                    .getDimension(R.dimen.umsmpospi_pad_big_size);
            name.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            value.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        } else {
            float textSize = MyApplication.getContext().getResources()
                    .getDimension(R.dimen.umsmpospi_normal_text_size);
            name.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            value.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

        // Rows whose name equals the revocation amount label, such as the amount row from
        // loadOrderInfo, are drawn in blue fake-bold for both name and value.
        if (MyApplication.getResString(R.string.umsmpospi_revocation_amount).equals(info.name)) {
            name.setTextColor(activity.getResources().getColor(R.color.umsmpospi_blue));
            name.getPaint().setFakeBoldText(true);
            value.setTextColor(activity.getResources().getColor(R.color.umsmpospi_blue));
            value.getPaint().setFakeBoldText(true);
        }

        container.addView(layoutContainer);
    }

    @Override
    public void onClick(View view)
    {
        //防止按钮重复点击
        if (!clickEnabled)
            return;
        // Within this class only confirmButton registers this listener, so each accepted click
        // sends one revocation request.
        clickEnabled = false;
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                clickEnabled = true;
            }
        }, 1500);
        // orderId and merOrderId are the start's request values, which every page hands on in
        // args along with cancelCode and TransactionInfo. cancelCode falls back to "" when absent.
        requestRevocation(args.getString("orderId"),
                args.getString("merOrderId"),
                args.getString("cancelCode", ""));
    }

    /**
     * Pos通支付扫码交易撤销
     */
    private void requestRevocation(String orderId, String merOrderId, String cancelCode) {

        // msgType and saleType are fixed for this request, and the security code comes from the
        // merchant info held by MerchantInfoHolder.
        AcquireCancelAction.Request request = new AcquireCancelAction.Request();
        request.orderId = orderId;
        request.merOrderId = merOrderId;
        request.cancelCode = cancelCode;
        request.msgType = "51000541";
        request.saleType = "38";
        request.secuityCode = MerchantInfoHolder.getMerchantInfo().secuityCode;
        // Start time used for the elapsed time logged by each callback.
        final long startTime = System.currentTimeMillis();
        sendRequest(request,
                NetManager.TIMEOUT.NORMAL,
                AcquireCancelAction.Response.class, true,
                new ActionCallback() {
                    @Override
                    public void onSuccess(Context context, BaseResponse response) {
                        // The response is cast to PayResponse; Long.parseLong throws
                        // NumberFormatException if amount is null or not a plain integer.
                        final PayResponse payResponse = (PayResponse) response;
                        TransactionInfo paySuccessTransactionInfo = new TransactionInfo();
                        paySuccessTransactionInfo.payResponse = payResponse;
                        // The response object itself is stored on the new TransactionInfo, and the
                        // sign mobile and email from the incoming one are copied onto both.
                        paySuccessTransactionInfo.payResponse.phoneNumber = transactionInfo.signMobileNo;
                        paySuccessTransactionInfo.payResponse.emailNumber = transactionInfo.signEmailNo;
                        paySuccessTransactionInfo.signMobileNo = transactionInfo.signMobileNo;
                        paySuccessTransactionInfo.signEmailNo = transactionInfo.signEmailNo;
                        paySuccessTransactionInfo.orderId = payResponse.orderId;
                        paySuccessTransactionInfo.amount = Long
                                .parseLong(payResponse.amount);
                        // Type 4 is also the type returnFailure uses, so success and failure
                        // results share a transaction type.
                        paySuccessTransactionInfo.transactionType = 4;
                        paySuccessTransactionInfo.title = getResources()
                                .getString(R.string.umsmpospi_consumer_crevoked);
                        MySlf4jLog.debug(TAG,
                                "PosCodeRevocationFragment->扫码撤销交易请求：成功。"
                                        + TimeUtil.elapsed(startTime));
                        // 电签界面是否显示，电签界面打印功能是否显示，是否自动填写邮箱或者手机号
                        paySuccessTransactionInfo.isRevocation = true;
                        // The sign page, print button and auto-fill flags each default to true
                        // when args lacks them.
                        paySuccessTransactionInfo.isShowSignPage = args
                                .getBoolean("isShowSignPage", true);
                        paySuccessTransactionInfo.isShowPrintButton = args
                                .getBoolean("isShowPrintButton", true);
                        paySuccessTransactionInfo.isAutoFillEmailOrPhone = args
                                .getBoolean("isAutoFillEmailOrPhone", true);

                        DebugLog.debug("Pos通支付扫码撤销成功！"+transactionInfo.amount);
                        // The voucher page gets a new bundle holding only this TransactionInfo,
                        // not this page's args.
                        Bundle voucher = new Bundle();
                        voucher.putParcelable("TransactionInfo",paySuccessTransactionInfo);
                        switchPage("page_electric_voucher", voucher, PageSwitcherConst.AnimType.NONE);
                    }

                    @Override
                    public void onTimeout(Context context) {
                        super.onTimeout(context);
                        MySlf4jLog.debug(TAG,
                                "PosCodeRevocationFragment->扫码撤销交易请求：超时。"
                                        + TimeUtil.elapsed(startTime));
                        DebugLog.debug("Pos通支付扫码撤销超时");
                        Bundle errorBundle = new Bundle();
                        errorBundle.putString("cancelStatus", "timeout");
                        errorBundle.putString("printStatus", "fail");
                        errorBundle.putString("signatureStatus", "fail");
                        errorBundle.putString("resultInfo", getResources()
                                .getString(R.string.umsmpospi_tradeTimeOut));
                        // A timeout is reported as a network error with the network-timeout sub
                        // code and the trade-timeout message.
                        returnFailure(Const.SUB_CODE_PLATFORM.APP.getCode(),Const.MAIN.NETWORK_ERROR.getCode()
                                , Const.MAIN.NETWORK_ERROR.getMsg(), Const.SUB.FAIL_NETWORK_T.getCode(), MyApplication
                                .getResString(R.string.umsmpospi_tradeTimeOut));
                    }

                    @Override
                    public void onError(Context context,
                                         String errorCode,
                                         String errorMsg,
                                         BaseResponse response) {
                        super.onError(context, errorCode, errorMsg, response);
                        MySlf4jLog.debug(
                                TAG,
                                "PosCodeRevocationFragment->扫码撤销交易请求,失败： errorCode=" + errorCode
                                        + " errorMsg=" + errorMsg
                                        + TimeUtil.elapsed(startTime));

                        DebugLog.debug("Pos通支付扫码撤销失败");

                        Bundle errorBundle = new Bundle();
                        errorBundle.putString("cancelStatus", "fail");
                        errorBundle.putString("printStatus", "fail");
                        errorBundle.putString("signatureStatus", "fail");
                        errorBundle.putString("resultInfo", errorMsg);
                        //根据网络返回或者网络层返回区分
                       if(TimeUtil.isNotEmpty(errorCode)){
                           // A non-empty errorCode counts as a server reply and is reported as a
                           // remote business error carrying the server's own code and message; an
                           // empty code is reported exactly like a timeout.
                           returnFailure(Const.SUB_CODE_PLATFORM.REMOTE.getCode(),Const.MAIN.BUSNESS_ERROR.getCode()
                                   , Const.MAIN.BUSNESS_ERROR.getMsg(), errorCode, errorMsg);
                       }else {
                           returnFailure(Const.SUB_CODE_PLATFORM.APP.getCode(),Const.MAIN.NETWORK_ERROR.getCode()
                                   , Const.MAIN.NETWORK_ERROR.getMsg(), Const.SUB.FAIL_NETWORK_T.getCode(), MyApplication
                                   .getResString(R.string.umsmpospi_tradeTimeOut));
                       }
                    }
                });
    }
    /**
     * Same construction as on the input page: a new type-4 TransactionInfo with only resultDesc
     * set, a default ums_response, then rewrapping for NETWORK_ERROR or BUSNESS_ERROR before
     * finishWithResult.
     */
    private void returnFailure(String subCodePlatform, String main_code, String main_msg, String sub_code, String sub_msg){
        TransactionInfo transactionInfo = new TransactionInfo();
        transactionInfo.transactionType = 4;
        transactionInfo.resultDesc=sub_msg;
        Bundle bundle= new Bundle();
        //封装返回错误
        ResponseParam responseParam = new ResponseParam();
        responseParam.sub_code_platform = subCodePlatform;
        //默认
        bundle.putString("ums_response",ResponseBuilder.buildResponse(Const.Transaction.parseTransaction(transactionInfo.transactionType),responseParam,null,main_code,main_msg,sub_code,sub_msg));
        //区分
        switch (Const.MAIN.parseMAIN(main_code)){
            case NETWORK_ERROR:
                bundle = ResponseBuilder.buildNetworkErrorResult(bundle,transactionInfo.transactionType, transactionInfo.resultDesc);
                break;
            case BUSNESS_ERROR:
                bundle = ResponseBuilder.fillTransactionResult(transactionInfo,bundle);
                break;
        }
        finishWithResult(bundle);
    }

}
