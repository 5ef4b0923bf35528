/*
 * Draws each picture in memory instead of loading a real image: the name's hash picks one of six
 * colours and one of three shapes, written as a 64x64 RGB PNG with IHDR, IDAT and IEND chunks.
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in for the pictures the sample data points at (and Facebook profile pictures): a 64x64 PNG
 * with one solid shape, whose shape and colour follow from the picture's name.
 */
final class Placeholder
{
	private static final int SIZE = 64;
	private static final int[] COLOURS = { 0x3A7BD5, 0xC0392B, 0x27AE60, 0x8E44AD, 0xD35400, 0x16A085 };

	private Placeholder()
	{
	}

	static byte[] png(String name)
	{
		int hash = name.hashCode() & 0x7fffffff;
		int colour = COLOURS[hash % COLOURS.length];
		int shape = (hash / COLOURS.length) % 3;
		// Screen backgrounds are dark, shape and all, so that the white labels over them stay readable.
		boolean screen = name.contains("landing") || name.contains("splash");
		int background = screen ? 0x263238 : 0xEEEEEE;
		colour = screen ? (colour >> 1) & 0x7F7F7F : colour;
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			try (DeflaterOutputStream pixels = new DeflaterOutputStream(raw)) {
				for (int y = 0; y < SIZE; y++) {
					pixels.write(0);
					for (int x = 0; x < SIZE; x++) {
						int dx = x - SIZE / 2, dy = y - SIZE / 2;
						boolean inside = shape == 0 ? dx * dx + dy * dy < 26 * 26
								: shape == 1 ? Math.abs(dx) < 24 && Math.abs(dy) < 24
								: Math.abs(dx) + Math.abs(dy) < 28;
						int rgb = inside ? colour : background;
						pixels.write(rgb >> 16);
						pixels.write(rgb >> 8);
						pixels.write(rgb);
					}
				}
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(png);
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			ByteArrayOutputStream header = new ByteArrayOutputStream();
			DataOutputStream h = new DataOutputStream(header);
			h.writeInt(SIZE);
			h.writeInt(SIZE);
			h.write(new byte[] { 8, 2, 0, 0, 0 });
			chunk(out, "IHDR", header.toByteArray());
			chunk(out, "IDAT", raw.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return png.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException
	{
		out.writeInt(data.length);
		byte[] typeBytes = type.getBytes("US-ASCII");
		out.write(typeBytes);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		out.writeInt((int) crc.getValue());
	}
}
