/*
 * Base for plugin pages hosted in an Activity. On attach it keeps the host and the argument
 * Bundle, on view creation it hands the root view to initView, and on each resume it rewrites the
 * host's title bar from getTitle. Subclasses reach the network through sendRequest, which can show
 * a loading dialog and closes it before passing each outcome to the caller's ActionCallback. Page
 * switching goes through the host cast to UmsMposActivity, and finishing sets RESULT_OK with the
 * result Bundle as extras. activity is set in onAttach, so the helpers that use it need the
 * fragment to be attached first.
 */
package com.chinaums.dnyfrgm.base;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.chinaums.dnyfrgm.fw.PageSwitcherConst;
import com.chinaums.mposplugin.ActionCallback;
import com.chinaums.mposplugin.DialogUtils;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.activity.UmsMposActivity;
import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.app.NetManager;
import com.chinaums.mposplugin.net.base.BaseRequest;
import com.chinaums.mposplugin.net.base.BaseResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 插件的页面：在 UmsMposActivity 的页面容器里显示，页面的参数 Bundle 为 args，宿主为 activity。
 * 返回键和按键先交给当前页面（onBackPressed、onKeyDown 返回 true 表示页面已处理）。
 */
public abstract class BaseFragment extends Fragment {
    /**
     * Logger named after the runtime subclass, so each page's log lines carry its own class name.
     */
    protected final Logger TAG = LoggerFactory.getLogger(getClass());
    /** 页面的参数，切换页面时传入 */
    protected Bundle args;
    /** 宿主 Activity */
    protected Activity activity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // Both fields are set here, before the view callbacks below run; args is the Bundle given
        // with setArguments, or null when none was given.
        args = getArguments();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView runs only after the view exists, so subclasses can look up child views from
        // root.
        initView(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including when the page comes back to the front, so the title bar
        // is redrawn for this page with the back button shown.
        refreshTitleBar(true, getPageName());
    }

    /** 标题栏上的标题 */
    protected String getTitle() {
        // Default is an empty title; subclasses override this to name the page.
        return "";
    }

    /** 页面的界面创建后绑定控件 */
    protected void initView(View root) {
    }

    /**
     * The base leaves every key unhandled; a page overrides this to consume keys.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Base pages never consume the back key; override and return true to keep it from the host.
     */
    public boolean onBackPressed() {
        return false;
    }

    /** 页面名（切换页面时用的名字） */
    protected String getPageName() {
        // Defaults to the fragment's tag, so it is null unless the page was added with a tag.
        return getTag();
    }

    /** 标题栏显示本页的标题；showBack 为 false 时不显示返回按钮 */
    protected void refreshTitleBar(boolean showBack, String pageName) {
        ((TextView) activity.findViewById(R.id.head_title)).setText(getTitle());
        // INVISIBLE rather than GONE keeps the button's space in the layout when it is hidden.
        activity.findViewById(R.id.head_back).setVisibility(showBack ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The host must be a UmsMposActivity, or the cast throws ClassCastException; the page name and
     * bundle go straight to showPage.
     */
    protected void switchPage(String pageName, Bundle bundle, PageSwitcherConst.AnimType anim) {
        ((UmsMposActivity) activity).showPage(pageName, bundle);
    }

    /** 结束交易，把结果返回给调用方 */
    protected void finishWithResult(Bundle result) {
        // The result code is RESULT_OK on every call, so success or failure has to be carried
        // inside the result Bundle, for example by the status keys ResponseBuilder writes.
        activity.setResult(Activity.RESULT_OK, new Intent().putExtras(result));
        activity.finish();
    }

    /** 发送请求；showLoading 时请求期间显示等待框，回调前关闭 */
    protected void sendRequest(BaseRequest request, NetManager.TIMEOUT timeout, Class<? extends BaseResponse> responseClass,
                               final boolean showLoading, final ActionCallback callback) {
        // The dialog is shown before the request is sent, so it is already up when any callback
        // arrives.
        if (showLoading) {
            DialogUtils.showLoading(activity, MyApplication.getResString(R.string.umsmpospi_connectInternet), false);
        }
        // The wrapper closes the loading dialog first in each of the three outcomes and then
        // forwards the same arguments to callback, which must not be null.
        NetManager.sendRequest(activity, request, timeout, responseClass, new ActionCallback() {
            @Override
            public void onSuccess(Context context, BaseResponse response) {
                dismissLoading(showLoading);
                callback.onSuccess(context, response);
            }

            @Override
            public void onError(Context context, String errorCode, String errorMsg, BaseResponse response) {
                dismissLoading(showLoading);
                callback.onError(context, errorCode, errorMsg, response);
            }

            @Override
            public void onTimeout(Context context) {
                dismissLoading(showLoading);
                callback.onTimeout(context);
            }
        });
    }

    /**
     * Static and keyed only on the flag, so a request sent with showLoading false never closes a
     * dialog.
     */
    private static void dismissLoading(boolean shown) {
        if (shown) {
            DialogUtils.dismissLoading();
        }
    }

    /** 页面的对话框显示在哪里 */
    protected Context getDialogHost() {
        // By default dialogs are shown on the attached host activity.
        return activity;
    }

    protected void showLoading(String message, boolean cancelable, Context host) {
        // Passes straight to DialogUtils, with the host chosen by the caller.
        DialogUtils.showLoading(host, message, cancelable);
    }

    protected void showToast(String message, Context host) {
        DialogUtils.showToast(host, message);
    }

    protected void showConfirmDialog(String message, String okText, String cancelText, Runnable onOk, Runnable onCancel,
                                     Context host) {
        DialogUtils.showConfirmDialog(host, message, okText, cancelText, onOk, onCancel);
    }

    /** 提示框关闭后要做的事，没有时为 null */
    protected Runnable getMessageListener() {
        // null means nothing runs after the hint closes; subclasses return a Runnable to act at
        // that point.
        return null;
    }

    /** 提示当前状态，extra 接在消息后面 */
    protected void showStatusHint(String message, String extra) {
        // Plain string concatenation: a null extra appears as the text null, so pass an empty
        // string when there is nothing to add.
        DialogUtils.showToast(activity, message + extra);
    }
}
