/*
 * Checks that A3sBlob reads back what it writes: floats keep their sign and range type, binary
 * data takes longer length prefixes at fixed bounds, and numbers and strings return in the order
 * written, each read through a new blob on the written buffer.
 */
package zaltaro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;

import org.junit.Test;

public class A3sBlobTest {

	private static float roundTrip(float value) throws IOException {
		A3sBlob out = new A3sBlob();
		out.WriteFloat(value);
		return new A3sBlob(out.buffer).ReadFloat();
	}

	@Test
	public void floatsKeepSignAndValueInEveryIntegerRange() throws IOException {
		float[] values = {0.25f, 7.5f, 200.75f, 4000.5f, 60000.25f, 1000000.5f, 10000000f, 20000000f};
		float[] steps = {1f / 268435455, 1f / 16777215, 1f / 1048575, 1f / 65535, 1f / 4095, 1f / 255, 1f / 15, 1f};
		int[] types = {7, 6, 5, 4, 3, 2, 1, 0};
		for (int i = 0; i < values.length; i++) {
			for (float value : new float[] {values[i], -values[i]}) {
				byte[] packed = A3sBlob.floatPack(value);
				// Bits 4 to 6 of the first packed byte give the type, and bit 7 gives the sign.
				assertEquals(types[i], (packed[0] >> 4) & 0x07);
				assertEquals(value < 0 ? 0x80 : 0, packed[0] & 0x80);
				// The tolerance is the larger of the type's step and the float's own spacing; for
				// 20000000f the spacing is 2, coarser than the step of 1.
				assertEquals(value, roundTrip(value), Math.max(steps[i], Math.ulp(value)));
			}
		}
	}

	@Test
	public void binaryLengthPrefixesAtTheirBounds() throws IOException {
		int[] sizes = {0, 126, 127, 0x3FFE, 0x3FFF};
		// Sizes up to 126 fit a one-byte header led by 0x80, 127 to 0x3FFE take a two-byte header
		// led by 0x40, and 0x3FFF takes four bytes led by 0x20.
		int[] headers = {0x80, 0x80 | 126, 0x40, 0x40 | 0x3F, 0x20};
		int[] headerLengths = {1, 1, 2, 2, 4};
		for (int i = 0; i < sizes.length; i++) {
			byte[] data = new byte[sizes[i]];
			for (int j = 0; j < data.length; j++) {
				data[j] = (byte) j;
			}
			A3sBlob out = new A3sBlob();
			out.WriteBinary(data);
			out.WriteByte((byte) 0x5A);
			assertEquals(sizes[i] + headerLengths[i] + 1, out.buffer.length);
			assertEquals(headers[i], out.buffer[0] & 0xFF);
			A3sBlob in = new A3sBlob(out.buffer);
			byte[] read = in.ReadBinary();
			if (sizes[i] == 0) {
				// Empty data reads back as null, not as an empty array.
				assertNull(read);
			} else {
				assertArrayEquals(data, read);
			}
			assertEquals(0x5A, in.ReadByte());
		}
	}

	@Test
	public void stringsAndNumbersComeBackInOrder() throws IOException {
		A3sBlob out = new A3sBlob();
		out.WriteByte((byte) 1);
		out.WriteShort((short) -2);
		out.WriteInt(0x12345678);
		out.WriteLong(-5L);
		out.StringPack("Pont de l'île €");
		out.StringPack("");
		A3sBlob in = new A3sBlob(out.buffer);
		assertEquals(1, in.ReadByte());
		assertEquals(-2, in.ReadShort());
		assertEquals(0x12345678, in.ReadInt());
		assertEquals(-5L, in.ReadLong());
		assertEquals("Pont de l'île €", in.StringUnpack());
		assertEquals("", in.StringUnpack());
		assertEquals(0, in.GetRemaining());
	}

	@Test(expected = IOException.class)
	public void aLengthPastTheEndIsRefused() throws IOException {
		// The one-byte header announces five bytes, but only two follow.
		new A3sBlob(new byte[] {(byte) 0x85, 1, 2}).ReadBinary();
	}
}
