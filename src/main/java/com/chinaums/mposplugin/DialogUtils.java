/*
 * Shows the plugin's modal dialogs and toasts through static helpers that build the nested Dialog
 * subclasses below. Each dialog sizes its content from the screen width and height that
 * DeviceConfig reports, and uses the pad text sizes when the screen is wider than tall. The
 * loading dialog and the confirm dialog are each held in one static field. Showing a new one
 * dismisses the previous one, and updates go to the held instance. Dismissal happens only while
 * the owning Activity is alive, but the field is cleared either way. The prompt, input and
 * one-button dialogs are not kept in fields, and none of the dialogs close on the back key or an
 * outside tap, except a loading dialog built cancelable.
 */
package com.chinaums.mposplugin;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.util.MySlf4jLog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Groups static helpers with the dialog classes they build. Every dialog here uses the same dialog
 * style, and text sizes switch to the pad dimensions only when the width is strictly greater than
 * the height.
 */
@SuppressLint("ShowToast")
public class DialogUtils {
    private static final Logger logger = LoggerFactory.getLogger( DialogUtils.class);
    /**
     * The one loading dialog tracked at a time. showLoading replaces it and dismissLoading sets it
     * to null, after which updateLoadingMessage has nothing to change. It is shared by all
     * callers, so a showLoading from a second screen closes the first screen's dialog.
     */
    private static LoadingDialog loadingDialog;
    /**
     * The confirm dialog from showConfirmDialog, held so that dismissConfirmDialog can close it.
     * It is set to null on every path that shows nothing.
     */
    private static TwoButtonDialog confirmDialog;

    /**
     * 弹出提示对话框
     *
     * @param context  上下文
     * @param message  要提示的消息
     * @param callback 回调
     */
    public static void showPromptDialog(Context context, String message, Runnable callback) {
        // A null context shows nothing, and the callback never runs.
        if(context == null) {
            return;
        }

        // The dialog is not stored anywhere and is built not cancelable, so its own button is what
        // closes it.
        PromptDialog dialog = new PromptDialog(context, message, callback);
        dialog.show();
    }

    /**
     * 弹出滚动提示对话框（单个按钮，消息框可以滚动）
     *
     * @param context    上下文
     * @param message    要提示的消息
     * @param buttonText 按钮上的文字
     * @param callback   回调
     */
    public static void showScrollPromptDialog(Context context, String message, String buttonText, Runnable callback) {
        if(context == null){
            return;
        }
        // Unlike PromptDialog, the button label comes from the caller instead of the confirm
        // string resource.
        ScrollPromptDialog dialog = new ScrollPromptDialog(context, message, buttonText, callback);
        dialog.show();
    }

    /**
     * 弹出提示对话框
     *
     * @param context    上下文
     * @param stringId   要提示的字符串资源id
     * @param callback   回调
     */
    public static void showPromptDialogById(Context context, int stringId, Runnable callback) {
        // Looks up the resource text through the context and converts it to a String, then shows
        // it as showPromptDialog does.
        showPromptDialog(context, context.getResources().getText(stringId).toString(), callback);
    }

    /**
     * 弹出确认框
     *
     * @param context        上下文
     * @param message        消息
     * @param yseText        确定按钮上的文字
     * @param noText         取消按钮上的文字
     * @param okCallback     点击确定按钮的回调
     * @param cancelCallback 点击取消按钮的回调
     */
    public static void showConfirmDialog(Context context, String message, String yseText, String noText, Runnable okCallback, Runnable cancelCallback) {
        // Closing any earlier confirm dialog first keeps at most one tracked. Without this step
        // the old dialog would stay on screen with no reference left to dismiss it.
        dismissConfirmDialog();

        if( context == null )
        {
            MySlf4jLog.printSafeWord(logger, "showConfirmDialog context is null" );
            confirmDialog = null;
            return;
        }
        // Only a live Activity gets the dialog. A finishing Activity or any other Context type is
        // logged and shows nothing, so neither callback ever runs.
        if (context instanceof Activity) {
            if(((Activity) context).isFinishing())
            {
                MySlf4jLog.printSafeWord(logger,"showConfirmDialog context="+context.getClass().getSimpleName()+" isFinishing" );
                confirmDialog = null;
                return ;
            }
            MySlf4jLog.printSafeWord(logger,"showConfirmDialog context="+context.getClass().getSimpleName()+" isnotFinishing" );
            // useLongContent is false here, so the message goes into the fixed-size short text
            // view and not the scroll view.
            confirmDialog = new TwoButtonDialog(context, message, false, yseText, noText, okCallback, cancelCallback);
            confirmDialog.show();
        } else {
            MySlf4jLog.printSafeWord(logger,"showConfirmDialog context="+context.getClass().getSimpleName() );
            confirmDialog = null;
            return;
        }

    }

    /**
     * 关闭确认框
     */
    public static void dismissConfirmDialog(){
        // Dismisses only when the dialog's context is an Activity that is not finishing. For a
        // null, non-Activity or finishing context it just logs which case applied. The field is
        // cleared on every path, so a repeated call does nothing.
        if(null != confirmDialog){
            // Reads TwoButtonDialog's private context field, which is reachable because the class
            // is nested here.
            Context context = confirmDialog.context;
            if(context == null || !(context instanceof Activity) || ((Activity)context).isFinishing()) {
                if (context == null ){
                    MySlf4jLog.debug(logger,"dialog context is null");
                } else if (!(context instanceof Activity)) {
                    MySlf4jLog.debug(logger,"dialog context is not activity. " + context.getClass().getSimpleName());
                }else{
                    MySlf4jLog.debug(logger,"dialog context is activity."+context.getClass().getSimpleName()+" isFinishing="+(((Activity) context).isFinishing()));
                }
            }else{
                // Any exception from dismiss is logged and swallowed, so closing never aborts the
                // caller.
                try{
                    confirmDialog.dismiss();
                }catch(Exception e){
                    DebugLog.debug(e.getLocalizedMessage());
                    MySlf4jLog.error(logger,e);
                }
            }
            confirmDialog = null;
        }
    }

    /**
     * 显示Toast
     *
     * @param context 上下文
     * @param msg     要提示的消息
     */
    public static void showToast(Context context, String msg) {
        // Uses a custom inflated view instead of Toast.makeText so that the text size can switch
        // between the pad and phone dimensions. The context must be non-null, because it is used
        // directly to build the toast and inflate the layout.
        Toast toast = new Toast(context);
        View toastView = LayoutInflater.from(context).inflate(R.layout.umsmpospi_dialog_toast, null);
        TextView tv = (TextView) toastView.findViewById(R.id.toast_short_msg);
        if (DeviceConfig.getScreenWidth() > DeviceConfig.getScreenHeight()) {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.umsmpospi_pad_large_size));
        } else {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.umsmpospi_big_text_size));
        }
        tv.setText(msg);
        toast.setView(toastView);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }


    /**
     * 显示Toast
     *
     * @param context 上下文
     * @param id      toast字符串id
     */
    public static void showToastById(Context context, int id) {
        showToast(context, context.getResources().getString(id));
    }

    /**
     * 显示等待框
     *
     * @param context    上下文
     * @param stringId   XML中定义的资源id
     * @param cancelable 是否支持点击返回键
     */
    public static void showLoadingById(Context context, int stringId, boolean cancelable) {
        showLoading(context, context.getResources().getText(stringId).toString(), cancelable);
    }

    /**
     * 显示等待框
     *
     * @param context    上下文
     * @param message    提示信息
     * @param cancelable 是否支持点击返回键
     */
    public static void showLoading(Context context, String message, boolean cancelable) {
        // Any earlier loading dialog is closed first, so repeated calls replace it instead of
        // stacking. The new message always gets a fresh dialog.
        dismissLoading();

        if( context == null )
        {
            MySlf4jLog.debug(logger, "context=null" );
            loadingDialog = null;
            return;
        }
        // Unlike showConfirmDialog, a non-Activity context is accepted here. Only a null context
        // or a finishing Activity shows nothing, and in those cases loadingDialog ends null, so
        // later updates are dropped.
        if (context instanceof Activity && ((Activity) context).isFinishing())
        {
            MySlf4jLog.debug(logger,"context="+context.getClass().getSimpleName() );
            loadingDialog = null;
            return ;
        }

        // show() runs onCreate before it returns. onCreate sets messageView and starts the dot
        // animation, so updateLoadingMessage can be called right after this.
        loadingDialog = new LoadingDialog(context, message, cancelable);
        loadingDialog.show();
    }


    /**
     * 更新等待框上的文字
     *
     * @param context 上下文
     * @param strId   字符串id
     * @param message 要提示的消息
     */
    public static void updateLoadingMessageById(Context context, int strId, String message) {
        updateLoadingMessage(context, context.getResources().getString(strId), message);
    }

    /**
     * 更新等待框上的文字
     *
     * @param context       上下文
     * @param resourcesStr  字符串值
     * @param message       要提示的消息
     */
    public static void updateLoadingMessage(Context context, String resourcesStr, String message) {
        // Without a tracked loading dialog there is nothing to update, so the call is dropped
        // silently.
        if (null == loadingDialog) {
            return;
        }

        // The passed context is checked here, not the dialog's own. A null context or a finishing
        // Activity drops the update.
        if( context == null || ( context instanceof Activity && ((Activity) context).isFinishing()))
        {
            return;
        }

        // Joins prefix and suffix, treating a null suffix as empty: "Connecting" with " 2/3" gives
        // "Connecting 2/3", and "Connecting" with null gives "Connecting". On its next frame the
        // animator appends its dots to this new text.
        loadingDialog.setMessage(resourcesStr + (message == null ? "" : message));
    }

    /**
     * 关闭等待框
     */
    public static void dismissLoading() {
        if (loadingDialog != null) {
            try {
                Context context = loadingDialog.context;
                // Dismisses only a dialog that is showing and owned by an Activity that is not
                // finishing. The other branches only log why it was skipped. For example, a live
                // Activity whose dialog is already hidden falls through to the last branch and
                // logs isFinishing=false.
                if(context instanceof Activity && !((Activity) context).isFinishing() && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                } else if (context == null ){
                    MySlf4jLog.debug(logger,"dialogLoading context is null");
                } else if (!(context instanceof Activity)) {
                    MySlf4jLog.debug(logger,"dialogLoading context is not activity. " + context.getClass().getSimpleName());
                }else{
                    MySlf4jLog.debug(logger,"dialogLoading context is activity."+context.getClass().getSimpleName()+" isFinishing="+(((Activity) context).isFinishing()));
                }
            } catch (Exception e) {
                MySlf4jLog.error(logger, e);
                DebugLog.error(e.getLocalizedMessage());
            }
            // Cleared on every path, even when dismiss was skipped or threw, so the next
            // showLoading starts fresh.
            loadingDialog = null;
        }
    }

    /**
     * Edit-box dialog capped at 20 characters. OK passes the text to the InputCallback and closes
     * the dialog, and Cancel just closes it. The back key and outside taps do nothing. Callers
     * create and show it directly, since no static helper tracks it.
     */
    public static class InputDialog extends Dialog implements View.OnClickListener {
        private InputCallback listener;
        private String msg;
        private EditText edt;
        private Button ok;
        private Button cancel;
        private Context context;

        public InputDialog(Context context, String msg, InputCallback listener) {
            super(context, R.style.umsmpospi_umsDialogStyle);
            this.context = context;
            this.msg = msg;
            this.listener = listener;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_input);

            ok = (Button) findViewById(R.id.dialog_ok);
            cancel = (Button) findViewById(R.id.dialog_cancel);
            LinearLayout contentView = (LinearLayout) findViewById(R.id.dialogContent);
            edt = (EditText) findViewById(R.id.dialogInputContent);
            // Prefills only non-blank text and places the cursor after it. A blank or
            // whitespace-only msg leaves the box as the layout defines it.
            if (msg != null && !"".equals(msg.trim())) {
                edt.setText(msg);
                edt.setSelection(msg.length());
            }
            // In portrait the content is sized from the screen: on 1080 x 1920 the width is 1080 *
            // 0.9 = 972 and the height is 1920 * 0.3363 = 645. In landscape both follow the short
            // side: on 1920 x 1080 the width is 1080 * 0.74 = 799 and the height is 799 * 0.37 =
            // 295.
            ViewGroup.LayoutParams lp = contentView.getLayoutParams();
            if (DeviceConfig.getScreenWidth() < DeviceConfig.getScreenHeight()) {
                lp.width = (int) (DeviceConfig.getScreenWidth() * 0.9d);
                lp.height = (int) (DeviceConfig.getScreenHeight() * 0.3363d);
            } else {
                lp.width = (int) (DeviceConfig.getScreenHeight() * 0.74d);
                lp.height = (int) (lp.width * 0.37d);
            }
            contentView.setLayoutParams(lp);
            setCancelable(false);
            setCanceledOnTouchOutside(false);

            cancel.setOnClickListener(this);
            ok.setOnClickListener(this);
            edt.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    String editable = s.toString();
                    try {
                        // Text longer than 20 characters is cut back to its first 20, with the
                        // cursor at the end, so pasting 25 characters keeps characters 0 to 19.
                        // setText fires this watcher again, but the second pass sees length 20 and
                        // stops.
                        if (editable.length() > 20) {
                            edt.setText(editable.substring(0, 20));
                            edt.setSelection(20);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }


        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.dialog_ok) {//进行点击事件后的逻辑
                String input = edt.getText().toString();
                // Checks the trimmed length but hands the untrimmed text to the callback. Longer
                // input shows the memo error toast and keeps the dialog open.
                if (input.trim().length() <= 20) {
                    // The listener runs before dismiss and receives the context given to the
                    // constructor, not the dialog's own.
                    listener.onInput(context, input);
                    dismiss();
                } else {
                    DialogUtils.showToastById(context, R.string.umsmpospi_memo_content_error);
                }
            } else if (id == R.id.dialog_cancel) {
                dismiss();
            }
        }
    }

    /**
     * Single-button message dialog whose button always reads the confirm string resource. It
     * closes only through that button.
     */
    public static class PromptDialog extends Dialog implements View.OnClickListener {
        private String msg;
        private String buttonMsg;
        private Context context;
        private TextView msgView;
        private Button okButton;
        private Runnable okCallback;

        /**
         * 构造器
         *
         * @param context  上下文
         * @param msg      提示消息
         * @param callback 确定回调
         */
        public PromptDialog(Context context, String msg, Runnable callback) {
            super(context, R.style.umsmpospi_umsDialogStyle);
            this.context = context;
            this.msg = msg;
            this.okCallback = callback;
            // The label is resolved in the constructor, so the context must be non-null when the
            // dialog is built.
            this.buttonMsg = context.getResources().getString(R.string.umsmpospi_confirm);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.umsmpospi_dialog_prompt_one);
            okButton = (Button) findViewById(R.id.bn_dialog_prompt_ob);
            msgView = (TextView) findViewById(R.id.msg_dilaog_peompt_ob);

            // A width strictly greater than the height picks the pad text sizes, and anything else
            // gets the phone sizes.
            if (DeviceConfig.getScreenWidth() > DeviceConfig.getScreenHeight()) {
                okButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.umsmpospi_pad_xlarge_size));
                msgView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.umsmpospi_pad_large_size));
            } else {
                okButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.umsmpospi_large_text_size));
                msgView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.umsmpospi_big_text_size));
            }
            // In portrait on a 1080-wide screen, the width is 972 and the height is 972 / 2.5 =
            // 388. In landscape on a 1080-high screen, the size is 799 x 295 and the button is set
            // to 295 * 0.40 = 118. A square screen fails both strict comparisons, so it gets phone
            // text sizes but the landscape layout.
            ViewGroup.LayoutParams lp = msgView.getLayoutParams();

            if (DeviceConfig.getScreenWidth() < DeviceConfig.getScreenHeight()) {
                lp.width = (int) (DeviceConfig.getScreenWidth() * 0.9d);
                lp.height = (int) (lp.width / 2.5d);
            } else {
                lp.width = (int) (DeviceConfig.getScreenHeight() * 0.74d);
                lp.height = (int) (lp.width * 0.37d);
                okButton.setHeight((int) (lp.height * 0.40d));
            }
            msgView.setLayoutParams(lp);

            msgView.setText(msg);

            okButton.setText(buttonMsg);
            okButton.setOnClickListener(this);
            setCancelable(false);
            setCanceledOnTouchOutside(false);
        }

        @Override
        public void onClick(View v) {
            // Dismissing before the callback means this dialog is already closing when the
            // callback opens the next dialog or screen.
            dismiss();
            if (null != okCallback) {
                okCallback.run();
            }
        }

    }

    /**
     * Like PromptDialog, but with a caller-supplied button label and a scrolling message layout.
     */
    public static class ScrollPromptDialog extends Dialog implements View.OnClickListener {
        private String msg;
        private String buttonMsg;
        private Context context;
        private TextView msgView;
        private Button okButton;
        private Runnable okCallback;

        /**
         * 构造器
         *
         * @param context    上下文
         * @param msg        提示消息
         * @param buttonMsg  按钮上的文字
         * @param callback   确定回调
         */
        public ScrollPromptDialog(Context context, String msg, String buttonMsg, Runnable callback) {
            super(context, R.style.umsmpospi_umsDialogStyle);
            this.context = context;
            this.msg = msg;
            this.buttonMsg = buttonMsg;
            this.okCallback = callback;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.umsmpospi_dialog_prompt_scroll);
            okButton = (Button) findViewById(R.id.bn_dialog_prompt_ob);

            msgView = (TextView) findViewById(R.id.msg_dilaog_peompt_ob);

            if (DeviceConfig.getScreenWidth() > DeviceConfig.getScreenHeight()) {
                okButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.umsmpospi_pad_xlarge_size));
                msgView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.umsmpospi_pad_large_size));
            } else {
                okButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.umsmpospi_large_text_size));
                msgView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.umsmpospi_big_text_size));
            }
            ViewGroup.LayoutParams lp = msgView.getLayoutParams();

            // In portrait only the width is set, so the height stays as the layout defines it.
            // Landscape fixes the height to width * 0.37 and the button to 40% of that, as in
            // PromptDialog.
            if (DeviceConfig.getScreenWidth() < DeviceConfig.getScreenHeight()) {
                lp.width = (int) (DeviceConfig.getScreenWidth() * 0.9d);
            } else {
                lp.width = (int) (DeviceConfig.getScreenHeight() * 0.74d);
                lp.height = (int) (lp.width * 0.37d);
                okButton.setHeight((int) (lp.height * 0.40d));
            }
            msgView.setLayoutParams(lp);

            msgView.setText(msg);

            okButton.setText(buttonMsg);
            okButton.setOnClickListener(this);
            setCancelable(false);
            setCanceledOnTouchOutside(false);
        }

        @Override
        public void onClick(View v) {
            dismiss();
            if (null != okCallback) {
                okCallback.run();
            }
        }

    }

    /**
     * Two-button dialog: yes runs okCallback and no runs cancelCallback, each after dismissing.
     * The back key and outside taps are disabled, so one of the two buttons must be pressed.
     */
    public static class TwoButtonDialog extends Dialog implements View.OnClickListener {
        private TextView longContentText;
        private Button yesButton;
        private String content;
        /**
         * Chooses between the scrolling long-text view and the fixed-size short-text view.
         * onCreate hides whichever one is not used.
         */
        private boolean useLongContent;
        private String yesText;
        private String noText;
        private Context context;
        private Button noButton;
        private Runnable okCallback;
        private Runnable cancelCallback;

        /**
         * 构造器
         *
         * @param context         上下文
         * @param content            消息提示
         * @param useLongContent      是否使用长文本框显示消息
         * @param yesText          确定按钮上的文字
         * @param noText           取消按钮上的文字
         * @param okCallback       点击确定按钮的回调
         * @param cancelCallback   点击取消按钮的回调
         */
        public TwoButtonDialog(Context context, String content, boolean useLongContent, String yesText, String noText, Runnable okCallback, Runnable cancelCallback) {
            super(context, R.style.umsmpospi_umsDialogStyle);
            this.context = context;
            this.content = content;
            this.useLongContent = useLongContent;
            this.yesText = yesText;
            this.noText = noText;
            this.okCallback = okCallback;
            this.cancelCallback = cancelCallback;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.umsmpospi_dialog_prompt_two);
            yesButton = (Button) findViewById(R.id.btn_prompt_two_yes);
            ScrollView scrollView = (ScrollView) findViewById(R.id.scroll_prompt_two_context);
            TextView shortContentText = (TextView) findViewById(R.id.txt_prompt_two_content_short);
            noButton = (Button) findViewById(R.id.btn_prompt_two_no);
            longContentText = (TextView) findViewById(R.id.txt_prompt_two_context_long);

            if (DeviceConfig.getScreenWidth() > DeviceConfig.getScreenHeight()) {
                yesButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.umsmpospi_pad_xlarge_size));
                noButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.umsmpospi_pad_xlarge_size));
                longContentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.umsmpospi_pad_large_size));
                shortContentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.umsmpospi_pad_large_size));
            } else {
                yesButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.umsmpospi_large_text_size));
                noButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.umsmpospi_large_text_size));
                longContentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.umsmpospi_big_text_size));
                shortContentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.umsmpospi_big_text_size));
            }
            // For long content in portrait, the height is half the width by integer division, so
            // 972 gives 486, and each button gets 486 * 0.36 = 174. In landscape the size is 799 x
            // 295, with the buttons at 118.
            if (useLongContent) {
                scrollView.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams lp = scrollView.getLayoutParams();
                if (DeviceConfig.getScreenWidth() < DeviceConfig.getScreenHeight()) {
                    lp.width = (int) (DeviceConfig.getScreenWidth() * 0.9d);
                    lp.height = lp.width / 2;
                    yesButton.setHeight((int) (lp.height * 0.36d));
                    noButton.setHeight((int) (lp.height * 0.36d));
                } else {
                    lp.width = (int) (DeviceConfig.getScreenHeight() * 0.74d);
                    lp.height = (int) (lp.width * 0.37d);
                    yesButton.setHeight((int) (lp.height * 0.40d));
                    noButton.setHeight((int) (lp.height * 0.40d));
                }
                scrollView.setLayoutParams(lp);
                shortContentText.setVisibility(View.GONE);
                longContentText.setText(content);
            } else {
                scrollView.setVisibility(View.GONE);
                shortContentText.setVisibility(View.VISIBLE);
                // For short content in portrait, the height is width / 2.5, so 972 gives 388 and
                // each button gets 388 * 0.36 = 139. Landscape matches the long-content case.
                ViewGroup.LayoutParams lp = shortContentText.getLayoutParams();
                if (DeviceConfig.getScreenWidth() < DeviceConfig.getScreenHeight()) {
                    lp.width = (int) (DeviceConfig.getScreenWidth() * 0.9d);
                    lp.height = (int) (lp.width / 2.5d);
                    yesButton.setHeight((int) (lp.height * 0.36d));
                    noButton.setHeight((int) (lp.height * 0.36d));
                } else {
                    lp.width = (int) (DeviceConfig.getScreenHeight() * 0.74d);
                    lp.height = (int) (lp.width * 0.37d);
                    yesButton.setHeight((int) (lp.height * 0.40d));
                    noButton.setHeight((int) (lp.height * 0.40d));
                }
                shortContentText.setLayoutParams(lp);
                shortContentText.setText(content);
            }
            yesButton.setText(yesText);
            noButton.setText(noText);
            yesButton.setOnClickListener(this);
            noButton.setOnClickListener(this);
            setCancelable(false);
            setCanceledOnTouchOutside(false);
        }

        @Override
        public void onClick(View v) {
            // Matches on the view id. Any other view routed here is only logged, and the dialog
            // stays open.
            if (R.id.btn_prompt_two_yes == v.getId()) {
                dismiss();
                if (null != okCallback){
                    okCallback.run();
                }
            } else if (R.id.btn_prompt_two_no == v.getId()) {
                dismiss();
                if (null != cancelCallback){
                    cancelCallback.run();
                }
            } else {
                MySlf4jLog.warn(logger,"不存在此按钮 id="+v.getId());
            }
        }
    }

    /**
     * Dialog with a title, a message and one confirm button. The button dismisses it and then runs
     * the callback.
     */
    public static class OneButtonDialog extends Dialog implements View.OnClickListener {
        private TextView contentText;
        private TextView titleText;
        private Button confirmButton;
        private String message;
        private String confirmText;
        private Context context;
        private LinearLayout contentContainer;
        private Runnable callback;
        private String title;

        public OneButtonDialog(Context context, String title, String message, Runnable callback) {
            super(context, R.style.umsmpospi_umsDialogStyle);
            this.context = context;
            this.message = message;
            this.callback = callback;
            this.title = title;
            // The label comes from the confirm string resource and is resolved in the constructor.
            this.confirmText = context.getResources().getString(R.string.umsmpospi_confirm);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.umsmpospi_dialog_one_btn_title);
            confirmButton = (Button) findViewById(R.id.confirm);
            contentText = (TextView) findViewById(R.id.dialogContent);
            titleText = (TextView) findViewById(R.id.dialogTitle);
            contentContainer = (LinearLayout) findViewById(R.id.dialogContentView);
            if (DeviceConfig.getScreenWidth() > DeviceConfig.getScreenHeight()) {
                confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.umsmpospi_pad_large_size));
                contentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.umsmpospi_pad_large_size));
                titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.umsmpospi_pad_xlarge_size));
            } else {
                confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.umsmpospi_large_text_size));
                contentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.umsmpospi_big_text_size));
                titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.umsmpospi_large_text_size));
            }

            ViewGroup.LayoutParams lp = contentContainer.getLayoutParams();
            // In portrait the height follows the screen height, for example 1920 * 0.298 = 572. In
            // landscape the size is 799 x 295, with the button at 295 * 0.35 = 103.
            if (DeviceConfig.getScreenWidth() < DeviceConfig.getScreenHeight()) {
                lp.width = (int) (DeviceConfig.getScreenWidth() * 0.9d);
                lp.height = (int) (DeviceConfig.getScreenHeight() * 0.298d);
            } else {
                lp.width = (int) (DeviceConfig.getScreenHeight() * 0.74d);
                lp.height = (int) (lp.width * 0.37d);
                confirmButton.setHeight((int) (lp.height * 0.35d));
            }
            contentContainer.setLayoutParams(lp);
            // Each text is set only when TimeUtil.isNotEmpty accepts it. Otherwise the text from
            // the layout stays.
            if (TimeUtil.isNotEmpty(message)) {
                contentText.setText(message);
            }
            if (TimeUtil.isNotEmpty(confirmText)) {
                confirmButton.setText(confirmText);
            }
            if (TimeUtil.isNotEmpty(title)) {
                titleText.setText(title);
            }
            confirmButton.setOnClickListener(this);
            setCancelable(false);
            setCanceledOnTouchOutside(false);
        }

        @Override
        public void onClick(View v) {
            dismiss();
            if (null != callback) {
                callback.run();
            }
        }

    }

    /**
     * Progress dialog whose message gets an animated dot suffix. The shared instance is driven by
     * showLoading, updateLoadingMessage and dismissLoading.
     */
    public static class LoadingDialog extends Dialog {
        private Context context;
        private String message;
        /**
         * Each frame is three characters long, with spaces filling the places of the missing dots.
         */
        private String[] dotFrames = {".  ", ".. ", "..."};
        public TextView messageView;
        /**
         * Created in onCreate only when still null, started on every onCreate, and cancelled in
         * onStop.
         */
        ValueAnimator animator;
        private boolean cancelable;

        /**
         * 构造器
         *
         * @param context    上下文
         * @param msg        提示消息
         * @param cancelable 是否支持按返回键取消
         */
        public LoadingDialog(Context context, String msg, boolean cancelable) {
            super(context, R.style.umsmpospi_umsDialogStyle);
            this.message = msg;
            this.context = context;
            this.cancelable = cancelable;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Sets the window to wrap its content width and to sit centered, before the content
            // view is set.
            getWindow().getAttributes().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            getWindow().getAttributes().gravity = Gravity.CENTER;

            setContentView(R.layout.umsmpospi_dialog_progressbar);

            messageView = (TextView) findViewById(R.id.msg);
            if (DeviceConfig.getScreenWidth() > DeviceConfig.getScreenHeight()) {
                messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.umsmpospi_pad_large_size));
            } else {
                messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.umsmpospi_big_text_size));
            }

            //动画显示 ..点点
            if (animator == null) {
                // Animates 0 to 3 over one second and repeats forever. Through frame % 3, value 3
                // maps to the same frame as 0, so the suffix cycles one, two and three dots about
                // every third of a second.
                animator = ValueAnimator.ofInt(0, 3).setDuration(1000);
                animator.setRepeatCount(ValueAnimator.INFINITE);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int frame = (int) animation.getAnimatedValue();
                        String dots = dotFrames[frame % dotFrames.length];
                        // Every frame rewrites the whole text from the current message, which
                        // setMessage replaces.
                        messageView.setText(message + dots);
                    }
                });
            }
            animator.start();
            // The back key cancels the dialog only when the caller asked for that, and outside
            // taps never do.
            setCancelable(cancelable);
            setCanceledOnTouchOutside(false);
        }

        @Override
        protected void onStop() {
            // A dismissed loading dialog is never shown again: its endless dots stop here.
            animator.cancel();
            super.onStop();
        }


        /**
         * Replaces the base text the animator builds on and shows it at once, without dots until
         * the next frame. messageView is set in onCreate, so this must follow show().
         */
        public void setMessage(String msg) {
            message = msg;
            messageView.setText(msg);
        }

    }

    /**
     * Receives the InputDialog's context and its untrimmed text when OK is pressed with at most 20
     * trimmed characters.
     */
    public interface InputCallback {
        void onInput(Context context, String input);
    }

    /**
     * Asks, through showConfirmDialog, whether to open location settings, and the no button runs
     * the given runnable. The arguments follow showConfirmDialog's order, so the title string is
     * the message, the open-GPS string labels the yes button and the cancel string labels the no
     * button.
     */
    public static void showGpsDialog(final Activity activity, final Runnable runnable) {
        showConfirmDialog(activity, MyApplication.getResString(R.string.umsmpospi_to_open_gps_title), MyApplication.getResString(R.string.umsmpospi_to_open_gps), MyApplication.getResString(R.string.umsmpospi_cancel_open_gps), new Runnable() {
            @Override
            public void run() {
                if (null != activity) {
                    LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                    // A device that lists no GPS provider gets only a toast. Otherwise a toast
                    // asks the user to turn on location and the system location settings screen
                    // opens.
                    if (!locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                        Toast.makeText(activity, "该设备无定位模块!", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(activity, "请开启定位！", Toast.LENGTH_LONG).show();
                        // 转到手机设置界面，用户设置GPS
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // The activity gets the result in onActivityResult under request code
                        // 4097, which it must match to react when the user comes back.
                        activity.startActivityForResult(intent, 4097); // 设置完成后返回到原来的界面
                    }
                }

            }
        }, runnable);
    }
}
