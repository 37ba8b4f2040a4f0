/*
 * Parses hex two digits per byte until out is full.
 */
package lanralio;

public class Conversion {

	public static void hexStringtoByte(String hex, byte[] out) {
		for (int i = 0; i < out.length; i ++) {
			out[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
	}
}
