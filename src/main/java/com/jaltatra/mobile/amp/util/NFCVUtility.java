package com.jaltatra.mobile.amp.util;

import android.nfc.tech.NfcV;

import java.io.IOException;

// SKELETON: to be written (issue 9)
public class NFCVUtility {
	public NFCVUtility(NfcV tag) throws IOException {}
	public int getBlockSize() { return 0; }
	public int getBlockNumber() { return 0; }
	public String readOneBlock(int block) throws IOException { return ""; }
	public void writeBlock(int block, byte[] data) throws IOException {}
}
