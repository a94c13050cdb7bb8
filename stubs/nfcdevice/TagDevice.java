// Stand-in for an NFC tag device: a tag held to the phone, answering android.nfc's hidden tag
// service (INfcTag) from its own memory. MIFARE Classic 1K, MIFARE Ultralight, NfcV (ISO 15693)
// and an NFC Forum type 4 tag carrying NDEF or ready to be formatted.
package nfcdevice;

import android.nfc.ErrorCodes;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcV;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The tag service is a proxy of INfcTag answering only the calls the android.nfc.tech classes
 * make for the app; any other call fails.
 */
public class TagDevice implements InvocationHandler {
	public static final int CLASSIC_1K = 0, ULTRALIGHT = 1, NFC_V = 2, TYPE_4 = 3;
	public static final int DEFAULT_TIMEOUT = 300;
	private static final int HANDLE = 1;

	public final int kind;
	public final byte[] id;
	/** Blocks (Classic, NfcV) or pages (Ultralight) */
	public final byte[][] memory;
	/** NfcV: whether it answers Get System Information */
	public boolean systemInfo = true;
	/** Type 4: formatted for NDEF (else NDEF formatable), its message and whether it may change */
	public boolean ndef;
	public NdefMessage message;
	public boolean writable = true;
	public final int ndefMaxSize = 2046;

	private final INfcTag mService;
	private final HashMap<Integer, Integer> mTimeouts = new HashMap<Integer, Integer>();
	private long mCookie;
	private int mConnected = -1;
	private int mAuthSector = -1;

	public TagDevice(int kind, byte[] id) {
		this.kind = kind;
		this.id = id;
		// Classic 1K: 64 blocks of 16 bytes; Ultralight: 16 pages of 4; NfcV (as ICODE SLI): 28 blocks of 4
		int blocks = kind == CLASSIC_1K ? 64 : kind == ULTRALIGHT ? 16 : kind == NFC_V ? 28 : 0;
		memory = new byte[blocks][kind == CLASSIC_1K ? 16 : 4];
		if (kind == CLASSIC_1K) {
			// Sector trailers: key A, access bits, key B; transport keys
			for (int i = 3; i < memory.length; i += 4) {
				Arrays.fill(memory[i], (byte) 0xFF);
				memory[i][6] = (byte) 0xFF;
				memory[i][7] = 0x07;
				memory[i][8] = (byte) 0x80;
				memory[i][9] = 0x69;
			}
		}
		mService = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[] { INfcTag.class }, this);
	}

	/** The tag comes into the field: the Tag the NFC service hands out for it; earlier ones go out of date. */
	public Tag discover() {
		mCookie++;
		mConnected = -1;
		mTimeouts.clear();
		if (kind == NFC_V) {
			Bundle v = new Bundle();
			v.putByte(NfcV.EXTRA_RESP_FLAGS, (byte) 0);
			v.putByte(NfcV.EXTRA_DSFID, (byte) 0);
			return new Tag(id, new int[] { TagTechnology.NFC_V }, new Bundle[] { v }, HANDLE, mCookie, mService);
		}
		Bundle a = new Bundle();
		a.putShort(NfcA.EXTRA_SAK, (short) (kind == CLASSIC_1K ? 0x08 : kind == ULTRALIGHT ? 0x00 : 0x20));
		a.putByteArray(NfcA.EXTRA_ATQA, new byte[] { (byte) (kind == CLASSIC_1K ? 0x04 : 0x44), (byte) (kind == TYPE_4 ? 0x03 : 0x00) });
		Bundle b = new Bundle();
		int tech;
		if (kind == CLASSIC_1K) {
			tech = TagTechnology.MIFARE_CLASSIC;
		} else if (kind == ULTRALIGHT) {
			tech = TagTechnology.MIFARE_ULTRALIGHT;
			b.putBoolean(MifareUltralight.EXTRA_IS_UL_C, false);
		} else if (ndef) {
			tech = TagTechnology.NDEF;
			b.putParcelable(Ndef.EXTRA_NDEF_MSG, message);
			b.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, ndefMaxSize);
			b.putInt(Ndef.EXTRA_NDEF_CARDSTATE, writable ? Ndef.NDEF_MODE_READ_WRITE : Ndef.NDEF_MODE_READ_ONLY);
			b.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_4);
		} else {
			tech = TagTechnology.NDEF_FORMATABLE;
		}
		return new Tag(id, new int[] { TagTechnology.NFC_A, tech }, new Bundle[] { a, b }, HANDLE, mCookie, mService);
	}

	@Override
	public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
		if (m.getDeclaringClass() == Object.class)
			return m.invoke(this, a);
		switch (m.getName()) {
		case "isTagUpToDate":
			return (Long) a[0] == mCookie;
		case "isPresent":
			return (Integer) a[0] == HANDLE;
		case "connect":
			mConnected = (Integer) a[1];
			mAuthSector = -1;
			return ErrorCodes.SUCCESS;
		case "reconnect":
			mAuthSector = -1;
			return ErrorCodes.SUCCESS;
		case "resetTimeouts":
			mTimeouts.clear();
			return null;
		case "getTimeout":
			Integer t = mTimeouts.get(a[0]);
			return t != null ? t : DEFAULT_TIMEOUT;
		case "setTimeout":
			mTimeouts.put((Integer) a[0], (Integer) a[1]);
			return ErrorCodes.SUCCESS;
		case "transceive":
			byte[] resp = mConnected < 0 ? null : kind == CLASSIC_1K ? classic((byte[]) a[1])
					: kind == ULTRALIGHT ? ultralight((byte[]) a[1]) : kind == NFC_V ? iso15693((byte[]) a[1]) : null;
			return new TransceiveResult(resp != null ? TransceiveResult.RESULT_SUCCESS : TransceiveResult.RESULT_FAILURE, resp);
		case "isNdef":
			return ndef;
		case "ndefWrite":
			NdefMessage msg = (NdefMessage) a[1];
			if (!ndef || !writable || msg.toByteArray().length > ndefMaxSize)
				return ErrorCodes.ERROR_IO;
			message = msg;
			return ErrorCodes.SUCCESS;
		case "ndefMakeReadOnly":
			if (!ndef)
				return ErrorCodes.ERROR_IO;
			writable = false;
			return ErrorCodes.SUCCESS;
		case "formatNdef":
			if (ndef || kind != TYPE_4)
				return ErrorCodes.ERROR_IO;
			ndef = true;
			return ErrorCodes.SUCCESS;
		}
		throw new UnsupportedOperationException("Tag stand-in: " + m.getName());
	}

	/** MIFARE Classic: authenticate with key A (0x60) or B (0x61), read (0x30), write (0xA0) */
	private byte[] classic(byte[] c) {
		int cmd = c[0] & 0xFF, block = c[1] & 0xFF;
		if (block >= memory.length)
			return null;
		int sector = block / 4;
		if (cmd == 0x60 || cmd == 0x61) {
			// block, the UID's last four bytes, the key
			byte[] trailer = memory[sector * 4 + 3];
			int off = cmd == 0x60 ? 0 : 10;
			boolean ok = c.length == 12 && Arrays.equals(Arrays.copyOfRange(c, 2, 6), Arrays.copyOfRange(id, id.length - 4, id.length))
					&& Arrays.equals(Arrays.copyOfRange(c, 6, 12), Arrays.copyOfRange(trailer, off, off + 6));
			mAuthSector = ok ? sector : -1;
			return ok ? new byte[0] : null;
		}
		if (sector != mAuthSector)
			return null;
		if (cmd == 0x30)
			return memory[block].clone();
		if (cmd == 0xA0 && c.length == 18) {
			// Block 0 and sector trailers take any data, and access bits are never checked. On a
			// real card, block 0 is read-only.
			System.arraycopy(c, 2, memory[block], 0, 16);
			return new byte[0];
		}
		return null;
	}

	/** MIFARE Ultralight: READ (0x30) gives four pages from the one asked, WRITE (0xA2) one page */
	private byte[] ultralight(byte[] c) {
		int cmd = c[0] & 0xFF, page = c[1] & 0xFF;
		if (page >= memory.length)
			return null;
		if (cmd == 0x30) {
			byte[] data = new byte[16];
			for (int i = 0; i < 4; i++)
				System.arraycopy(memory[(page + i) % memory.length], 0, data, i * 4, 4);
			return data;
		}
		if (cmd == 0xA2 && c.length == 6) {
			// Any page is overwritten. On a real Ultralight, pages 0 and 1 cannot be written, and
			// writing page 3 can only set bits.
			System.arraycopy(c, 2, memory[page], 0, 4);
			return new byte[0];
		}
		return null;
	}

	/** ISO 15693: Get System Information (0x2B), Read (0x20) and Write (0x21) Single Block */
	private byte[] iso15693(byte[] c) {
		int p = 2;
		if ((c[0] & 0x20) != 0) {
			// addressed: only the tag with that UID answers
			if (c.length < 10 || !Arrays.equals(Arrays.copyOfRange(c, 2, 10), id))
				return null;
			p = 10;
		}
		int n = memory.length, size = memory[0].length;
		switch (c[1]) {
		case 0x2B:
			if (!systemInfo)
				return new byte[] { 0x01, 0x01 };
			byte[] info = new byte[15];
			info[1] = 0x0F; // DSFID, AFI, memory size, IC reference
			System.arraycopy(id, 0, info, 2, 8);
			info[12] = (byte) (n - 1);
			info[13] = (byte) (size - 1);
			return info;
		case 0x20:
		case 0x21:
			int block = c[p] & 0xFF;
			if (block >= n)
				return new byte[] { 0x01, 0x10 };
			if (c[1] == 0x20) {
				byte[] data = new byte[1 + size];
				System.arraycopy(memory[block], 0, data, 1, size);
				return data;
			}
			if (c.length != p + 1 + size)
				return new byte[] { 0x01, 0x0F };
			System.arraycopy(c, p + 1, memory[block], 0, size);
			return new byte[1];
		}
		return new byte[] { 0x01, 0x01 };
	}
}
