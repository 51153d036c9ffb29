// Stand-in for the card reader's SDK: the screen command that sets the reader's language.
package com.newland.me.cmd.lcd;

import com.newland.mtype.common.NewlandMe30PosLanguage;
import com.newland.mtypex.command.DeviceCommand;

public class SetLanguageCmd extends DeviceCommand {
	public final NewlandMe30PosLanguage.LanguageType language;

	public SetLanguageCmd(NewlandMe30PosLanguage.LanguageType language) {
		this.language = language;
	}
}
