/*
 * Runs the reader driver against the simulated reader from the command line: system properties set
 * up the card, keypad input and paper, then each call in -Dcall is invoked by reflection on the
 * driver. The proxied delegate prints every callback. Each call is followed by a settle that
 * delivers callbacks until the driver's and reader's threads have been idle for half a second. At
 * the end it prints what the reader printed and its remaining state.
 */
package com.newland.umsswipe.impl;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.chinaums.umsswipe.api.UMSSwipeICCDelegate;
import com.newland.me.SimulatedReader;
import com.newland.mtype.util.ISOUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

/**
 * The driver example (README, "Driver example"): connects the driver to the simulated reader, runs
 * the calls named in -Dcall ("name(arg,...);name(...)") and prints every delegate callback.
 * -Dcard=KIND:PAN[:balance] presents a card, -Dkeys types on the keypad (\r Enter, \e Cancel),
 * -Dpaper=false empties the printer. An argument "@file" is that file's text (or bytes); a map is
 * "key=value&key=value".
 */
@RunWith(RobolectricTestRunner.class)
public class DriverExample {
	@Test
	public void run() throws Exception {
		// Starts from a fresh simulated reader, so no card, keys or printed text remain from
		// another run.
		SimulatedReader reader = SimulatedReader.reset();
		String[] card = System.getProperty("card", "").split(":");
		// A card is presented only when both a kind and a PAN are given; the balance is optional
		// and defaults to 0, so "IC:6222" gives balance 0.
		if (card.length > 1) {
			reader.card = new SimulatedReader.Card(SimulatedReader.Card.Kind.valueOf(card[0]), card[1]);
			reader.card.balance = card.length > 2 ? Long.parseLong(card[2]) : 0;
		}
		// Paper stays loaded unless the property is exactly "false".
		reader.paper = !"false".equals(System.getProperty("paper"));
		// Turns the typed escapes \r and \e into a real carriage return (Enter) and ESC (Cancel)
		// before they go to the keypad.
		reader.type(System.getProperty("keys", "").replace("\\r", "\r").replace("\\e", "\u001b"));

		NewlandMe30Pos pos = new NewlandMe30Pos(RuntimeEnvironment.getApplication());
		pos.setUMSSwipeDelegate((UMSSwipeICCDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { UMSSwipeICCDelegate.class }, (proxy, method, args) -> {
					// Callbacks without parameters arrive with null args; for the others, the
					// outer brackets of deepToString are stripped so that, for example, [a, b]
					// prints as (a, b).
					String shown = args == null ? "" : Arrays.deepToString(args);
					System.out.println("<= " + method.getName() + "(" + shown.replaceAll("^\\[|\\]$", "") + ")");
					return null;
				}));
		pos.startBluetooth("ME30", "00:11:22:33:44:55");
		settle();
		// Without -Dcall a single getDeviceInfo() is run; calls are separated by semicolons.
		for (String call : System.getProperty("call", "getDeviceInfo()").split(";")) {
			String name = call.substring(0, call.indexOf('(')).trim();
			// The arguments lie between the first '(' and the last ')', and split with -1 keeps
			// empty trailing arguments, so "f(a,)" gives two arguments, "a" and "".
			String inner = call.substring(call.indexOf('(') + 1, call.lastIndexOf(')'));
			String[] args = inner.isEmpty() ? new String[0] : inner.split(",", -1);
			System.out.println("=> " + name + "(" + inner + ")");
			try {
				Object returned = invoke(pos, name, args);
				if (returned != null) {
					System.out.println("<= returned " + returned);
				}
			} catch (InvocationTargetException e) {
				System.out.println("<= threw " + e.getCause());
			}
			settle();
		}
		for (String printed : reader.printed) {
			System.out.println("printer: " + printed.replace("\n", "\\n"));
		}
		System.out.println("screen: " + reader.screen + ", aids: " + reader.aids + ", rids: " + reader.rids.keySet()
				+ (reader.firmware == null ? "" : ", firmware: " + reader.firmware.length + " bytes"));
	}

	/**
	 * Tries every public method with the given name and argument count; if converting an argument
	 * throws IllegalArgumentException, the next overload is tried, which includes
	 * NumberFormatException, so "x1" skips an int overload; the first one that converts is
	 * invoked.
	 */
	private static Object invoke(NewlandMe30Pos pos, String name, String[] args) throws Exception {
		for (Method m : NewlandMe30Pos.class.getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				Object[] values = new Object[args.length];
				try {
					for (int i = 0; i < args.length; i++) {
						values[i] = convert(args[i], m.getParameterTypes()[i]);
					}
				} catch (IllegalArgumentException notThisOne) {
					continue;
				}
				return m.invoke(pos, values);
			}
		}
		throw new IllegalArgumentException("no driver call " + name + " taking " + Arrays.toString(args));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object convert(String arg, Class<?> type) throws Exception {
		// The file behind an "@" argument is read whatever the parameter type, so a missing file
		// ends the run with an IOException instead of moving on to another overload.
		byte[] file = arg.startsWith("@") ? Files.readAllBytes(Paths.get(arg.substring(1))) : null;
		if (type == String.class) {
			return file != null ? new String(file, "UTF-8") : arg;
		} else if (type == byte[].class) {
			// Without "@" a byte[] argument is given as hex text and decoded by ISOUtils.hex2byte.
			return file != null ? file : ISOUtils.hex2byte(arg);
		} else if (type == int.class) {
			return Integer.parseInt(arg);
		} else if (type == long.class) {
			return Long.parseLong(arg);
		} else if (type == boolean.class) {
			return Boolean.parseBoolean(arg);
		} else if (type.isEnum()) {
			return Enum.valueOf((Class) type, arg);
		} else if (Map.class.isAssignableFrom(type)) {
			// The map is created with the parameter type's no-argument constructor; each entry
			// splits at its first '=', so "a=b=c" maps a to "b=c".
			Map<String, String> map = (Map<String, String>) type.getDeclaredConstructor().newInstance();
			for (String entry : arg.split("&")) {
				map.put(entry.substring(0, entry.indexOf('=')), entry.substring(entry.indexOf('=') + 1));
			}
			return map;
		}
		// An unsupported parameter type counts as a conversion failure, so invoke moves on to the
		// next overload.
		throw new IllegalArgumentException(type.getName());
	}

	/** delivers the driver's callbacks until none of its threads or the reader's has been at work for half a second */
	private static void settle() throws InterruptedException {
		// The quiet period restarts whenever any other thread has a frame from a com.newland class
		// on its stack; the current thread is left out because this class is itself in that
		// package.
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() - quietSince < 500) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
			for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
				for (StackTraceElement frame : thread.getValue()) {
					if (thread.getKey() != Thread.currentThread() && frame.getClassName().startsWith("com.newland.")) {
						quietSince = System.currentTimeMillis();
					}
				}
			}
		}
		// One last idle delivers callbacks posted during the final sleep.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
