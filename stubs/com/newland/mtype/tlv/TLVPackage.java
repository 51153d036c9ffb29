// Stand-in for the card reader's SDK: a set of BER-TLV items (one- or two-byte tags, BER lengths).
package com.newland.mtype.tlv;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class TLVPackage {
	private final Map<Integer, byte[]> items = new LinkedHashMap<Integer, byte[]>();

	public void append(int tag, byte[] value) {
		items.put(tag, value);
	}

	/** @return the value of tag, null when absent */
	public byte[] getValue(int tag) {
		return items.get(tag);
	}

	public Set<Integer> getTags() {
		return items.keySet();
	}

	/** adds the items encoded in data */
	public void unpack(byte[] data) {
		int i = 0;
		while (i < data.length) {
			int tag = data[i++] & 0xFF;
			if ((tag & 0x1F) == 0x1F) {
				tag = (tag << 8) | (data[i++] & 0xFF);
			}
			int len = data[i++] & 0xFF;
			if (len > 0x80) {
				int n = len & 0x7F;
				len = 0;
				while (n-- > 0) {
					len = (len << 8) | (data[i++] & 0xFF);
				}
			}
			if (i + len > data.length) {
				throw new IllegalArgumentException("TLV data cut short at tag " + Integer.toHexString(tag));
			}
			byte[] value = new byte[len];
			System.arraycopy(data, i, value, 0, len);
			items.put(tag, value);
			i += len;
		}
	}

	public byte[] pack() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Map.Entry<Integer, byte[]> e : items.entrySet()) {
			int tag = e.getKey();
			if (tag > 0xFF) {
				out.write(tag >> 8);
			}
			out.write(tag & 0xFF);
			int len = e.getValue().length;
			if (len > 0xFF) {
				out.write(0x82);
				out.write(len >> 8);
			} else if (len > 0x7F) {
				out.write(0x81);
			}
			out.write(len & 0xFF);
			out.write(e.getValue(), 0, len);
		}
		return out.toByteArray();
	}
}
