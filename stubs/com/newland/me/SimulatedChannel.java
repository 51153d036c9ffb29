// Stand-in for the card reader's SDK: the link to the simulated reader's keypad and screen, answering their commands.
package com.newland.me;

import com.newland.me.cmd.keyboard.KeyBoardReadCmd;
import com.newland.me.cmd.keyboard.KeyBoardSingleKeyCmd;
import com.newland.me.cmd.keyboard.KeyBoardWordsCmd;
import com.newland.me.cmd.lcd.BacklightCmd;
import com.newland.me.cmd.lcd.ClearScreenCmd;
import com.newland.me.cmd.lcd.DrawBitmapCmd;
import com.newland.me.cmd.lcd.DrawLineCmd;
import com.newland.me.cmd.lcd.DrawRectangleCmd;
import com.newland.me.cmd.lcd.DrawTextCmd;
import com.newland.me.cmd.lcd.DrawTextTimedCmd;
import com.newland.me.cmd.lcd.FlushCmd;
import com.newland.me.cmd.lcd.GetCursorPositionCmd;
import com.newland.me.cmd.lcd.GetFontSizeCmd;
import com.newland.me.cmd.lcd.GetLcdClassCmd;
import com.newland.me.cmd.lcd.LaunchMenuCmd;
import com.newland.me.cmd.lcd.LoadMenuByTimeCmd;
import com.newland.me.cmd.lcd.LoadMenuCmd;
import com.newland.me.cmd.lcd.SetColorCmd;
import com.newland.me.cmd.lcd.SetCursorPositionCmd;
import com.newland.me.cmd.lcd.SetDisplayTypeCmd;
import com.newland.me.cmd.lcd.SetFlushTypeCmd;
import com.newland.me.cmd.lcd.SetLanguageCmd;
import com.newland.me.cmd.lcd.ShowMenuCmd;
import com.newland.mtype.DeviceInvokeException;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtype.module.common.keyboard.KeyMode;
import com.newland.mtype.module.common.lcd.FontSize;
import com.newland.mtype.module.common.lcd.LCDClass;
import com.newland.mtype.module.common.lcd.LoadMenuResult;
import com.newland.mtype.module.common.lcd.Point;
import com.newland.mtype.module.common.lcd.menu.MenuObj;
import com.newland.mtype.module.common.lcd.menu.MenuRoot;
import com.newland.mtypex.DeviceChannel;
import com.newland.mtypex.command.DeviceCommand;
import com.newland.mtypex.protocol.CommandResponse;

import java.util.List;
import java.util.concurrent.TimeUnit;

class SimulatedChannel implements DeviceChannel {
	private final SimulatedReader reader;
	private volatile Point cursor = new Point(0, 0);

	SimulatedChannel(SimulatedReader reader) {
		this.reader = reader;
	}

	@Override
	public CommandResponse transmit(DeviceCommand cmd, long timeout, TimeUnit unit) {
		try {
			return new CommandResponse(answer(cmd, System.currentTimeMillis() + unit.toMillis(timeout)), null);
		} catch (RuntimeException e) {
			return new CommandResponse(null, e);
		}
	}

	/** the key code a KeyMode key sends, -1 for keys the keypad has no code for */
	static int codeOf(KeyMode key) {
		switch (key) {
		case Enter:
			return SimulatedReader.ENTER;
		case Cancel:
			return SimulatedReader.CANCEL;
		case Backspace:
			return SimulatedReader.BACKSPACE;
		default:
			return key.name().startsWith("NUM_") ? key.name().charAt(4) : -1;
		}
	}

	private void show(String text) {
		reader.screen.clear();
		if (text != null) {
			reader.screen.addAll(SimulatedReader.lines(text));
		}
	}

	private Integer key(long deadline, int generation) {
		Integer key = reader.nextKey(deadline, generation);
		if (key == null) {
			throw new DeviceInvokeException("cancelled, nativeCode:06");
		}
		return key;
	}

	private Object answer(DeviceCommand cmd, long deadline) {
		int generation = reader.generation();
		if (cmd instanceof KeyBoardWordsCmd) {
			KeyBoardWordsCmd c = (KeyBoardWordsCmd) cmd;
			show(c.words);
			long until = Math.min(deadline, System.currentTimeMillis() + c.timeoutMillis);
			while (true) {
				int k = key(until, generation);
				for (KeyMode accepted : c.acceptKeys) {
					if (codeOf(accepted) == k) {
						return new KeyBoardWordsCmd.KeyBoardWordsResult(k);
					}
				}
			}
		} else if (cmd instanceof KeyBoardSingleKeyCmd) {
			long until = Math.min(deadline, System.currentTimeMillis() + ((KeyBoardSingleKeyCmd) cmd).timeoutMillis);
			return new KeyBoardSingleKeyCmd.KeyBoardSingleKeyResult(key(until, generation));
		} else if (cmd instanceof KeyBoardReadCmd) {
			return read((KeyBoardReadCmd) cmd, Math.min(deadline, System.currentTimeMillis() + ((KeyBoardReadCmd) cmd).timeoutMillis), generation);
		} else if (cmd instanceof ClearScreenCmd) {
			reader.screen.clear();
		} else if (cmd instanceof DrawTextCmd) {
			reader.screen.addAll(SimulatedReader.lines(((DrawTextCmd) cmd).text));
		} else if (cmd instanceof DrawTextTimedCmd) {
			show(((DrawTextTimedCmd) cmd).text);
			return new DrawTextTimedCmd.DrawTextTimedResult((byte) 0);
		} else if (cmd instanceof DrawBitmapCmd || cmd instanceof DrawLineCmd || cmd instanceof DrawRectangleCmd) {
			reader.screen.add("[" + cmd.getClass().getSimpleName() + "]");
		} else if (cmd instanceof GetCursorPositionCmd) {
			return new GetCursorPositionCmd.GetCursorPositionResult(cursor);
		} else if (cmd instanceof SetCursorPositionCmd) {
			cursor = ((SetCursorPositionCmd) cmd).point;
		} else if (cmd instanceof GetFontSizeCmd) {
			return new GetFontSizeCmd.GetFontSizeResult(FontSize.SMALL);
		} else if (cmd instanceof GetLcdClassCmd) {
			return new GetLcdClassCmd.GetLcdClassResult(LCDClass.MONOCHROME);
		} else if (cmd instanceof SetLanguageCmd) {
			reader.language = ((SetLanguageCmd) cmd).language;
		} else if (cmd instanceof LoadMenuByTimeCmd || cmd instanceof LoadMenuCmd) {
			reader.menu = cmd instanceof LoadMenuCmd ? ((LoadMenuCmd) cmd).menu : ((LoadMenuByTimeCmd) cmd).menu;
			return cmd instanceof LoadMenuCmd ? new LoadMenuCmd.LoadMenuResult2(LoadMenuResult.SUCCESS)
					: new LoadMenuByTimeCmd.LoadMenuByTimeResult(LoadMenuResult.SUCCESS);
		} else if (cmd instanceof LaunchMenuCmd) {
			LaunchMenuCmd c = (LaunchMenuCmd) cmd;
			if (reader.menu == null) {
				return new LaunchMenuCmd.LaunchMenuResult(LaunchMenuCmd.LaunchMenuResult.NO_MENU, null);
			}
			try {
				MenuObj item = choose(reader.menu, Math.min(deadline, System.currentTimeMillis() + c.unit.toMillis(c.timeout)), generation);
				return item == null ? new LaunchMenuCmd.LaunchMenuResult(LaunchMenuCmd.LaunchMenuResult.CANCELLED, null)
						: new LaunchMenuCmd.LaunchMenuResult(LaunchMenuCmd.LaunchMenuResult.OK, item.key);
			} catch (ProcessTimeoutException e) {
				return new LaunchMenuCmd.LaunchMenuResult(LaunchMenuCmd.LaunchMenuResult.TIMEOUT, null);
			}
		} else if (cmd instanceof ShowMenuCmd) {
			ShowMenuCmd c = (ShowMenuCmd) cmd;
			MenuObj item = choose(c.menu, Math.min(deadline, System.currentTimeMillis() + c.unit.toMillis(c.timeout)), generation);
			return new ShowMenuCmd.ShowMenuResult(item == null ? null : item.key);
		} else if (!(cmd instanceof BacklightCmd || cmd instanceof FlushCmd || cmd instanceof SetDisplayTypeCmd
				|| cmd instanceof SetFlushTypeCmd || cmd instanceof SetColorCmd)) {
			throw new DeviceInvokeException("command not supported: " + cmd.getClass().getSimpleName());
		}
		return Boolean.TRUE;
	}

	/** shows the items numbered from 1; a digit chooses one, Cancel chooses none */
	private MenuObj choose(MenuRoot menu, long deadline, int generation) {
		List<MenuObj> items = menu.getSubMenus();
		reader.screen.clear();
		for (int i = 0; i < items.size(); i++) {
			reader.screen.add((i + 1) + "." + items.get(i).label);
		}
		while (true) {
			int k = key(deadline, generation);
			if (k == SimulatedReader.CANCEL) {
				return null;
			}
			if (k >= '1' && k < '1' + items.size()) {
				return items.get(k - '1');
			}
		}
	}

	/** reads digits (amount, number) or text (string, password) until Enter; Cancel gives no input */
	private KeyBoardReadCmd.KeyBoardReadResult read(KeyBoardReadCmd c, long deadline, int generation) {
		show(c.hintText);
		StringBuilder text = new StringBuilder(c.initialText == null ? "" : c.initialText);
		while (true) {
			if (c.isCancelled()) {
				return new KeyBoardReadCmd.KeyBoardReadResult(6, null);
			}
			int k;
			try {
				k = key(Math.min(deadline, System.currentTimeMillis() + 50), generation);
			} catch (ProcessTimeoutException e) {
				if (System.currentTimeMillis() >= deadline) {
					throw e;
				}
				continue;
			}
			boolean digitsOnly = c.mode == 1 || c.mode == 2;
			if (k == SimulatedReader.CANCEL) {
				return new KeyBoardReadCmd.KeyBoardReadResult(6, null);
			} else if (k == SimulatedReader.ENTER && text.length() >= c.minLen) {
				return text.length() == 0 ? new KeyBoardReadCmd.KeyBoardReadResult(6, null) : new KeyBoardReadCmd.KeyBoardReadResult(0, text.toString());
			} else if (k == SimulatedReader.BACKSPACE && text.length() > 0) {
				text.setLength(text.length() - 1);
			} else if (k >= ' ' && text.length() < c.maxLen && (!digitsOnly || Character.isDigit(k))) {
				text.append((char) k);
			}
		}
	}
}
