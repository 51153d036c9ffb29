/*
 * Hosts every page of a transaction in one container. onCreate reads the transaction code and the
 * string extras from the launching Intent, builds a TransactionInfo and shows that transaction's
 * first page; after that, pages move on by name through showPage and the PAGES table. Both tables
 * are filled once in the static block and are only read afterward. Back, key and activity-result
 * events go first to the page currently in R.id.page_container, and reach the activity only when
 * there is no page or the page does not consume them. The orientation is chosen from the screen
 * shape, which also sets AppConfig.isPad.
 */
package com.chinaums.mposplugin.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;

import com.chinaums.dnyfrgm.base.BaseFragment;
import com.chinaums.mposplugin.AppConfig;
import com.chinaums.mposplugin.Const;
import com.chinaums.mposplugin.DeviceConfig;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.TimeUtil;
import com.chinaums.mposplugin.activity.fragment.BoxSwipeForeignCardFragment;
import com.chinaums.mposplugin.activity.fragment.ElectricVoucherFragment;
import com.chinaums.mposplugin.activity.fragment.DeviceSettingFragment;
import com.chinaums.mposplugin.activity.fragment.ElectricSignMsgFragment;
import com.chinaums.mposplugin.activity.fragment.PosCodeRevocationInputCodeFragment;
import com.chinaums.mposplugin.activity.fragment.PosCodeRevocationOrderConfirmFragment;
import com.chinaums.mposplugin.activity.fragment.PosMPayResultFragment;
import com.chinaums.mposplugin.activity.fragment.PosPayCancelFragment;
import com.chinaums.mposplugin.activity.fragment.PosPayRefundCodeInputFragment;
import com.chinaums.mposplugin.activity.fragment.PosPayRefundFragment;
import com.chinaums.mposplugin.activity.fragment.PosPayRefundOrderConfirmFragment;
import com.chinaums.mposplugin.activity.fragment.QrCodePresentFragment;
import com.chinaums.mposplugin.activity.fragment.QueryAndPrintFragment;
import com.chinaums.mposplugin.activity.fragment.QueryBalanceBookFragment;
import com.chinaums.mposplugin.activity.fragment.QueryPrintInfoFragment;
import com.chinaums.mposplugin.model.TransactionInfo;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * 插件的入口：商户应用用 Intent 传入 "functionType"（Const.Transaction 的代码）和请求（RequestData 的字段、
 * RequestExtendParams.extension 的各项，都是字符串 extra），这里打开该交易的第一个页面。
 * 页面用 finishWithResult 结束交易，结果 Bundle 以 RESULT_OK 返回。
 */
public class UmsMposActivity extends AutoOrientationActivity {
    /** 页面名 → 页面 */
    private static final Map<String, Class<? extends BaseFragment>> PAGES = new HashMap<>();
    /** 交易 → 第一个页面 */
    private static final Map<Const.Transaction, Class<? extends BaseFragment>> FIRST_PAGES = new EnumMap<>(Const.Transaction.class);
    /** 页面用 getBoolean 读的请求字段 */
    private static final String[] FLAGS = {"isiStore", "isShowSignPage", "isShowPrintButton", "isAutoFillEmailOrPhone",
            "isShowEVoucherPage"};

    static {
        // These keys are the strings given to showPage(String, Bundle); a name missing here makes
        // that method throw, so a new page needs an entry.
        PAGES.put("page_swipe_card", BoxSwipeForeignCardFragment.class);
        PAGES.put("page_mobile_pay_revocation", PosCodeRevocationInputCodeFragment.class);
        PAGES.put("page_mobile_pay_revocation_order_confirm", PosCodeRevocationOrderConfirmFragment.class);
        PAGES.put("page_posmpay_result", PosMPayResultFragment.class);
        PAGES.put("page_query_print_info", QueryPrintInfoFragment.class);
        PAGES.put("page_electric_voucher", ElectricVoucherFragment.class);
        PAGES.put("page_refund_code_input", PosPayRefundCodeInputFragment.class);
        PAGES.put("page_pos_pay_refund_order_confirm", PosPayRefundOrderConfirmFragment.class);
        PAGES.put("page_electric_sign_msg", ElectricSignMsgFragment.class);
        PAGES.put("page_device_setting", DeviceSettingFragment.class);

        // Only these five transactions can open the activity. For any transaction without an entry
        // here, onCreate finishes at once without setting a result.
        FIRST_PAGES.put(Const.Transaction.UMS_TRADE_QUERY_BALANCE, QueryBalanceBookFragment.class);
        FIRST_PAGES.put(Const.Transaction.UMS_TRADE_PAY_CANCEL, PosPayCancelFragment.class);
        FIRST_PAGES.put(Const.Transaction.UMS_TRADE_REFUND, PosPayRefundFragment.class);
        FIRST_PAGES.put(Const.Transaction.UMS_DEVICE_QUERY_PRINT, QueryAndPrintFragment.class);
        FIRST_PAGES.put(Const.Transaction.UMS_TRADE_CSCANB, QrCodePresentFragment.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.umsmpospi_activity_mpos);
        findViewById(R.id.head_back).setOnClickListener(v -> onBackPressed());
        // After recreation the FragmentManager restores the current page itself, so building the
        // first page again would replace the page the user was on.
        if (savedInstanceState != null) {
            return;
        }
        // Copying the extras keeps the edits below (the rewritten flags and TransactionInfo) off
        // the Intent. With no extras an empty Bundle is used, so every lookup below yields null.
        Bundle args = getIntent().getExtras() == null ? new Bundle() : new Bundle(getIntent().getExtras());
        Const.Transaction transaction = Const.Transaction.parseTransaction(args.getString("functionType"));
        Class<? extends BaseFragment> first = FIRST_PAGES.get(transaction);
        if (first == null) {
            finish();
            return;
        }
        // Callers send every extra as a string, but pages read these keys with getBoolean, so each
        // flag that is present is rewritten as a boolean. For example, "TRUE" becomes true, "yes"
        // becomes false, and a boolean that was already sent keeps its value. Absent flags stay
        // absent, so getBoolean's default applies to them.
        for (String flag : FLAGS) {
            if (args.containsKey(flag)) {
                args.putBoolean(flag, Boolean.parseBoolean(String.valueOf(args.get(flag))));
            }
        }
        // The request fields are copied into a TransactionInfo stored under "TransactionInfo", the
        // key the pages read it from. The amount goes through TimeUtil.parseAmount, and
        // consumerPhone and consumerEmail fill the sign fields.
        TransactionInfo info = new TransactionInfo();
        info.transactionType = transaction.getTransactionType();
        info.amount = TimeUtil.parseAmount(args.getString("amount"));
        info.orderId = args.getString("orderId");
        info.merOrderId = args.getString("merOrderId");
        info.voucherNo = args.getString("voucherNo");
        info.memo = args.getString("memo");
        info.operator = args.getString("operator");
        info.signMobileNo = args.getString("consumerPhone");
        info.signEmailNo = args.getString("consumerEmail");
        args.putParcelable("TransactionInfo", info);
        // The first page is tagged with its class's simple name, not with a name from PAGES.
        showPage(first, first.getSimpleName(), args);
    }

    /** 换到名为 pageName 的页面 */
    public void showPage(String pageName, Bundle bundle) {
        Class<? extends BaseFragment> page = PAGES.get(pageName);
        if (page == null) {
            throw new IllegalArgumentException("no page named " + pageName);
        }
        showPage(page, pageName, bundle);
    }

    /**
     * Creates a fresh page through its no-argument constructor, so every page class needs one;
     * otherwise an IllegalStateException is thrown. The page gets the bundle as arguments and
     * replaces whatever is in the container, and nothing is added to the back stack.
     * commitAllowingStateLoss lets a switch made after onSaveInstanceState, for example from a
     * network callback, go through instead of throwing, but that switch may be lost.
     */
    private void showPage(Class<? extends BaseFragment> pageClass, String pageName, Bundle bundle) {
        BaseFragment page;
        try {
            page = pageClass.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        page.setArguments(bundle);
        getFragmentManager().beginTransaction().replace(R.id.page_container, page, pageName).commitAllowingStateLoss();
    }

    public BaseFragment getCurrentPage() {
        return (BaseFragment) getFragmentManager().findFragmentById(R.id.page_container);
    }

    /**
     * 按进入时的屏幕定横竖屏：宽大于高为平板（横屏）布局
     */
    @Override
    protected void setOrientation(int orientation) {
        // The orientation argument is ignored; only the screen's width compared with its height at
        // this moment decides. A phone held sideways on entry therefore gets the landscape layout
        // and AppConfig.isPad set to true.
        AppConfig.isPad = DeviceConfig.getScreenWidth() > DeviceConfig.getScreenHeight();
        setRequestedOrientation(AppConfig.isPad ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onBackPressed() {
        BaseFragment page = getCurrentPage();
        // A page returns true when it has handled Back itself; otherwise the activity's own
        // handling runs.
        if (page == null || !page.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        BaseFragment page = getCurrentPage();
        // && binds tighter than ||, so the activity's handling runs only when there is no page or
        // the page returns false.
        return page != null && page.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result goes to the current page first, then to the superclass as well.
        BaseFragment page = getCurrentPage();
        if (page != null) {
            page.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
