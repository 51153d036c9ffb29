package com.chinaums.mposplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.chinaums.dnyfrgm.base.BaseFragment;
import com.chinaums.mposplugin.activity.UmsMposActivity;
import com.chinaums.mposplugin.model.TransactionInfo;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.newland.me.SimulatedReader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Iterator;
import java.util.TreeSet;

import paymentserver.PaymentServer;

/**
 * The start (README): plays the merchant app. Starts UmsMposActivity with the request in the JSON file
 * named by -Drequest, with the payment server and the simulated reader running, applies the file's
 * steps, and prints the page reached after each step and the result the activity returns.
 * Not a test: surefire runs it only when named, e.g. mvn -B -q test -Dtest=MerchantApp -Drequest=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class MerchantApp {
    private PaymentServer server;
    private UmsMposActivity activity;
    /** the last orderId payBill gave; "$orderId" in a value stands for it */
    private String orderId = "";

    @Test
    public void run() throws Exception {
        // -Drequest must name the file; without it Paths.get receives null and the run fails.
        JSONObject file = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("request"))),
                StandardCharsets.UTF_8));
        server = PaymentServer.start();
        try {
            setUpReader(file.optJSONObject("reader"));
            JSONArray before = file.optJSONArray("server");
            // Server steps run before the activity starts, e.g. a payBill that sets $orderId for
            // the request.
            for (int i = 0; before != null && i < before.length(); i++) {
                apply(before.getJSONObject(i));
            }
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), UmsMposActivity.class);
            intent.putExtra("functionType", file.getString("functionType"));
            JSONObject request = file.optJSONObject("request");
            // Every request value is put as a string extra after $orderId is replaced. With no
            // request, only functionType is sent.
            for (Iterator<String> keys = request == null ? null : request.keys(); keys != null && keys.hasNext(); ) {
                String key = keys.next();
                intent.putExtra(key, value(request.getString(key)));
            }
            ActivityController<UmsMposActivity> controller = Robolectric.buildActivity(UmsMposActivity.class, intent);
            activity = controller.get();
            // Registered before setup so that pages created during onCreate are printed too.
            activity.getFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
                @Override
                public void onFragmentCreated(FragmentManager fm, Fragment page, Bundle savedInstanceState) {
                    System.out.println("  opens " + page.getTag());
                }
            }, false);
            controller.setup();
            settle();
            report("start");
            JSONArray steps = file.optJSONArray("steps");
            // Once the activity finishes, the remaining steps are skipped.
            for (int i = 0; steps != null && i < steps.length() && !activity.isFinishing(); i++) {
                apply(steps.getJSONObject(i));
                settle();
                report(steps.getJSONObject(i).toString());
            }
            ShadowActivity shadow = shadowOf(activity);
            if (!activity.isFinishing()) {
                System.out.println("still running");
                return;
            }
            System.out.println("result code " + shadow.getResultCode());
            Bundle result = shadow.getResultIntent() == null ? new Bundle() : shadow.getResultIntent().getExtras();
            // The TreeSet sorts the keys so the output has a stable order.
            for (String key : new TreeSet<>(result.keySet())) {
                System.out.println("  " + key + " = " + result.get(key));
            }
            for (String line : SimulatedReader.get().printed) {
                // Line breaks are escaped so each printed line stays on one output line.
                System.out.println("  printed: " + line.replace("\r", "\\r").replace("\n", "\\n"));
            }
        } finally {
            // Runs even when a step throws, so the server never outlives the run.
            server.stop();
        }
    }

    /** reader: name, address, battery, keys (typed on its keypad), aids (loaded on it), card (kind and Card's fields) */
    private void setUpReader(JSONObject r) throws Exception {
        // Reset before the null check, so every run starts with a fresh reader even without a
        // "reader" object.
        SimulatedReader reader = SimulatedReader.reset();
        if (r == null) {
            return;
        }
        DriverManager.setCurrentDriver(r.optString("name", "ME30"), r.optString("address", "00:11:22:33:44:55"));
        reader.battery = r.optInt("battery", reader.battery);
        reader.paper = r.optBoolean("paper", reader.paper);
        reader.type(r.optString("keys"));
        JSONArray aids = r.optJSONArray("aids");
        for (int i = 0; aids != null && i < aids.length(); i++) {
            reader.aids.add(aids.getString(i));
        }
        JSONObject card = r.optJSONObject("card");
        if (card != null) {
            // Every key of "card", including "kind", must name a public field of Card, or getField
            // throws. Final fields are left as the constructor set them.
            reader.card = new SimulatedReader.Card(SimulatedReader.Card.Kind.valueOf(card.getString("kind")), null);
            for (Iterator<String> keys = card.keys(); keys.hasNext(); ) {
                Field field = SimulatedReader.Card.class.getField(keys.next());
                if (!Modifier.isFinal(field.getModifiers())) {
                    // Long fields are read with getLong; every other field is read as a string.
                    field.set(reader.card, field.getType() == long.class ? card.getLong(field.getName())
                            : card.getString(field.getName()));
                }
            }
        }
    }

    /** one step: payBill [billNo, amount, targetSys], account [card number, balance in fen] (opened on the server), send [function code, request] (as another terminal), click ID, type [ID, text], back, scan CODE|null, wait MS (main looper's time), sleep MS (real time, for the reader), stop (the server) */
    private void apply(JSONObject step) throws Exception {
        if (step.has("payBill")) {
            JSONArray a = step.getJSONArray("payBill");
            orderId = server.payBill(a.getString(0), a.getString(1), a.getString(2));
        } else if (step.has("account")) {
            JSONArray a = step.getJSONArray("account");
            server.accounts.put(a.getString(0), a.getLong(1));
        } else if (step.has("send")) {
            JSONArray a = step.getJSONArray("send");
            // $orderId is replaced in the request text before parsing. An answer without an
            // orderId keeps the previous one.
            JsonObject answer = server.answer(a.getString(0), JsonParser.parseString(value(a.getJSONObject(1).toString())).getAsJsonObject());
            orderId = answer.has("orderId") ? answer.get("orderId").getAsString() : orderId;
            System.out.println("  server: " + answer.get("errInfo").getAsString());
        } else if (step.has("click")) {
            view(step.getString("click")).performClick();
        } else if (step.has("type")) {
            JSONArray a = step.getJSONArray("type");
            ((TextView) view(a.getString(0))).setText(value(a.getString(1)));
        } else if (step.has("back")) {
            // Both down and up are sent, as a real key press would send them.
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else if (step.has("scan")) {
            // A scan step needs the activity to have already started the scanner for a result. A
            // JSON null means the scan was cancelled.
            Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
            String code = step.isNull("scan") ? null : value(step.getString("scan"));
            shadowOf(activity).receiveResult(scanner, code == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                    new Intent().putExtra("result", code));
        } else if (step.has("page")) {
            // opens a page that no start of this subset opens: [name, args]; true/false become booleans,
            // an object the TransactionInfo
            JSONArray a = step.getJSONArray("page");
            JSONObject args = a.getJSONObject(1);
            Bundle bundle = new Bundle();
            for (Iterator<String> keys = args.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object v = args.get(key);
                if (v instanceof Boolean) {
                    bundle.putBoolean(key, (Boolean) v);
                } else if (v instanceof JSONObject) {
                    // $orderId is replaced in the JSON text before Gson reads the TransactionInfo.
                    bundle.putParcelable(key, new Gson().fromJson(value(v.toString()), TransactionInfo.class));
                } else {
                    bundle.putString(key, value(v.toString()));
                }
            }
            activity.showPage(a.getString(0), bundle);
        } else if (step.has("wait")) {
            // Advances only the looper's clock, with no real delay.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step.getLong("wait")));
        } else if (step.has("sleep")) {
            // Real time, so the reader's own threads can make progress.
            Thread.sleep(step.getLong("sleep"));
        } else if (step.has("stop")) {
            server.stop();
        } else {
            // Unknown steps stop the run instead of being skipped silently.
            throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /** the view with that id name, in the dialog on top if one shows, else in the activity */
    private View view(String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog stays the latest one, so isShowing is checked. An id missing from the
        // dialog falls back to the activity.
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        return view != null ? view : activity.findViewById(id);
    }

    private String value(String text) {
        return text.replace("$orderId", orderId);
    }

    /** runs the main thread until nothing has come to it for half a second (requests, the reader) */
    private static void settle() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // quiet counts idle checks in a row, and any busy check resets it: 25 × 20 ms = 500 ms
        // with nothing queued.
        for (int quiet = 0; quiet < 25; quiet = looper.isIdle() ? quiet + 1 : 0) {
            looper.idle();
            // The pause lets the server and reader threads post their results to the main thread.
            Thread.sleep(20);
        }
    }

    private void report(String step) {
        BaseFragment page = activity.getCurrentPage();
        System.out.println(step + " -> " + (page == null ? "no page" : page.getTag()));
    }
}
