/*
 * Tests NFCUtility by putting simulated TagDevice tags in front of the test activity: hold wraps a
 * tag in the intent Android would deliver and hands it to the running activity. Each test then
 * checks what the utility posted to the engine, read through TestApp.posted, and how it reads,
 * writes, locks and formats tags. setUp turns NFC on before the app starts and binds one
 * NFCUtility to the activity, so every test begins with foreground dispatch active. Tag state
 * lives in the TagDevice, so tests can set its memory directly and check it after a write.
 */
package com.jaltatra.mobile.amp.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.Vibrator;

import com.jaltatra.mobile.amp.TestApp;
import com.jaltatra.mobile.amp.util.NFCUtility.AMNdefRecord;
import com.jaltatra.mobile.amp.util.NFCUtility.EonNdefRecordType;
import com.jaltatra.mobile.amp.util.NFCUtility.NfcError;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import nfcdevice.TagDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NFCUtilityTest.RealTagTechnology.class)
public class NFCUtilityTest {
	/** Robolectric's own shadow fakes connect and close; the tag technologies run for real here. */
	@Implements(className = "android.nfc.tech.BasicTagTechnology")
	public static class RealTagTechnology {
	}

	/**
	 * Most tests deliver tags with the tech-discovered action; eachTagTypeIsTold also uses the
	 * plain tag-discovered action, and that works as well.
	 */
	static final String TECH = NfcAdapter.ACTION_TECH_DISCOVERED;
	TestApp app;
	ShadowNfcAdapter adapter;
	NFCUtility nfc;

	@Before
	public void setUp() throws Exception {
		// The NFC feature is declared before TestApp.start so the app starts on a device that
		// reports NFC hardware.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		app = TestApp.start();
		// The shadow shows which activity holds foreground dispatch and with which filters.
		adapter = shadowOf(NfcAdapter.getDefaultAdapter(app.activity));
		adapter.setEnabled(true);
		nfc = new NFCUtility(app.activity);
		// The thread id and the root view's hash come back as the first two fields of each posted
		// message, e.g. {7, desktop hash, 66326, ...}.
		nfc.setThreadId(7);
		nfc.setRootView(app.desktop.hashCode());
		// Tests start with an empty key; classicBlocksNeedAWorkingKey later sets it to open a
		// sector keyed with it.
		nfc.mStrKey = "";
	}

	/** The tag is held to the phone: Android hands its intent to the activity. */
	TagDevice hold(int kind, String action, int... id) {
		// Ints let tests write bytes like 0xAB without casts; the cast wraps values above 127, so
		// 0xAB is stored as -85 and still prints as "AB".
		byte[] b = new byte[id.length];
		for (int i = 0; i < id.length; i++)
			b[i] = (byte) id[i];
		return hold(new TagDevice(kind, b), action);
	}

	TagDevice hold(TagDevice t, String action) {
		// Tag, id and, when the tag holds one, its NDEF message go into the extras a real dispatch
		// fills.
		Intent i = new Intent(action).putExtra(NfcAdapter.EXTRA_TAG, t.discover()).putExtra(NfcAdapter.EXTRA_ID, t.id);
		if (t.message != null)
			i.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { t.message });
		// The controller delivers the intent to the already running activity as a new intent.
		app.controller.newIntent(i);
		return t;
	}

	/** Type told to the engine, size, blocks, block size */
	String told() {
		// Index 4 of the latest message posted with code 66326 is the tag type; a Classic 1K gives
		// "0:1024:64:16", 64 blocks of 16 bytes.
		List<long[]> m = TestApp.posted(66326);
		return m.get(m.size() - 1)[4] + ":" + nfc.getSize() + ":" + nfc.getMaxBlockCount() + ":" + nfc.getBlockSize();
	}

	@Test
	public void foregroundDispatchFollowsResumeAndPause() throws Exception {
		// Resuming at start enabled dispatch for the activity with three filters.
		assertSame(app.activity, adapter.getEnabledActivity());
		assertEquals(3, adapter.getFilters().length);
		assertTrue(nfc.IsNFCEnable());
		app.controller.pause();
		assertSame(app.activity, adapter.getDisabledActivity());
		// another dispatch set while paused; resuming sets the app's again
		NfcAdapter.getDefaultAdapter(app.activity).enableForegroundDispatch(app.activity, null, null, null);
		app.controller.resume();
		// Resume restores the app's three filters, replacing the dispatch set while paused.
		assertEquals(3, adapter.getFilters().length);

		// IsNFCEnable follows the adapter's current state, not its state when the utility was
		// made.
		adapter.setEnabled(false);
		assertFalse(nfc.IsNFCEnable());
		// a device without NFC
		ShadowNfcAdapter.setNfcHardwareExists(false);
		// A utility made without NFC hardware reports disabled and refuses records.
		NFCUtility none = new NFCUtility(app.activity);
		assertFalse(none.IsNFCEnable());
		assertFalse(none.addRecord(none.new AMNdefRecord()));
	}

	@Test
	public void discoveredTagIsToldToTheEngine() {
		hold(TagDevice.CLASSIC_1K, TECH, 1, 2, 3, 0xAB);
		// Each ID byte becomes two uppercase hex digits in order: 01 02 03 AB gives "010203AB".
		assertEquals("010203AB", nfc.GetTagID());
		assertEquals("0:1024:64:16", told());
		// 64 blocks in sectors of four give 16 sectors.
		assertEquals(16, nfc.getMaxSectorCount());
		// Discovery vibrates for 80 ms.
		assertEquals(80, shadowOf((Vibrator) app.activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		// The first post carries thread id, root view hash, message code, the utility's hash and
		// tag type 0.
		assertArrayEquals(new long[] { 7, app.desktop.hashCode(), 66326, nfc.hashCode(), 0 }, TestApp.posted(66326).get(0));
		// An intent with no NFC action is ignored: nothing new is posted and the last tag's ID
		// stays.
		app.controller.newIntent(new Intent(Intent.ACTION_VIEW));
		assertEquals(1, TestApp.posted(66326).size());
		assertEquals("010203AB", nfc.GetTagID());

		assertEquals(TagDevice.DEFAULT_TIMEOUT, nfc.getTimtout());
		nfc.setTimeout(900);
		// A zero timeout is ignored, so 900 stays and has also reached the Classic tech object
		// mMfc.
		nfc.setTimeout(0);
		assertEquals(900, nfc.getTimtout());
		assertEquals(900, nfc.mMfc.getTimeout());
	}

	@Test
	public void eachTagTypeIsTold() {
		hold(TagDevice.ULTRALIGHT, NfcAdapter.ACTION_TAG_DISCOVERED, 4, 1, 2, 3, 4, 5, 6);
		// Ultralight is type 1: 16 pages of 4 bytes make 64.
		assertEquals("1:64:16:4", told());
		hold(TagDevice.NFC_V, TECH, 1, 2, 3, 4, 5, 6, 7, 0xE0);
		// NfcV is type 2: 28 blocks of 4 bytes make 112.
		assertEquals("2:112:28:4", told());
		TagDevice t = new TagDevice(TagDevice.TYPE_4, new byte[7]);
		t.ndef = true;
		hold(t, TECH);
		// An NDEF Type 4 tag is type 3 with a 2046-byte size and no blocks.
		assertEquals("3:2046:0:0", told());
		hold(TagDevice.TYPE_4, TECH, 5, 5, 5, 5, 5, 5, 5);
		// A Type 4 tag without NDEF falls to type 4 with every size zero.
		assertEquals("4:0:0:0", told());
		// an NfcV tag that does not tell its memory
		t = new TagDevice(TagDevice.NFC_V, new byte[8]);
		t.systemInfo = false;
		hold(t, TECH);
		// Without system info the NfcV tag's memory is unknown, so it is told as type 4 too.
		assertEquals("4:0:0:0", told());
	}

	@Test
	public void classicBlocksNeedAWorkingKey() {
		// Block 7 ends sector 1 (blocks 4 to 7) and block 11 ends sector 2; their first six bytes
		// hold key A.
		TagDevice t = new TagDevice(TagDevice.CLASSIC_1K, new byte[4]);
		// sector 1 opens with the user's key A, sector 2 with a key the app does not know
		System.arraycopy("secret".getBytes(), 0, t.memory[7], 0, 6);
		Arrays.fill(t.memory[11], 0, 6, (byte) 0x5A);
		hold(t, TECH);
		// No block access is possible before startBlockOperate connects.
		assertNull(nfc.readBlock(1));
		assertTrue(nfc.startBlockOperate());
		assertTrue(nfc.writeBlock(1, "0102"));
		// Written hex is padded with zero bytes to the 16-byte block, so "0102" reads back as 32
		// hex digits.
		assertEquals("0102" + "0".repeat(28), nfc.readBlock(1));
		// Block 4 lies in sector 1, which the empty key does not open.
		assertNull(nfc.readBlock(4));
		nfc.mStrKey = "secret";
		assertTrue(nfc.writeBlock(5, "FF"));
		// "FF" lands as the signed byte -1.
		assertEquals(-1, t.memory[5][0]);
		// a sector no key opens; the sector opened before must open again
		assertNull(nfc.readBlock(8));
		assertFalse(nfc.writeBlock(9, "01"));
		assertEquals("FF" + "0".repeat(30), nfc.readBlock(5));
		// 64 and -1 lie outside blocks 0 to 63.
		assertNull(nfc.readBlock(64));
		assertFalse(nfc.writeBlock(-1, "01"));
		assertTrue(nfc.stopBlockOperate());
		// After stopBlockOperate the connection is closed and reads fail again.
		assertNull(nfc.readBlock(1));
		// a new connection opens the sector again
		assertTrue(nfc.startBlockOperate());
		assertEquals("FF" + "0".repeat(30), nfc.readBlock(5));
	}

	@Test
	public void ultralightPagesFromFourOn() {
		TagDevice t = hold(TagDevice.ULTRALIGHT, TECH, 4, 1, 2, 3, 4, 5, 6);
		assertTrue(nfc.startBlockOperate());
		t.memory[6][0] = 6;
		// A read returns one 4-byte page as 8 hex digits.
		assertEquals("00000000", nfc.readBlock(4));
		assertEquals("06000000", nfc.readBlock(6));
		// Pages below 4 are refused for writing.
		assertFalse(nfc.writeBlock(3, "01"));
		assertTrue(nfc.writeBlock(5, "0A0B"));
		assertEquals("0A0B0000", nfc.readBlock(5));
		// Page 16 is past the 16 pages told above.
		assertNull(nfc.readBlock(16));
	}

	@Test
	public void nfcVBlocks() {
		TagDevice t = hold(TagDevice.NFC_V, TECH, 1, 2, 3, 4, 5, 6, 7, 0xE0);
		assertTrue(nfc.startBlockOperate());
		assertTrue(nfc.writeBlock(27, "C1"));
		// 0xC1 is stored as the signed byte -63.
		assertEquals(-63, t.memory[27][0]);
		assertEquals("C1000000", nfc.readBlock(27));
		// Block 28 is past the last of 28 blocks, 0 to 27.
		assertNull(nfc.readBlock(28));
		assertFalse(nfc.writeBlock(28, "01"));
	}

	/**
	 * The record is an inner-class instance bound to this test's utility.
	 */
	AMNdefRecord rec(EonNdefRecordType type, String domain, String mime, String payload) {
		return nfc.new AMNdefRecord(type, domain, mime, payload);
	}

	@Test
	public void ndefRecordsWrittenAndRead() {
		TagDevice t = new TagDevice(TagDevice.TYPE_4, new byte[7]);
		t.ndef = true;
		hold(t, TECH);
		String[] want = { "URLMESSAGE   http://www.example.com/a", "MIMEMESSAGE  text/plain hi", "APPMESSAGE   de.sf.sf",
				"TEXTMESSAGE   hello", "EXTERNALMESSAGE example.com kind x", "POSTERMESSAGE   p" };
		for (String w : want) {
			String[] f = w.split(" ", -1);
			assertTrue(nfc.addRecord(rec(EonNdefRecordType.valueOf(f[0]), f[1], f[2], f[3])));
		}
		// All added records go into one message on the tag.
		assertTrue(nfc.writeRecords());
		assertEquals("http://www.example.com/a", t.message.getRecords()[0].toUri().toString());
		// The text record equals one made with the default locale's language.
		assertEquals(NdefRecord.createTextRecord(null, "hello"), t.message.getRecords()[3]);
		// Holding the tag again makes the utility read its message back into records with the same
		// four fields.
		hold(t, TECH);
		assertEquals(6, nfc.getNDefRecordCount());
		for (int i = 0; i < 6; i++) {
			AMNdefRecord r = nfc.getNDefRecord(i);
			assertEquals(want[i], r.eType + " " + r.strDomain + " " + r.strType + " " + r.strPayload);
		}
		// An index past the last record gives null.
		assertNull(nfc.getNDefRecord(6));

		// text records made by other writers, in UTF-8 and in UTF-16, read as their text
		byte[] utf16 = "Hi".getBytes(StandardCharsets.UTF_16);
		// Status byte 0x82 sets the UTF-16 bit and a language length of 2 for "en"; Java's UTF-16
		// encoding puts a byte order mark before the text.
		byte[] payload = Arrays.copyOf(new byte[] { (byte) 0x82, 'e', 'n' }, 3 + utf16.length);
		System.arraycopy(utf16, 0, payload, 3, utf16.length);
		t.message = new NdefMessage(NdefRecord.createTextRecord("de", "Grüße vom Tag"),
				new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, null, payload));
		hold(t, TECH);
		// The language prefix is skipped and each text is decoded in its own encoding.
		assertEquals("Grüße vom Tag", nfc.getNDefRecord(0).strPayload);
		assertEquals("Hi", nfc.getNDefRecord(1).strPayload);
	}

	@Test
	public void ndefWriteErrorsReadOnlyAndFormat() {
		TagDevice t = new TagDevice(TagDevice.TYPE_4, new byte[7]);
		t.ndef = true;
		hold(t, TECH);
		// A MIME type with a non-ASCII character is refused with its own error code.
		assertFalse(nfc.addRecord(rec(EonNdefRecordType.MIMEMESSAGE, "", "\u6587/x", "a")));
		assertEquals(NfcError.NfcMIMETypeInvalid.ordinal(), nfc.getLastErrorCode());
		assertFalse(nfc.addRecord(rec(EonNdefRecordType.EXTERNALMESSAGE, "a:b", "t", "a")));
		assertEquals(NfcError.NfcDomainInvalid.ordinal(), nfc.getLastErrorCode());
		// An empty domain is reported as a general exception with a message.
		assertFalse(nfc.addRecord(rec(EonNdefRecordType.EXTERNALMESSAGE, "", "t", "a")));
		assertEquals(NfcError.NfcException.ordinal(), nfc.getLastErrorCode());
		assertEquals("domain is empty", nfc.getLastError());
		// The toast is posted to the main looper and appears only after it runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("domain is empty", ShadowToast.getTextOfLatestToast());
		// With no record added the write fails, yet the last error is reset to None and empty
		// text.
		assertFalse(nfc.writeRecords());
		assertEquals(NfcError.None.ordinal(), nfc.getLastErrorCode());
		assertEquals("", nfc.getLastError());

		assertTrue(nfc.addRecord(rec(EonNdefRecordType.TEXTMESSAGE, "", "", "x")));
		// With read-only set, the tag is locked right after a successful write.
		nfc.setReadOnly(true);
		// written and locked: the next write is refused by the tag
		assertTrue(nfc.writeRecords());
		assertFalse(t.writable);
		// The locked tag refuses the write and keeps its single record.
		assertFalse(nfc.writeRecords());
		assertEquals(1, t.message.getRecords().length);

		// Cleared so the blank tag below stays writable after formatting.
		nfc.setReadOnly(false);
		// a blank tag is formatted with the records
		TagDevice blank = hold(TagDevice.TYPE_4, TECH, 1, 2, 3, 4, 5, 6, 7);
		assertTrue(nfc.addRecord(rec(EonNdefRecordType.TEXTMESSAGE, "", "", "y")));
		assertTrue(nfc.writeRecords());
		// The blank tag is formatted as NDEF with the record and left writable.
		assertTrue(blank.ndef && blank.writable);
		assertEquals(NdefRecord.createTextRecord(null, "y"), blank.message.getRecords()[0]);
	}

	@Test
	public void hexText() {
		// Bytes become uppercase hex pairs; -1 gives "FF".
		assertEquals("0AFF", NFCUtility.ByteToHexString(new byte[] { 10, -1 }));
		// An empty array gives null rather than an empty string.
		assertNull(NFCUtility.ByteToHexString(new byte[0]));
		assertArrayEquals(new byte[] { 10, -1 }, NFCUtility.HexStringToByte("0aFf"));
		// Case is ignored and an odd last digit is dropped: "ABC" reads only "AB", which is -85.
		assertArrayEquals(new byte[] { -85 }, NFCUtility.HexStringToByte("ABC"));
		assertNull(NFCUtility.HexStringToByte(""));
	}
}
