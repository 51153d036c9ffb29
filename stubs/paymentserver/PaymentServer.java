// Stands in for the payment server: an HTTP server on 127.0.0.1 (port chosen at start) with an in-memory
// order book. A request is the JSON POSTed to /<function code>; it is answered by that code and its msgType,
// from the request's own fields and the orders held. Errors come back as errCode/errInfo, success is "0000".
package paymentserver;

import com.chinaums.mposplugin.EnvConfig;
import com.chinaums.mposplugin.TimeUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class PaymentServer {
    /** orderState values */
    static final String AWAITING = "0", PAID = "1", CANCELLED = "2", REFUNDED = "3", REVERSED = "4";

    /** What GetMerchantInfo answers and the name on the slips; a test may change them. */
    public final Map<String, String> merchant = new HashMap<>(Map.of("isAllowLocNull", "1",
            "isSupportSignatureLess", "0", "supportSignatureLessAmount", "0", "paperSign", "0",
            "billsMercName", "Test merchant", "qpsLimit", "30000"));
    /** Card accounts: card number to balance in fen; a test or the start's server actions open them. */
    public final Map<String, Long> accounts = new HashMap<>();
    /** Every transaction record by orderId, in the order made: bookings, payments, cancels, refunds, QR bills. */
    private final Map<String, JsonObject> orders = new LinkedHashMap<>();
    private final Map<String, JsonElement> deviceKeys = new HashMap<>();
    private HttpServer http;
    private int seq;

    /** Starts on a free port of 127.0.0.1 and points EnvConfig's server address at it. */
    public static PaymentServer start() throws IOException {
        PaymentServer server = new PaymentServer();
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.http.createContext("/", server::exchange);
        server.http.start();
        EnvConfig.setServerAddress("http://127.0.0.1:" + server.http.getAddress().getPort());
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    /** The consumer's side of a QR bill: pays billNo with amount (fen) through targetSys; returns the orderId. */
    public synchronized String payBill(String billNo, String amount, String targetSys) {
        JsonObject o = newOrder("消费");
        o.addProperty("billNo", billNo);
        o.addProperty("amount", amount);
        o.addProperty("targetSys", targetSys);
        settle(o);
        o.addProperty("payTime", now("yyyy-MM-dd HH:mm:ss"));
        return s(o, "orderId");
    }

    /** A copy of the record held under orderId, or null. */
    public synchronized JsonObject order(String orderId) {
        JsonObject o = orders.get(orderId);
        return o == null ? null : o.deepCopy();
    }

    /** The key list last stored for a reader. */
    public synchronized JsonElement deviceKeys(String boxId) {
        return deviceKeys.get(boxId);
    }

    private void exchange(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject answer = answer(ex.getRequestURI().getPath().substring(1), JsonParser.parseString(body).getAsJsonObject());
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    public synchronized JsonObject answer(String functionCode, JsonObject q) {
        String msgType = s(q, "msgType");
        switch (functionCode + "/" + msgType) {
            case "81010001/51000541": return cancel(q);
            case "81010001/69901540": return refund(q);
            case "81010001/29903554": return withdrawPay(q);
            case "81010001/21000507": return balance(q);
            case "81010002/11000501": return goods(q);
            case "81010002/11000502": return orderInfo(q);
            case "81010002/11000503": return inquiry(q);
            case "81010002/11000504": return qrStatus(q);
            case "81010002/11000505": return receiptSign(q);
            case "81010002/11000506": return icUpload(q);
            case "81010002/11000507": return printBill(q);
            case "81010002/11000508": return rateQuery(q);
            case "81010002/11000573": return icRemarks(q);
            case "81010004/71000501": return merchantInfo();
            case "81010004/71000556": return updateKeys(q);
            default:
                if (functionCode.equals("81010003")) return book(q);
                if (functionCode.equals("81010001")) return pay(q);
                return error("1009", "unknown request " + functionCode + "/" + msgType);
        }
    }

    // 81010003: every order request (booking, withdraw order) makes an order awaiting payment.
    private JsonObject book(JsonObject q) {
        if (!s(q, "amount").matches("\\d+")) return error("1003", "amount is not a number: " + s(q, "amount"));
        String origin = s(q, "originOrderId");
        if (!origin.isEmpty() && !orders.containsKey(origin)) return unknown(origin);
        JsonObject o = newOrder("69901540".equals(s(q, "msgType")) ? "退货" : "消费");
        for (String k : new String[]{"amount", "merOrderId", "msgType", "billsMID", "billsTID", "operator", "originOrderId", "phoneNumber"}) {
            if (!s(q, k).isEmpty()) o.addProperty(k, s(q, k));
        }
        return reply(o);
    }

    // 81010001 with any other msgType: pays the booked order.
    private JsonObject pay(JsonObject q) {
        JsonObject o = orders.get(s(q, "orderId"));
        if (o == null) return unknown(s(q, "orderId"));
        if (!AWAITING.equals(s(o, "orderState"))) return error("1002", "order " + s(o, "orderId") + " is not awaiting payment");
        String[] card = card(q);
        if (card.length > 1 && card[1].length() >= 4 && card[1].substring(0, 4).compareTo(now("yyMM")) < 0) {
            return error("54", "card expired");
        }
        settle(o);
        JsonObject a = reply(o);
        a.addProperty("respCode", "00");
        if (!card[0].isEmpty()) a.addProperty("pAccount", card[0]);
        // issuer data for the card's second issuance: tag 8A, authorisation response code "00"
        if (!s(q, "icCardData").isEmpty()) a.addProperty("icCardData", "8A023030");
        return a;
    }

    // The balance query's card transaction: a card payment of the booked order, answering the card's account balance.
    private JsonObject balance(JsonObject q) {
        Long balance = accounts.get(card(q)[0]);
        if (balance == null) return error("14", "no account for this card");
        JsonObject a = pay(q);
        if ("0000".equals(s(a, "errCode"))) a.addProperty("balance", String.valueOf(balance));
        return a;
    }

    /** The card number and expiry (YYMM) that lead the track 2 the reader sent: a swipe's text in hex, a chip card's digits. */
    private static String[] card(JsonObject q) {
        String track2 = s(q, "track2DataKsn");
        if (track2.matches("(3[0-9A-F])+")) track2 = track2.replaceAll("3(.)", "$1");
        return track2.split("[D=]");
    }

    private JsonObject withdrawPay(JsonObject q) {
        JsonObject a = pay(q);
        if (!"0000".equals(s(a, "errCode"))) return a;
        a.addProperty("packetNo", s(q, "packetNo"));
        a.addProperty("guanzihao", s(a, "refId"));
        return a;
    }

    // Finds the original by voucherNo, else by cancelCode, else by orderId; it must be paid.
    private JsonObject cancel(JsonObject q) {
        String voucherNo = s(q, "voucherNo"), code = s(q, "cancelCode");
        String key = !voucherNo.isEmpty() ? voucherNo : !code.isEmpty() ? code : s(q, "orderId");
        JsonObject original = !voucherNo.isEmpty() ? find("voucherNo", key) : !code.isEmpty() ? byCode(key) : orders.get(key);
        if (original == null) return unknown(key);
        if (!PAID.equals(s(original, "orderState")) || !"消费".equals(s(original, "transType")) || refunded(original) > 0) {
            return error("1002", "order " + s(original, "orderId") + " can not be cancelled");
        }
        original.addProperty("orderState", CANCELLED);
        JsonObject c = newOrder("撤销");
        for (String k : new String[]{"amount", "merOrderId", "billsMID", "billsTID", "operator"}) {
            if (original.has(k)) c.add(k, original.get(k));
        }
        c.addProperty("originOrderId", s(original, "orderId"));
        settle(c);
        return reply(c);
    }

    // The refund booking (orderId) is paid against the original found by refundCode or its originOrderId.
    private JsonObject refund(JsonObject q) {
        JsonObject r = orders.get(s(q, "orderId"));
        if (r == null) return unknown(s(q, "orderId"));
        String code = s(q, "refundCode");
        JsonObject original = code.isEmpty() ? orders.get(s(r, "originOrderId")) : byCode(code);
        if (original == null) return unknown(code.isEmpty() ? s(r, "originOrderId") : code);
        long amount = Long.parseLong(s(r, "amount"));
        long left = PAID.equals(s(original, "orderState")) ? Long.parseLong(s(original, "amount")) - refunded(original) : 0;
        if (amount > left) return error("1005", "order " + s(original, "orderId") + " can refund at most " + left);
        if (!AWAITING.equals(s(r, "orderState"))) return error("1002", "order " + s(r, "orderId") + " is not awaiting payment");
        original.addProperty("refunded", String.valueOf(refunded(original) + amount));
        if (amount == left) original.addProperty("orderState", REFUNDED);
        r.addProperty("originOrderId", s(original, "orderId"));
        settle(r);
        return reply(r);
    }

    private JsonObject orderInfo(JsonObject q) {
        JsonObject o = orders.containsKey(s(q, "orderId")) ? orders.get(s(q, "orderId")) : find("merOrderId", s(q, "merOrderId"));
        if (o == null) return unknown(s(q, "orderId"));
        JsonObject a = reply(o);
        a.addProperty("serverTime", now("yyyyMMddHHmmssSSS"));
        a.addProperty("orderAmt", s(o, "amount"));
        a.addProperty("totalAmount", s(o, "amount"));
        JsonArray rows = new JsonArray();
        for (String k : new String[]{"orderId", "merOrderId", "voucherNo"}) {
            if (!o.has(k)) continue;
            JsonObject row = new JsonObject();
            row.addProperty("key", k);
            row.addProperty("value", s(o, k));
            rows.add(row);
        }
        a.add("resultSet", rows);
        return a;
    }

    // The order's slip, with the remarks stored for it and those the request brings; an unsettled order has none.
    private JsonObject inquiry(JsonObject q) {
        JsonObject o = orders.get(s(q, "orderId"));
        if (o == null) return unknown(s(q, "orderId"));
        JsonObject a = reply(o);
        if (q.has("salesSlipDetails") && a.has("salesSlipDetails")) a.getAsJsonArray("salesSlipDetails").addAll(q.getAsJsonArray("salesSlipDetails"));
        return a;
    }

    private JsonObject qrStatus(JsonObject q) {
        JsonObject o = find("billNo", s(q, "billNo"));
        if (o == null || !PAID.equals(s(o, "orderState"))) return error("1004", "bill " + s(q, "billNo") + " is not paid");
        o.addProperty("billsMID", s(q, "billsMID"));
        o.addProperty("billsTID", s(q, "billsTID"));
        o.addProperty("merchantId", s(q, "billsMID"));
        o.addProperty("termId", s(q, "billsTID"));
        JsonObject a = reply(o);
        a.addProperty("merchantOrderId", s(o, "mchntOrderId"));
        a.addProperty("transactionCode", s(o, "refId"));
        a.addProperty("totalAmount", s(o, "amount"));
        a.addProperty("transactionStatus", "TRADE_SUCCESS");
        a.addProperty("billStatus", "PAID");
        return a;
    }

    private JsonObject receiptSign(JsonObject q) {
        JsonObject o = orders.get(s(q, "orderId"));
        if (o == null) return unknown(s(q, "orderId"));
        if (!"1".equals(s(q, "notUpdateSignState"))) o.addProperty("signState", "1");
        return ok();
    }

    // TC upload; reversal data reverses the payment.
    private JsonObject icUpload(JsonObject q) {
        JsonObject o = orders.get(s(q, "orderId"));
        if (o == null) return unknown(s(q, "orderId"));
        if (!s(q, "reversalIcData").isEmpty()) o.addProperty("orderState", REVERSED);
        if (!s(q, "tcIcData").isEmpty()) o.addProperty("tcIcData", s(q, "tcIcData"));
        return ok();
    }

    // The slip lists the terminal's (and the employee's) settled records; totals count the sales still paid.
    private JsonObject printBill(JsonObject q) {
        StringBuilder slip = new StringBuilder(merchant.get("billsMercName") + "\r\n");
        long count = 0, total = 0;
        for (JsonObject o : orders.values()) {
            if (!o.has("voucherNo") || !matches(o, "billsTID", s(q, "billsTID")) || !matches(o, "operator", s(q, "employee"))) continue;
            slip.append(s(o, "transType")).append(' ').append(s(o, "voucherNo")).append(' ').append(s(o, "orderId"))
                    .append(' ').append(TimeUtil.formatAmount(s(o, "amount"), 1)).append("\r\n");
            if (PAID.equals(s(o, "orderState")) && "消费".equals(s(o, "transType"))) {
                count++;
                total += Long.parseLong(s(o, "amount")) - refunded(o);
            }
        }
        slip.append("total ").append(count).append(' ').append(TimeUtil.formatAmount(String.valueOf(total), 1));
        JsonObject a = ok();
        a.addProperty("paperSalesSlipDetail", slip.toString());
        a.addProperty("totalCountSuccess", String.valueOf(count));
        a.addProperty("totalAmountSuccess", String.valueOf(total));
        return a;
    }

    private JsonObject rateQuery(JsonObject q) {
        JsonObject o = orders.get(s(q, "orderId"));
        if (o == null) return unknown(s(q, "orderId"));
        o.addProperty("platformSeqId", "PS" + next(12));
        JsonObject a = ok();
        a.addProperty("platformSeqId", s(o, "platformSeqId"));
        return a;
    }

    private JsonObject icRemarks(JsonObject q) {
        JsonObject o = orders.get(s(q, "orderId"));
        if (o == null) return unknown(s(q, "orderId"));
        JsonArray remarks = q.has("salesSlipDetails") ? q.getAsJsonArray("salesSlipDetails") : new JsonArray();
        o.add("icRemarks", remarks);
        JsonObject a = ok();
        a.addProperty("orderId", s(o, "orderId"));
        a.addProperty("orderTime", s(o, "orderTime"));
        a.addProperty("memo", remarks.size() + " remarks stored");
        return a;
    }

    private JsonObject goods(JsonObject q) {
        if (!q.has("goodsList") || q.getAsJsonArray("goodsList").isEmpty()) return error("1003", "goodsList is empty");
        JsonObject a = ok();
        a.addProperty("goodsTradeNo", "G" + now("yyyyMMdd") + next(8));
        return a;
    }

    private JsonObject merchantInfo() {
        JsonObject a = ok();
        merchant.forEach(a::addProperty);
        return a;
    }

    private JsonObject updateKeys(JsonObject q) {
        if (s(q, "boxId").isEmpty()) return error("1003", "boxId is missing");
        JsonElement keys = q.has("keyList") ? q.get("keyList") : new JsonArray();
        deviceKeys.put(s(q, "boxId"), keys);
        JsonObject a = ok();
        a.addProperty("errInfo", keys.getAsJsonArray().size() + " keys stored for " + s(q, "boxId"));
        return a;
    }

    private JsonObject newOrder(String transType) {
        JsonObject o = new JsonObject();
        o.addProperty("orderId", now("yyyyMMdd") + next(8));
        o.addProperty("orderTime", now("yyyyMMddHHmmss"));
        o.addProperty("orderState", AWAITING);
        o.addProperty("transType", transType);
        orders.put(s(o, "orderId"), o);
        return o;
    }

    /** Marks the record paid and gives it its voucher, reference and authorisation numbers. */
    private void settle(JsonObject o) {
        o.addProperty("orderState", PAID);
        o.addProperty("voucherNo", next(6));
        o.addProperty("refId", now("HHmmss") + next(6));
        o.addProperty("authNo", next(6));
        o.addProperty("batchNo", "000001");
        o.addProperty("voucherDate", now("yyyyMMdd"));
        o.addProperty("voucherTime", now("HHmmss"));
        o.addProperty("dealDate", now("yyyy-MM-dd"));
        o.addProperty("liqDate", now("MMdd"));
        o.addProperty("mchntOrderId", o.has("merOrderId") ? s(o, "merOrderId") : s(o, "orderId"));
        o.addProperty("merchantId", s(o, "billsMID"));
        o.addProperty("termId", s(o, "billsTID"));
        o.addProperty("billsMercName", merchant.get("billsMercName"));
    }

    /** The record's fields, and for a settled one its slip rows. */
    private JsonObject reply(JsonObject o) {
        JsonObject a = ok();
        o.entrySet().forEach(e -> a.add(e.getKey(), e.getValue().deepCopy()));
        a.remove("icRemarks");
        if (o.has("voucherNo")) {
            JsonArray slip = new JsonArray();
            slip.add(row("merchantName", "商户名称", merchant.get("billsMercName")));
            String[][] rows = {{"merchantId", "商户编号"}, {"termId", "终端编号"}, {"operator", "操作员"},
                    {"voucherNo", "凭证号"}, {"transType", "交易类型"}, {"dealDate", "交易日期"}};
            for (String[] r : rows) {
                slip.add(row(r[0], r[1], s(o, r[0])));
            }
            slip.add(row("dealTime", "交易时间", s(o, "voucherTime").replaceAll("(\\d\\d)(\\d\\d)(\\d\\d)", "$1:$2:$3")));
            if (o.has("icRemarks")) slip.addAll(o.getAsJsonArray("icRemarks"));
            a.add("salesSlipDetails", slip);
        }
        return a;
    }

    private JsonObject byCode(String code) {
        for (JsonObject o : orders.values()) {
            if (code.equals(s(o, "orderId")) || code.equals(s(o, "voucherNo")) || code.equals(s(o, "refId"))
                    || code.equals(TimeUtil.getRefundCode(s(o, "mchntOrderId")))) return o;
        }
        return null;
    }

    private JsonObject find(String key, String value) {
        for (JsonObject o : orders.values()) {
            if (!value.isEmpty() && value.equals(s(o, key))) return o;
        }
        return null;
    }

    private static boolean matches(JsonObject o, String key, String wanted) {
        return wanted.isEmpty() || wanted.equals(s(o, key));
    }

    private static JsonObject row(String id, String name, String value) {
        JsonObject r = new JsonObject();
        r.addProperty("id", id);
        r.addProperty("name", name);
        r.addProperty("value", value);
        return r;
    }

    private static long refunded(JsonObject o) {
        return o.has("refunded") ? Long.parseLong(s(o, "refunded")) : 0;
    }

    private String next(int digits) {
        return String.format("%0" + digits + "d", ++seq);
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    private static String s(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonObject ok() {
        return error("0000", "success");
    }

    private static JsonObject error(String code, String info) {
        JsonObject a = new JsonObject();
        a.addProperty("errCode", code);
        a.addProperty("errInfo", info);
        return a;
    }

    private static JsonObject unknown(String orderId) {
        return error("1001", "unknown order " + orderId);
    }
}
