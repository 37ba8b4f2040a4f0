/*
 * Stand-in for the watch system's lanralio_msg API: there is no watch here, so its SLE97 secure
 * element is the simulated card in sle97_chip.java beside this file. Only what lanralio_nfc calls.
 */
package lanralio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class lanralio_msg {

	private final sle97_chip chip = new sle97_chip();

	public lanralio_msg(Context context) {
		// the system service connects later, on the main looper, as a service binding would
		new Handler(Looper.getMainLooper()).post(this::onServiceConnected);
	}

	public void onServiceConnected() {
	}

	public void mstarc_sle97_init() {
		chip.power(true);
	}

	public void mstarc_sle97_reset() {
		chip.reset();
	}

	public void mstarc_sle97_close() {
		chip.power(false);
	}

	/** Data then SW1 SW2, each 0..255; null while the chip is off. */
	public int[] mstarc_sle97_apdu(int[] command) {
		byte[] apdu = new byte[command.length];
		for (int i = 0; i < command.length; i ++) {
			apdu[i] = (byte)command[i];
		}
		byte[] answer = chip.transmit(apdu);
		if (answer == null) {
			return null;
		}
		int[] response = new int[answer.length];
		for (int i = 0; i < answer.length; i ++) {
			response[i] = answer[i] & 0xff;
		}
		return response;
	}
}
