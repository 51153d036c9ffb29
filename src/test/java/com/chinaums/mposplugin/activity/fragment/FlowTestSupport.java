/*
 * Shared base for the flow tests: runs under Robolectric, starts a new PaymentServer before each
 * test and stops it after, and launches the plugin activity from an intent built from a function
 * type and key/value extras. Network and reader callbacks arrive on other threads, so the waiting
 * helpers idle the main looper and sleep in a loop. The other helpers read views, rows, dialogs
 * and the finished activity's result, and one changes a timeout constant through reflection.
 */
package com.chinaums.mposplugin.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chinaums.mposplugin.activity.UmsMposActivity;
import com.chinaums.mposplugin.app.NetManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import paymentserver.PaymentServer;

/**
 * 商户应用启动插件，页面的请求发到支付服务器的替身；等待页面切换和结果的帮助方法
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FlowTestSupport {
    /**
     * New for every test; subclasses seed merchants, accounts and orders on it and read orders
     * back.
     */
    protected PaymentServer server;
    protected ActivityController<UmsMposActivity> controller;
    /**
     * Replaced on every start call, so a test can run several flows one after another and always
     * works on the latest activity.
     */
    protected UmsMposActivity activity;

    @Before
    public void startServer() throws Exception {
        server = PaymentServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** 启动插件，extras 为键、值交替 */
    protected void start(String functionType, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UmsMposActivity.class);
        intent.putExtra("functionType", functionType);
        // extras must have even length; an odd count throws ArrayIndexOutOfBoundsException on the
        // last key, and a repeated key keeps its last value.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // setup creates, starts and resumes the activity, so the first page exists when start
        // returns.
        controller = Robolectric.buildActivity(UmsMposActivity.class, intent).setup();
        activity = controller.get();
    }

    /** 运行主线程，直到条件成立（网络回调、刷卡器从后台线程来），至多约 15 秒 */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 1500 rounds of an idle plus a 10 ms sleep give the bound of about 15 s; the condition is
        // checked first, so a condition that already holds returns at once.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checked once more after the loop so that running out of rounds fails the test instead of
        // returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    protected boolean on(String pageName) {
        // False while no page is shown, so polling before the first page exists does not throw.
        return activity.getCurrentPage() != null && pageName.equals(activity.getCurrentPage().getTag());
    }

    protected void waitForPage(String pageName) throws InterruptedException {
        waitFor(() -> on(pageName));
    }

    protected void click(int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        // Idling runs main-thread work the click posted, such as a page switch, but does not wait
        // for work on other threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** 等到交易结束，返回结果 Bundle */
    protected Bundle result() throws InterruptedException {
        waitFor(activity::isFinishing);
        // Every flow finishes with RESULT_OK; success or failure is told by the extras, not by the
        // result code.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getExtras();
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static JSONObject ums(Bundle result) throws Exception {
        return new JSONObject(result.getString("ums_response"));
    }

    /** 容器里每行的文字，名称和值以 "=" 相连 */
    protected List<String> rows(int containerId) {
        LinearLayout container = (LinearLayout) activity.findViewById(containerId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            // Children that are not LinearLayouts are skipped; each row is read as its first two
            // TextViews.
            if (container.getChildAt(i) instanceof LinearLayout) {
                LinearLayout row = (LinearLayout) container.getChildAt(i);
                rows.add(((TextView) row.getChildAt(0)).getText() + "=" + ((TextView) row.getChildAt(1)).getText());
            }
        }
        return rows;
    }

    protected static String dialogText() {
        // Reads the message view of the latest dialog; with no dialog shown this throws a
        // NullPointerException.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(com.chinaums.mposplugin.R.id.msg_dilaog_peompt_ob))
                .getText().toString();
    }

    /** 点最上面的对话框里的按钮 */
    protected static void answer(int button) {
        // Acts on the latest dialog even if it has already been dismissed.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    /** 把等待应答的时间改为 millis，返回原来的时间 */
    protected static int timeout(NetManager.TIMEOUT timeout, int millis) throws Exception {
        // The private millis field of the enum constant is changed in place; this is shared static
        // state, so callers must restore the returned value.
        Field field = NetManager.TIMEOUT.class.getDeclaredField("millis");
        field.setAccessible(true);
        int before = field.getInt(timeout);
        field.setInt(timeout, millis);
        return before;
    }
}
