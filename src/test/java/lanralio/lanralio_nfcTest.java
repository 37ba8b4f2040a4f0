/*
 * Checks lanralio_nfc against the simulated chip under Robolectric. Each test connects through
 * onCreate and an idle main looper, then selects the card and, where a secure session is needed,
 * authenticates. Some calls are tried before auth to see them refused, and APDU scripts are
 * written as hex lines to temporary files.
 */
package lanralio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class lanralio_nfcTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final lanralio_nfc nfc = new lanralio_nfc();

	/** What run_command installs: length byte and AID of the supplementary security domain. */
	private static final int[] INSTALLED_SD = {0x10, 0xa0, 0x00, 0x00, 0x05, 0x98, 0x00, 0x00, 0x20,
			0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00};

	/**
	 * Without the idle, the connection posted to the main looper never runs and select returns -1.
	 */
	private void connect() {
		nfc.onCreate(RuntimeEnvironment.getApplication());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void open_isd_session() {
		connect();
		assertEquals(0, nfc.select());
		assertEquals(0, nfc.auth(0));
	}

	@Test
	public void select_answers_only_while_connected() {
		nfc.onCreate(RuntimeEnvironment.getApplication());
		assertEquals(-1, nfc.select());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, nfc.select());
		nfc.onResume();
		assertEquals(-1, nfc.select());
	}

	@Test
	public void auth_succeeds_only_with_the_chips_key() {
		open_isd_session();
		nfc.ENC_KEY[0] = 0x10;
		assertEquals(1, nfc.auth(0));
	}

	@Test
	public void installed_domain_is_listed_and_selectable() {
		connect();
		nfc.select();
		// Before auth there is no session, so the chip refuses GET STATUS with 6982 and list_card
		// gives null.
		assertNull(nfc.list_card());
		nfc.auth(0);
		nfc.run_command();
		int[] app = nfc.list_card();
		assertArrayEquals(INSTALLED_SD, app);
		assertEquals(0, nfc.select_app(app));
		assertEquals(-1, nfc.select_app(new int[] {0x05, 0xa0, 0x01, 0x02, 0x03, 0x04}));
	}

	@Test
	public void whole_run_puts_key_version_1_on_the_installed_domain() {
		open_isd_session();
		// With only the ISD on the card, the chip answers GET STATUS with 6A88.
		nfc.test_func1(); // no application listed yet
		nfc.run_command();
		nfc.test_func1();
		// auth(1) can succeed only if key version 1 now exists on the selected domain; the chip
		// answers 6A88 to an unknown version.
		assertEquals(0, nfc.auth(1));
	}

	@Test
	public void seid_is_stored_in_a_session_and_read_back() {
		connect();
		nfc.select();
		assertEquals(1, nfc.write_seid(nfc.seid_buff));
		nfc.auth(0);
		assertEquals(0, nfc.write_seid(nfc.seid_buff));
		// The chip keeps STORE DATA under its first byte and GET DATA returns it whole, so the
		// answer is tag 0x44, length 0x0a, then the ten seid bytes.
		int[] expected = new int[12];
		expected[0] = 0x44;
		expected[1] = 0x0a;
		System.arraycopy(nfc.seid_buff, 0, expected, 2, 10);
		assertArrayEquals(expected, nfc.read_seid());
	}

	@Test
	public void apdu_script_is_counted_and_sent() throws IOException {
		String install_for_load = "80E602000C07A000000062000100000000";
		// 80E60C00 with Lc 0x20 is INSTALL for install and make selectable: package 1+7, module
		// 1+8, instance 1+8, privileges 01 00, parameters 02 C9 00 and token 00 make 32 bytes.
		File good = script(install_for_load, "80E8000004C4020102", "80E88001020304",
				"80E60C0020" + "07A0000000620001" + "08A000000062000101" + "08A000000062000101" + "0100" + "02C900" + "00");
		File bad = script(install_for_load, "80E88001020304");
		File empty = script();
		open_isd_session();
		// The bad script's LOAD is block 1 where the chip expects block 0, so the chip answers
		// 6A86 at the second line.
		assertEquals(2, nfc.write_cap_in_apdu(bad.getPath()));
		assertEquals(4, nfc.caculate_cap_file_line(good.getPath()));
		assertEquals(4, nfc.write_cap_in_apdu(good.getPath()));
		assertEquals(0, nfc.select_app(new int[] {0x08, 0xa0, 0x00, 0x00, 0x00, 0x62, 0x00, 0x01, 0x01}));
		assertEquals(0, nfc.caculate_cap_file_line(new File(folder.getRoot(), "missing").getPath()));
		assertEquals(0, nfc.caculate_cap_file_line(empty.getPath()));
		assertEquals(0, nfc.write_cap_in_apdu(empty.getPath()));
	}

	@Test
	public void key_check_value_of_the_zero_key() {
		assertArrayEquals(new byte[] {(byte)0x8c, (byte)0xa6, 0x4d}, nfc.get_key_check_value(new byte[16]));
	}

	private File script(String... lines) throws IOException {
		File file = folder.newFile();
		Files.write(file.toPath(), Arrays.asList(lines));
		return file;
	}
}
