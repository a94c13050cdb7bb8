package com.jaltatra.mobile.amp.util;

import android.nfc.tech.NfcV;

import java.io.IOException;
import java.util.Arrays;

/**
 * Block access to an NfcV (ISO 15693) tag. Every command is sent addressed, with the tag's UID,
 * so that only this tag answers it.
 */
public class NFCVUtility {
	// Request flags: high data rate, addressed
	private static final byte FLAGS = 0x22;
	private static final byte CMD_READ_SINGLE_BLOCK = 0x20;
	private static final byte CMD_WRITE_SINGLE_BLOCK = 0x21;
	private static final byte CMD_GET_SYSTEM_INFO = 0x2B;

	private NfcV mNfcV;
	private byte[] mUid;
	private int mBlockSize;
	private int mBlockNumber;

	/**
	 * Reads the block size and count from the tag's system information
	 * @param tag NfcV tag, connected or not
	 * @throws IOException the tag does not answer or does not tell its memory size
	 */
	public NFCVUtility(NfcV tag) throws IOException {
		mNfcV = tag;
		mUid = tag.getTag().getId();
		// Connects only if needed and closes only a connection it opened.
		boolean bConnected = mNfcV.isConnected();
		if (!bConnected)
			mNfcV.connect();
		try {
			// Info flags, UID, then DSFID, AFI and memory size, each only when its flag is set
			byte[] info = command(CMD_GET_SYSTEM_INFO, new byte[0]);
			// Info flags (1 byte) and UID (8 bytes) come first, so the memory size starts at 9, or
			// at 11 with DSFID and AFI.
			int iPos = 9;
			if ((info[0] & 0x01) != 0)
				iPos++;
			if ((info[0] & 0x02) != 0)
				iPos++;
			if ((info[0] & 0x04) == 0 || info.length < iPos + 2)
				throw new IOException("The tag does not tell its memory size");
			// Both come minus one, and the size sits in the low 5 bits: 0x3F, 0x03 gives 64 blocks
			// of 4 bytes.
			mBlockNumber = (info[iPos] & 0xff) + 1;
			mBlockSize = (info[iPos + 1] & 0x1f) + 1;
		} finally {
			if (!bConnected)
				mNfcV.close();
		}
	}

	public int getBlockSize() {
		return mBlockSize;
	}

	public int getBlockNumber() {
		return mBlockNumber;
	}

	/**
	 * Read one block
	 * @param block Block number
	 * @return the block's data as hex string
	 */
	public String readOneBlock(int block) throws IOException {
		// The block number goes as one byte, so only its low 8 bits count.
		return NFCUtility.ByteToHexString(command(CMD_READ_SINGLE_BLOCK, new byte[] { (byte) block }));
	}

	/**
	 * Write one block
	 * @param block Block number
	 * @param data Data of one block
	 */
	public void writeBlock(int block, byte[] data) throws IOException {
		byte[] params = new byte[1 + data.length];
		params[0] = (byte) block;
		System.arraycopy(data, 0, params, 1, data.length);
		command(CMD_WRITE_SINGLE_BLOCK, params);
	}

	/**
	 * Send an addressed command and return the response after its flags byte
	 */
	private byte[] command(byte cmd, byte[] params) throws IOException {
		byte[] req = new byte[2 + mUid.length + params.length];
		req[0] = FLAGS;
		req[1] = cmd;
		System.arraycopy(mUid, 0, req, 2, mUid.length);
		System.arraycopy(params, 0, req, 2 + mUid.length, params.length);
		byte[] resp = mNfcV.transceive(req);
		if (resp == null || resp.length == 0)
			throw new IOException("No response");
		// Bit 0 of the response flags marks an error; its code follows, or -1 when the response
		// ends there.
		if ((resp[0] & 0x01) != 0)
			throw new IOException("ISO 15693 error " + (resp.length > 1 ? resp[1] & 0xff : -1));
		return Arrays.copyOfRange(resp, 1, resp.length);
	}
}
