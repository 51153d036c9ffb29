/*
 * Collects a revocation code for a scanned-code revocation, either typed into a box or read back
 * from a barcode scan activity, and hands it to the revocation order confirm page. The
 * TransactionInfo read from args in onActivityCreated is written back into args, together with
 * cancelCode, before each switchPage call, so the confirm page finds both there. Typed codes must
 * pass isValidCode first, while a scanned code only has to be non-empty. The back key,
 * onBackPressed and a cancelled scan all end the flow through finishWithResult with a
 * business-error response carrying the cancel-back sub code.
 */
package com.chinaums.mposplugin.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.chinaums.dnyfrgm.base.BaseFragment;
import com.chinaums.dnyfrgm.fw.PageSwitcherConst;
import com.chinaums.mposplugin.Const;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.TimeUtil;
import com.chinaums.mposplugin.DebugLog;
import com.chinaums.mposplugin.DialogUtils;
import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.ResponseBuilder;
import com.chinaums.mposplugin.AppConfig;
import com.chinaums.mposplugin.model.TransactionInfo;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.view.ClearEditText;
import com.google.zxing.client.activity.LandscapeMipcaActivityCapture;
import com.google.zxing.client.activity.MipcaActivityCapture;

import org.apache.commons.lang3.StringUtils;

/**
 * POS通输入撤销码界面
 */
public class PosCodeRevocationInputCodeFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Read from args once the activity exists; it is handed to the scan activity as an extra and
     * put back into args for the confirm page.
     */
    private TransactionInfo transactionInfo;
    /** 输入盒 */
    private ClearEditText codeInput;
    /**
     * Buttons compared by identity in onClick to route the shared click listener; backButton may
     * stay null when the layout has no header.
     */
    private View scanButton, confirmButton, backButton;
    private TextView titleView, idLabel;
    /**
     * Request code for the scan activity; onActivityResult acts only on results carrying this
     * value and ignores every other request code.
     */
    public final int scanRequestCode = 0x14;

    /**
     * Public no-argument constructor, which Android needs in order to re-create the fragment.
     */
    public PosCodeRevocationInputCodeFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.umsmpospi_fragment_refund_code, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The confirm page reads this same TransactionInfo from args, so it is stored there
        // again before every page switch.
        transactionInfo = (TransactionInfo) args.get("TransactionInfo");
    }

    @Override
    protected String getTitle() {
        return getResources().getString(R.string.umsmpospi_revocation_code);
    }

    @Override
    protected void initView(View view) {
        // The header back button and title are null-checked because the layout may lack them; the
        // input, scan, confirm and label views are used without checks and must exist.
        backButton = view.findViewById(R.id.head_back);
        if (backButton != null) {
            backButton.setOnClickListener(PosCodeRevocationInputCodeFragment.this);
        }
        titleView = (TextView) view.findViewById(R.id.head_title);
        if (titleView != null) {
            titleView.setText(R.string.umsmpospi_revocation_code);
        }
        codeInput = (ClearEditText) view
                .findViewById(R.id.cet_authority_code);
        codeInput.setHint(R.string.umsmpospi_intput_revocationcode_hint);
        scanButton = view.findViewById(R.id.toScan);
        scanButton.setOnClickListener(this);
        confirmButton = view.findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(this);
        idLabel = (TextView) view.findViewById(R.id.text2);
        idLabel.setText(R.string.umsmpospi_revocation_id);
        // Must run after codeInput and confirmButton are bound, because the watcher writes back
        // into the first and toggles the second on every edit.
        initInputWatcher();
    }

    private void initInputWatcher() {
        addInputWatcher(codeInput);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key and onBackPressed both cancel and return true, so the event is reported as
        // handled and goes no further.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return cancelRevocation();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onBackPressed() {
        return cancelRevocation();
    }

    /** 返回撤销过程中用户取消并将错误信息封装返回 */
    private boolean cancelRevocation() {

        // Besides ums_response, the result carries resultStatus "cancel" and a user-cancel
        // resultInfo; the response uses the pay-cancel transaction type instead of a type read
        // from transactionInfo.
        Bundle cancelBundle = new Bundle();

        cancelBundle.putString("resultStatus", "cancel");
        cancelBundle.putString("resultInfo", MyApplication.getResString(R.string.umsmpospi_user_cancel_trans));
        //封装返回错误
        ResponseParam responseParam = new ResponseParam();
        responseParam.sub_code_platform = Const.SUB_CODE_PLATFORM.APP.getCode();
        cancelBundle.putString("ums_response", ResponseBuilder.buildResponse(Const.Transaction.UMS_TRADE_PAY_CANCEL,responseParam,null, Const.MAIN.BUSNESS_ERROR.getCode(),
                Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.CANCEL_BACK.getCode(), MyApplication.getResString(R.string.umsmpospi_revokeSwipeCard)));
        finishWithResult(cancelBundle);
        // Always true, so both back paths treat the event as consumed.
        return true;
    }

    /**
     * Attaches a watcher that caps the code length and keeps the confirm button's enabled state in
     * step with the text.
     */
    private void addInputWatcher(EditText view) {

        view.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                String text = s.toString();
                String withoutSpaces = s.toString().replace(" ", "");
                // Length is counted without spaces: once it passes 30, the last character of the
                // text is deleted and the text is set back with the cursor at its end, e.g. 31
                // digits become 30.
                if (withoutSpaces.length()>30) {
                    s.delete(s.length()-1,s.length());
                    int selection = s.length();
                    codeInput.setText(s);
                    codeInput.setSelection(selection);
                }
                // Enabled only when the text as it stood on entry to this call has 1 to 30
                // characters, spaces included.
                if (!TimeUtil.isNotEmpty(text) || text.length() < 1||
                        !TimeUtil.isNotEmpty(text) || text.length() > 30)
                    confirmButton.setEnabled(false);
                else
                    confirmButton.setEnabled(true);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    private void submitCancelCode() {

        // Takes the typed text as-is; on a failed check isValidCode has already shown a prompt,
        // and nothing is stored or switched.
        String cancelCode = codeInput.getText().toString();
        DebugLog.debug("*********撤销的串码cancelCode"+cancelCode);

        // 校验撤销码
        if (!isValidCode(activity, cancelCode, R.string.umsmpospi_revocation_code, getMessageListener())) {
            return;
        }
        // The same args bundle goes to switchPage, so any keys already in it travel on to the
        // confirm page as well.
        args.putString("cancelCode", cancelCode);
        args.putParcelable("TransactionInfo",transactionInfo);
        //跳转
        switchPage("page_mobile_pay_revocation_order_confirm", args, PageSwitcherConst.AnimType.NONE);
    }

    /** 校验撤销码、退货码（codeName 为提示里的码名）：为空或不是1-30位数字时提示，返回 false */
    static boolean isValidCode(Activity activity, String cancelCode, int codeName, Runnable listener) {
        // StringUtils.isEmpty treats null and "" alike; matches needs the whole string to be 1 to
        // 30 digits, so "0012" passes while "12 34", "12a" or 31 digits fail, each showing the
        // prompt with the code name filled in.
        if (StringUtils.isEmpty(cancelCode)) {
            DialogUtils.showPromptDialog(activity, activity.getString(R.string.umsmpospi_refund_code_empty, activity.getString(codeName)), listener);
            return false;
        } else if (!cancelCode.matches("[0-9]{1,30}")) {
            DialogUtils.showPromptDialog(activity, activity.getString(R.string.umsmpospi_refund_code_erro, activity.getString(codeName)), listener);
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View view) {
      // Pads get the landscape scanner activity, other devices the portrait one; both receive the
      // TransactionInfo and reply through onActivityResult with scanRequestCode.
      if (view == scanButton) {
            Intent scanIntent = new Intent();
            if (AppConfig.isPad)
                scanIntent.setClass(activity, LandscapeMipcaActivityCapture.class);
            else
                scanIntent.setClass(activity, MipcaActivityCapture.class);
            scanIntent.putExtra("TransactionInfo", transactionInfo);
            startActivityForResult(scanIntent, scanRequestCode);
        } else if (view == confirmButton) {
            submitCancelCode();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A scanned value skips isValidCode: any non-empty result goes straight to the confirm
        // page, and an empty one leaves the user on this page.
        if (requestCode == scanRequestCode && resultCode == Activity.RESULT_OK) {
            String scanCode = data.getStringExtra("result");
            if (StringUtils.isNotEmpty(scanCode)) {
                args.putString("cancelCode", scanCode);
                args.putParcelable("TransactionInfo",transactionInfo);
                switchPage("page_mobile_pay_revocation_order_confirm", args, PageSwitcherConst.AnimType.NONE);
            }
        } else if (requestCode == scanRequestCode && resultCode == Activity.RESULT_CANCELED) {
            // A cancelled scan ends the whole flow with a cancel result rather than returning to
            // manual entry.
            returnFailure(Const.SUB_CODE_PLATFORM.APP.getCode(),Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(),
                    Const.SUB.CANCEL_BACK.getCode(), getResources().getString(R.string.umsmpospi_user_cancel_trans));
        }
    }

    /**
     * Builds the failure around a new TransactionInfo with only type 4 and resultDesc set, not the
     * one from args; a default ums_response is stored first, then NETWORK_ERROR is rewrapped by
     * buildNetworkErrorResult, BUSNESS_ERROR by fillTransactionResult, and any other main code
     * keeps the default bundle.
     */
    private void returnFailure(String subCodePlatform,String main_code,String main_msg,String sub_code,String sub_msg){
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
