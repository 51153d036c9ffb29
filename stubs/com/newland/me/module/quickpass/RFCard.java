// Stand-in for the card reader's SDK: the RF module that reads M1 (MIFARE Classic) cards in the field.
package com.newland.me.module.quickpass;

import com.newland.me.SimulatedReader;
import com.newland.mtype.DeviceInvokeException;
import com.newland.mtype.Module;
import com.newland.mtype.module.common.quickpass.QPCardType;
import com.newland.mtype.module.common.quickpass.QPKeyMode;
import com.newland.mtype.module.common.quickpass.QPResult;
import com.newland.mtype.util.ISOUtils;

import java.util.Arrays;

public class RFCard implements Module {
	private final SimulatedReader reader;
	private SimulatedReader.Card powered;
	private int authenticatedSector = -1;

	public RFCard(SimulatedReader reader) {
		this.reader = reader;
	}

	public synchronized void powerOff(long timeout) {
		powered = null;
		authenticatedSector = -1;
	}

	/** @return the card in the field, null when there is no M1 card */
	public synchronized QPResult powerOn(QPCardType type, long timeout) {
		SimulatedReader.Card card = reader.card;
		if (card == null || card.kind != SimulatedReader.Card.Kind.M1) {
			return null;
		}
		powered = card;
		return new QPResult(ISOUtils.hex2byte(card.serial));
	}

	/** authenticates the sector of block with key A */
	public synchronized void authenticateByExtendKey(QPKeyMode mode, byte[] serial, int block, byte[] key) {
		if (powered == null || !Arrays.equals(serial, ISOUtils.hex2byte(powered.serial))) {
			throw new DeviceInvokeException("no such card powered");
		}
		// Mode is ignored and only key A is tried, while the SDK's mode can also select key B.
		if (powered.keyA == null || !Arrays.equals(key, ISOUtils.hex2byte(powered.keyA))) {
			throw new DeviceInvokeException("authentication failed");
		}
		authenticatedSector = block / 4;
	}

	/** @return the 16 bytes of block (zeros where nothing was written) */
	public synchronized byte[] readDataBlock(int block) {
		if (powered == null || authenticatedSector != block / 4) {
			throw new DeviceInvokeException("sector not authenticated");
		}
		String data = powered.blocks.get(block);
		return data == null ? new byte[16] : ISOUtils.hex2byte(data);
	}
}
