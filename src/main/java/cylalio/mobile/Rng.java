/*
 * Provides static helpers: bounded random ints from one shared Random, text lookup in
 * /res/<bundle>.txt stored as alternating UTF key and value strings, reading a whole resource into
 * a byte array, image loading with a 1x1 fallback, and a descending sort. The private singleton
 * only supplies getClass() for resource loading.
 */
package cylalio.mobile;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * Miscellaneous tools for generic use through the game.
 */
public final class Rng {

	private static Random random;
	private static Rng instance = new Rng();

	static {
		random = new Random();
		}

	private Rng() {
		}

	public static final int nextInt(int max) {

		int result;
		if ( max <= 0 ) return 0;

		// Java's % keeps the sign of the dividend, so before negation the result lies in
		// -(max-1)..max-1. For example, -7 % 5 is -2, which is returned as 2.
		result = random.nextInt() % max;
		if ( result < 0 ) result = -result;
		return result;
		
		}

	public static final String lookupText(String bundle, String key) {

		DataInputStream input = null;
		String retval = "";

		try {

			input = new DataInputStream(instance.getClass().getResourceAsStream("/res/" + bundle + ".txt"));

			// Reads a key and then skips or takes its value until a key matches. Reaching the end
			// of the stream or a missing resource throws, the exception is swallowed, and the
			// empty string is returned.
			for ( ; ; ) {
				String entryKey = input.readUTF();
				if ( entryKey.equals(key) ) {
					retval = input.readUTF();
					break;
					}
				input.readUTF();
				}

		} catch ( Exception e ) {
			}

		try { input.close(); } catch ( Exception e ) { }
		return retval;
		}

	public static final byte[] readResourceBytes(String name) {

		byte[] retval = null;

		try {

			InputStream source = instance.getClass().getResourceAsStream(name);

			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int bytesRead;

			while ( (bytesRead = source.read(buf)) != -1 ) output.write(buf, 0, bytesRead);
			retval = output.toByteArray();

			source.close();

		} catch ( Exception e ) {
			}
		return retval;
		
		}

	public static final Image loadImage(String path) {

		Image image; try {
			image = Image.createImage(path);
			} catch ( Exception e ) {
			image = Image.createImage(1, 1);
			}

		return image;
		}

	public static final void sort(int[] v) {
		for ( int i = 0; i < v.length; i++ ) {
			// Insertion sort that moves larger values to the left, so {3, 5, 1} ends as {5, 3, 1}.
			for ( int j = i; j > 0 && v[j-1] < v[j]; j-- ) {
				swap(v, j, j-1);
				}
			}
		}

	private static void swap(int[] v, int left, int right) {
		int temp = v[left];
		v[left] = v[right];
		v[right] = temp;
		}
	}
