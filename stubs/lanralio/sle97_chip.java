/*
 * Stand-in for the watch's SLE97 secure element: a simulated GlobalPlatform card over T=0 with
 * just what lanralio_nfc sends (SELECT, SCP02 INITIALIZE UPDATE and EXTERNAL AUTHENTICATE,
 * GET STATUS, INSTALL, LOAD, PUT KEY, STORE DATA, GET DATA), with its own cryptography.
 */
package lanralio;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class sle97_chip {

	static final String ISD = "A000000003000000";
	static final HexFormat HEX = HexFormat.of().withUpperCase();

	/** An application or, with keys, a security domain. */
	static class app {
		final byte[] aid;
		final int life_cycle;
		final int privileges;
		final Map<Integer, byte[][]> keys; // key version -> ENC, MAC, DEK

		app(byte[] aid, int life_cycle, int privileges) {
			this.aid = aid;
			this.life_cycle = life_cycle;
			this.privileges = privileges;
			if ((privileges & 0x80) != 0) {
				keys = new LinkedHashMap<>();
				keys.put(0xff, new byte[][] {new byte[16], new byte[16], new byte[16]});
			} else {
				keys = null;
			}
		}
	}

	private final Map<String, app> apps = new LinkedHashMap<>();
	private final Set<String> packages = new TreeSet<>();
	private final Map<Integer, byte[]> stored = new LinkedHashMap<>();
	private final SecureRandom random = new SecureRandom();
	private boolean powered;
	private app selected;
	private byte[] held;
	private int sequence_counter;
	private byte[] init_update; // sequence counter, card challenge, host challenge
	private byte[] s_enc, c_mac, dek;
	private boolean session;
	private String load_package;
	private int next_block;

	sle97_chip() {
		apps.put(ISD, new app(HEX.parseHex(ISD), 0x0f, 0x9e));
		packages.add("A0000000035350");
		reset();
	}

	void power(boolean on) {
		powered = on;
		reset();
	}

	void reset() {
		selected = apps.get(ISD);
		session = false;
		init_update = null;
		held = null;
	}

	/** T=0: a 5-byte command's P3 is Le; a longer one has Lc and data, its answer fetched with GET RESPONSE. */
	byte[] transmit(byte[] apdu) {
		if (!powered) {
			return null;
		}
		int ins = apdu[1] & 0xff, p1 = apdu[2] & 0xff, p2 = apdu[3] & 0xff, p3 = apdu[4] & 0xff;
		if (ins == 0xc0 && apdu.length == 5) {
			byte[] data = held;
			held = null;
			return data == null ? sw(0x6985) : answer(data, 0x9000);
		}
		byte[] data = apdu.length == 5 ? new byte[0] : Arrays.copyOfRange(apdu, 5, 5 + p3);
		byte[] out;
		try {
			out = process(ins, p1, p2, data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		int n = out.length - 2;
		if (n == 0 || (out[n] & 0xff) != 0x90) {
			return out;
		}
		if (apdu.length == 5) {
			int le = p3 == 0 ? 256 : p3;
			return n == le ? out : sw(0x6c00 | (n & 0xff));
		}
		held = Arrays.copyOf(out, n);
		return sw(0x6100 | n);
	}

	private byte[] process(int ins, int p1, int p2, byte[] data) throws GeneralSecurityException {
		switch (ins) {
		case 0xa4:
			return select(data);
		case 0x50:
			return initialize_update(p1, data);
		case 0x82:
			return external_authenticate(data);
		case 0xca:
			byte[] tlv = stored.get(p2);
			return tlv == null ? sw(0x6a88) : answer(tlv, 0x9000);
		case 0xf2:
		case 0xe6:
		case 0xe8:
		case 0xd8:
		case 0xe2:
			// Any command here runs without a C-MAC check, unlike an SCP02 card, which verifies
			// each command's MAC when the security level set by EXTERNAL AUTHENTICATE asks for
			// one.
			return session ? secured(ins, p1, p2, data) : sw(0x6982);
		default:
			return sw(0x6d00);
		}
	}

	private byte[] select(byte[] aid) {
		session = false;
		init_update = null;
		app found = aid.length == 0 ? apps.get(ISD) : apps.get(HEX.formatHex(aid));
		if (found == null) {
			return sw(0x6a82);
		}
		selected = found;
		ByteArrayOutputStream fci = new ByteArrayOutputStream();
		fci.write(0x6f);
		fci.write(found.aid.length + 2);
		fci.write(0x84);
		fci.write(found.aid.length);
		fci.writeBytes(found.aid);
		return answer(fci.toByteArray(), 0x9000);
	}

	private byte[] initialize_update(int key_version, byte[] host_challenge) throws GeneralSecurityException {
		if (selected.keys == null) {
			return sw(0x6d00);
		}
		if (key_version == 0) {
			key_version = selected.keys.keySet().iterator().next();
		}
		byte[][] key_set = selected.keys.get(key_version);
		if (key_set == null) {
			return sw(0x6a88);
		}
		byte[] counter = {(byte)(sequence_counter >> 8), (byte)sequence_counter};
		s_enc = session_key(key_set[0], 0x82, counter);
		c_mac = session_key(key_set[1], 0x01, counter);
		dek = session_key(key_set[2], 0x81, counter);
		byte[] card_challenge = new byte[6];
		random.nextBytes(card_challenge);
		init_update = concat(counter, card_challenge, host_challenge);
		byte[] card_cryptogram = cryptogram(concat(host_challenge, counter, card_challenge));
		byte[] key_info = {(byte)key_version, 0x02};
		return answer(concat(new byte[10], key_info, counter, card_challenge, card_cryptogram), 0x9000);
	}

	private byte[] external_authenticate(byte[] data) throws GeneralSecurityException {
		if (init_update == null) {
			return sw(0x6985);
		}
		byte[] host_cryptogram = Arrays.copyOf(data, 8);
		byte[] header = {(byte)0x84, (byte)0x82, 0x00, 0x00, 0x10};
		boolean right = Arrays.equals(host_cryptogram, cryptogram(init_update))
				&& Arrays.equals(Arrays.copyOfRange(data, 8, 16), retail_mac(c_mac, concat(header, host_cryptogram)));
		init_update = null;
		if (!right) {
			return sw(0x6300);
		}
		session = true;
		sequence_counter ++;
		return sw(0x9000);
	}

	private byte[] secured(int ins, int p1, int p2, byte[] data) throws GeneralSecurityException {
		switch (ins) {
		// GET STATUS ignores P2 and any search criteria in the data, listing every entry but the
		// ISD, unlike a GlobalPlatform card, which filters on the criteria it is given.
		case 0xf2:
			if (p1 != 0x40) {
				return sw(0x6a86);
			}
			ByteArrayOutputStream status = new ByteArrayOutputStream();
			for (app a : apps.values()) {
				if (a != apps.get(ISD)) {
					status.write(a.aid.length);
					status.writeBytes(a.aid);
					status.write(a.life_cycle);
					status.write(a.privileges);
				}
			}
			return status.size() == 0 ? sw(0x6a88) : answer(status.toByteArray(), 0x9000);
		case 0xe6:
			return install(p1, data);
		case 0xe8:
			// The block data is dropped and only its number checked; unlike a GlobalPlatform card
			// nothing is loaded, and the last block (P1 bit 0x80) just records the package named
			// by INSTALL for load.
			if (p2 != next_block) {
				return sw(0x6a86);
			}
			next_block ++;
			if ((p1 & 0x80) != 0) {
				packages.add(load_package);
			}
			return answer(new byte[1], 0x9000);
		case 0xd8:
			return put_key(p1, data);
		default:
			stored.put(data[0] & 0xff, data.clone());
			return sw(0x9000);
		}
	}

	private byte[] install(int p1, byte[] data) {
		String package_aid = HEX.formatHex(data, 1, 1 + data[0]);
		if (p1 == 0x02) {
			load_package = package_aid;
			next_block = 0;
			return answer(new byte[1], 0x9000);
		}
		if ((p1 & 0x04) == 0) {
			return sw(0x6a86);
		}
		int at = 1 + data[0];
		// The module AID, parameters and token are skipped unchecked, unlike a GlobalPlatform
		// card, which refuses a module its package lacks.
		at += 1 + data[at];
		byte[] instance = Arrays.copyOfRange(data, at + 1, at + 1 + data[at]);
		at += 1 + data[at];
		int privileges = data[at + 1] & 0xff;
		if (!packages.contains(package_aid)) {
			return sw(0x6a88);
		}
		String instance_aid = HEX.formatHex(instance);
		if (apps.containsKey(instance_aid)) {
			return sw(0x6a80);
		}
		apps.put(instance_aid, new app(instance, (p1 & 0x08) != 0 ? 0x07 : 0x03, privileges));
		return answer(new byte[1], 0x9000);
	}

	private byte[] put_key(int p1, byte[] data) throws GeneralSecurityException {
		if (selected.keys == null || (p1 != 0 && !selected.keys.containsKey(p1))) {
			return sw(0x6a88);
		}
		byte[][] key_set = new byte[3][];
		byte[] reply = new byte[10];
		reply[0] = data[0];
		for (int i = 0; i < 3; i ++) {
			int at = 1 + 22 * i; // 80 10 key(16) 03 check value(3)
			key_set[i] = cipher("DESede/ECB/NoPadding", Cipher.DECRYPT_MODE, widen(dek), null,
					Arrays.copyOfRange(data, at + 2, at + 18));
			byte[] check = Arrays.copyOf(cipher("DESede/ECB/NoPadding", Cipher.ENCRYPT_MODE,
					widen(key_set[i]), null, new byte[8]), 3);
			if (!Arrays.equals(check, Arrays.copyOfRange(data, at + 19, at + 22))) {
				return sw(0x6a80);
			}
			System.arraycopy(check, 0, reply, 1 + 3 * i, 3);
		}
		selected.keys.remove(p1);
		selected.keys.put(data[0] & 0xff, key_set);
		return answer(reply, 0x9000);
	}

	private byte[] session_key(byte[] key, int constant, byte[] counter) throws GeneralSecurityException {
		byte[] derivation = new byte[16];
		derivation[0] = 0x01;
		derivation[1] = (byte)constant;
		derivation[2] = counter[0];
		derivation[3] = counter[1];
		return cipher("DESede/CBC/NoPadding", Cipher.ENCRYPT_MODE, widen(key), new byte[8], derivation);
	}

	/** The last block of 3DES CBC with S-ENC, ICV zero, over the 16 bytes padded with 80 00.. */
	private byte[] cryptogram(byte[] data) throws GeneralSecurityException {
		byte[] out = cipher("DESede/CBC/NoPadding", Cipher.ENCRYPT_MODE, widen(s_enc), new byte[8], pad(data));
		return Arrays.copyOfRange(out, out.length - 8, out.length);
	}

	/** ISO 9797-1 MAC algorithm 3: single DES CBC with K1, the last block through K2 and K1 again. */
	private byte[] retail_mac(byte[] key, byte[] data) throws GeneralSecurityException {
		byte[] chain = cipher("DES/CBC/NoPadding", Cipher.ENCRYPT_MODE, Arrays.copyOf(key, 8), new byte[8], pad(data));
		byte[] last = Arrays.copyOfRange(chain, chain.length - 8, chain.length);
		last = cipher("DES/ECB/NoPadding", Cipher.DECRYPT_MODE, Arrays.copyOfRange(key, 8, 16), null, last);
		return cipher("DES/ECB/NoPadding", Cipher.ENCRYPT_MODE, Arrays.copyOf(key, 8), null, last);
	}

	private static byte[] cipher(String transformation, int mode, byte[] key, byte[] icv, byte[] data)
			throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(transformation);
		SecretKeySpec spec = new SecretKeySpec(key, transformation.substring(0, transformation.indexOf('/')));
		if (icv == null) {
			cipher.init(mode, spec);
		} else {
			cipher.init(mode, spec, new IvParameterSpec(icv));
		}
		return cipher.doFinal(data);
	}

	/** A 16-byte key as K1 K2 K1, which every provider takes. */
	private static byte[] widen(byte[] key) {
		return concat(key, Arrays.copyOf(key, 8));
	}

	private static byte[] pad(byte[] data) {
		byte[] out = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
		out[data.length] = (byte)0x80;
		return out;
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.writeBytes(part);
		}
		return out.toByteArray();
	}

	private static byte[] answer(byte[] data, int sw) {
		return concat(data, sw(sw));
	}

	private static byte[] sw(int sw) {
		return new byte[] {(byte)(sw >> 8), (byte)sw};
	}
}
