/*
 * Drives a card through the command channel held in m_api_msg: each method builds a command as an
 * int array, sends it with mstarc_sle97_apdu, and reads the last two reply bytes as the status
 * word. A reply of 0x61xx is followed by GET RESPONSE (00 C0 00 00 xx), and 0x6Cxx by a resend
 * with the length byte set to xx. auth calls initialize_update, which stores a random host
 * challenge and the card's sequence counter, challenge and cryptogram in fields. The session-key,
 * cryptogram and MAC helpers derive their values from those fields with triple-DES, and put_key
 * reuses the same counter to wrap new keys. onCreate must run first because it creates the handler
 * and m_api_msg, and init_sle97 runs once the service connects.
 */
package lanralio;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class lanralio_nfc {
	
	/**
	 * When true, the key derivations, initialize_update, auth, list_card, read_seid,
	 * write_cap_in_apdu and put_key log each byte of their data. select, select_app, write_seid,
	 * run_apdu and the final put_key reply log their responses regardless of this flag.
	 */
	boolean debug = false;
	
	long mdev;
	String tag = "yhy";
	/**
	 * The one message code the handler acts on; onServiceConnected posts it after the service
	 * connects.
	 */
	private final int MSG_XX = 2;	
	public Handler mhandler;		
	long inc = 0;
	int para  = 0;

	int [] test_buff = {0x00,0xa4,0x04,0x00,0x00};
	int [] test_buff1 = {0x00,0xa4,0x04,0x00,0x75};
	int[] get_seid = {0x80, 0x0c, 0xa0, 0x44, 0x00};
	int[] buff_getresponse = {0x00, 0xc0, 0x00, 0x00, 0x75};
	int[] buff_install_update = {0x80, 0x50, 0x00, 0x08, 0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * Refilled with eight values from 0 to 255 on each initialize_update. The same values are sent
	 * to the card and mixed into get_host_cryptogram, so no new challenge may be generated between
	 * those two steps.
	 */
	int[] host_challenge = new int[8];
	int cap_file_lines = 0;
	Random mrandom = new SecureRandom();
	
	private lanralio_msg m_api_msg;

	/**
	 * Must run before any card method, because every command goes through the m_api_msg created
	 * here.
	 */
	public void onCreate(final Context context) {			
		int [] buff = {0x00,0x84,0x00,0x00,8};
		int [] buff1 = {0x00,0xc0,0x00,0x00,16};
		int [] response = new int[0];
		
		// The no-argument Handler binds to the calling thread's Looper, so onCreate must run on a
		// thread that has one, such as the main thread.
		mhandler = new Handler() {
        	@Override
        	public void handleMessage(Message msg) {
        		// For MSG_XX the handler only logs; the message it obtains afterwards is never
        		// sent, so the single delayed post queues nothing further.
        		switch (msg.what) {
        		case MSG_XX:
        			{
        		Log.i(tag,"handleMessage:MSG_XX");
            	Message mssg = mhandler.obtainMessage();          	
            	mssg.what = MSG_XX;         
        			break;
        			}      	
                default:
                    break;
                }
        	}
        };
        // Overrides the connect callback so that card setup starts only once the service is
        // connected.
        m_api_msg = new lanralio_msg(context) {
        	@Override
        	public void onServiceConnected() {
        		super.onServiceConnected();
        		Log.i(tag,"service connected");
        		
        		Message msg = mhandler.obtainMessage();
        		msg.what = MSG_XX;
        		// The 2000 ms post is independent of init_sle97, which runs at once on this
        		// thread.
        		mhandler.sendMessageDelayed(msg, 2000); 
        		// init_sle97 calls mstarc_sle97_init and then mstarc_sle97_reset, in that order.
        		init_sle97();		
        	}
        };
	}
	
	protected void onResume() {
        m_api_msg.mstarc_sle97_close();
   }
	
	public void init_sle97() {
		m_api_msg.mstarc_sle97_init();
		m_api_msg.mstarc_sle97_reset();
	}
	
	/**
	 * Runs the whole sequence: select the default application, count the script file's lines (the
	 * count is only logged), authenticate, find an application with list_card, select it,
	 * authenticate again and install a key set. It returns early only when list_card returns null.
	 */
	public void test_func1() {
    	String cap_file = "/sdcard/szt_cap.apdu";  
    	int ret = select();
    	cap_file_lines = caculate_cap_file_line(cap_file);
    	Log.i(tag, "cap file lines = " + cap_file_lines);
    	ret = auth(0);
    	int[] app = list_card();
    	if (app != null) {
    		for (int i = 0; i < app.length; i ++) {
    			Log.i(tag, "app[" + i + "] = " + Integer.toHexString(app[i]));
    		}
    	} else {
    		return;
    	}
    	select_app(app);
    	auth(0);    	
    	byte[] enc_key = {0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
    	// Because is_create is true, the ver_old argument 0x11 is ignored and P1 stays 0x00. The
    	// same 16-byte array is passed for all three keys.
    	put_key(true, 1, 0x11, enc_key, enc_key, enc_key); 
    }
	
	/**
	 * Sends one fixed command through run_apdu, which logs the reply and follows a 0x61 status
	 * with GET RESPONSE.
	 */
	public void run_command() {
		Log.i(tag, "run_command");
		int[] command = {0x80, 0xe6, 0x0c, 0x00, 0x36, 0x07, 0xa0, 0x00, 0x00, 0x00, 0x03, 0x53, 0x50, 0x08,
				0xa0, 0x00, 0x00, 0x00, 0x03, 0x53, 0x50, 0x41, 0x10, 0xa0, 0x00, 0x00, 0x05, 0x98, 0x00, 0,
				0x20, 0x00, 0x00, 0x00, 0x01, 0x00, 0, 0, 0, 0x03, 0xa0, 0x80,0,0x0e,0xc9, 0x0a, 0x81,0x02,0x02,0x15,0x82,0x01,0xf8,0x83,0x01,0xf8,0xef,0,0};
		run_apdu(command);
	}
	
	/**
	 * SELECT by name with an empty data field and Le 0. Returns 0 on 0x9000. On 0x6Cxx it resends
	 * once and returns 0 only if the second reply is 0x9000. Returns -1 on a null reply, a reply
	 * shorter than two bytes, or any other status.
	 */
	public int select() {
		int ret = -1;
		int[] response = new int[0];
		int[] command_select = {0x00, 0xa4, 0x04, 0, 0};
		Log.i(tag, "APDU SELECT");
		
		response = m_api_msg.mstarc_sle97_apdu(command_select);
		if (response == null) {
			Log.i(tag, "APDU SELECT: ERROR OCCURRED");
			return -1;
		}
		if (response.length >= 2) {
			if (response[response.length - 2] == 0x90 && response[response.length - 1] == 0x00) {
				return 0;
			}
			else if (response[response.length - 2] == 0x6c) {
				//  Le字段错误
				command_select[command_select.length - 1] = response[response.length - 1];
				// The resend carries the length the card asked for; a reply ending 6C 10 makes the
				// command's last byte 0x10.
				response = m_api_msg.mstarc_sle97_apdu(command_select);
			}
			for (int i = 0; i < response.length; i ++) {
				Log.i(tag, "response[" + i + "] = 0x" + Integer.toHexString(response[i]));
			}
			if (response[response.length - 2] == 0x90 && response[response.length - 1] == 0x00) {
				ret = 0;
			}
		}
		return ret;
	}
	/**
	 * app is appended as given after 00 A4 04 00, so its first element must already be the length
	 * byte, as list_card returns it. An app of {0x07 plus 7 bytes} gives a 12-element command.
	 */
	public int select_app(int[] app) {
		int ret = -1;
		int[] response = new int[0];
		int[] command_select = new int[app.length + 4];
		int[] apdu_get_response = {0x00, 0xc0, 0x00, 0x00, 0x00};
		command_select[0] = 0x00;
		command_select[1] = 0xa4;
		command_select[2] = 0x04;
		command_select[3] = 0x00;
		System.arraycopy(app, 0, command_select, 4, app.length);
		
		Log.i(tag, "select_app");
		response = m_api_msg.mstarc_sle97_apdu(command_select);
		// A null reply returns -1 before any status byte is read.
		if (response == null) {
			Log.i(tag, "select_app: ERROR OCCURRED");
			return -1;
		}
		if (response.length >= 2) {
			// A direct 0x9000 falls through to the final check, which sets ret to 0.
			if (response[response.length - 2] == 0x90 && response[response.length - 1] == 0x00) {
				
			}
			else if (response[response.length - 2] == 0x61) {
				Log.i(tag, "need get response");
    			// GET RESPONSE asks for exactly the xx bytes that the 0x61xx status announced. ret
    			// is then 0 only if that second reply ends in 0x9000.
    			apdu_get_response[apdu_get_response.length - 1] = response[response.length - 1];
    			response = m_api_msg.mstarc_sle97_apdu(apdu_get_response);	
			}
			for (int i = 0; i < response.length; i ++) {
				Log.i(tag, "response[" + i + "] = 0x" + Integer.toHexString(response[i]));
			}
			if (response[response.length - 2] == 0x90 && response[response.length - 1] == 0x00) {
				ret = 0;
			}
		}
		return ret;
	}
	
	int seid_buff[] = {0x17, 0x00, 0x30, 0x77, 0x04, 0x01, 0x47, 0x35, 0x04, 0x25};
	/**
	 * Wraps seid as tag 0x44, its length, then its bytes; Lc is seid.length + 2 to cover tag and
	 * length. For a 10-byte seid, Lc is 12 and the command is 17 elements. Returns 0 on 0x9000, 1
	 * on any other status, and -1 for a reply under two bytes.
	 */
	public  int write_seid(int[] seid) {
		int ret = -1;

		int[] apdu_write_seid = new int[seid.length + 7];
		apdu_write_seid[0] = 0x80;
		apdu_write_seid[1] = 0xe2;
		apdu_write_seid[2] = 0x80;
		apdu_write_seid[3] = 0x00;
		apdu_write_seid[4] = seid.length + 2;
		apdu_write_seid[5] = 0x44;
		apdu_write_seid[6] = seid.length;
		System.arraycopy(seid, 0, apdu_write_seid, 7, seid.length);
		
		int[] response = m_api_msg.mstarc_sle97_apdu(apdu_write_seid);
		if (response.length >= 2) {
			if (response[response.length - 2] == 0x90 && response[response.length - 1] == 0x00) {
				ret = 0;
			}
			else {
				ret = 1;
			}
			for (int i = 0; i < response.length; i ++) {
				Log.i(tag, "response[" + i + "] = 0x" + Integer.toHexString(response[i]));
			}
		}
		return ret;
	}
	
	/**
	 * Base key for all three session-key derivations below, used as a 16-byte triple-DES key.
	 */
	byte[] ENC_KEY = {0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
	/**
	 * These five arrays are filled in this order from the initialize_update reply: 10 + 2 + 2 + 6
	 * + 8 = 28 data bytes. When the reply has any other length they keep their previous values.
	 */
	int[] key_div_data = new int[10];
	int[] key_info = new int[2];
	int[] seq_counter = new int[2];
	int[] card_challenge = new int[6];
	int[] card_cryptogram = new int[8];
	byte[] SENC_SESSION_KEY = new byte[16];
	byte[] CMAC_SESSION_KEY = new byte[16];
	/**
	 * auth writes this and get_cmac reads it, so the cryptogram must be stored before the MAC is
	 * computed.
	 */
	byte[] host_cryptogram = new byte[8];
	byte[] c_mac = new byte[8];
	/**
	 * initialize_update must come first because both the host cryptogram and the MAC depend on the
	 * counter and challenges it stores. The sent command is 84 82 00 00 10 followed by the 8-byte
	 * cryptogram and the 8-byte MAC, 21 elements in all. Returns 0 on 0x9000, 1 on any other
	 * status and -1 for a reply under two bytes.
	 */
	public int auth(int key_ver) {
		int i = 0;
		int ret = -1;
		Log.i(tag, "auth");
		initialize_update(key_ver);		
		
		byte[] tmp = get_host_cryptogram();
		// CBC over the 24-byte derivation data returns 24 bytes, and only the last 8-byte block is
		// kept as the cryptogram. An 8-byte result is copied whole, and any other length leaves
		// the previous value in place.
		if (tmp.length == host_cryptogram.length) {
			System.arraycopy(tmp, 0, host_cryptogram, 0, host_cryptogram.length);
		}
		else if (tmp.length == 24) {
			System.arraycopy(tmp, 16, host_cryptogram, 0, host_cryptogram.length);
		}
		else {
			Log.e(tag, "get host cryptogram failed");
		}
		if (debug) {
			for (byte x : host_cryptogram) {
				Log.i(tag, "host_cryptogram[" + i ++ + "] = " + Integer.toHexString(x & 0xff));
			}
		}
		// get_cmac reads host_cryptogram, so this line must stay after the copy above.
		c_mac = get_cmac();
		if (debug) {
			i = 0;
			for (byte x : c_mac) {
				Log.i(tag, "c_mac[" + i ++ + "] = " + Integer.toHexString(x & 0xff));
			}
		}		
		/* 0x84 0x82 0x00 0x00 len(0x10) host_cryptogram cmac*/
		int[] apdu_ext_auth = new int[21];
		apdu_ext_auth[0] = 0x84;
		apdu_ext_auth[1] = 0x82;
		apdu_ext_auth[2] = 0x00;
		apdu_ext_auth[3] = 0x00;
		apdu_ext_auth[4] = 0x10;
		for (i = 0; i < host_cryptogram.length; i ++) {
			apdu_ext_auth[i + 5] = host_cryptogram[i];
		}
		for (i = 0; i < c_mac.length; i ++) {
			apdu_ext_auth[i + 5 + host_cryptogram.length] = c_mac[i];
		}
		int[] response = m_api_msg.mstarc_sle97_apdu(apdu_ext_auth);
		if (response.length >= 2) {
			if (response[response.length - 2] == 0x90 && response[response.length - 1] == 0x00) {
				ret = 0;
				Log.i(tag, "sle97 auth succeed");
			}
			else {
				ret = 1;
			}
			if (debug) {
				for (i = 0; i < response.length; i ++) {
					Log.i(tag, "response[" + i + "] = 0x" + Integer.toHexString(response[i]));
				}
			}		
		}
		return ret;
	}
	
	public void generate_host_challenge() {
		int i = 0;
		for (i = 0; i < host_challenge.length; i ++) {
			// nextInt(256) yields 0..255, so each value fits one command byte.
			host_challenge[i] = mrandom.nextInt(256);
		}
	}

	/**
	 * Sends 80 50 key_ver 00 08 plus the fresh 8-byte challenge, 13 elements in all; auth(0)
	 * therefore asks for key version 0. Returns 1 when GET RESPONSE was needed, -1 when the first
	 * reply is under two bytes, and 0 otherwise, whatever the status.
	 */
	public int initialize_update(int key_ver) {
		int i = 0;
		int[] response = new int[0];
		int ret = 0;
		int[] apdu_command_header = {0x80, 0x50, 0x00, 0x00, 0x08};
		int[] command = new int[apdu_command_header.length + host_challenge.length];
		int[] apdu_get_response = {0x00, 0xc0, 0x00, 0x00, 0x00};
		Log.i(tag, "initialize_update");
		
		apdu_command_header[2] = key_ver;
		generate_host_challenge();
		for (i = 0; i < apdu_command_header.length; i ++) {
			command[i] = apdu_command_header[i];
		}
		for (i = apdu_command_header.length; i < command.length; i ++) {
			command[i] = host_challenge[i - apdu_command_header.length];
		}
		
		if (debug) {
			for (i = 0; i < command.length; i ++) {
				Log.i(tag, "initialize_update command[" + i + "] = 0x" + Integer.toHexString(command[i]));
			}
		}
		
		response = m_api_msg.mstarc_sle97_apdu(command);
		if (response.length >= 2) {
			if (response[response.length - 2] == 0x90 && response[response.length - 1] == 0x00) {
				Log.i(tag, "succeed");
			}
			else if (response[response.length - 2] == 0x61) {
				Log.i(tag, "need get response");
    			apdu_get_response[apdu_get_response.length - 1] = response[response.length - 1];
    			response = m_api_msg.mstarc_sle97_apdu(apdu_get_response);
    			ret = 1;
			}
			// The reply must be exactly 30 elements, the 28 data bytes plus the status word; the
			// status word is not copied.
			if (response.length == 2 + key_div_data.length + key_info.length + seq_counter.length + 
					card_challenge.length + card_cryptogram.length) {
				System.arraycopy(response, 0, key_div_data, 0, key_div_data.length);
				System.arraycopy(response, key_div_data.length, key_info, 0, key_info.length);
				System.arraycopy(response, key_div_data.length + key_info.length, seq_counter, 0, seq_counter.length);
				System.arraycopy(response, key_div_data.length + key_info.length + seq_counter.length, 
						card_challenge, 0, card_challenge.length);
				System.arraycopy(response, key_div_data.length + key_info.length + seq_counter.length + card_challenge.length, 
						card_cryptogram, 0, card_cryptogram.length);
			}
			if (debug) {
				for (i = 0; i < seq_counter.length; i ++) {
					Log.i(tag, "seq_counter[" + i + "] = 0x" + Integer.toHexString(seq_counter[i]));
				}
				for (i = 0; i < card_challenge.length; i ++) {
					Log.i(tag, "card_challenge[" + i + "] = 0x" + Integer.toHexString(card_challenge[i]));
				}
				for (i = 0; i < card_cryptogram.length; i ++) {
					Log.i(tag, "card_cryptogram[" + i + "] = 0x" + Integer.toHexString(card_cryptogram[i]));
				}
			}				
			return ret;
		}
		return -1;		
	}
	
	/**
	 * Encrypts 01 01, the two counter bytes and twelve zero bytes with ENC_KEY in CBC from an
	 * all-zero IV. The 16-byte result keys the MAC. The senc and dek variants differ only in the
	 * second byte, so every session key changes whenever initialize_update stores a new counter.
	 */
	public byte[] get_cmac_session_key() {
		int i = 0;
		byte[] DERIVATION_DATA = new byte[16];
		Log.i(tag, "get_cmac_session_key");
		for (i = 0; i < DERIVATION_DATA.length; i ++) {
			DERIVATION_DATA[i] = 0;
		}
		DERIVATION_DATA[0] = 0x01;
		DERIVATION_DATA[1] = 0x01;
		// The counter bytes are stored as ints from 0 to 255; casting to byte keeps their low 8
		// bits.
		DERIVATION_DATA[2] = (byte)seq_counter[0];
		DERIVATION_DATA[3] = (byte)seq_counter[1];		
		if (debug) {
			for (i = 0; i < DERIVATION_DATA.length; i ++) {
				Log.i(tag, "DERIVATION_DATA[" + i + "] = " + Integer.toHexString(DERIVATION_DATA[i] & 0xff));
			}
		}
		byte icv[] = {0, 0, 0, 0, 0, 0, 0, 0};
		return des3_encrypt(DERIVATION_DATA, ENC_KEY, icv);		
	}
	
	/**
	 * Same derivation as the MAC key, but with 0x82 as the second byte; its result keys the host
	 * cryptogram.
	 */
	public byte[] get_senc_session_key() {
		int i = 0;
		byte[] DERIVATION_DATA = new byte[16];
		
		Log.i(tag, "get_senc_session_key");
		for (i = 0; i < DERIVATION_DATA.length; i ++) {
			DERIVATION_DATA[i] = 0;
		}
		DERIVATION_DATA[0] = 0x01;
		DERIVATION_DATA[1] = (byte)0x82;
		DERIVATION_DATA[2] = (byte)seq_counter[0];
		DERIVATION_DATA[3] = (byte)seq_counter[1];		
		if (debug) {
			for (i = 0; i < DERIVATION_DATA.length; i ++) {
				Log.i(tag, "DERIVATION_DATA[" + i + "] = " + Integer.toHexString(DERIVATION_DATA[i] & 0xff));
			}
		}
		byte icv[] = {0, 0, 0, 0, 0, 0, 0, 0};
		return des3_encrypt(DERIVATION_DATA, ENC_KEY, icv);
	}
	
	/**
	 * Same derivation with 0x81 as the second byte; put_key wraps each new key under this result.
	 */
	public byte[] get_dek_session_key() {
		int i = 0;
		byte[] DERIVATION_DATA = new byte[16];
		
		Log.i(tag, "get_dek_session_key");
		for (i = 0; i < DERIVATION_DATA.length; i ++) {
			DERIVATION_DATA[i] = 0;
		}
		DERIVATION_DATA[0] = 0x01;
		DERIVATION_DATA[1] = (byte)0x81;
		DERIVATION_DATA[2] = (byte)seq_counter[0];
		DERIVATION_DATA[3] = (byte)seq_counter[1];		
		if (debug) {
			for (i = 0; i < DERIVATION_DATA.length; i ++) {
				Log.i(tag, "DERIVATION_DATA[" + i + "] = " + Integer.toHexString(DERIVATION_DATA[i] & 0xff));
			}
		}
		byte icv[] = {0, 0, 0, 0, 0, 0, 0, 0};
		return des3_encrypt(DERIVATION_DATA, ENC_KEY, icv);
	}
	
	/**
	 * Lays out counter (2) + card challenge (6) + host challenge (8) = 16 bytes, then 0x80 at
	 * index 16 and zeros up to 24 bytes. The 24 bytes are encrypted in CBC from a zero IV under
	 * the session key from get_senc_session_key.
	 */
	public byte[] get_host_cryptogram(){
		int i = 0;
		byte[] DERIVATION_DATA = new byte[24];
		
		Log.i(tag, "get_host_cryptogram");
		for (i = 0; i < DERIVATION_DATA.length; i ++) {
			DERIVATION_DATA[i] = 0;
		}
		DERIVATION_DATA[0] = (byte)seq_counter[0];
		DERIVATION_DATA[1] = (byte)seq_counter[1];
		for (i = 0; i < card_challenge.length; i ++) {
			DERIVATION_DATA[i + 2] = (byte) card_challenge[i];
		}
		for (i = 0; i < host_challenge.length; i ++) {
			DERIVATION_DATA[i + 2 + card_challenge.length] = (byte) host_challenge[i];
		}
		DERIVATION_DATA[2 + card_challenge.length + host_challenge.length] = (byte)0x80;		
		if (debug) {
			for (i = 0; i < DERIVATION_DATA.length; i ++) {
				Log.i(tag, "DERIVATION_DATA[" + i + "] = " + Integer.toHexString(DERIVATION_DATA[i] & 0xff));
			}
		}
		byte icv[] = {0, 0, 0, 0, 0, 0, 0, 0};
		byte[] senc_session_key = get_senc_session_key();
		return des3_encrypt(DERIVATION_DATA, senc_session_key, icv);
	}
	
	/**
	 * Without padding, data must be a multiple of 8 bytes and the output has the same length; icv
	 * must supply 8 bytes. Any exception is printed and returns null.
	 */
	public byte[] des3_encrypt(byte[] data, byte[] key, byte[] icv) {
        try {
			SecretKey deskey = new SecretKeySpec(key, "desede");
			IvParameterSpec iv = new IvParameterSpec(icv);
	        Cipher cl = Cipher.getInstance("desede/CBC/NoPadding");
	        cl.init(Cipher.ENCRYPT_MODE, deskey, iv);
	        return cl.doFinal(data);
        
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * mode "cbc" uses icv as the IV. With "ecb", icv is ignored, so get_enc_keyvalue can pass
	 * null. Any other mode leaves cl null, and the resulting exception is caught and returns null.
	 */
	public byte[] des3_encrypt(byte[] data, byte[] key, byte[] icv, String mode) {
        try {
			SecretKey deskey = new SecretKeySpec(key, "desede");
			Cipher cl = null;
			if (mode.equals("cbc")) {
				IvParameterSpec iv = new IvParameterSpec(icv);
		        cl = Cipher.getInstance("desede/CBC/NoPadding");
		        cl.init(Cipher.ENCRYPT_MODE, deskey, iv);
			}
			else if (mode.equals("ecb")){
				cl = Cipher.getInstance("desede/ECB/NoPadding");
				cl.init(Cipher.ENCRYPT_MODE, deskey);
			}
	        return cl.doFinal(data);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
/**
 * Single DES in CBC without padding: the key must be 8 bytes and the data a multiple of 8.
 * Failures return null.
 */
public byte[] des_encrypt(byte[] data, byte[] key, byte[] icv) {
        
		try {
			SecretKey deskey = new SecretKeySpec(key, "DES");
			IvParameterSpec iv = new IvParameterSpec(icv);
	        Cipher cl = Cipher.getInstance("DES/CBC/NoPadding");
	        cl.init(Cipher.ENCRYPT_MODE, deskey, iv);
	        return cl.doFinal(data);
        
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

/**
 * Single-DES counterpart of the mode-selecting triple-DES overload, with the same null result for
 * an unknown mode.
 */
public byte[] des_encrypt(byte[] data, byte[] key, byte[] icv, String mode) {
    
	try {
		SecretKey deskey = new SecretKeySpec(key, "DES");
		Cipher cl = null;
		if (mode.equals("cbc")) {
			IvParameterSpec iv = new IvParameterSpec(icv);
			cl = Cipher.getInstance("DES/CBC/NoPadding");
	        cl.init(Cipher.ENCRYPT_MODE, deskey, iv);
		}
		else if (mode.equals("ecb")){
			cl = Cipher.getInstance("DES/ECB/NoPadding");
			cl.init(Cipher.ENCRYPT_MODE, deskey);
		}	
        return cl.doFinal(data);
	} catch (NoSuchAlgorithmException e) {
		e.printStackTrace();
	} catch (NoSuchPaddingException e) {
		e.printStackTrace();
	} catch (Exception e) {
		e.printStackTrace();
	}
	return null;
}

	/**
	 * Pads the 13 bytes of header plus host cryptogram with 0x80 and two zeros to 16. The first
	 * block is single-DES encrypted with the key's first 8 bytes. That block is the IV for
	 * triple-DES over the second block, and CBC over one block returns exactly the 8 MAC bytes.
	 * host_cryptogram must already be set.
	 */
	public byte[] get_cmac() {
		int i = 0;
		byte[] DERIVATION_DATA = new byte[16];
		byte[] data_left_half = new byte[8];
		byte[] data_right_half = new byte[8];
		byte[] key_right_half = new byte[8];
		
		Log.i(tag, "get_cmac");
		for (i = 0; i < DERIVATION_DATA.length; i ++) {
			DERIVATION_DATA[i] = 0;
		}		
		DERIVATION_DATA[0] = (byte)0x84;
		DERIVATION_DATA[1] = (byte)0x82;
		DERIVATION_DATA[2] = 0x00;
		DERIVATION_DATA[3] = 0x00;	
		DERIVATION_DATA[4] = 0x10;	//lc
		for (i = 0; i < host_cryptogram.length; i ++) {
			DERIVATION_DATA[i + 5] = host_cryptogram[i];
		}
		DERIVATION_DATA[5 + host_cryptogram.length] = (byte)0x80;
		
		//     left_half     xor                              right_half
		System.arraycopy(DERIVATION_DATA, 0, data_left_half, 0, data_left_half.length);
		System.arraycopy(DERIVATION_DATA, data_left_half.length, data_right_half, 0, data_right_half.length);
		if (debug) {
			for (i = 0; i < data_left_half.length; i ++) {
				Log.i(tag, "left_half[" + i + "] = " + Integer.toHexString(data_left_half[i] & 0xff));
			}
			for (i = 0; i < data_right_half.length; i ++) {
				Log.i(tag, "right_half[" + i + "] = " + Integer.toHexString(data_right_half[i] & 0xff));
			}
		}
		byte[] cmac_session_key = get_cmac_session_key();
		//encrypt by the first 8 bytes of the session key  icv:{0,0,0,0,0,0,0,0}
		System.arraycopy(cmac_session_key, 0, key_right_half, 0, key_right_half.length);
		
		byte[] icv = {0, 0, 0, 0, 0, 0, 0, 0};
		byte[] icv1 = des_encrypt(data_left_half, key_right_half, icv);
		//encrypt by cmac session key  icv: encrypted left half
		return des3_encrypt(data_right_half, cmac_session_key, icv1);	
	}
	
	
	
	/**
	 * Counts lines up to end of file or the first empty line, whichever comes first; an unreadable
	 * file counts as 0.
	 */
	public int caculate_cap_file_line(String path) {    	
        int lines = 0;
        try {
            File f = new File(path);
            FileInputStream fis = new FileInputStream(f);	// 读取该文件的输入流  
            int f_size = fis.available();                 	 	// 返回可从此输入流读取的剩余字节数
            fis.close();
            // The buffer is sized to the whole file but at least 1, since BufferedReader rejects a
            // size of 0, for example for an empty file.
            BufferedReader bfr = new BufferedReader(new FileReader(f), Math.max(f_size, 1)); // 根据需要设定字符数组的大小       
            String line = bfr.readLine();			// 读取文本行字符串
            while (line != null && line.length() != 0) {
                lines ++;
    			line = bfr.readLine();
            }
            bfr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return lines;
    }
	
	/**
	 * Sends each line as one command. A 0x61xx reply is followed by GET RESPONSE and counted,
	 * 0x9000 moves on without counting, and any other status closes the file and returns 2.
	 * Otherwise it returns the number of lines that needed GET RESPONSE, stopping at the first
	 * empty line.
	 */
	public int write_cap_in_apdu(String path) {    	
		int ret = 0;
        int dealed_lines = 0;
		int[] apdu_get_response = {0x00, 0xc0, 0x00, 0x00, 0x00};
		Log.i(tag, "write_cap_in_apdu");
		
        try {
            File f = new File(path);
            FileInputStream fis = new FileInputStream(f);		// 读取该文件的输入流  
            int f_size = fis.available();                 	 		  // 返回可从此输入流读取的剩余字节数
            fis.close();
            BufferedReader bfr = new BufferedReader(new FileReader(f), Math.max(f_size, 1)); // 根据需要设定字符数组的大小			
            String line = bfr.readLine();	// 读取文本行字符串
            while (line != null && line.length() != 0) {
            	// Each command has half as many elements as the line has characters; a
            	// 10-character line gives 5.
            	byte[] tmp = new byte[line.length()/2];
            	int[] apdu = new int[line.length()/2];
            	Conversion.hexStringtoByte(line, tmp);
            	for (int i = 0; i < tmp.length; i ++) {
            		// Masking with 0xff turns bytes such as (byte)0xA4 back into 164 rather than
            		// -92.
            		apdu[i] = tmp[i] & 0xff;
            	}
            	int[] response = m_api_msg.mstarc_sle97_apdu(apdu);
            	if (response.length >= 2) {
        			if (response[response.length - 2] == 0x90 && response[response.length - 1] == 0x00) {
        				ret = 0;
        			}
        			else if (response[response.length - 2] == 0x61) {
        				Log.i(tag, "need get response");
            			apdu_get_response[apdu_get_response.length - 1] = response[response.length - 1];
            			response = m_api_msg.mstarc_sle97_apdu(apdu_get_response);
            			ret = 1;
            			dealed_lines ++;
        			}
        			else {
        				ret = 2;
        				bfr.close();
        				return ret;
        			}
        			if (debug) {
        				for (int i = 0; i < response.length; i ++) {
        					Log.i(tag, "response[" + i + "] = 0x" + Integer.toHexString(response[i]));
        				}
        			}        			
        		}
            	line = bfr.readLine();        		
            }
            bfr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }        
		return dealed_lines;
	}

	/**
	 * Sends 80 CA 00 44 with Le 0, and on 0x6Cxx resends with Le set to xx. The data bytes,
	 * without the status word, go into a 12-element array, so shorter data leaves trailing zeros.
	 * Returns null on any other status, and all zeros when the first reply is under two bytes.
	 */
	public int[] read_seid() {
		int[] seid = new int[12];
		int[] apdu_read_seid = {0x80, 0xca, 0x00, 0x44, 0x00};
		Log.i(tag, "read seid");
		int[] response = m_api_msg.mstarc_sle97_apdu(apdu_read_seid);
		if (response.length >= 2) {
			if (response[response.length - 2] == 0x90 && response[response.length - 1] == 0x00) {
				Log.i(tag, "write cap file succeed");
				System.arraycopy(response, 0, seid, 0, response.length - 2);
			}
			else if (response[response.length - 2] == 0x6c) {
				Log.i(tag, "le error, redo with new le");
    			apdu_read_seid[apdu_read_seid.length - 1] = response[response.length - 1];
    			response = m_api_msg.mstarc_sle97_apdu(apdu_read_seid);
    			System.arraycopy(response, 0, seid, 0, response.length - 2);    			
			}
			else {
				return null;
			}
			if (debug) {
				for (int i = 0; i < response.length; i ++) {
					Log.i(tag, "response[" + i + "] = 0x" + Integer.toHexString(response[i]));
				}
			}        			
		}
		return seid;		
	}
	
	/**
	 * Sends 80 F2 40 00 with data 4F 00 and follows 0x61xx with GET RESPONSE. At the first index
	 * above 2 where 0x07 is followed by 0xa0, it returns a copy of the first response[0] + 1 reply
	 * bytes. With response[0] = 7 that is 8 elements, a length byte and seven bytes. Returns null
	 * when nothing matches.
	 */
	public int[] list_card() {  
		int[] app = null;    
		int ret = -1;
		int[] apdu_get_status = {0x80, 0xf2, 0x40, 0x00, 0x02, 0x4f, 0x00};
		int[] apdu_get_response = {0x00, 0xc0, 0x00, 0x00, 0x00};
		Log.i(tag, "list_card");
		int[] response = m_api_msg.mstarc_sle97_apdu(apdu_get_status);		
		if (response.length >= 2) {
			if (response[response.length - 2] == 0x90 && response[response.length - 1] == 0x00) {
				ret = 0;
				Log.i(tag, "list card succeed");
			}
			else if (response[response.length - 2] == 0x61) {
				Log.i(tag, "need get response");
				apdu_get_response[apdu_get_response.length - 1] = response[response.length - 1];
				response = m_api_msg.mstarc_sle97_apdu(apdu_get_response);
				ret = 1;
			}
			else {
				ret = 2;
			}
			if (debug) {
				for (int i = 0; i < response.length; i ++) {
					Log.i(tag, "response[" + i + "] = 0x" + Integer.toHexString(response[i]));
				}
			}                                   
			for (int i = 0; i < response.length; i ++) {
				if (response[i] == 0x07 && response[i + 1] == 0xa0) {
					Log.i(tag, "fond app");
					if (i < response.length && i > 2) {
						app = new int[response[0] + 1];
						System.arraycopy(response, 0, app, 0, app.length);
						return app;
					}
				}
			}
		}
		return app;
	}
	
	/**
	 * Triple-DES in ECB of data under key; a 16-byte key value gives 16 bytes.
	 */
	public byte[] get_enc_keyvalue(byte[] key, byte[] data) {
		return des3_encrypt(data, key, null, "ecb");
	}
	
	/**
	 * Encrypts one 8-byte block in ECB under key and keeps the first 3 bytes of the result.
	 * Returns null if the encryption failed.
	 */
	public byte[] get_key_check_value(byte[] key) {
		byte[] key_checked_value = null;
		byte data[] = {0, 0, 0, 0, 0, 0, 0, 0};
		
		byte[] ret = des3_encrypt(data, key, null, "ecb");
		if (ret != null && ret.length >=3) {
			key_checked_value = new byte[3];
			System.arraycopy(ret, 0, key_checked_value, 0, 3);			
		}
		return key_checked_value;
	}
	
	/**
	 * Builds 73 elements: header 80 D8 P1 81, Lc at 4, ver_new at 5, three 22-element key blocks
	 * at 6, 28 and 50, and Le 0 at 72. P1 is 0x00 when is_create is true and ver_old otherwise.
	 * Returns 0 if the final reply is 0x9000, 1 if GET RESPONSE was needed and did not end in
	 * 0x9000, and -1 otherwise.
	 */
	public int put_key(boolean is_create, int ver_new, int ver_old, byte[] enc_key, 
			byte[] mac_key, byte[] dek_key) {
		int i = 0;
		int[] response = new int[0];
		int ret = -1;
		int[] apdu_command_header = {0x80, 0xd8, 0x00, 0x81};
		int[] command = new int[apdu_command_header.length + 1 + 1 + 66 + 1];
		int[] apdu_get_response = {0x00, 0xc0, 0x00, 0x00, 0x00};
		Log.i(tag, "put_key");
		
		if (is_create == false) {
			apdu_command_header[2] = ver_old;	// replace an existing key version
		}
		for (i = 0; i< apdu_command_header.length; i ++) {
			command[i] = apdu_command_header[i]; // fill the commond header
		}
		
		// Lc 0x43 = 67 = one version byte plus 3 × 22 key-block bytes.
		command[apdu_command_header.length] = 0x43;
		command[apdu_command_header.length + 1] = ver_new;
		
		command[apdu_command_header.length + 2] = 0x80;
		command[apdu_command_header.length + 3] = 0x10;
		// This session key comes from the counter stored by the last initialize_update, so auth
		// must run before put_key in the same session.
		byte[] session_key = get_dek_session_key();
		if (debug) {
			for (i = 0; i < session_key.length; i ++) {
				Log.i(tag, "session_key[" + i + "] = " + Integer.toHexString(session_key[i] & 0xff));
			}
		}
		// Each wrapped key must be exactly 16 bytes to fill its slot; the check value is computed
		// from the unwrapped key.
		byte[] enc_value = get_enc_keyvalue(session_key, enc_key); //enc_key, mac_key, dek_key encrypted with the DEK session key
		byte[] check_value = get_key_check_value(enc_key);
		for (i = 0; i < enc_value.length; i ++) {
			command[8 + i] = enc_value[i] & 0xff;
		}
		command[24] = 3; // check value len
		for (i = 0; i < check_value.length; i ++) {
			command[25 + i] = check_value[i] & 0xff;
		}
		
		command[28] = 0x80;
		command[29] = 0x10;	
		enc_value = get_enc_keyvalue(session_key, mac_key);
		check_value = get_key_check_value(mac_key);
		for (i = 0; i < enc_value.length; i ++) {
			command[30 + i] = enc_value[i] & 0xff;
		}
		command[46] = 3;
		for (i = 0; i < check_value.length; i ++) {
			command[47 + i] = check_value[i] & 0xff;
		}
		
		command[50] = 0x80;
		command[51] = 0x10;	
		enc_value = get_enc_keyvalue(session_key, dek_key);
		check_value = get_key_check_value(dek_key);
		for (i = 0; i < enc_value.length; i ++) {
			command[52 + i] = enc_value[i] & 0xff;
		}
		command[68] = 3;
		for (i = 0; i < check_value.length; i ++) {
			command[69 + i] = check_value[i] & 0xff;
		}
		
		command[72] = 0x00;
		
		if (debug) {
			for (i = 0; i < command.length; i ++) {
				Log.i(tag, "put_key command[" + i + "] = 0x" + Integer.toHexString(command[i]));
			}
		}
		response = m_api_msg.mstarc_sle97_apdu(command);
		if (response.length >= 2) {
			if (response[response.length - 2] == 0x90 && response[response.length - 1] == 0x00) {
				Log.i(tag, "put key succeed");
			}
			else if (response[response.length - 2] == 0x61) {
				Log.i(tag, "need get response");
				apdu_get_response[apdu_get_response.length - 1] = response[response.length - 1];
				response = m_api_msg.mstarc_sle97_apdu(apdu_get_response);
				ret = 1;
			}			
			for (i = 0; i < response.length; i ++) {
				Log.i(tag, "response[" + i + "] = 0x" + Integer.toHexString(response[i]));
			}
			if (response[response.length - 2] == 0x90 && response[response.length - 1] == 0x00) {
				Log.i(tag, "put key succeed");
				ret = 0;
			}
		}
		else {
			return -1;
		}
		return ret;
	}
	
	/**
	 * Sends command, logs the reply, and on 0x61xx fetches and logs the announced bytes; nothing
	 * is returned. The first reply must be non-null and at least two bytes long.
	 */
	public void run_apdu(int[] command) {
		int[] response = null;
		int[] apdu_get_response = {0x00, 0xc0, 0x00, 0x00, 0x00};
		
		response = m_api_msg.mstarc_sle97_apdu(command);	        			
        for (int i = 0; i < response.length; i ++) {
            Log.i(tag, "response[" + i + "] = 0x" + Integer.toHexString(response[i]));
        }        
        
        if (response[response.length- 2] == 0x61) {
            Log.i(tag, "need get response");            		
            apdu_get_response[apdu_get_response.length - 1] = response[response.length - 1];            			
            response = m_api_msg.mstarc_sle97_apdu(apdu_get_response);	        			
        }
        for (int i = 0; i < response.length; i ++) {
            Log.i(tag, "response[" + i + "] = 0x" + Integer.toHexString(response[i]));
        }          
	}
}
