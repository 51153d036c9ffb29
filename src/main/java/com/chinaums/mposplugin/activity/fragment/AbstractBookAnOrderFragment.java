/*
 * Places an order using values from the fragment's args bundle. In onActivityCreated, payType
 * CSCANB leads to no request at all. POSMPAY with isiStore true first validates every goods item
 * and the order and store fields, sends a GetGoodsInfoAction request, and on success stores the
 * returned goods trade number before calling placeOrder. Any other payType goes straight to
 * placeOrder. placeOrder fills a ThirdPartyBookOrderAction request from args, lets the subclass
 * extend it, and routes the outcome to one of three abstract callbacks. Validation and upload
 * failures skip those callbacks and end the fragment through showErrorResult, which always calls
 * finishWithResult.
 */
package com.chinaums.mposplugin.activity.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.chinaums.dnyfrgm.base.BaseFragment;
import com.chinaums.mposplugin.Const;
import com.chinaums.mposplugin.DialogUtils;
import com.chinaums.mposplugin.EmailRule;
import com.chinaums.mposplugin.DebugLog;
import com.chinaums.mposplugin.MaxLengthRule;
import com.chinaums.mposplugin.NotEmptyRule;
import com.chinaums.mposplugin.NumberRule;
import com.chinaums.mposplugin.OrderRecorder;
import com.chinaums.mposplugin.PhoneRule;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.ActionCallback;
import com.chinaums.mposplugin.ResponseBuilder;
import com.chinaums.mposplugin.TimeFormatRule;
import com.chinaums.mposplugin.TimeUtil;
import com.chinaums.mposplugin.MerchantInfoHolder;
import com.chinaums.mposplugin.Validator;
import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.app.NetManager;
import com.chinaums.mposplugin.model.GoodsInfo;
import com.chinaums.mposplugin.model.TransactionInfo;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.net.action.GetGoodsInfoAction;
import com.chinaums.mposplugin.net.action.ThirdPartyBookOrderAction;
import com.chinaums.mposplugin.net.base.BaseResponse;
import com.chinaums.mposplugin.util.MySlf4jLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Places an order from the args bundle. For POSMPAY with isiStore it first validates and uploads
 * the goods list and passes back the returned goods trade number. Subclasses handle the order
 * request and its outcomes.
 */
public abstract class AbstractBookAnOrderFragment extends BaseFragment {

    /**
     * Parsed from the goodsList argument during the goods upload and only read inside the
     * validation loop.
     */
    private JSONArray goodsList;
    /**
     * Holds the goods item being checked and is replaced on each loop pass. It starts as an empty
     * object so it is never null.
     */
    private JSONObject currentGoods = new JSONObject();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses a shared default layout, and initView adds nothing to it.
        return inflater.inflate(R.layout.umsmpospi_fragment_default, container, false);
    }

    @Override
    protected void initView(View root) {
    }

    @Override
    protected String getTitle() {
        return "";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both comparisons ignore case and default to an empty string. A missing payType therefore
        // matches neither value and falls through to the plain placeOrder call at the end.
        if (!"CSCANB".equalsIgnoreCase(args.getString("payType", ""))) {
            if ("POSMPAY".equalsIgnoreCase(args.getString("payType", ""))) {
                // Only POSMPAY with isiStore true uploads goods first. POSMPAY without that flag
                // goes straight to placeOrder.
                if (args.getBoolean("isiStore", false)) {
                    // Captured before validation, so the elapsed time logged by the callbacks
                    // covers validation, request building and the network round trip.
                    final long startTime = System.currentTimeMillis();
                    DebugLog.i("%%%%%%%%%测试新接口%%%%%%%");
                    GetGoodsInfoAction.Request request = new GetGoodsInfoAction.Request();
                    request.billsMID = args.getString("billsMID");
                    request.billsTID = args.getString("billsTID");
                    // Dereferences the cached merchant info, so it must already be loaded when
                    // this fragment starts.
                    request.secuityCode = MerchantInfoHolder.getMerchantInfo().secuityCode;

                    // Each Validator applies its chained rules to one named field. The numbers
                    // given to MaxLengthRule differ per field, for example 64 for goodsId and 28
                    // for storeGuideId.
                    Validator<String> verifyMerName = new Validator<String>("merName").addRule(new MaxLengthRule(256));
                    Validator<String> verifyMemberId = new Validator<String>("memberId").addRule(new MaxLengthRule(32));
                    Validator<String> verifyCounterNo = new Validator<String>("counterNo").addRule(new MaxLengthRule(20));
                    Validator<String> verifyExpireTime = new Validator<String>("expireTime").addRule(new TimeFormatRule());
                    Validator<String> verifyGoodsId = new Validator<String>("goodsId").addRule(new NotEmptyRule()).addRule(new MaxLengthRule(64));
                    Validator<String> verifyGoodsName = new Validator<String>("goodsName").addRule(new NotEmptyRule()).addRule(new MaxLengthRule(256));
                    Validator<String> verifyQuantity = new Validator<String>("quantity").addRule(new NotEmptyRule()).addRule(new NumberRule()).addRule(new MaxLengthRule(20));
                    Validator<String> verifyPrice = new Validator<String>("price").addRule(new NotEmptyRule()).addRule(new NumberRule()).addRule(new MaxLengthRule(20));
                    Validator<String> verifyGoodsCategory = new Validator<String>("goodsCategory").addRule(new MaxLengthRule(64));
                    Validator<String> verifyGoodsUnit = new Validator<String>("unit").addRule(new MaxLengthRule(32));
                    Validator<String> verifyGoodsDiscount = new Validator<String>("discount").addRule(new NumberRule()).addRule(new MaxLengthRule(20));
                    Validator<String> verifyGoodsBody = new Validator<String>("body").addRule(new MaxLengthRule(1024));
                    Validator<String> verifyStoreId = new Validator<String>("storeId").addRule(new NotEmptyRule()).addRule(new MaxLengthRule(32));
                    Validator<String> verifyStoreGuideId = new Validator<String>("storeGuideId").addRule(new NotEmptyRule()).addRule(new MaxLengthRule(28));

                    try {
                        // A malformed goodsList, or an item lacking goodsId, goodsName, quantity
                        // or price, makes the parser or getString throw JSONException, which the
                        // catch below reports as a generic goods list error.
                        final String goodsListStr = args.getString("goodsList");
                        goodsList = new JSONArray(goodsListStr);
                        DebugLog.i("*********goodsList:" + goodsList);
                        // Checks on each item run in a fixed order and stop at the first failure.
                        // The message uses i + 1, so a bad price on the third item (i = 2) reports
                        // item 3 with the price label.
                        for (int i = 0; i < goodsList.length(); i++) {
                            currentGoods = goodsList.getJSONObject(i);
                            String goodId = currentGoods.getString("goodsId");
                            if (!verifyGoodsId.validate(goodId)) {
                                // 校验失败
                                showErrorResult(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.PARAM_ERROR.getCode(),
                                        Const.MAIN.PARAM_ERROR.getMsg(), Const.SUB.PARAM_ERROR_F.getCode(), "第" + (i + 1) + "个商品的" + getResources().getString(R.string.umsmpospi_zhmd_goodsId));
                                return;
                            }
                            String goodsName = currentGoods.getString("goodsName");
                            if (!verifyGoodsName.validate(goodsName)) {
                                // 校验失败
                                showErrorResult(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.PARAM_ERROR.getCode(),
                                        Const.MAIN.PARAM_ERROR.getMsg(), Const.SUB.PARAM_ERROR_F.getCode(), "第" + (i + 1) + "个商品的" + getResources().getString(R.string.umsmpospi_zhmd_goodsName));
                                return;
                            }
                            String quantity = currentGoods.getString("quantity");
                            if (!verifyQuantity.validate(quantity)) {
                                // 校验失败
                                showErrorResult(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.PARAM_ERROR.getCode(),
                                        Const.MAIN.PARAM_ERROR.getMsg(), Const.SUB.PARAM_ERROR_F.getCode(), "第" + (i + 1) + "个商品的" + getResources().getString(R.string.umsmpospi_zhmd_goodsQuantity));
                                return;
                            }
                            String price = currentGoods.getString("price");
                            if (!verifyPrice.validate(price)) {
                                // 校验失败
                                showErrorResult(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.PARAM_ERROR.getCode(),
                                        Const.MAIN.PARAM_ERROR.getMsg(), Const.SUB.PARAM_ERROR_F.getCode(), "第" + (i + 1) + "个商品的" + getResources().getString(R.string.umsmpospi_zhmd_goodsPrice));
                                return;
                            }
                            // Optional fields are validated only when the key exists. An empty
                            // string here still goes through the length check.
                            if (currentGoods.has("goodsCategory") && !verifyGoodsCategory.validate(currentGoods.getString("goodsCategory"))) {
                                // 校验失败
                                showErrorResult(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.PARAM_ERROR.getCode(),
                                        Const.MAIN.PARAM_ERROR.getMsg(), Const.SUB.PARAM_ERROR_F.getCode(), "第" + (i + 1) + "个商品的" + getResources().getString(R.string.umsmpospi_zhmd_goodsCategory));
                                return;
                            }
                            if (currentGoods.has("unit") && !verifyGoodsUnit.validate(currentGoods.getString("unit"))) {
                                // 校验失败
                                showErrorResult(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.PARAM_ERROR.getCode(),
                                        Const.MAIN.PARAM_ERROR.getMsg(), Const.SUB.PARAM_ERROR_F.getCode(), "第" + (i + 1) + "个商品的" + getResources().getString(R.string.umsmpospi_zhmd_goodsUnit));
                                return;
                            }
                            // Unlike category, unit and body, discount is validated only when
                            // non-empty. An empty discount therefore never meets NumberRule.
                            if (currentGoods.has("discount") && currentGoods.getString("discount").length() > 0) {
                                if (!verifyGoodsDiscount.validate(currentGoods.getString("discount"))) {
                                    // 校验失败
                                    showErrorResult(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.PARAM_ERROR.getCode(),
                                            Const.MAIN.PARAM_ERROR.getMsg(), Const.SUB.PARAM_ERROR_F.getCode(), "第" + (i + 1) + "个商品的" + getResources().getString(R.string.umsmpospi_zhmd_goodsDiscount));
                                    return;
                                }
                            }
                            if (currentGoods.has("body") && !verifyGoodsBody.validate(currentGoods.getString("body"))) {
                                // 校验失败
                                showErrorResult(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.PARAM_ERROR.getCode(),
                                        Const.MAIN.PARAM_ERROR.getMsg(), Const.SUB.PARAM_ERROR_F.getCode(), "第" + (i + 1) + "个商品的" + getResources().getString(R.string.umsmpospi_zhmd_goodsBody));
                                return;
                            }
                            // Reached only after the item passes every check. Required fields are
                            // copied as they are, and optional ones only when present and
                            // non-empty, so their setters are otherwise never called.
                            GoodsInfo goodsInfo = new GoodsInfo();
                            goodsInfo.setGoodsId(currentGoods.getString("goodsId"));
                            goodsInfo.setGoodsName(currentGoods.getString("goodsName"));
                            goodsInfo.setQuantity(currentGoods.getString("quantity"));
                            goodsInfo.setPrice(currentGoods.getString("price"));
                            if(currentGoods.has("goodsCategory") && !currentGoods.getString("goodsCategory").isEmpty()) {
                                goodsInfo.setGoodsCategory(currentGoods.getString("goodsCategory"));
                            }
                            if(currentGoods.has("unit") && !currentGoods.getString("unit").isEmpty()) {
                                goodsInfo.setUnit(currentGoods.getString("unit"));
                            }
                            if(currentGoods.has("discount") && !currentGoods.getString("discount").isEmpty()) {
                                goodsInfo.setDiscount(currentGoods.getString("discount"));
                            }
                            if(currentGoods.has("body") && !currentGoods.getString("body").isEmpty()) {
                                goodsInfo.setBody(currentGoods.getString("body"));
                            }
                            // Items are appended in input order, so the uploaded list keeps the
                            // caller's order.
                            request.goodsList.add(goodsInfo);
                        }
                    } catch (JSONException e) {
                        // 校验失败
                        showErrorResult(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.PARAM_ERROR.getCode(),
                                Const.MAIN.PARAM_ERROR.getMsg(), Const.SUB.PARAM_ERROR_F.getCode(), getResources().getString(R.string.umsmpospi_zhmd_goodsList));
                        // Any JSON error, even after some items were already added, stops here
                        // without sending the request. The message does not say which item failed.
                        e.printStackTrace();
                        return;
                    }

                    // Order-level fields merName, memberId, counterNo and expireTime are checked
                    // only when present in args. storeId and storeGuideId below are checked even
                    // when absent.
                    if (args.containsKey("merName")) {
                        if (!verifyMerName.validate(args.getString("merName"))) {
                            // 校验失败
                            showErrorResult(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.PARAM_ERROR.getCode(),
                                    Const.MAIN.PARAM_ERROR.getMsg(), Const.SUB.PARAM_ERROR_F.getCode(), getResources().getString(R.string.umsmpospi_zhmd_goodsMerName));
                            return;
                        }
                    }
                    if (args.containsKey("memberId")) {
                        if (!verifyMemberId.validate(args.getString("memberId"))) {
                            // 校验失败
                            showErrorResult(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.PARAM_ERROR.getCode(),
                                    Const.MAIN.PARAM_ERROR.getMsg(), Const.SUB.PARAM_ERROR_F.getCode(), getResources().getString(R.string.umsmpospi_zhmd_goodsMemberId));
                            return;
                        }
                    }
                    if (args.containsKey("counterNo")) {
                        if (!verifyCounterNo.validate(args.getString("counterNo"))) {
                            // 校验失败
                            showErrorResult(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.PARAM_ERROR.getCode(),
                                    Const.MAIN.PARAM_ERROR.getMsg(), Const.SUB.PARAM_ERROR_F.getCode(), getResources().getString(R.string.umsmpospi_zhmd_goodsCounterNo));
                            return;
                        }
                    }
                    if (args.containsKey("expireTime")) {
                        if (!verifyExpireTime.validate(args.getString("expireTime"))) {
                            // 校验失败
                            showErrorResult(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.PARAM_ERROR.getCode(),
                                    Const.MAIN.PARAM_ERROR.getMsg(), Const.SUB.PARAM_ERROR_F.getCode(), getResources().getString(R.string.umsmpospi_zhmd_goodsExpireTime));
                            return;
                        }
                    }
                    // Both store fields carry NotEmptyRule and are validated without a containsKey
                    // guard, unlike the optional fields above.
                    if (!verifyStoreId.validate(args.getString("storeId"))) {
                        // 校验失败
                        showErrorResult(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.PARAM_ERROR.getCode(),
                                Const.MAIN.PARAM_ERROR.getMsg(), Const.SUB.PARAM_ERROR_F.getCode(), getResources().getString(R.string.umsmpospi_zhmd_storeId));
                        return;
                    }
                    if (!verifyStoreGuideId.validate(args.getString("storeGuideId"))) {
                        // 校验失败
                        showErrorResult(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.PARAM_ERROR.getCode(),
                                Const.MAIN.PARAM_ERROR.getMsg(), Const.SUB.PARAM_ERROR_F.getCode(), getResources().getString(R.string.umsmpospi_zhmd_storeGuideId));
                        return;
                    }

                    // These fields are copied only after every check has passed. Absent keys leave
                    // the request's own defaults.
                    if (args.containsKey("merName"))
                        request.merName = args.getString("merName");
                    if (args.containsKey("memberId"))
                        request.memberId = args.getString("memberId");
                    if (args.containsKey("counterNo"))
                        request.counterNo = args.getString("counterNo");
                    if (args.containsKey("expireTime"))
                        request.expireTime = args.getString("expireTime");

                    // Every callback dismisses the loading dialog first. Only success continues to
                    // placeOrder, and errors and timeouts end the fragment through
                    // showErrorResult.
                    sendRequest(request, NetManager.TIMEOUT.NORMAL, GetGoodsInfoAction.Response.class, true, new ActionCallback() {
                        @Override
                        public void onSuccess(Context context, BaseResponse response) {
                            MySlf4jLog.debug(TAG, "##B扫C->获取商品信息：成功。" + TimeUtil.elapsed(startTime));
                            DialogUtils.dismissLoading();
                            GetGoodsInfoAction.Response res = (GetGoodsInfoAction.Response) response;

                            TransactionInfo transactionInfo = new TransactionInfo();
                            // This new TransactionInfo carries only goodsTradeNo, and
                            // putParcelable replaces any TransactionInfo already stored under that
                            // key in args.
                            transactionInfo.goodsTradeNo = res.goodsTradeNo;

                            // Stores the goods trade number in args under TransactionInfo for
                            // later steps to read.
                            args.putParcelable("TransactionInfo", transactionInfo);

                            DebugLog.i("上送商品信息成功后的商品交易号：" + transactionInfo.goodsTradeNo);
                            // The order step runs only after a successful upload, so it can read
                            // the stored trade number from args.
                            placeOrder();
                        }

                        @Override
                        public void onError(Context context, String errCode, String errMsg, BaseResponse response) {
                            MySlf4jLog.debug(TAG, "##B扫C->获取商品信息：失败。 errorCode=" + errCode + " errorMsg=" + errMsg + TimeUtil.elapsed(startTime));
                            DialogUtils.dismissLoading();
                            // The server's own code and message pass through under the business
                            // error main code, so showErrorResult also fills the transaction
                            // result.
                            showErrorResult(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(), errCode, errMsg);

                        }

                        @Override
                        public void onTimeout(Context context) {
                            MySlf4jLog.debug(TAG, "##B扫C->获取商品信息：超时。" + TimeUtil.elapsed(startTime));
                            DialogUtils.dismissLoading();
                            // A timeout is reported with the goods upload failure sub code, again
                            // under the business error main code.
                            showErrorResult(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.FAIL_GOODS_UPLOAD.getCode(), Const.SUB.FAIL_GOODS_UPLOAD.getMsg());
                        }
                    });
                } else {
                    placeOrder();
                }
            } else {
                placeOrder();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed so it never reaches the base fragment, which keeps the user on this
        // screen during the requests. Other keys go to the base handling.
        switch (keyCode) {
            // 屏蔽返回键
            case KeyEvent.KEYCODE_BACK:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Builds and sends the order request from args. Results are written into args, which is
     * then handed to the subclass callbacks.
     */
    private void placeOrder() {
        MySlf4jLog.debug(TAG, "##下单->下单：开始。");
        // Common fields are copied straight from args. Absent keys give null, since
        // Bundle.getString returns null for a missing key.
        ThirdPartyBookOrderAction.Request request = new ThirdPartyBookOrderAction.Request();
        request.merOrderId = args.getString("merOrderId");
        request.merOrderDesc = args.getString("merOrderDesc");
        request.billsMID = args.getString("billsMID");
        request.billsTID = args.getString("billsTID");
        request.operator = args.getString("operator");

        // Phone and email are copied only when they pass their rules. An invalid or missing value
        // is left out of the request instead of failing the order.
        Validator<String> verifyConsumerPhone = new Validator<String>("consumerPhone").addRule(new PhoneRule()).addRule(new NotEmptyRule());
        Validator<String> verifyConsumerEmail = new Validator<String>("consumerEmail").addRule(new EmailRule()).addRule(new NotEmptyRule());

        if (verifyConsumerPhone.validate(args.getString("consumerPhone"))) {
            request.phoneNumber = (args.getString("consumerPhone"));
        }
        if (verifyConsumerEmail.validate(args.getString("consumerEmail"))) {
            request.email = (args.getString("consumerEmail"));
        }
        request.remark = args.getString("memo");
        request.couponNo = args.getString("couponNo");
        request.couponType = args.getString("couponType");
        // The merchant order id is recorded before sending, so it is recorded even when the
        // request later fails or times out.
        OrderRecorder.record(request.merOrderId);
        // The subclass hook runs after the common fields are set, so it can overwrite any of them,
        // and before the loading dialog is shown.
        prepareOrderRequest(request, args);

        // Shown before sending. Each callback below dismisses it before handing control to the
        // subclass.
        showLoading(MyApplication.getResString(R.string.umsmpospi_connectInternet), false, getDialogHost());

        // Started after the request is built, so the logged times cover only the network call.
        final long startTime = System.currentTimeMillis();
        sendRequest(request, NetManager.TIMEOUT.NORMAL, ThirdPartyBookOrderAction.Response.class, false, new ActionCallback() {
            @Override
            public void onSuccess(Context context, BaseResponse response) {

                ThirdPartyBookOrderAction.Response res = (ThirdPartyBookOrderAction.Response) response;
                // Puts orderId and orderTime into args before onOrderSuccess, so the subclass
                // can read them from the bundle.
                args.putString("orderId", res.orderId);
                args.putString("orderTime", res.orderTime);
                MySlf4jLog.debug(TAG, "##下单->下单：成功。" + " orderId=" + res.orderId + " orderTime=" + res.orderTime +
                        TimeUtil.elapsed(startTime));
                DialogUtils.dismissLoading();
                // At this point the dialog is gone and args already holds orderId and orderTime.
                onOrderSuccess(res, args);
            }

            @Override
            public void onError(Context context, String errCode, String errMsg, BaseResponse response) {
                MySlf4jLog.debug(TAG, "##下单->下单：失败。" + " errorCode=" + errCode + " errorMsg=" + errMsg +
                        TimeUtil.elapsed(startTime));
                DialogUtils.dismissLoading();
                // errCode and errMsg reach the subclass unchanged, together with whatever response
                // object the failure produced.
                onOrderFailure(response, errCode, errMsg, args);
            }

            @Override
            public void onTimeout(Context context) {
                DialogUtils.dismissLoading();
                MySlf4jLog.debug(TAG, "##下单->下单：超时。" + TimeUtil.elapsed(startTime));
                // The subclass receives only args, because a timeout gives no response.
                onOrderTimeout(args);
            }

        });

    }

    /**
     * Ends the fragment with a failure result. transactionType is set to 2 and resultDesc to
     * subMsg. The ums_response string is always built. A business error bundle then also passes
     * through fillTransactionResult, and a network error bundle through buildNetworkErrorResult.
     * Other main codes, such as the PARAM_ERROR used by every validation failure above, keep only
     * ums_response.
     */
    private void showErrorResult(String subCodePlatform, String mainCode, String mainMsg, String subCode, String subMsg) {

        TransactionInfo transactionInfo = new TransactionInfo();
        transactionInfo.transactionType = 2;
        transactionInfo.resultDesc = subMsg;

        Bundle extras = new Bundle();
        ResponseParam respParam = new ResponseParam();
        respParam.sub_code_platform = subCodePlatform;
        extras.putString("ums_response", ResponseBuilder.buildResponse(Const.Transaction.parseTransaction(transactionInfo.transactionType), respParam, null, mainCode, mainMsg, subCode, subMsg));

        Const.MAIN main = Const.MAIN.parseMAIN(mainCode);
        switch (main) {

            case BUSNESS_ERROR:

                extras = ResponseBuilder.fillTransactionResult(transactionInfo, extras);
                break;

            case NETWORK_ERROR:

                extras = ResponseBuilder.buildNetworkErrorResult(extras, transactionInfo.transactionType, transactionInfo.resultDesc);
                break;

            default:

                break;
        }
        // Called for every main code, so each early return in onActivityCreated that goes through
        // here ends the fragment.
        finishWithResult(extras);
    }

    /**
     * Called after the common fields are filled and the order id recorded, but before sending.
     * args is the same bundle the fragment reads and writes.
     */
    protected abstract void prepareOrderRequest(ThirdPartyBookOrderAction.Request request, Bundle args);

    /**
     * Called with the loading dialog already dismissed and orderId and orderTime already stored in
     * args.
     */
    protected abstract void onOrderSuccess(ThirdPartyBookOrderAction.Response response, Bundle args);

    /**
     * Called for server or network errors after the dialog is dismissed. Validation failures never
     * reach it.
     */
    protected abstract void onOrderFailure(BaseResponse response, String errCode, String errMsg, Bundle args);

    /**
     * Called when the order request times out, after the dialog is dismissed.
     */
    protected abstract void onOrderTimeout(Bundle args);
}
