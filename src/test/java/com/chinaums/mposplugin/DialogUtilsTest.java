/*
 * Runs DialogUtils' dialogs, toast and loading indicator under Robolectric from a minimal host
 * activity and checks the text they show and what their buttons do. Each test gets a fresh Host
 * from setUp, shows something, fetches it as the latest dialog Robolectric recorded, reads its
 * views by resource id and clicks buttons. Callbacks bump counters in ran, so a count proves which
 * callback fired and how often. The time-driven loading dots are moved forward explicitly, through
 * the main looper or the dialog's animator.
 */
package com.chinaums.mposplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.chinaums.mposplugin.activity.AutoOrientationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * P9：各个对话框从插件的 Activity 弹出，显示文字，按钮执行回调
 */
@RunWith(RobolectricTestRunner.class)
public class DialogUtilsTest {

    /** 插件 Activity 的最简子类 */
    public static class Host extends AutoOrientationActivity {
        /**
         * Kept empty, so the host applies no orientation when this hook is called.
         */
        @Override
        protected void setOrientation(int orientation) {
        }

        /**
         * Lets the test reach showDialog through a package-visible method.
         */
        void prompt(String msg, Runnable runnable) {
            showDialog(msg, runnable);
        }

        void promptAndFinish(int msgId) {
            showMsgAndFinish(msgId);
        }
    }

    private Host host;
    /**
     * Call counters for the two callbacks a test may pass; JUnit builds a new test instance per
     * method, so both start at zero in every test.
     */
    private final int[] ran = new int[2];

    @Before
    public void setUp() {
        // setup() runs the activity through its create, start and resume steps, so dialogs have a
        // live window to attach to.
        host = Robolectric.buildActivity(Host.class).setup().get();
    }

    /**
     * Robolectric records the most recent dialog shown, so each test must read it right after
     * showing the dialog it means.
     */
    private static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Casts to TextView, so the id must name a text view inside that dialog.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Each of the three prompts shares the same layout ids; one click must both close the dialog
     * and run its callback exactly once, and the third variant must finish the host instead.
     */
    @Test
    public void promptAndScrollPromptRunTheirCallbacks() {
        host.prompt("订单已提交", () -> ran[0]++);
        Dialog prompt = latest();
        assertEquals("订单已提交", text(prompt, R.id.msg_dilaog_peompt_ob));
        assertEquals("确定", text(prompt, R.id.bn_dialog_prompt_ob));
        prompt.findViewById(R.id.bn_dialog_prompt_ob).performClick();
        assertFalse(prompt.isShowing());
        assertEquals(1, ran[0]);

        DialogUtils.showScrollPromptDialog(host, "签购单内容很长", "我知道了", () -> ran[1]++);
        Dialog scroll = latest();
        assertEquals("签购单内容很长", text(scroll, R.id.msg_dilaog_peompt_ob));
        assertEquals("我知道了", text(scroll, R.id.bn_dialog_prompt_ob));
        scroll.findViewById(R.id.bn_dialog_prompt_ob).performClick();
        assertEquals(1, ran[1]);

        host.promptAndFinish(R.string.umsmpospi_exit_pay);
        assertEquals("确定要退出支付吗？", text(latest(), R.id.msg_dilaog_peompt_ob));
        latest().findViewById(R.id.bn_dialog_prompt_ob).performClick();
        assertTrue(host.isFinishing());
    }

    /**
     * Pressing no runs only the second callback, leaving ran at {0, 1}; the second dialog passes
     * null for the no callback, and pressing yes still runs the first one, giving ran[0] == 1.
     */
    @Test
    public void confirmRunsTheCallbackOfTheButtonPressed() {
        DialogUtils.showConfirmDialog(host, "确定要退出支付吗？", "退出", "继续", () -> ran[0]++, () -> ran[1]++);
        Dialog confirm = latest();
        assertEquals("确定要退出支付吗？", text(confirm, R.id.txt_prompt_two_content_short));
        assertEquals("退出", text(confirm, R.id.btn_prompt_two_yes));
        confirm.findViewById(R.id.btn_prompt_two_no).performClick();
        assertEquals(1, ran[1]);
        assertEquals(0, ran[0]);

        DialogUtils.showConfirmDialog(host, "再次确认", "退出", "继续", () -> ran[0]++, null);
        latest().findViewById(R.id.btn_prompt_two_yes).performClick();
        assertEquals(1, ran[0]);
    }

    @Test
    public void toastAndLoadingShowTheirMessages() {
        DialogUtils.showToastById(host, R.string.umsmpospi_powerlow);
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_short_msg);
        assertEquals("刷卡器电量低，请及时充电", toast.getText().toString());

        DialogUtils.showLoadingById(host, R.string.umsmpospi_connectInternet, false);
        Dialog loading = latest();
        // Lets 500 ms of main-looper time pass so the loading text has its animated dots; only the
        // prefix with one dot is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(text(loading, R.id.msg).startsWith("正在连接网络."));
        // Replaces the message with the string resource plus the given suffix, on the dialog
        // already showing.
        DialogUtils.updateLoadingMessageById(host, R.string.umsmpospi_machineConnecting, "(2/3)");
        assertEquals("正在连接刷卡器(2/3)", text(loading, R.id.msg));
        ((DialogUtils.LoadingDialog) loading).animator.setCurrentPlayTime(500); // the next frame of the dots
        assertEquals("正在连接刷卡器(2/3)..", text(loading, R.id.msg).trim());
        // Closes the loading dialog without a reference to it, as a static call.
        DialogUtils.dismissLoading();
        assertFalse(loading.isShowing());
    }

    /**
     * The typed text is 22 characters; the field keeps 20, and OK passes exactly those 20 on to
     * the callback and closes the dialog.
     */
    @Test
    public void inputDialogCapsTheMemoAndHandsItOn() {
        final String[] got = new String[1];
        new DialogUtils.InputDialog(host, "原备注", (Context context, String input) -> got[0] = input).show();
        Dialog input = latest();
        EditText edit = input.findViewById(R.id.dialogInputContent);
        assertEquals("原备注", edit.getText().toString());
        edit.setText("一二三四五六七八九十一二三四五六七八九十多余");
        assertEquals(20, edit.getText().length());
        input.findViewById(R.id.dialog_ok).performClick();
        assertEquals("一二三四五六七八九十一二三四五六七八九十", got[0]);
        assertFalse(input.isShowing());
    }

    /**
     * Covers the GPS prompt with the provider off and on; in both cases pressing the positive
     * button shows the toast and starts the location settings screen for a result with request
     * code 4097.
     */
    @Test
    public void gpsDialogOpensLocationSettingsOrCancels() {
        LocationManager lm = (LocationManager) host.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        DialogUtils.showGpsDialog(host, () -> ran[1]++);
        Dialog gps = latest();
        assertEquals("定位服务未开启，请开启定位后再进行交易", text(gps, R.id.txt_prompt_two_content_short));
        assertEquals("去开启", text(gps, R.id.btn_prompt_two_yes));
        assertEquals("取消", text(gps, R.id.btn_prompt_two_no));
        gps.findViewById(R.id.btn_prompt_two_yes).performClick();
        assertEquals("请开启定位！", ShadowToast.getTextOfLatestToast());
        // Takes the started activity off Robolectric's queue, so the later check at the end sees
        // only the third dialog's launch.
        ShadowActivity.IntentForResult settings = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertEquals(4097, settings.requestCode);

        DialogUtils.showGpsDialog(host, () -> ran[1]++);
        ((Button) latest().findViewById(R.id.btn_prompt_two_no)).performClick();
        // Only the cancel button of the second dialog ran this callback; the first dialog's
        // positive button did not, so the count is 1.
        assertEquals(1, ran[1]);

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        DialogUtils.showGpsDialog(host, () -> ran[1]++);
        latest().findViewById(R.id.btn_prompt_two_yes).performClick();
        assertEquals("请开启定位！", ShadowToast.getTextOfLatestToast());
        assertEquals(4097, shadowOf(host).getNextStartedActivityForResult().requestCode);
    }
}
