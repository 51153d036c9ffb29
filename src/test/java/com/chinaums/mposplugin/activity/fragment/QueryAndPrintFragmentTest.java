/*
 * Runs the query-and-print flow (function type 20001) against the payment server and a simulated
 * card reader whose printed text, paper state and driver selection the tests control. Sales are
 * first booked and paid on the server under different operators, then the flow is started for
 * operator 01 and followed to the print page, where printing ends it with the printer's outcome.
 * Separate tests redirect the server address to make the summary request fail or go unanswered,
 * and empty the printer to make printing fail; each checks the status fields and response codes of
 * the final result.
 */
package com.chinaums.mposplugin.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.chinaums.mposplugin.DriverManager;
import com.chinaums.mposplugin.EnvConfig;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.app.NetManager;
import com.google.gson.JsonParser;
import com.newland.me.SimulatedReader;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * 查询打印（P7）：向服务器要操作员的交易汇总单，显示在打印页，在刷卡器上打印，以打印结果结束
 */
public class QueryAndPrintFragmentTest extends FlowTestSupport {
    /**
     * Reset before every test, so printed text and paper state never carry over between tests.
     */
    private SimulatedReader reader;

    @Before
    public void startReader() {
        reader = SimulatedReader.reset();
        // Selects the reader driver by name and address so that printing in the flow goes to the
        // simulated reader.
        DriverManager.setCurrentDriver("ME30", "00:11:22:33:44:55");
    }

    /** a paid sale by operator, made at another terminal */
    private void sale(String amount, String operator) {
        // Books an order for the amount and operator, then pays it with a second request, giving a
        // completed sale that the operator's summary should count.
        String orderId = server.answer("81010003", JsonParser.parseString("{\"msgType\":\"61000507\",\"amount\":\""
                + amount + "\",\"operator\":\"" + operator + "\"}").getAsJsonObject()).get("orderId").getAsString();
        server.answer("81010001", JsonParser.parseString("{\"msgType\":\"61000201\",\"orderId\":\"" + orderId + "\"}")
                .getAsJsonObject());
    }

    private void start() throws InterruptedException {
        start("20001", "operator", "01");
        // The wait ends on either outcome: the page appears, or the flow fails early and finishes
        // the activity, which the error tests depend on.
        waitFor(() -> activity.isFinishing() || on("page_query_print_info"));
    }

    /** the reader's print takes 3 s */
    private Bundle printed() throws InterruptedException {
        click(R.id.btn_print);
        return result();
    }

    private static void assertResponse(Bundle result, String mainCode, String subCode, String platform) throws Exception {
        JSONObject response = ums(result);
        assertEquals("20001", response.getString("functionType"));
        assertEquals(mainCode, response.getString("main_code"));
        assertEquals(subCode, response.getString("sub_code"));
        assertEquals(platform, response.getString("sub_code_platform"));
    }

    @Test
    public void operatorsSlipIsShownAndPrintedOnTheReader() throws Exception {
        sale("1200", "01");
        sale("300", "02");
        start();
        String message = activity.getCurrentPage().getArguments().getString("message");
        // Sales of 12.00 by operator 01 and 3.00 by operator 02 were made, so the slip must
        // include 12.00 and leave out 3.00.
        assertTrue(message, message.contains(" 12.00\r\n") && !message.contains(" 3.00"));
        assertEquals(message, text(R.id.tv_print_message));
        assertEquals(activity.getString(R.string.umsmpospi_total_amount, "12.00"), text(R.id.tv_total_amount));

        Bundle result = printed();

        // The reader may receive the slip in several pieces, so they are joined before comparing
        // with the shown message.
        assertEquals(message, String.join("", reader.printed));
        assertEquals("success", result.getString("printStatus"));
        assertResponse(result, "0000", "S000", "APP");

        // A second run is cancelled with back to check the cancel codes; result() returns that
        // run's result.
        start();
        activity.onBackPressed();
        assertResponse(result(), "1000", "C001", "APP");
    }

    @Test
    public void serverErrorEndsWithTheServersCode() throws Exception {
        // the server refuses a request it does not know
        EnvConfig.setServerAddress(EnvConfig.getServerAddress() + "/closed");
        start();
        Bundle result = result();
        assertEquals("fail", result.getString("resultStatus"));
        assertEquals("unknown request closed/81010002/11000507", result.getString("resultInfo"));
        assertResponse(result, "1000", "1009", "REMOTE");
    }

    @Test
    public void silentServerEndsWithTimeout() throws Exception {
        // timeout() sets the NORMAL timeout to 300 ms and returns the previous value, which the
        // finally block puts back so later tests are unaffected.
        int normal = timeout(NetManager.TIMEOUT.NORMAL, 300);
        // The socket on loopback accepts connections but never answers, so the request can only
        // end by timing out.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            EnvConfig.setServerAddress("http://127.0.0.1:" + silent.getLocalPort());
            start();
            Bundle result = result();
            assertEquals("timeout", result.getString("resultStatus"));
            assertResponse(result, "2000", "F101", "APP");
        } finally {
            timeout(NetManager.TIMEOUT.NORMAL, normal);
        }
    }

    @Test
    public void printerOutOfPaperEndsWithPrintFailure() throws Exception {
        sale("1200", "01");
        // With no paper the reader prints nothing, and the failure reason from the device shows up
        // in resultInfo and the DEVICE sub code.
        reader.paper = false;
        start();
        Bundle result = printed();
        assertTrue(reader.printed.isEmpty());
        assertEquals("fail", result.getString("printStatus"));
        assertEquals("打印失败：NO_PAPER", result.getString("resultInfo"));
        assertResponse(result, "1000", "F201", "DEVICE");
    }
}
