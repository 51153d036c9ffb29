/*
 * Runs the zero-amount balance query (function type 10006) against a simulated card reader and the
 * local PaymentServer, from booking through the swipe page to the sign page and the result; it
 * also covers no reader chosen, a server decline, pay timeouts, back before paying and a lost
 * reader link. Before each test the reader is reset, the static location flag is cleared and a
 * reader driver with a fixed address is selected; after each test the reader is reset again. A
 * test sets up the card, the typed PIN and the server accounts before start, because keys typed
 * into the reader ahead of time answer the PIN prompt later in the flow. Reader and network
 * answers come on other threads, so the tests wait with waitFor rather than asserting at once.
 */
package com.chinaums.mposplugin.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.chinaums.mposplugin.AppConfig;
import com.chinaums.mposplugin.Const;
import com.chinaums.mposplugin.DriverManager;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.app.NetManager;
import com.chinaums.mposplugin.model.DriverInfo;
import com.chinaums.mposplugin.model.TransactionInfo;
import com.google.gson.JsonObject;
import com.newland.me.SimulatedReader;
import com.newland.mtype.common.NewlandMe30PosLanguage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * P1 余额查询：零金额下单 → 刷卡页（商户定位规则、连接刷卡器、读卡、密码、余额查询交易、IC 卡二次授权和上送、IC 卡备注上送）→ 签名页 → 结果；
 * 以及没选刷卡器、服务器拒绝、支付超时、支付前返回、刷卡器断开
 */
public class BalanceQueryTest extends FlowTestSupport {
    /**
     * Reader returned by reset; tests set its card, AIDs and typed keys, and read back what the
     * app did to it, such as its address.
     */
    private SimulatedReader reader;

    @Before
    public void startReader() {
        // Each test gets a reset reader; the app's later actions show up on this same object, as
        // reader.address does in the device-setting test.
        reader = SimulatedReader.reset();
        // A static flag, so it is set before every test rather than left over from another class.
        AppConfig.allowLocNull = false;
        // With a driver already chosen, the flow goes straight to the swipe page; the no-reader
        // test clears it to get the setup prompt instead.
        DriverManager.setCurrentDriver("ME30", "00:11:22:33:44:55");
    }

    @After
    public void resetReader() {
        // Reset after the test as well, so the next test class also starts from a reset reader.
        SimulatedReader.reset();
    }

    private SimulatedReader.Card swipe(String pan) {
        // Every card made here is a magstripe card with service code 101; the card is returned so
        // a caller can change it further.
        reader.card = new SimulatedReader.Card(SimulatedReader.Card.Kind.MAGSTRIPE, pan);
        reader.card.serviceCode = "101";
        return reader.card;
    }

    private void start() {
        // No amount is passed, which is why the sign page shows 0.00.
        start("10006", "merOrderId", "M1");
    }

    /** the message of the two-button dialog on top, or null */
    private String prompt() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog exists, when it is no longer showing, or when it has no two-button
        // message view; so waitFor(prompt() != null) passes only while such a dialog is on screen.
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.txt_prompt_two_content_short);
        return message == null ? null : message.getText().toString();
    }

    private JSONObject result(String status) throws Exception {
        Bundle result = result();
        // Checks resultStatus before parsing the response, and every result of this flow must
        // carry function type 10006.
        assertEquals(status, result.getString("resultStatus"));
        JSONObject response = ums(result);
        assertEquals("10006", response.getString("functionType"));
        return response;
    }

    private boolean waitingForCard() {
        // The page tag alone is not used; the enabled swipe button is taken as the sign that the
        // flow is ready for a card.
        return on("page_swipe_card") && activity.findViewById(R.id.btn_swipe_card).isEnabled();
    }

    @Test
    public void chipCardWhereTheMerchantWantsALocationEndsOnTheSignPageWithThePayment() throws Exception {
        // The merchant record asks for a location, so the shadowed LocationManager gets an enabled
        // GPS provider with a last known fix.
        server.merchant.put("isAllowLocNull", "0");
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // This AID is expected back inside the IC remarks uploaded to the server.
        reader.aids.add("A000000333010101");
        reader.card = new SimulatedReader.Card(SimulatedReader.Card.Kind.CHIP, "6228480000000000018");
        // The balance 12345 for this card comes back as the balance string in the result data.
        server.accounts.put("6228480000000000018", 12345L);
        // PIN typed ahead of time; the carriage return ends the entry.
        reader.type("1234\r");
        start();

        waitForPage("page_electric_sign_msg");

        assertEquals("0.00", text(R.id.tv_amount));
        // The masked number keeps the first six and last four digits: 19 digits become 6 digits, 9
        // stars and 4 digits.
        assertEquals("622848*********0018", text(R.id.tv_card_num));
        String orderId = ((TransactionInfo) activity.getCurrentPage().getArguments().get("TransactionInfo")).orderId;
        // By the time the sign page shows, the order must be in state 1 and already hold tcIcData.
        assertEquals("1", server.order(orderId).get("orderState").getAsString());
        assertTrue(server.order(orderId).has("tcIcData"));
        // The IC remarks may reach the server after the sign page appears, so they are polled for
        // instead of asserted at once.
        waitFor(() -> server.order(orderId).has("icRemarks"));
        assertTrue(server.order(orderId).get("icRemarks").toString().contains("{\"id\":\"AID\",\"name\":\"AID\",\"value\":\"A000000333010101\"}"));
        activity.findViewById(R.id.btn_confirm).performClick();
        JSONObject data = result("success").getJSONObject("data");
        assertEquals(orderId, data.getString("orderId"));
        assertEquals("622848*********0018", data.getString("pAccount"));
        assertEquals("12345", data.getString("balance"));
    }

    @Test
    public void withNoReaderChosenTheSetupPromptLeadsToTheDeviceSettingAndBack() throws Exception {
        // Empty driver name and address mean no reader chosen, which brings up the select-machine
        // prompt after the order is booked.
        DriverManager.setCurrentDriver("", "");
        start();
        waitFor(() -> prompt() != null);
        assertEquals(activity.getString(R.string.umsmpospi_selectMachineType), prompt());
        // The order id read here must be the same one the swipe page gets after device setting.
        String orderId = ((TransactionInfo) activity.getCurrentPage().getArguments().get("TransactionInfo")).orderId;

        answer(R.id.btn_prompt_two_yes);
        waitForPage("page_device_setting");
        // The device setting page keeps the balance query title.
        assertEquals(activity.getString(R.string.umsmpospi_query_balance), text(R.id.head_title));
        ((TextView) activity.findViewById(R.id.et_device_address)).setText("00:11:22:33:44:66");
        activity.findViewById(R.id.btn_device_me30).performClick();
        // Choosing the device with a new address returns to the swipe page; the address has
        // reached the reader and the driver is stored.
        waitFor(this::waitingForCard);

        assertEquals("00:11:22:33:44:66", reader.address);
        DriverInfo driver = DriverManager.getCurrentDriver();
        assertEquals("ME30", driver.driverName);
        assertEquals(orderId, ((TransactionInfo) activity.getCurrentPage().getArguments().get("TransactionInfo")).orderId);

        // Second run: backing out of device setting ends the query as fail with sub code C001.
        DriverManager.setCurrentDriver("", "");
        start();
        waitFor(() -> prompt() != null);
        answer(R.id.btn_prompt_two_yes);
        waitForPage("page_device_setting");
        activity.onBackPressed();
        assertEquals("C001", result("fail").getString("sub_code"));
    }

    @Test
    public void serverDeclineEndsWithItsCode() throws Exception {
        reader.type("1234\r");
        swipe("6222021234567890123");
        start();

        JSONObject response = result("fail");
        // No account exists for this card on a freshly started server, so it declines; the code
        // 14, platform REMOTE and the server message come through unchanged.
        assertEquals("14", response.getString("sub_code"));
        assertEquals("REMOTE", response.getString("sub_code_platform"));
        assertEquals("no account for this card", result().getString("resultInfo"));
    }

    /** the server is held from the PIN (typed then) for 1 s, so the answer to a pay waiting 300 ms comes after its timeout */
    private void holdServerAtThePin() {
        // Runs on its own thread so the test thread can go on driving the activity while the
        // server is held.
        new Thread(() -> {
            try {
                // Polls the reader screen every 10 ms until the PIN prompt appears.
                while (!reader.screen.contains(NewlandMe30PosLanguage.START_PIN_INPUT_IN_PBOC2.toString())) {
                    Thread.sleep(10);
                }
                // Types the PIN while holding the server's monitor for 1 s, which keeps the server
                // from answering the pay in time.
                synchronized (server) {
                    reader.type("1234\r");
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
                // Rethrown unchecked because a Runnable cannot throw a checked exception; it only
                // ends this helper thread and does not fail the test.
                throw new IllegalStateException(e);
            }
        }).start();
    }

    @Test
    public void payTimeoutRechecksTheOrderAndGoesOnWhenItWasPaid() throws Exception {
        // VERY_SLOW is a shared enum constant, so the old wait is kept and put back in finally;
        // otherwise later tests would keep the 300 ms wait.
        int before = timeout(NetManager.TIMEOUT.VERY_SLOW, 300);
        try {
            holdServerAtThePin();
            server.accounts.put("6222021234567890123", 100L);
            swipe("6222021234567890123");
            start();
            // The late answer shows the pay went through, so after the timeout the order is
            // rechecked and the flow reaches the sign page.
            waitForPage("page_electric_sign_msg");
        } finally {
            timeout(NetManager.TIMEOUT.VERY_SLOW, before);
        }
    }

    @Test
    public void payTimeoutOfASwipedCardWithReversalEndsWithTheTimeout() throws Exception {
        int before = timeout(NetManager.TIMEOUT.VERY_SLOW, 300);
        try {
            holdServerAtThePin();
            swipe("6222021234567890123");
            start("10004"); // waits on the revocation code page; the swipe page comes with reversal supported
            // The swipe page request is built by hand: transaction type 14, message type 21000507
            // and reversal supported.
            TransactionInfo info = new TransactionInfo();
            info.transactionType = 14;
            info.msgType = "21000507";
            info.supportReversal = true;
            JsonObject booking = new JsonObject();
            booking.addProperty("amount", "0");
            // server.answer handles message 81010003 directly on PaymentServer and returns its
            // JSON reply, which gives a booked order id for the page.
            info.orderId = server.answer("81010003", booking).get("orderId").getAsString();
            Bundle args = new Bundle();
            args.putParcelable("TransactionInfo", info);
            activity.showPage("page_swipe_card", args);
            // The pay times out with reversal supported, and the flow ends as timeout with the
            // network-timeout sub code.
            assertEquals(Const.SUB.FAIL_NETWORK_T.getCode(), result("timeout").getString("sub_code"));
        } finally {
            timeout(NetManager.TIMEOUT.VERY_SLOW, before);
        }
    }

    @Test
    public void backBeforePayAsksAndEndsCancelled() throws Exception {
        start();
        waitFor(this::waitingForCard);

        // Back on the swipe page does not cancel at once; it first shows the exit prompt.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(activity.getString(R.string.umsmpospi_exit_pay), prompt());
        answer(R.id.btn_prompt_two_yes);

        assertEquals("C001", result("fail").getString("sub_code"));
        // resultInfo carries the fixed cancelled text.
        assertEquals("交易已取消", result().getString("resultInfo"));
    }

    @Test
    public void readerLostWhileWaitingForTheCardOffersTheSetupAndCancelEnds() throws Exception {
        start();
        waitFor(this::waitingForCard);

        // Dropping the link while the reader waits for a card brings the connect-failed prompt;
        // answering no ends the query as fail with C001.
        reader.dropLink();
        waitFor(() -> prompt() != null);
        assertEquals(activity.getString(R.string.umsmpospi_connectedSwipeMachineFail), prompt());
        answer(R.id.btn_prompt_two_no);

        assertEquals("C001", result("fail").getString("sub_code"));
    }
}
