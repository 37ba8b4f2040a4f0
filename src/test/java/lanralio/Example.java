/*
 * Drives one full pass through lanralio_nfc under Robolectric, logging to standard output: select,
 * authenticate with key version 0, run_command, test_func1, then the APDU script named by the cap
 * property, if any.
 */
package lanralio;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The app's part: run with mvn -B test -Dtest=Example [-Dcap=script.apdu]. */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() {
		ShadowLog.stream = System.out;
		lanralio_nfc nfc = new lanralio_nfc();
		nfc.onCreate(RuntimeEnvironment.getApplication());
		// Runs the connection posted to the main looper; select answers -1 before it.
		shadowOf(Looper.getMainLooper()).idle();
		nfc.select();
		nfc.auth(0);
		nfc.run_command();
		nfc.test_func1();
		String cap = System.getProperty("cap");
		if (cap != null) {
			nfc.write_cap_in_apdu(cap);
		}
		nfc.onResume();
	}
}
