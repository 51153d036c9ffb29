package com.chinaums.mposplugin.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.chinaums.mposplugin.DriverManager;
import com.chinaums.mposplugin.EnvConfig;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.activity.UmsMposActivity;
import com.chinaums.mposplugin.app.NetManager;
import com.google.gson.JsonParser;
import com.newland.me.SimulatedReader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import paymentserver.PaymentServer;

/**
 * 查询打印（P7）：向服务器要操作员的交易汇总单，显示在打印页，在刷卡器上打印，以打印结果结束
 */
@RunWith(RobolectricTestRunner.class)
public class QueryAndPrintFragmentTest {
    private PaymentServer server;
    private SimulatedReader reader;

    @Before
    public void startServerAndReader() throws Exception {
        server = PaymentServer.start();
        reader = SimulatedReader.reset();
        DriverManager.setCurrentDriver("ME30", "00:11:22:33:44:55");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** a paid sale by operator, made at another terminal */
    private void sale(String amount, String operator) {
        String orderId = server.answer("81010003", JsonParser.parseString("{\"msgType\":\"61000507\",\"amount\":\""
                + amount + "\",\"operator\":\"" + operator + "\"}").getAsJsonObject()).get("orderId").getAsString();
        server.answer("81010001", JsonParser.parseString("{\"msgType\":\"61000201\",\"orderId\":\"" + orderId + "\"}")
                .getAsJsonObject());
    }

    private static UmsMposActivity start() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UmsMposActivity.class)
                .putExtra("functionType", "20001").putExtra("operator", "01");
        UmsMposActivity activity = Robolectric.buildActivity(UmsMposActivity.class, intent).setup().get();
        await(() -> activity.isFinishing() || "page_query_print_info".equals(activity.getCurrentPage().getTag()));
        return activity;
    }

    private static Bundle printed(UmsMposActivity activity) throws InterruptedException {
        activity.findViewById(R.id.btn_print).performClick();
        await(activity::isFinishing);
        return result(activity);
    }

    /** runs the main thread until done, at most 10 s (the reader's print takes 3 s) */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static Bundle result(Activity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getExtras();
    }

    private static void assertResponse(Bundle result, String mainCode, String subCode, String platform) throws Exception {
        JSONObject response = new JSONObject(result.getString("ums_response"));
        assertEquals("20001", response.getString("functionType"));
        assertEquals(mainCode, response.getString("main_code"));
        assertEquals(subCode, response.getString("sub_code"));
        assertEquals(platform, response.getString("sub_code_platform"));
    }

    @Test
    public void operatorsSlipIsShownAndPrintedOnTheReader() throws Exception {
        sale("1200", "01");
        sale("300", "02");
        UmsMposActivity activity = start();
        String message = activity.getCurrentPage().getArguments().getString("message");
        assertTrue(message, message.contains(" 12.00\r\n") && !message.contains(" 3.00"));
        assertEquals(message, ((TextView) activity.findViewById(R.id.tv_print_message)).getText().toString());
        assertEquals(activity.getString(R.string.umsmpospi_total_amount, "12.00"),
                ((TextView) activity.findViewById(R.id.tv_total_amount)).getText().toString());

        Bundle result = printed(activity);

        assertEquals(message, String.join("", reader.printed));
        assertEquals("success", result.getString("printStatus"));
        assertResponse(result, "0000", "S000", "APP");
    }

    @Test
    public void serverErrorEndsWithTheServersCode() throws Exception {
        // the server refuses a request it does not know
        EnvConfig.setServerAddress(EnvConfig.getServerAddress() + "/closed");
        Bundle result = result(start());
        assertEquals("fail", result.getString("resultStatus"));
        assertEquals("unknown request closed/81010002/11000507", result.getString("resultInfo"));
        assertResponse(result, "1000", "1009", "REMOTE");
    }

    @Test
    public void silentServerEndsWithTimeout() throws Exception {
        Field millis = NetManager.TIMEOUT.class.getDeclaredField("millis");
        millis.setAccessible(true);
        int normal = millis.getInt(NetManager.TIMEOUT.NORMAL);
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            EnvConfig.setServerAddress("http://127.0.0.1:" + silent.getLocalPort());
            millis.setInt(NetManager.TIMEOUT.NORMAL, 300);
            Bundle result = result(start());
            assertEquals("timeout", result.getString("resultStatus"));
            assertResponse(result, "2000", "F101", "APP");
        } finally {
            millis.setInt(NetManager.TIMEOUT.NORMAL, normal);
        }
    }

    @Test
    public void printerOutOfPaperEndsWithPrintFailure() throws Exception {
        sale("1200", "01");
        reader.paper = false;
        Bundle result = printed(start());
        assertTrue(reader.printed.isEmpty());
        assertEquals("fail", result.getString("printStatus"));
        assertEquals("打印失败：NO_PAPER", result.getString("resultInfo"));
        assertResponse(result, "1000", "F201", "DEVICE");
    }
}
