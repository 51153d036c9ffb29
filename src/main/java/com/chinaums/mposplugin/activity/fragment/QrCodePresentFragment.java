/*
 * Shows a QR code for a customer-scanned payment and polls the server until the payment is
 * reported. onActivityCreated fills the merchant and amount text, draws the code once the image
 * view has a width, and schedules the first status query. Each query that errors or times out
 * schedules the next one on the shared static handler, while a successful answer switches to the
 * result page. The back key and back press remove any pending query and finish with a cancel error
 * response. A ValueAnimator cycles dots on the status text while the view exists, and
 * onDestroyView stops both the dots and any pending query.
 */
package com.chinaums.mposplugin.activity.fragment;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chinaums.dnyfrgm.base.BaseFragment;
import com.chinaums.dnyfrgm.fw.PageSwitcherConst;
import com.chinaums.mposplugin.Const;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.TimeUtil;
import com.chinaums.mposplugin.DialogUtils;
import com.chinaums.mposplugin.QrCodeUtil;
import com.chinaums.mposplugin.ActionCallback;
import com.chinaums.mposplugin.ResponseBuilder;
import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.app.NetManager;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.net.action.QueryQrCodeStatusAction;
import com.chinaums.mposplugin.net.base.BaseResponse;
import com.chinaums.mposplugin.util.MySlf4jLog;

import java.text.DecimalFormat;

public class QrCodePresentFragment extends BaseFragment {

    /**
     * Number of status queries started by pollRunnable since the fragment was created; it is only
     * ever incremented, so the hint shown on every 25th query keeps counting across view
     * recreation.
     */
    private int pollCount = 0;
    /**
     * Indexed by the animator value modulo 3: values 0, 1 and 2 give one, two and three dots, and
     * the end value 3 wraps back to one dot; each string is padded to three characters so the text
     * keeps its width.
     */
    private String[] statusDots = {".  ", ".. ", "..."};
    /**
     * Created once per fragment instance in initView and reused when the view is rebuilt; its
     * listener reads the payStatusView field, so it writes to whichever view initView bound last.
     */
    private ValueAnimator statusAnimator;

    private ImageView qrImageView;
    /**
     * Last generated QR image, kept so it can be recycled before a new one replaces it.
     */
    private Bitmap qrBitmap;
    private TextView merchantView;
    private TextView amountView;
    private TextView payStatusView;
    private TextView paySucceedView;
    private TextView payFailedView;

    /**
     * The handler is static and shared by every instance. A pollRunnable still pending here holds
     * this fragment alive until it runs, so onDestroyView removes it.
     */
    private static Handler handler = new Handler();

    /**
     * Pixel width of the QR image view, read in the layout listener and used for both sides of the
     * bitmap and for the view height.
     */
    private int qrCodeSize;

    /**
     * Creation time of the fragment, from which TimeUtil.elapsed measures the waits written to the
     * logs and to the periodic hint.
     */
    final long startTime = System.currentTimeMillis();

    /**
     * One polling step: it starts a status query and counts it. The next step is posted only from
     * that query's error or timeout callback, so queries run one after another rather than on a
     * fixed timer.
     */
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // A query answered after the page ended may have posted this again: polling stops.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            queryPayStatus();
            pollCount++;
            // The next query is posted 4000 ms after a failed or timed-out answer, so 25 queries
            // span at least 25 × 4 s = 100 s plus network time; when pollCount reaches 25, 50, 75
            // and so on, the unpaid hint with the elapsed time is shown.
            if (pollCount % 25 == 0) { //每100秒提示交易状态
                showStatusHint(MyApplication.getResString(R.string.umsmpospi_qr_code_unpay),
                        TimeUtil.elapsed(startTime));
            }
        }
    };

    @Override
    protected String getTitle() {
        return getActivity().getResources().getString(R.string.umsmpospi_qr_code_title);
    }

    @Override
    protected void initView(View contentView) {
        amountView = contentView.findViewById(R.id.tv_qr_code_amount);
        qrImageView = contentView.findViewById(R.id.iv_qr_code);
        merchantView = contentView.findViewById(R.id.tv_qr_code_mername);
        payStatusView = contentView.findViewById(R.id.tv_pay_status);
        paySucceedView = contentView.findViewById(R.id.tv_pay_succeed);
        payFailedView = contentView.findViewById(R.id.tv_pay_failed);

        if (statusAnimator == null) {
            // Runs from 0 to 3 over 1000 ms and repeats until cancelled, so the dot text steps
            // through its values once per second.
            statusAnimator = ValueAnimator.ofInt(0, 3).setDuration(1000);
            statusAnimator.setRepeatCount(ValueAnimator.INFINITE);
            statusAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int n = (Integer) animation.getAnimatedValue();
                    payStatusView.setText("支付中" + statusDots[n % statusDots.length]);
                }
            });
        }
        // Started on every view creation; the cancel in onDestroyView pairs with this call.
        statusAnimator.start();
    }

    @Override
    public void onDestroyView() {
        // The view is gone: the dots stop (initView starts them again) and no query is pending.
        statusAnimator.cancel();
        handler.removeCallbacks(pollRunnable);
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.umsmpospi_fragment_code_present, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Merchant label prefix from resources followed by the billsMercName argument; if the
        // argument is missing, Java string concatenation appends the text null.
        String name = getString(R.string.umsmpospi_qr_code_mername);
        String mername = args.getString("billsMercName");
        merchantView.setText(name + mername);
        DecimalFormat df = new DecimalFormat("0.00");
        // The amount argument is in cents: "1234" becomes 1234 / 100 = 12.34, formatted with two
        // decimals and written over the "%d" placeholder in the layout's text. A missing or
        // non-numeric amount throws here.
        amountView.setText(amountView.getText().toString().replace("%d",
                df.format(Double.valueOf(args.getString("amount")) / 100)));

        // Make the QR code view square once its width is known
        qrImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // ensure call only once
                qrImageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // The width is only known after layout; the height is set to the same value so the
                // image view becomes square.
                qrCodeSize = qrImageView.getWidth();
                ((RelativeLayout.LayoutParams) qrImageView.getLayoutParams()).height = qrCodeSize;
                qrImageView.requestLayout();

                // generate 2D bar code
                recycleQrBitmap();
                String code = args.getString("billQRCode");
                // Encodes the billQRCode argument into a bitmap of qrCodeSize by qrCodeSize,
                // matching the square view.
                qrBitmap = QrCodeUtil.createQrBitmap(code, qrCodeSize, qrCodeSize, null);
                qrImageView.setImageBitmap(qrBitmap);
            }
        });
        // Only the first query is scheduled here; later ones come from the error and timeout
        // callbacks in queryPayStatus.
        handler.postDelayed(pollRunnable, 4000);//延时发起第一次查询
    }

    private void recycleQrBitmap() {
        if (qrBitmap != null && !qrBitmap.isRecycled()) {
            qrBitmap.recycle();
        }
    }

    /**
     * The back key and onBackPressed do the same thing: they switch the status text to the failed
     * label, then finish with a cancel response built from the app platform code, the business
     * error main code and the cancel-back sub code. Returning true consumes the event, and any
     * other key goes to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (payStatusView != null) {
                payStatusView.setVisibility(View.GONE);
                payFailedView.setVisibility(View.VISIBLE);
            }
            String sub_code_platform = Const.SUB_CODE_PLATFORM.APP.getCode();
            String mainCode = Const.MAIN.BUSNESS_ERROR.getCode();
            String mainMsg = Const.MAIN.BUSNESS_ERROR.getMsg();
            String subCode = Const.SUB.CANCEL_BACK.getCode();
            String subMsg = MyApplication.getResString(R.string.umsmpospi_revokeSwipeCard);
            sendErrorResult(sub_code_platform, mainCode, mainMsg, subCode, subMsg);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onBackPressed() {
        if (payStatusView != null) {
            payStatusView.setVisibility(View.GONE);
            payFailedView.setVisibility(View.VISIBLE);
        }
        String sub_code_platform = Const.SUB_CODE_PLATFORM.APP.getCode();
        String mainCode = Const.MAIN.BUSNESS_ERROR.getCode();
        String mainMsg = Const.MAIN.BUSNESS_ERROR.getMsg();
        String subCode = Const.SUB.CANCEL_BACK.getCode();
        String subMsg = MyApplication.getResString(R.string.umsmpospi_revokeSwipeCard);
        sendErrorResult(sub_code_platform, mainCode, mainMsg, subCode, subMsg);
        return true;
    }

    /**
     * Asks the server for the state of the bill identified by the billNo, billDate, billsMID and
     * billsTID arguments. A successful answer leads to the result page. An error or timeout closes
     * any loading dialog and posts the next pollRunnable 4 s later, so polling continues until a
     * success, until the page ends, or until onDestroyView or sendErrorResult removes the pending
     * step.
     */
    private void queryPayStatus() {
        QueryQrCodeStatusAction.Request request = new QueryQrCodeStatusAction.Request();
        request.billNo = args.getString("billNo");
        request.billDate = args.getString("billDate");

        request.billsMID = args.getString("billsMID");
        request.billsTID = args.getString("billsTID");

        sendRequest(request, NetManager.TIMEOUT.NORMAL, QueryQrCodeStatusAction.Response.class, false, new ActionCallback() {
            @Override
            public void onSuccess(Context context, BaseResponse baseResponse) {
                QueryQrCodeStatusAction.Response response = (QueryQrCodeStatusAction.Response) baseResponse;
                MySlf4jLog.debug(TAG, "##查询C扫B交易状态：成功。 merchantOrderId=" + response.merchantOrderId
                        + "transactionCode=" + response.transactionCode + "totalAmount=" + response.totalAmount
                        + "userId=" + response.userId + "payDetails=" + response.payDetails
                        + "payTime=" + response.payTime + "transactionStatus=" + response.transactionStatus
                        + "billStatus=" + response.billStatus + "targetSys=" + response.targetSys
                        + TimeUtil.elapsed(startTime));
                // The user may have left before the answer came: the ended page switches nothing.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                if (payStatusView != null) {
                    payStatusView.setVisibility(View.GONE);
                    paySucceedView.setVisibility(View.VISIBLE);
                }
                DialogUtils.dismissLoading();
                showResult(response);
            }

            @Override
            public void onError(Context context, String errorCode, String errorMsg, BaseResponse baseResponse) {
                MySlf4jLog.debug(TAG, "##查询C扫B交易状态：失败。 errorCode=" + errorCode
                        + " errorMsg=" + errorMsg
                        + TimeUtil.elapsed(startTime));
                DialogUtils.dismissLoading();
                handler.postDelayed(pollRunnable, 4000);
            }

            @Override
            public void onTimeout(Context context) {
                MySlf4jLog.debug(TAG, "##查询C扫B交易状态：超时。" + TimeUtil.elapsed(startTime));
                DialogUtils.dismissLoading();
                handler.postDelayed(pollRunnable, 4000);
            }
        });
    }

    /**
     * Builds the bundle for the result page from the query response, adding merOrderId, orderId
     * and currencyCode from this page's arguments, then restyles the window and switches pages
     * without animation.
     */
    private void showResult(QueryQrCodeStatusAction.Response response) {
        Bundle bundle = new Bundle();
        bundle.putString("billStatus", response.billStatus);
        bundle.putString("merchantId", response.merchantId);
        bundle.putString("transactionStatus", response.transactionStatus);
        bundle.putString("payTime", response.payTime);
        bundle.putString("transType", getActivity().getString(R.string.umsmpospi_qr_code_trans_type));
        bundle.putString("totalAmount", response.totalAmount);
        bundle.putString("billsMercName", response.billsMercName);
        bundle.putString("transactionCode", response.transactionCode);
        bundle.putString("targetSys", response.targetSys);
        bundle.putString("merOrderId", args.getString("merOrderId"));
        // 二维码强制设置 payType=CSCANB
        bundle.putString("payType", "CSCANB");
        bundle.putString("orderId", args.getString("orderId"));
        bundle.putString("currencyCode", args.getString("currencyCode"));
        //授权码
        bundle.putString("authNo", response.authNo);
        //批次号
        bundle.putString("batchNo", response.batchNo);
        //业务商户号
        bundle.putString("billsMID", response.billsMID);
        //业务终端号
        bundle.putString("billsTID", response.billsTID);
        //清算日期
        bundle.putString("liqDate", response.liqDate);
        //子账户
        bundle.putString("pAccount", response.pAccount);
        //检索参考号
        bundle.putString("refId", response.refId);
        //终端号
        bundle.putString("termId", response.termId);
        //交易凭证日期
        bundle.putString("voucherDate", response.voucherDate);
        //交易凭证号
        bundle.putString("voucherNo", response.voucherNo);
        //交易凭证时间
        bundle.putString("voucherTime", response.voucherTime);
        // On Lollipop and later the status bar becomes opaque white, and the header bar, back icon
        // and title are recoloured for a light background; the header views are looked up in the
        // activity, so its layout has to contain them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getActivity().getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getActivity().getWindow().setStatusBarColor(Color.WHITE);
            LinearLayout linear_head = getActivity().findViewById(R.id.linear_head);
            linear_head.setBackgroundColor(getResources().getColor(R.color.umsmpospi_white));
            ImageView head_back = getActivity().findViewById(R.id.head_back);
            head_back.setImageResource(R.drawable.umsmpospi_back_button_shen);
            TextView head_title = getActivity().findViewById(R.id.head_title);
            head_title.setTextColor(getResources().getColor(R.color.umsmpospi_text_black));
        }
        // setSystemUiVisibility replaces the whole flag set, so on Marshmallow and later the
        // LAYOUT_STABLE flag from the step above is dropped and LIGHT_STATUS_BAR gives dark status
        // icons on the white bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        switchPage("page_posmpay_result", bundle, PageSwitcherConst.AnimType.NONE);
    }

    /**
     * Stops the polling, packs the given codes into the JSON response string expected by the
     * caller and finishes. The transaction type comes from the functionType argument.
     */
    private void sendErrorResult(String sub_code_platform, String mainCode, String mainMsg, String subCode, String subMsg) {
        Bundle bundle = new Bundle();
        handler.removeCallbacks(pollRunnable);
        ResponseParam param = new ResponseParam();
        param.sub_code_platform = sub_code_platform;
        // Only sub_code_platform is filled in on ResponseParam; its other fields keep their
        // defaults.
        bundle.putString("ums_response",
                ResponseBuilder.buildResponse(Const.Transaction.parseTransaction(args.getString("functionType")), param, null, mainCode, mainMsg, subCode, subMsg));
        finishWithResult(bundle);
    }
}
