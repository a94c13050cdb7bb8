/*
 * Connects a native-hosted activity to Android NFC. The constructor registers this object for the
 * host activity's pause, resume and new-intent events and turns on foreground dispatch.
 * onNewIntent handles each tag intent in a fixed order: it clears the per-tag state, picks one
 * technology in getTagFromIntent (MIFARE Classic, then Ultralight, then NfcV, then NDEF), reads
 * the ID and NDEF message, and posts a message to native code. Block access is bracketed by
 * startBlockOperate and stopBlockOperate; MIFARE Classic sectors are authenticated on demand, and
 * the last block and its verify flag are cached to skip repeated authentication. Writing NDEF
 * takes two steps: addRecord queues records in mRecordlist, and writeRecords sends them as one
 * message to an Ndef or NdefFormatable handle, with the error state reported through getLastError
 * and getLastErrorCode.
 */
package com.jaltatra.mobile.amp.util;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import com.jaltatra.mobile.amp.JaltatraActivity;
import com.jaltatra.mobile.amp.inf.NDKAppFunction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Utility class for NFC
 */
@SuppressLint("DefaultLocale")
public class NFCUtility implements JaltatraActivity.ActivityStatusListener {

    /**
     * Host activity, supplying the event callbacks. The constructor casts the given Context to it,
     * so any other Context type throws ClassCastException.
     */
    private JaltatraActivity mContext;
    private NfcAdapter mNfcAdapter;
    private PendingIntent mPendingIntent;
    private IntentFilter[] mFilters;
    private String[][] mTechLists;
    private boolean mInitialized = false;
    /**
     * Read only by writeRecords: when true, an NDEF tag is made read-only after writing, or a
     * formattable tag is formatted read-only.
     */
    private boolean mMakeReadOnly = false;
    /**
     * Records queued by addRecord and sent together by writeRecords. initParam clears the list on
     * every new tag and on pause, and Release sets it to null.
     */
    private ArrayList<NdefRecord> mRecordlist = new ArrayList<NdefRecord>();
    /**
     * Technology handles for the current tag, filled by getTagFromIntent. Any of them is null when
     * the tag lacks that technology.
     */
    public Ndef mNdef;
    public MifareClassic mMfc;
    public MifareUltralight mMulight;
    public boolean mGotTag;
    /**
     * Operation timeout in milliseconds. Each tag discovery overwrites it with the MIFARE handle's
     * own value, so a setTimeout call lasts only for the current tag.
     */
    public int mTimeout = 0;
    public NdefMessage mTagMessage;
    public Parcelable[] mRawMsgs;
    public Tag mTagFromIntent;
    /**
     * Helper built for NfcV tags. It supplies the block size and block count, and reads and writes
     * single blocks.
     */
    private NFCVUtility mNfcVUtility;
    /**
     * Tag capacity in bytes: the block size times the block count for block tags, or the maximum
     * NDEF size for NDEF-only tags.
     */
    private int mSize;
    /**
     * Index of the block last read or written. -1 means no block has been accessed since the tag
     * was found or the connection was stopped.
     */
    private int mLastBlock;
    /**
     * Ultralight read cache: the 16 bytes returned by the last readPages call, which start at page
     * mLastBlock.
     */
    private byte[] mLastData;
    /**
     * True when the MIFARE sector holding mLastBlock was authenticated on the last access, which
     * lets the next access in that sector skip authentication.
     */
    private boolean mLastVerify;
    /**
     * Geometry of the current tag, set by getTagFromIntent. mMaxBlockCount bounds the index
     * accepted by readBlock and writeBlock.
     */
    private int mMaxSectorCount;
    private int mMaxBlockCount;
    private int mBlockSize;
    /**
     * Set by startBlockOperate and stopBlockOperate.
     */
    private boolean mIsConnected;

    /**
     * Tag kind chosen by getTagFromIntent. Its ordinal is posted as lParam after every tag intent,
     * so reordering the constants changes what native code receives.
     */
    public enum EonTagType {

        /**
         * Tag type -- Mifare classic
         */
        MifareClassic,
        /**
         * Tag type -- Mifare Ultralight
         */
        MifareUltralight,
        /**
         * Tag type -- Nfc V
         */
        NfcV,
        /**
         * Tag type -- NDEFOnly
         */
        NDEFOnly,
        /**
         * The tag with Unknow type
         */
        Unknown
    }

    // NfcV 保存标签对象
    public NfcV mNfcV;

    /**
     * The type of NDEF record
     */
    public enum EonNdefRecordType {
        /**
         * TNF_WELL_KNOWN&RTD_URI NPA record.
         */
        URLMESSAGE,
        /**
         * TNF_MIME_MEDIA record.
         */
        MIMEMESSAGE,
        /**
         * TNF_EXTERNAL_TYPE record.
         */
        APPMESSAGE,
        /**
         * TNF_WELL_KNOWN&RTD_TEXT NPA record.
         */
        TEXTMESSAGE,
        /**
         * TNF_WELL_KNOWN&RTD_SMART_POSTER NPA record.
         */
        POSTERMESSAGE,
        /**
         * TNF_WELL_KNOWN&RTD_ALTERNATIVE_CARRIER NPA record.
         */
        ACMESSAGE,
        /**
         * TNF_WELL_KNOWN&RTD_HANDOVER_CARRIER NPA record.
         */
        HCMESSAGE,
        /**
         * TNF_WELL_KNOWN&RTD_HANDOVER_REQUEST NPA record.
         */
        HRMESSAGE,
        /**
         * TNF_WELL_KNOWN&RTD_HANDOVER_SELECT NPA record.
         */
        HSMESSAGE,
        /**
         * TNF_EXTERNAL_TYPE record.
         */
        EXTERNALMESSAGE,
        /**
         * Unkonwn NPA record type.
         */
        UNKNOWNMESSAGE
    }

    /**
     * Mifare card default key 2
     */
    byte[] KEY_DEFAULT2 = { (byte) 0xB0, (byte) 0xB1, (byte) 0xB2, (byte) 0xB3, (byte) 0xB4, (byte) 0xB5 };

    /**
     * Mifare card default key 1
     */
    byte[] KEY_DEFAULT = { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };

    /**
     * Key text that authKeyA and authKeyB try first. Its raw UTF-8 bytes are used, not
     * hex-decoded, so "AB" supplies the bytes 0x41 and 0x42.
     */
    public String mStrKey;
    /**
     * Hex form of the tag ID taken from the last tag intent; null when the intent carried no ID.
     */
    public String mStrID;


    /**
     * Type bytes of an Android application record. getNDefRecord compares external-type records
     * against them to report APPMESSAGE.
     */
    public static final byte[] RTD_ANDROID_APP = "android.com:pkg".getBytes();
    /**
     * Target thread and root-view hash that postMessage passes to native code. Both stay 0 until
     * the setters are called.
     */
    private long nThreadId = 0;
    private int nRootViewId = 0;
    /**
     * Kind of the current tag. It stays Unknown when no supported technology is found or when the
     * NfcV helper fails to build.
     */
    private EonTagType eTagType = EonTagType.Unknown;

    /**
     * Constructor
     * @param context
     */
    public NFCUtility(Context context) {
        // Field initializers have already created mRecordlist, which initParam clears along with
        // every tag handle.
        initParam();
        mContext = (JaltatraActivity)context;
        // Returns null on devices without NFC hardware.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(mContext);
        mTimeout = 0;
        if (mNfcAdapter != null)
        {
            // The listener and dispatch are set up only when the device has an NFC adapter.
            // Without one, mInitialized stays false and every tag operation returns its failure
            // value.
            mContext.addStatusListener(this);
            // The pending intent reopens this same activity class as single-top. When the activity
            // is on top, tags therefore arrive through onNewIntent and do not create a new
            // instance.
            Intent intent = new Intent(mContext, mContext.getClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            mPendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
            // All three discovery actions are filtered, so NDEF, technology-matched and plain tags
            // all reach onNewIntent.
            IntentFilter ndefNDEF = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
            IntentFilter ndefTech = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
            IntentFilter ndefTag = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
            mFilters = new IntentFilter[] { ndefNDEF, ndefTech,ndefTag};

            mTechLists = new String[][] { new String[] { MifareClassic.class.getName(), NfcA.class.getName(),NfcB.class.getName() ,NfcF.class.getName(),NfcV.class.getName() ,Ndef.class.getName(),NdefFormatable.class.getName(),MifareUltralight.class.getName()} };
            enableForegroundDispatch(true);
            mInitialized = true;
        }
    }
    /**
     * Both NfcAdapter dispatch calls must run on the main thread. A caller on another thread has
     * the action posted to the main looper, and the call returns before the action runs.
     */
    private void enableForegroundDispatch(final boolean enable){
        if(mNfcAdapter !=null){
            Runnable action =new Runnable() {
                @Override
                public void run() {
                    if(enable)
                        mNfcAdapter.enableForegroundDispatch(mContext, mPendingIntent, mFilters, mTechLists);
                    else
                        mNfcAdapter.disableForegroundDispatch(mContext);
                }
            };
            // On the main thread the action runs at once, so the dispatch state has changed before
            // the method returns.
            if(Thread.currentThread().equals(Looper.getMainLooper().getThread()))
                action.run();
            else
                new Handler(Looper.getMainLooper()).post(action);
            
        }
        
    }

    /**
     * Convert byte[] data to string
     * @param arrayOfByte byte[] type
     * @return string type
     */
    public static String ByteToHexString(byte[] arrayOfByte)
    {
        // Each byte becomes two uppercase hex digits, so {0x0A, (byte)0xFF} gives "0AFF". A null
        // or empty array returns null, not "".
        String strRet = "";
        if (arrayOfByte == null || arrayOfByte.length <= 0) {
            return null;
        }
        for (int i = 0; i < arrayOfByte.length; i++) {
            strRet += String.format("%02X", arrayOfByte[i]);
        }
        return strRet;
    }

    /**
     * Convert string to byte[] data
     * @param strData input string
     * @return byte[] data
     */
    @SuppressLint("DefaultLocale")
    public static byte[] HexStringToByte(String strData)
    {
        // An empty string returns null. Two characters make one byte, so "a5" gives high 10 and
        // low 5, which is 0xA5.
        if (strData.isEmpty())
            return null;
        strData = strData.toLowerCase(); 
        // Odd lengths drop the last character: "ABC" gives a one-byte array holding 0xAB.
        byte[] b = new byte[strData.length() / 2];

        for (int i = 0, j = 0; i <= b.length && j+1 < strData.length(); j+=2,i++)
        {
            int high = (byte) (Character.digit(strData.charAt(j), 16) & 0xff);
            int low = (byte) (Character.digit(strData.charAt(j+1), 16) & 0xff);
            b[i] = (byte) (high << 4 | low);
        }

        return b;
    }
    /**
     * Set the thread id, used to excute code in calling thread by postmessage in other thread(NFC intent)
     * @param nThread Thread id 
     */
    public void setThreadId(long nThread){
        // Used by postMessage to address the native message, so it must be set before the first
        // tag arrives.
        this.nThreadId = nThread;
    }
    /**
     * Set Root View's hashcode, used to identify which root view the message send to
     * @param nView Root view's hashcode
     */
    public void setRootView(int nView){
        this.nRootViewId = nView;
    }
    /**
     * Set "make Ndef tag read only"
     * @param bReadOnly Ture-make the tag read only, else not read only
     */
    public void setReadOnly(boolean bReadOnly){
        mMakeReadOnly =bReadOnly;
    }
    /**
     * Post message queue to app(Activity)
     * @param iMessage Message ID
     * @param wParam	Additional data type 1
     * @param lParam	Additional data type 2
     */
    public void postMessage(int iMessage,int wParam,int lParam){
        // Passes the stored thread id and root-view hash with the message id and two parameters.
        // The last two native arguments are always 0.
        NDKAppFunction.JavaPostThreadMessage(nThreadId, nRootViewId, iMessage, wParam, lParam, 0, 0);
    }
    /**
     * Release NFCAdapter and related resouces
     */
    public void Release()
    {
        // Turns off dispatch and stops pause, resume and intent callbacks. After this call the
        // object no longer reacts to tags.
        if (null != mNfcAdapter && null != mContext) {
            enableForegroundDispatch(false);
        }
        if (null != mContext){
            mContext.removeStatusListener(this);
        }
        mRecordlist = null;
    }

    /**
     * Judge whether the NFC is enabled or not
     * @return True-enabled, or false.
     */
    public boolean IsNFCEnable()
    {
        // Reads the adapter's current on/off state, which the user can change at any time. It is
        // false when there is no adapter or setup did not finish.
        if (null != mNfcAdapter && mInitialized)
            return mNfcAdapter.isEnabled();
        else
            return false;
    }
    

    /**
     * Judge whether the NFC tag has been connected or not 
     * @return True-connected else false
     */
    protected boolean IsConnected()
    {
        // True when any technology handle obtained for the current tag reports a connection. It is
        // always false before a tag arrives or after initParam.
        boolean bRet = false;
        if(null != mTagFromIntent)
        {
            if(null != mNdef)
                bRet = mNdef.isConnected();
            if(null != mMfc)
                bRet |= mMfc.isConnected();
            if(null != mNdefFormat)
                bRet |= mNdefFormat.isConnected();
            if (null != mNfcV) {
                bRet |= mNfcV.isConnected();
            }
            if (null != mMulight) {
                bRet |= mMulight.isConnected();
            }
        }
        return bRet;
    }
    /**
     * Get NFC Tag ID
     * @return String hex string of byte array
     */
    public String GetTagID() {
        // Returns the ID set by ReadCardInformation. initParam does not clear it, so it still
        // holds the previous tag's ID until the next tag intent is read.
        if(null != mStrID)
            return mStrID;
        else
            return null;
    }

    /**
     * Operations on activity's onPause event
     */
    @Override
    public void onPause()
    {
        // Dispatch is turned off before the activity pauses, and the tag state is cleared with it,
        // so handles from before the pause are never used after resume.
        if (null != mContext && null != mNfcAdapter && IsNFCEnable()) {
            enableForegroundDispatch(false);
            initParam();
        }
    }
    /**
     *  Operations on activity's onResume event
     */
    @Override
    public void onResume()
    {
        // The mInitialized check keeps onResume from enabling dispatch when the constructor found no
        // adapter.
        if (mInitialized && null != mContext && null != mNfcAdapter && IsNFCEnable()) {
            try {
                enableForegroundDispatch(true);
            } catch (Exception e) {
                e.printStackTrace();	
            }

        }
    }
    /**
     * Operations on activity's onNewIntent event
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        // Only the three NFC discovery actions are handled; any other intent delivered to the
        // activity returns here untouched.
        if(null != intent && mNfcAdapter != null && mInitialized){
            try {
                String strAction = intent.getAction();
                if (!NfcAdapter.ACTION_TAG_DISCOVERED.equals(strAction) && 
                		!NfcAdapter.ACTION_TECH_DISCOVERED.equals(strAction)&&
                        !NfcAdapter.ACTION_NDEF_DISCOVERED.equals(strAction))
                    return;
                // Order matters: the state is cleared first, the technology and geometry are set
                // next, then the ID and NDEF data are read, and only then is native code told. The
                // message carries this object's hash and the tag type ordinal, for example 1 for
                // MifareUltralight.
                initParam();
                getTagFromIntent(intent);
                ReadCardInformation(intent);
                postMessage(66326,this.hashCode(), eTagType.ordinal());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Drops every handle and cache tied to the previous tag. mStrID, mBlockSize, mNfcVUtility,
     * eTagType, mTimeout and mStrKey keep their values.
     */
    protected void initParam(){
        mNdef = null;
        mMfc = null;
        mMulight = null;
        mNfcV = null;
        mNdefFormat = null;
        mGotTag = false;
        mTagMessage = null;
        mRawMsgs = null;
        mTagFromIntent = null;
        mSize = 0;
        mLastBlock = -1;
        mLastData = null;
        mRecordlist.clear();
        mLastVerify = false;
        mMaxSectorCount = 0;
        mMaxBlockCount = 0;
        mIsConnected = false;
    }

    /**
     * The geometry is zeroed first, so a tag with no supported technology reports size 0 and
     * Unknown. Each get call returns null when the tag lacks that technology.
     */
    protected void getTagFromIntent(Intent intent){
        // Get Tag from intent
        mMaxSectorCount = 0;
        mMaxBlockCount = 0;
        mSize = 0;
        mBlockSize = 0;
        eTagType = EonTagType.Unknown;
        if (null != intent)
        {
            mTagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (null != mTagFromIntent) {
                mNfcV = NfcV.get(mTagFromIntent);
                mNdef = Ndef.get(mTagFromIntent);
                mMfc = MifareClassic.get(mTagFromIntent);
                mMulight = MifareUltralight.get(mTagFromIntent);
                mNdefFormat = NdefFormatable.get(mTagFromIntent);
                // The first technology found, in this order, fixes the type, even when the tag
                // also exposes Ndef.
                if (null != mMfc) {
                    mMaxSectorCount = mMfc.getSectorCount();
                    mMaxBlockCount = mMfc.getBlockCount();
                    mSize = mMfc.getSize();
                    // Classic blocks are 16 bytes and getSize is in bytes, so a 1K card has 64
                    // blocks and a size of 1024.
                    mBlockSize = 16;
                    eTagType = EonTagType.MifareClassic;
                    mTimeout = mMfc.getTimeout();
                } else if (null != mMulight) {
                	// Fixed Ultralight layout: 16 pages of 4 bytes, 64 bytes in all. The page
                	// number is used as the block index.
                	mSize = 64;
                    mBlockSize = 4;
                    mMaxBlockCount = 16;
                    eTagType = EonTagType.MifareUltralight;
                    mTimeout = mMulight.getTimeout();
                } else if (null != mNfcV) {
                    try {
                        // The size is derived from the tag's reply; for example, 4-byte blocks
                        // times 28 blocks gives 112. If the helper throws, eTagType stays Unknown
                        // while mNfcV stays set.
                        mNfcVUtility = new NFCVUtility(mNfcV);
                        mBlockSize = mNfcVUtility.getBlockSize();
                        mMaxBlockCount = mNfcVUtility.getBlockNumber();
                        mSize = mBlockSize * mMaxBlockCount;
                        eTagType = EonTagType.NfcV;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }else if(null != mNdef){
                    // Only the size is known for NDEF-only tags. Their block count stays 0, so
                    // readBlock and writeBlock reject every index.
                    mSize = mNdef.getMaxSize();
                    eTagType = EonTagType.NDEFOnly;
                }
                // An 80 ms vibration signals any tag that carries an EXTRA_TAG, whatever its type.
                Vibrator vt = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                vt.vibrate(80);
            }
        }
        
        
    }
    /**
     * Get necessary information from Ndef messages or Tag
     * @param intent Intent of receiving card
     */
    public void ReadCardInformation(Intent intent) {
        resetError();
        if (null != intent)
            try {
                // The ID comes from the intent extra, not from the Tag object, and is stored as
                // hex for GetTagID.
                byte[] byteID = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
                mStrID = ByteToHexString(byteID);

                // Only the first NDEF message is kept. When the intent has no NDEF messages,
                // mTagMessage stays null, and getNDefRecordCount and getNDefRecord report nothing.
                mRawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);              
                if (null != mRawMsgs) {
                    mTagMessage = (NdefMessage) mRawMsgs[0];
                    Log.i("JaltatraMobile", new String(mTagMessage.getRecords()[0].getPayload()));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

    }
    /**
     * Operations on activity's onDestory event
     */
    @Override
    public void onDestory()
    {

    }
    /**
     *  Set operations timeout
     * @param timeout
     */
    public void setTimeout(int timeout)
    {
        // Values of zero or less are ignored. The value reaches only the MIFARE handles; NfcV and
        // Ndef handles keep their own timeouts.
        resetError();
        if (timeout > 0) {
            mTimeout = timeout;
            if (mMfc != null) mMfc.setTimeout(mTimeout);
            if (mMulight != null) mMulight.setTimeout(mTimeout);
        }
    }
    /**
     * Get timeout setting value
     * @return  value of timeout
     */
    public int getTimtout() {
        return mTimeout;
    }

    /**
     * Error state for the last operation. Most public operations clear it on entry, so it must be
     * read straight after the call that failed.
     */
    private String mErrorMessage="";
    private NfcError mNfcError=NfcError.None;
    /**
     * Several types of errors while operate on NFC card or tag
     *
     */
    public enum NfcError{
        /**
         * NFC operate exception error
         */
        NfcException,
        /**
         * NFC service disable error
         */
        NfcServiceDisable,
        /**
         * NFC Domain invalid error
         */
        NfcDomainInvalid,
        /**
         * NFC MIME type invalid error
         */
        NfcMIMETypeInvalid,
        /**
         * No error
         */
        None;
    }
    /**
     * Set the message while exception occurs
     * @param strError message content
     */
    public void setError(String strError)
    {
        mErrorMessage = strError;
        mNfcError = NfcError.NfcException;
    }

    /**
     * Get the last error message
     * @return message content
     */

    public String getLastError() {
        // The text is returned only for NfcException errors. Codes set through setErrorCode, such
        // as NfcDomainInvalid, yield "".
        return (NfcError.NfcException == mNfcError ? mErrorMessage : "");
    }

    /**
     * Set the error code
     * @param errorCode
     */
    public void setErrorCode(NfcError errorCode){
        // Clears the message, so getLastError returns "" for any code set here.
        mNfcError = errorCode;
        mErrorMessage="";
    }
    /**
     * Get the error code about last operation
     * @return error code
     */
    public int getLastErrorCode()
    {
        // Returns the enum ordinal: NfcException 0, NfcServiceDisable 1, NfcDomainInvalid 2,
        // NfcMIMETypeInvalid 3, None 4.
        return mNfcError.ordinal();
    }
    /**
     * Reset error mesage and error code
     */
    public void resetError(){
        mNfcError = NfcError.None;
        mErrorMessage ="";
    }
    /**
     * Values come from the last getTagFromIntent and are 0 before any tag arrives.
     */
    public int getSize() {
        resetError();
        return mSize;
    }

    public int getMaxSectorCount() {
        resetError();
        return mMaxSectorCount;
    }

    public int getMaxBlockCount() {
        resetError();
        return mMaxBlockCount;
    }

    public int getBlockSize() {
        resetError();
        return mBlockSize;
    }

    /**
     * MIFARE Classic answers from the library's sector layout: 4 blocks per sector, or 16 in the
     * upper sectors of a 4K card. Every other tag type reports 4.
     */
    public int getBlockCountInSector(int sectorIndex) {
        resetError();
        if (mMfc != null) {
            return mMfc.getBlockCountInSector(sectorIndex);
       } else {
            return 4;
        }

    }
    /**
     * Make connection between Android phone and NFC tag
     * @return  Ture-  Connecting successfully  or False- Connecting failed
     */
    public boolean startBlockOperate(){
        // Connects the handle chosen for block access; NDEF-only or unknown tags return false. An
        // IOException also returns false, without setting the error state.
        resetError();
        boolean bResult = false;
        if(mInitialized){
            try {
                if (mMfc != null) {
                    if (!mMfc.isConnected())
                        mMfc.connect();
                    mIsConnected = mMfc.isConnected();
                    bResult = mIsConnected;
                } else if (mMulight != null) {
                    if (!mMulight.isConnected())
                        mMulight.connect();
                    mIsConnected = mMulight.isConnected();
                    bResult = mIsConnected;
                } else if (null != mNfcV) {
                    if (!mNfcV.isConnected())
                        mNfcV.connect();
                    mIsConnected = mNfcV.isConnected();
                    bResult = mIsConnected;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bResult;
    }
    /**
     * Break the connection between phone and Nfc tag
     * @return  Ture -   Connecting broken successfully  or False - Connecting broken failed
     */
    public boolean stopBlockOperate(){
        // Returns true whenever setup finished, even if close throws. Resetting mLastBlock forces
        // authentication and a fresh Ultralight read on the next access.
        resetError();
        boolean bResult = false;
        if(mInitialized){
            try {
                mIsConnected = false;
                // The next connection authenticates and reads afresh.
                mLastBlock = -1;
                if (null != mMfc) {
                    mMfc.close();
                } else if (null  != mMulight) {
                    mMulight.close();
                }else if (null != mNfcV) {
                    mNfcV.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            bResult = true;
        }
        return bResult;
    }
    /**
     * Read blocks data in Nfc card
     * @param iBlock Number of block 
     * @return String data in block,Hex string
     */
    public String readBlock(int iBlock){
        // No connection is made here: startBlockOperate must have connected the handle, or this
        // returns null.
        String strRet = "";
        // The index must lie in 0 to mMaxBlockCount - 1, for example 0 to 63 on a 1K Classic card.
        if (!mInitialized || iBlock >= mMaxBlockCount || iBlock < 0) {
            return null;
        }
        boolean bRead = false;
        boolean bVerify = false;
        if (mMfc != null) {
            if (!mMfc.isConnected())
                return null;
            // No block has been accessed yet when mLastBlock is negative
            int iLastSec = mLastBlock >= 0 ? mMfc.blockToSector(mLastBlock) : -1;
            int iSector = mMfc.blockToSector(iBlock);
            // On a 1K card, reading block 5 after block 4 (both in sector 1) skips authentication,
            // while reading block 8 (sector 2) authenticates again.
            if (iLastSec != iSector || !mLastVerify) {
                bVerify = authKeyA(iSector);
            } else {
                // Sector is still authenticated from the previous access
                bVerify = true;
            }
            if (bVerify) {
                byte[] data = null;
                try {
                    data = mMfc.readBlock(iBlock);
                    bRead = true;
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The cache moves only on a successful read, so mLastBlock always names a block
                // whose sector was authenticated.
                if (bRead) {
                    if (data != null)
                        strRet = ByteToHexString(data);
                    mLastBlock = iBlock;
                    mLastVerify = bVerify;
                } else {
                    return null;
                }
            } else {
                // The failed sector is not cached, so the next access authenticates again.
                mLastVerify = false;
                return null;
            }
        }
        else if(mMulight!=null) {
        	if (!mMulight.isConnected())
                return null;
        	// readPages returns four pages starting at mLastBlock, reuse them when possible
        	if (mLastBlock >= 0 && iBlock >= mLastBlock && (iBlock - mLastBlock) < mBlockSize && null != mLastData) {
        		// The offset is the page distance times 4 bytes: after readPages(4) caches pages 4
        		// to 7, reading block 6 copies bytes 8 to 11 of the cache.
        		byte[] data = new byte[mBlockSize];
        		Arrays.fill(data, (byte)0);
        		int iPos = Math.abs(mLastBlock - iBlock) * mBlockSize;
        		System.arraycopy(mLastData, iPos, data, 0, Math.min(data.length, mLastData.length - iPos));
        		strRet = ByteToHexString(data);
        	} else {
        		try {
					// One readPages call returns 16 bytes, four pages starting at iBlock. Only the
					// first four bytes belong to the requested page.
					mLastData = mMulight.readPages(iBlock);
					mLastBlock = iBlock;
					byte[] data = new byte[mBlockSize];
	        		Arrays.fill(data, (byte)0);
	        		System.arraycopy(mLastData, 0, data, 0, data.length);
	        		strRet = ByteToHexString(data);
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
        	}
        }
        else if (null != mNfcV && null != mNfcVUtility) {
            // The NfcV helper returns its own hex string, which is passed through unchanged.
            if (!mNfcV.isConnected())
                return null;
            try {
                strRet = mNfcVUtility.readOneBlock(iBlock);
                return strRet;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else
            return null;
        return strRet;
    }
    /**
     * Write data into the blocks in Nfc card
     * @param iBlock Block  Number 
     * @param strData Input data
     * @return  True - Writing successfully or False - Writing failed
     */

    public boolean writeBlock(int iBlock,String strData){
        resetError();
        boolean bResult = false;
        // The same index range as readBlock applies, and the handle must already be connected.
        if (!mInitialized || iBlock >= mMaxBlockCount || iBlock < 0) {
            return false;
        }
        boolean bWrite = false;
        boolean bVerify = false;
        if (mMfc != null) {
            if (!mMfc.isConnected())
                return false;
            // No block has been accessed yet when mLastBlock is negative
            int iLastSec = mLastBlock >= 0 ? mMfc.blockToSector(mLastBlock) : -1;
            int iSector = mMfc.blockToSector(iBlock);

            // Uses the same sector-cache rule as readBlock, so a run of writes in one sector
            // authenticates once.
            if (iLastSec != iSector || !mLastVerify) {
                bVerify = authKeyA(iSector);
            } else {
                // Sector is still authenticated from the previous access
                bVerify = true;
            }
            if (bVerify) {
                // Hex input is fitted to one block: shorter data is zero-padded and longer data is
                // cut. For example, "0102" on a 16-byte block writes 01 02 followed by 14 zero
                // bytes.
                byte[] inputData = HexStringToByte(strData);
                if (null == inputData)
                    return false;
                try {
                    byte[] data;                
                    if (null != inputData && inputData.length == mBlockSize) {
                        data = inputData;
                    }
                    else {
                        data = new byte[mBlockSize];
                        Arrays.fill(data, (byte)0);
                        System.arraycopy(inputData, 0, data, 0, Math.min(data.length, inputData.length));
                    }
                    mMfc.writeBlock(iBlock, data);
                    bWrite = true;
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A successful write updates the sector cache, just as a read does.
                if (bWrite) {
                    mLastBlock = iBlock;
                    mLastVerify = bVerify;
                    bResult = true;
                }
            } else {
                mLastVerify = false;
                return false;
            }
        }
        else if(mMulight!=null){
        	// Pages 0 to 3 are never written here; on Ultralight they hold the serial number, the
        	// lock bytes and the one-time-programmable area.
        	if (!mMulight.isConnected() || iBlock < 4)
                return false;
            byte[] inputData = HexStringToByte(strData);
            if (null == inputData)
                return false;
            try {
                byte[] data;                
                if (null != inputData && inputData.length == mBlockSize) {
                    data = inputData;
                }
                else {
                    data = new byte[mBlockSize];
                    Arrays.fill(data, (byte)0);
                    System.arraycopy(inputData, 0, data, 0, Math.min(data.length, inputData.length));
                }
                // Writes one 4-byte page. Input is fitted to 4 bytes in the same way as for
                // Classic blocks.
                mMulight.writePage(iBlock, data);
                // The cached readPages bytes may now be stale, so they are dropped, and the next
                // read goes to the tag.
                mLastData = null;
                bResult = true;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (null != mNfcV && null != mNfcVUtility) {
            if (!mNfcV.isConnected())
                return false;
            byte[] inputData = HexStringToByte(strData);
            if (null == inputData)
                return false;
            try {
                byte[] data;                
                if (null != inputData && inputData.length == mBlockSize) {
                    data = inputData;
                }
                else {
                    data = new byte[mBlockSize];
                    Arrays.fill(data, (byte)0);
                    System.arraycopy(inputData, 0, data, 0, Math.min(data.length, inputData.length));
                }
                // The block is fitted to the size the NfcV tag reported, then written through the
                // helper.
                mNfcVUtility.writeBlock(iBlock, data);
                bResult = true;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bResult;
    }

    /**
     * Tries key A candidates in a fixed order until one authenticates: the mStrKey bytes if the
     * text is non-empty, then the library's default, MAD and NFC Forum keys, then KEY_DEFAULT and
     * KEY_DEFAULT2.
     */
    public boolean authKeyA(int iSector) {

        boolean bAuthen = false;
        if (null == mMfc || !mInitialized)
            return false;
        // An exception from any attempt skips the remaining keys, and the method returns false.
        try {
            byte[] KEY_USER = { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };
            if (!mStrKey.isEmpty()) {
                byte[] key = mStrKey.getBytes("UTF8");
                // Only the first six bytes are used. A shorter key text fills only its own length,
                // and the remaining bytes keep their initial value.
                int iCnt = Math.min(KEY_USER.length, mStrKey.length());
                for (int i = 0; i < iCnt; i++) {
                    KEY_USER[i] = key[i];
                }
                bAuthen = mMfc.authenticateSectorWithKeyA(iSector, KEY_USER);
            }
            
            if (!bAuthen) {
                bAuthen = mMfc.authenticateSectorWithKeyA(iSector, MifareClassic.KEY_DEFAULT);
            }
            if (!bAuthen) {
                bAuthen = mMfc.authenticateSectorWithKeyA(iSector, MifareClassic.KEY_MIFARE_APPLICATION_DIRECTORY);
            }
            if (!bAuthen) {
                bAuthen = mMfc.authenticateSectorWithKeyA(iSector, MifareClassic.KEY_NFC_FORUM);
            }

            if (!bAuthen) {
                bAuthen = mMfc.authenticateSectorWithKeyA(iSector, KEY_DEFAULT);
            }
            if (!bAuthen) {
                bAuthen = mMfc.authenticateSectorWithKeyA(iSector, KEY_DEFAULT2);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A failed authentication is only logged; the error state is not set.
        if (!bAuthen) {
            Log.i("JaltatraMobile", "<< NFC verify key failed!");
        }
        return bAuthen;
    }

    /**
     * Tries the same key sequence as authKeyA, in the same order, but authenticates with key B and
     * logs nothing on failure.
     */
    public boolean authKeyB(int iSector) {

        boolean bAuthen = false;
        if (null == mMfc || !mInitialized)
            return false;
        try {
            byte[] KEY_USER = { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };
            if (!mStrKey.isEmpty()) {
                byte[] key = mStrKey.getBytes("UTF8");
                int iCnt = Math.min(KEY_USER.length, mStrKey.length());
                for (int i = 0; i < iCnt; i++) {
                    KEY_USER[i] = key[i];
                }
                bAuthen = mMfc.authenticateSectorWithKeyB(iSector, KEY_USER);
            }

            if (!bAuthen) {
                bAuthen = mMfc.authenticateSectorWithKeyB(iSector, MifareClassic.KEY_DEFAULT);
            }
            if (!bAuthen) {
                bAuthen = mMfc.authenticateSectorWithKeyB(iSector, MifareClassic.KEY_MIFARE_APPLICATION_DIRECTORY);
            }
            if (!bAuthen) {
                bAuthen = mMfc.authenticateSectorWithKeyB(iSector, MifareClassic.KEY_NFC_FORUM);
            }

            if (!bAuthen) {
                bAuthen = mMfc.authenticateSectorWithKeyB(iSector, KEY_DEFAULT);
            }
            if (!bAuthen) {
                bAuthen = mMfc.authenticateSectorWithKeyB(iSector, KEY_DEFAULT2);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bAuthen;
    }

    /**
     * Set in getTagFromIntent for tags that can be formatted to NDEF. writeRecords uses it when
     * the tag has no Ndef handle.
     */
    public NdefFormatable mNdefFormat;

    /**
     * Zero unless the tag has an Ndef handle and its intent carried an NDEF message.
     */
    public int getNDefRecordCount() {
        if (mInitialized && mNdef != null && mTagMessage != null) {
            return mTagMessage.getRecords().length;
        } else {
            return 0;
        }
    }
    /**
     * Generic struct of NFC Ndef record
     *
     */
    public class AMNdefRecord{
        public EonNdefRecordType eType;
        /**
         * For external records, the part before the first ':' of the type on read; on write, the
         * domain passed to createExternal.
         */
        public String strDomain;
        public String strType;
        public String strPayload;

        /**
         * Defaults to an external record with empty domain, type and payload.
         */
        public AMNdefRecord() {
            this.eType = EonNdefRecordType.EXTERNALMESSAGE; //Default type.
            this.strDomain = "";
            this.strType = "";
            this.strPayload = "";
        }

        public AMNdefRecord(EonNdefRecordType eMsgType, String domain, String type, String payload) {
            this.eType = eMsgType;
            this.strDomain = domain;
            this.strType = type;
            this.strPayload = payload;
        }
    }
    /**
     * Get the content of Ndef record 
     * @param iIndex Index of record 
     * @return the content of Ndef record or Null
     */
    public AMNdefRecord getNDefRecord(int iIndex) {
        // The index must lie in 0 to getNDefRecordCount() - 1; out-of-range indexes, or any
        // exception, return null.
        if (mInitialized && mNdef != null && mTagMessage != null && iIndex < mTagMessage.getRecords().length && iIndex >= 0) {
            try {
                AMNdefRecord record = new AMNdefRecord();
                NdefRecord[] records = mTagMessage.getRecords();
                short iTnf = records[iIndex].getTnf();
                byte[] type = records[iIndex].getType();
                // The raw payload is decoded with the platform default charset. The URI and text
                // branches below replace it with a decoded form.
                String strPayload = new String(records[iIndex].getPayload());
                record.strPayload = strPayload;
                if (iTnf == NdefRecord.TNF_MIME_MEDIA) {
                    record.eType = EonNdefRecordType.MIMEMESSAGE;
                    record.strType = new String(type);
                } else if (iTnf == NdefRecord.TNF_EXTERNAL_TYPE) {
                    // Application records keep their payload, the package name, as strPayload.
                    if (Arrays.equals(type, RTD_ANDROID_APP)) {
                        record.eType = EonNdefRecordType.APPMESSAGE;
                    } else {
                        record.eType = EonNdefRecordType.EXTERNALMESSAGE;
                        String strType = new String(type);
                        // The type "example.com:mytype" gives domain "example.com" and type
                        // "mytype"; a type with no colon or a leading colon becomes the whole
                        // type, with an empty domain.
                        int index = strType.indexOf(':');
                        if (index > 0) {
                            record.strDomain = strType.substring(0, index);
                            record.strType = strType.substring(index + 1);
                        }
                        else {
                            record.strType = strType;
                        }
                    }
                } else if (iTnf == NdefRecord.TNF_WELL_KNOWN) {
                    if (Arrays.equals(type, NdefRecord.RTD_URI)) {
                        record.eType = EonNdefRecordType.URLMESSAGE;
                        // toUri expands the URI record's one-byte prefix code, so strPayload holds
                        // the full URI text.
                        record.strPayload = records[iIndex].toUri().toString();
                    } else if (Arrays.equals(type, NdefRecord.RTD_HANDOVER_CARRIER)) {
                        record.eType = EonNdefRecordType.HCMESSAGE;
                    } else if (Arrays.equals(type, NdefRecord.RTD_HANDOVER_REQUEST)) {
                        record.eType = EonNdefRecordType.HRMESSAGE;
                    } else if (Arrays.equals(type, NdefRecord.RTD_HANDOVER_SELECT)) {
                        record.eType = EonNdefRecordType.HSMESSAGE;
                    } else if (Arrays.equals(type, NdefRecord.RTD_SMART_POSTER)) {
                        record.eType = EonNdefRecordType.POSTERMESSAGE;
                    } else if (Arrays.equals(type, NdefRecord.RTD_ALTERNATIVE_CARRIER)) {
                        record.eType = EonNdefRecordType.ACMESSAGE;
                    } else if (Arrays.equals(type, NdefRecord.RTD_TEXT)) {
                        // A text record starts with a status byte (bit 7 set: UTF-16, bits 0-5: the
                        // length of the language code that follows). The text comes after both.
                        byte[] payload = records[iIndex].getPayload();
                        // A status byte of 0x02 followed by "en" gives iStart 3, so the text
                        // starts at the fourth byte.
                        int iStart = 1 + (payload[0] & 0x3F);
                        record.eType = EonNdefRecordType.TEXTMESSAGE;
                        record.strPayload = new String(payload, iStart, payload.length - iStart, (payload[0] & 0x80) == 0 ? "UTF8" : "UTF-16");
                    } else {
                        // Every other well-known type is reported as text with its raw payload.
                        record.eType = EonNdefRecordType.TEXTMESSAGE;
                    }
                } else {
                    // Any other TNF, such as absolute URI or empty, is reported as unknown with
                    // its raw payload.
                    record.eType = EonNdefRecordType.UNKNOWNMESSAGE;
                }

                return record;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Check the legitimacy of domain name
     * @param domain Domain name which users input. 
     * @return  True-valid  or False-invalid
     */
    private boolean checkDomain(String domain)
    {
        // Rejects any domain that contains ':'. Such a domain would split wrongly when
        // getNDefRecord divides the type at the first colon. An empty domain passes.
        boolean bResult = true;
        int length = domain.length();
        for (int i = 0; i < length; i++)
        {
            if (domain.charAt(i) == ':') {
                bResult = false;
                break;
            }
        }
        return bResult;
    }
    
    /**
     * True for characters in the CJK, half- and full-width, and general punctuation Unicode
     * blocks. Other non-ASCII letters, such as 'é', return false.
     */
    private static boolean isMultiBytesChar(char c) {
    	Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
        if (ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
        		|| ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
        		|| ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
        		|| ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
        		|| ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
        		|| ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
        		|| ub == Character.UnicodeBlock.GENERAL_PUNCTUATION) {
        	return true;
        }
        return false;
    }
    
    /**
     * Check the legitimacy of MIMEType
     * @param strMIMEType  Type  
     * @return True-valid  or False-invalid
     */
    private boolean checkMIMEType(String strMIMEType)
    {
        // An empty MIME type fails, and so does any type containing a character from the blocks in
        // isMultiBytesChar; "text/plain" passes.
        boolean bResult = false;
        int length = strMIMEType.length();
        if(0 == length)
            return bResult;
        bResult = true;
        for (int i = 0; i < length; i++)
        {
            if (!isMultiBytesChar(strMIMEType.charAt(i)))
                continue;
            else {
                bResult = false;
                break;
            }
        }
        return bResult;
    }
    /**
     *  Add a Ndef record in the list of Ndef records which are waiting for writing to the tags. 
     * @param  record Record which is waiting for writing to the tags
     * @return True - Successfully added or false - failed to add
     */
    @SuppressLint("NewApi")
    public boolean addRecord(AMNdefRecord record) {
        // Returns false without an adapter, for a null record, for an invalid domain or MIME type
        // (with the error code set), or on any exception (with the message set and shown as a
        // toast).
        boolean bResult = true;
        if(null != record && mInitialized){
            try {
                NdefRecord rec = null;
                // The payload is encoded as UTF-8 for the raw-record types. URI, application and text
                // records take the string directly.
                byte[] data = record.strPayload.getBytes("UTF8");
                switch (record.eType) {
                case URLMESSAGE:
                    // createUri compresses a known scheme prefix into the record's prefix byte,
                    // which toUri expands back on read.
                    rec = NdefRecord.createUri(record.strPayload);
                    break;
                case MIMEMESSAGE:
                    if(checkMIMEType(record.strType))
                        rec = NdefRecord.createMime(record.strType, data);
                    else{
                        rec=null;
                        setErrorCode(NfcError.NfcMIMETypeInvalid);
                    }
                    break;
                case APPMESSAGE:
                    // The payload is taken as a package name.
                    rec = NdefRecord.createApplicationRecord(record.strPayload);
                    break;
                case TEXTMESSAGE:
                    // A text record in the device's language: status byte, language code, UTF-8 text.
                    rec = NdefRecord.createTextRecord(null, record.strPayload);
                    break;
                case POSTERMESSAGE:
                    // The remaining well-known types are built raw from the UTF-8 payload, with no
                    // record id.
                    rec = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_SMART_POSTER, null, data);
                    break;
                case ACMESSAGE:
                    rec = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_ALTERNATIVE_CARRIER, null, data);
                    break;
                case HCMESSAGE:
                    rec = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_HANDOVER_CARRIER, null, data);
                    break;
                case HRMESSAGE:
                    rec = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_HANDOVER_REQUEST, null, data);
                    break;
                case HSMESSAGE:
                    rec = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_HANDOVER_SELECT, null, data);
                    break;
                case EXTERNALMESSAGE:
                    // The record type is stored as domain:type, which getNDefRecord splits again
                    // on read.
                    if(checkDomain(record.strDomain))
                        rec =  NdefRecord.createExternal(record.strDomain,record.strType , data);
                    else{
                        rec = null;
                        setErrorCode(NfcError.NfcDomainInvalid);
                    }
                    break;
                default:
                    // Every other enum constant has its own case, so only UNKNOWNMESSAGE reaches
                    // here, and it is written as a text record.
                    rec = NdefRecord.createTextRecord(null, record.strPayload);
                    break;
                }
                
                // Only a successfully built record is queued; a rejected one leaves the queue
                // unchanged.
                if (rec != null)
                    mRecordlist.add(rec);
                else
                    bResult = false;
            }catch (Exception e) {
                // The message is stored before the toast is posted to the main looper, because a
                // Toast needs a looper thread and addRecord may be called from any thread.
                try {
                    setError(e.getMessage());
                    Handler MainHandle =new Handler(Looper.getMainLooper());
                    if(null !=MainHandle){
                        MainHandle.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext, mErrorMessage, Toast.LENGTH_LONG).show(); }});
                    }
                } catch (Exception xe) {
                    xe.printStackTrace();
                }
                e.printStackTrace();
                bResult = false;
            }
        }
        else
            bResult = false;
        return bResult;
    }

    /**
     * Start the writing task, writes Ndef records which are in the array list to the tag.
     * @return Ture - Successfully write tag data or False - failed to write tag data
     */
    public boolean writeRecords(){
        resetError();
        boolean bResult = false;
        // The size check matters because an NdefMessage must hold at least one record. An empty
        // queue returns false.
        if(mInitialized && mRecordlist.size()>0)
        {   
            // The queue is copied in insertion order and is not cleared afterwards, so a second
            // call writes the same records again unless a new tag or a pause clears them.
            int iSize = mRecordlist.size();
            NdefRecord[] records = new NdefRecord[iSize];
            for(int i=0;i< iSize;i ++)
                records[i] = mRecordlist.get(i);
            NdefMessage message = new  NdefMessage(records);            
            try {
                // An existing NDEF tag is written in place. A formattable tag is instead formatted
                // with the message as its first content.
                if(null != mNdef) {
                    if(!mNdef.isConnected())
                        mNdef.connect(); 
                    mNdef.writeNdefMessage(message);
                    // makeReadOnly locks the tag permanently, so it runs only after the write has
                    // succeeded.
                    if (mMakeReadOnly) {
                        mNdef.makeReadOnly();
                    }
                }
                else if(null != mNdefFormat)
                {                   
                    if(!mNdefFormat.isConnected())
                        mNdefFormat.connect();
                    if (mMakeReadOnly) {
                        mNdefFormat.formatReadOnly(message);
                    }else{
                        mNdefFormat.format(message);
                    }
                }
                else
                    return false;
                bResult = true;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (FormatException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The connection is closed whether the write worked or not.
                try {
                    if (null != mNdef)
                        mNdef.close();
                    else if (null != mNdefFormat)
                        mNdefFormat.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        else
            bResult = false;
        return bResult;
    }
}
