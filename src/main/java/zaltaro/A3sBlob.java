/*
 * Builds and reads big-endian binary records held in one byte array. A blob made with no arguments
 * is write-only and grows by appending bytes, shorts, ints, longs, a four-byte fixed-point float,
 * and length-prefixed byte runs and strings; the finished bytes are taken from the public buffer
 * field. A blob made from an existing array copies it, is read-only, and a position cursor
 * advances through it as values are read in the same order they were written. Each read or write
 * first checks the mode and throws IOException on the wrong kind.
 */
package zaltaro;

import android.util.Log;

import java.io.IOException;
import java.math.BigDecimal;

//=============================================================================
public class A3sBlob {
	/**
	 * The mode is set only by the constructors and never changes afterwards.
	 */
	private static final int A3S_BLOB_READ_ONLY = 0x01;
	private static final int A3S_BLOB_WRITE_ONLY = 0x02;

	private int mode = A3S_BLOB_WRITE_ONLY;
	/**
	 * Public so writers can take the encoded bytes directly; each write replaces it with a new,
	 * longer array.
	 */
	public byte[] buffer;
	/**
	 * Read cursor: index of the next unread byte; writes append at buffer.length and never use it.
	 */
	private int position = 0;
	public static String TAG = "A3sBlob";
//=============================================================================
	public void destroy() {
//=============================================================================
		if(buffer != null) {
			// Releases the array reference so it can be garbage collected.
			buffer = null;
		}
	}
//=============================================================================
	public A3sBlob() {
//=============================================================================
		mode = A3S_BLOB_WRITE_ONLY;
		position = 0;
		buffer = new byte[0];
	}
//=============================================================================
	public A3sBlob(byte[] src) {
//=============================================================================
		mode = A3S_BLOB_READ_ONLY;
		position = 0;
		buffer = new byte[src.length];
		// The source is copied, so later changes to the caller's array do not affect what is read.
		System.arraycopy(src, 0, buffer, 0, src.length);
	}
//=============================================================================
	public int GetRemaining() throws IOException {
//=============================================================================
		if(mode != A3S_BLOB_READ_ONLY) {
			throw new IOException("This blob can not be read");
		}

		// Bytes not yet consumed; for a 10-byte blob after one ReadInt this is 6.
		return buffer.length - position;
	}
//=============================================================================
	public char ReadChar() throws IOException {
//=============================================================================
		if(mode != A3S_BLOB_READ_ONLY) {
			throw new IOException("This blob can not be read");
		}

		char dest = (char)buffer[position];
		position++;

		return dest;
	}
//=============================================================================
	public byte ReadByte() throws IOException {
//=============================================================================
		if(mode != A3S_BLOB_READ_ONLY) {
			throw new IOException("This blob can not be read");
		}

		byte dest = buffer[position];
		position++;

		return dest;
	}
//=============================================================================
	public void WriteChar(char src) throws IOException {
//=============================================================================
		if(mode != A3S_BLOB_WRITE_ONLY) {
			throw new IOException("This blob can not be written");
		}

		// Every write allocates a new array and copies the whole existing buffer into it before
		// adding the new bytes.
		byte[] tempbuf = new byte[buffer.length + 1];
		System.arraycopy(buffer, 0, tempbuf, 0, buffer.length);
		// Only the low eight bits of the char are kept, so one byte is appended per call.
		tempbuf[buffer.length] = (byte)src;
		buffer = tempbuf;
	}
//=============================================================================
	public void WriteByte(byte src) throws IOException {
//=============================================================================
		if(mode != A3S_BLOB_WRITE_ONLY) {
			throw new IOException("This blob can not be written");
		}

		byte[] tempbuf = new byte[buffer.length + 1];
		System.arraycopy(buffer, 0, tempbuf, 0, buffer.length);
		tempbuf[buffer.length] = src;
		buffer = tempbuf;
	}
//=============================================================================
	public short ReadShort() throws IOException {
//=============================================================================
		if(mode != A3S_BLOB_READ_ONLY) {
			throw new IOException("This blob can not be read");
		}

		// Bytes are big-endian; masking each part stops sign extension of negative bytes, so 0x12
		// 0xF4 reads as 0x12F4.
		short dest = (short)(
			(((short)buffer[position]) << 8 & 0xFF00) |
			(((short)buffer[position + 1]) & 0xFF)
		);

		position += 2;

		return dest;
	}
//=============================================================================
	public void WriteShort(short src) throws IOException {
//=============================================================================
		if(mode != A3S_BLOB_WRITE_ONLY) {
			throw new IOException("This blob can not be written");
		}

		byte[] tempbuf = new byte[buffer.length + 2];
		System.arraycopy(buffer, 0, tempbuf, 0, buffer.length);
		// High byte first, matching ReadShort; the unsigned shift and mask keep only the wanted
		// eight bits.
		tempbuf[buffer.length] = (byte)((src >>> 8) & 0xFF);
		tempbuf[buffer.length + 1] = (byte)(src & 0xFF);
		buffer = tempbuf;
	}
//=============================================================================
	public int ReadInt() throws IOException {
//=============================================================================
		if(mode != A3S_BLOB_READ_ONLY) {
			throw new IOException("This blob can not be read");
		}

		// Four bytes are assembled high byte first; 0xFF 0x00 0x00 0x01 gives 0xFF000001, a
		// negative int.
		int dest = (
			((buffer[position] << 24) & 0xFF000000) |
			((buffer[position + 1] << 16) & 0x00FF0000) |
			((buffer[position + 2] << 8) & 0x0000FF00) |
			(buffer[position + 3] & 0x000000FF)
		);

		position += 4;

		return dest;
	}
//=============================================================================
	public void WriteInt(int src) throws IOException {
//=============================================================================
		if(mode != A3S_BLOB_WRITE_ONLY) {
			throw new IOException("This blob can not be written");
		}

		byte[] tempbuf = new byte[buffer.length + 4];
		System.arraycopy(buffer, 0, tempbuf, 0, buffer.length);
		tempbuf[buffer.length] = (byte)((src >>> 24) & 0xFF);
		tempbuf[buffer.length + 1] = (byte)((src >>> 16) & 0xFF);
		tempbuf[buffer.length + 2] = (byte)((src >>> 8) & 0xFF);
		tempbuf[buffer.length + 3] = (byte)(src & 0xFF);
		buffer = tempbuf;
	}
//=============================================================================
	public long ReadLong() throws IOException {
//=============================================================================
		if(mode != A3S_BLOB_READ_ONLY) {
			throw new IOException("This blob can not be read");
		}

		// Each byte is widened to long before shifting, because Java shifts an int by only the low
		// five bits of the count, so an int shifted by 56 would move by 24.
		long dest = (
			(((long)buffer[position] << 56) & 0xFF00000000000000L) |
			(((long)buffer[position + 1] << 48) & 0x00FF000000000000L) |
			(((long)buffer[position + 2] << 40) & 0x0000FF0000000000L) |
			(((long)buffer[position + 3] << 32) & 0x000000FF00000000L) |
			(((long)buffer[position + 4] << 24) & 0x00000000FF000000L) |
			(((long)buffer[position + 5] << 16) & 0x0000000000FF0000L) |
			(((long)buffer[position + 6] << 8) & 0x000000000000FF00L) |
			(buffer[position + 7] & 0x00000000000000FFL)
		);

		position += 8;

		return dest;
	}
//=============================================================================
	public void WriteLong(long src) throws IOException {
//=============================================================================
		if(mode != A3S_BLOB_WRITE_ONLY) {
			throw new IOException("This blob can not be written");
		}

		byte[] tempbuf = new byte[buffer.length + 8];
		System.arraycopy(buffer, 0, tempbuf, 0, buffer.length);
		// Eight bytes, most significant first, mirroring ReadLong.
		tempbuf[buffer.length] = (byte)((src >>> 56) & 0xFF);
		tempbuf[buffer.length + 1] = (byte)((src >>> 48) & 0xFF);
		tempbuf[buffer.length + 2] = (byte)((src >>> 40) & 0xFF);
		tempbuf[buffer.length + 3] = (byte)((src >>> 32) & 0xFF);
		tempbuf[buffer.length + 4] = (byte)((src >>> 24) & 0xFF);
		tempbuf[buffer.length + 5] = (byte)((src >>> 16) & 0xFF);
		tempbuf[buffer.length + 6] = (byte)((src >>> 8) & 0xFF);
		tempbuf[buffer.length + 7] = (byte)(src & 0xFF);
		buffer = tempbuf;
	}
//=============================================================================
	public float ReadFloat() throws IOException {
//=============================================================================
		float dest = 0;
		long src32;

		if(mode != A3S_BLOB_READ_ONLY) {
			throw new IOException("This blob can not be read");
		}

		// The four bytes are read as an unsigned 32-bit value in a long so bit 31 can be tested
		// without sign extension.
		src32 = (
			(((long)buffer[position + 0] << 24) & 0xFF000000L) |
			(((long)buffer[position + 1] << 16) & 0x00FF0000L) |
			(((long)buffer[position + 2] << 8) & 0x0000FF00L) |
			(buffer[position + 3] & 0x000000FFL)
		);

		// Bits 28 to 30 give the type t, which splits the low 28 bits into 28 - 4t integer bits
		// and 4t fraction bits; the fraction field is divided by its maximum, such as 15 for type
		// 1, giving a value from 0 to 1.
		switch((byte)((src32 >>> 28) & 0x00000007L)) {
		case 0x00:
			dest = src32 & 0x0FFFFFFF;
			break;
		case 0x01:
			dest = ((src32 & 0x0FFFFFF0) >>> 4) +
				((float)(src32 & 0x0F) / 15.0000f);
			break;
		case 0x02:
			dest = ((src32 & 0x0FFFFF00) >>> 8) +
				((float)(src32 & 0xFF) / 255.0000f);
			break;
		case 0x03:
			dest = ((src32 & 0x0FFFF000) >>> 12) +
				((float)(src32 & 0x0FFF) / 4095.0000f);
			break;
		case 0x04:
			dest = ((src32 & 0x0FFF0000) >>> 16) +
				((float)(src32 & 0xFFFF) / 65535.0000f);
			break;
		case 0x05:
			dest = ((src32 & 0x0FF00000) >>> 20) +
				((float)(src32 & 0x000FFFFF) / 1048575.0000f);
			break;
		case 0x06:
			dest = ((src32 & 0x0F000000) >>> 24) +
				((float)(src32 & 0x00FFFFFF) / 16777215.0000f);
			break;
		case 0x07:
			dest = (src32 & 0x0FFFFFFF) / 268435455.0000f;
			break;
		}

		// Bit 31 holds the sign apart from the magnitude, so negating after decoding restores
		// negative values.
		if((src32 & 0x80000000L) != 0x00) {
			dest *= (-1.0000);
		}

		position += 4;

		return dest;
	}
//=============================================================================
	public static byte[] floatPack(float src) {
//=============================================================================
		byte[] dest = new byte[4];

		int result = 0x00000000;

		// Casting to int truncates toward zero, so integral and fraction share the sign of src;
		// for -2.25 they are -2 and -0.25.
		double integral = (int)src;
		double fraction = src - integral;

		// Only magnitudes go into the fields; intAbsolute strips the sign, which is carried by bit
		// 31 alone.
		int intPart = intAbsolute((int)integral);
		int fractPart = 0x00000000;
		int floatType = 0x00000000;

		if(src < 0) {
			result = 0x80000000;
		}

		// The type with the narrowest integer field that still fits intPart is chosen, leaving the
		// rest of the 28 bits to the fraction: type 7 when there is no integer part, down to type
		// 0 with no fraction bits.
		if(intPart == 0x00000000) {
			// The fraction is scaled to the field's maximum and rounded half up through a
			// BigDecimal built from the product's decimal string.
			BigDecimal value = new BigDecimal(String.valueOf(268435455.0000 * fraction));

			fractPart = intAbsolute(value.setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
			floatType = 0x70000000;
			result |= (floatType | fractPart);
		}
		else if(intPart <= 0x0000000F) {
			// For 1.5, intPart 1 fits four bits: 16777215 × 0.5 = 8388607.5 rounds to 8388608
			// (0x800000), giving 0x61800000, which ReadFloat turns back into 1 + 8388608 /
			// 16777215, about 1.5.
			BigDecimal value = new BigDecimal(String.valueOf(16777215.0000 * fraction));

			fractPart = intAbsolute(value.setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
			floatType = 0x60000000;
			result |= (floatType | (intPart << 24) | fractPart);
		}
		else if(intPart <= 0x000000FF) {
			BigDecimal value = new BigDecimal(String.valueOf(1048575.0000 * fraction));

			fractPart = intAbsolute(value.setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
			floatType = 0x50000000;
			result |= (floatType | (intPart << 20) | fractPart);
		}
		else if(intPart <= 0x00000FFF) {
			BigDecimal value = new BigDecimal(String.valueOf(65535.0000 * fraction));

			fractPart = intAbsolute(value.setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
			floatType = 0x40000000;
			result |= (floatType | (intPart << 16) | fractPart);
		}
		else if(intPart <= 0x0000FFFF) {
			BigDecimal value = new BigDecimal(String.valueOf(4095.0000 * fraction));

			fractPart = intAbsolute(value.setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
			floatType = 0x30000000;
			result |= (floatType | (intPart << 12) | fractPart);
		}
		else if(intPart <= 0x000FFFFF) {
			BigDecimal value = new BigDecimal(String.valueOf(255.0000 * fraction));

			fractPart = intAbsolute(value.setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
			floatType = 0x20000000;
			result |= (floatType | (intPart << 8) | fractPart);
		}
		else if(intPart <= 0x00FFFFFF) {
			BigDecimal value = new BigDecimal(String.valueOf(15.0000 * fraction));

			fractPart = intAbsolute(value.setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
			floatType = 0x10000000;
			result |= (floatType | (intPart << 4) | fractPart);
		}
		else if(intPart <= 0x0FFFFFFF) {
			result |= intPart;
		}

		// Packed high byte first, the order ReadFloat expects.
		dest[0] = (byte)((result >>> 24) & 0xFF);
		dest[1] = (byte)((result >>> 16) & 0xFF);
		dest[2] = (byte)((result >>> 8) & 0xFF);
		dest[3] = (byte)(result & 0xFF);

		return dest;
	}
//=============================================================================
	public void WriteFloat(float src) throws IOException {
//=============================================================================
		if(mode != A3S_BLOB_WRITE_ONLY) {
			throw new IOException("This blob can not be written");
		}

		byte[] srcBuf = floatPack(src);

		byte[] tempbuf = new byte[buffer.length + 4];
		System.arraycopy(buffer, 0, tempbuf, 0, buffer.length);
		System.arraycopy(srcBuf, 0, tempbuf, buffer.length, 4);
		buffer = tempbuf;
	}
//=============================================================================
	public byte[] ReadBinary() throws IOException {
//=============================================================================
		int size = 0;
		byte[] dest = null;

		if(mode != A3S_BLOB_READ_ONLY) {
			throw new IOException("This blob can not be read");
		}

		// The highest set bit of the first byte picks the length header: 1xxxxxxx holds a 7-bit
		// length in one byte, 01xxxxxx a 14-bit length over two bytes, and 001xxxxx a 29-bit
		// length over four bytes.
		if((buffer[position] & 0x80) != 0x00) {
			size = buffer[position] & 0x7F;
			// The length is checked before allocating, so a corrupt length cannot request more
			// bytes than the buffer still holds.
			checkBinarySize(1, size);

			// A zero length returns null rather than an empty array; the string readers turn that
			// null into an empty string.
			if(size > 0) {
				dest = new byte[size];
				System.arraycopy(buffer, position + 1, dest, 0, size);
			}

			position += (size + 1);
		}
		else if((buffer[position] & 0x40) != 0x00) {
			// For header bytes 0x40 0xC8 the length is 200 and the data starts two bytes after
			// position.
			size = ((buffer[position] & 0x3F) << 8 & 0x0000FF00) |
				(buffer[position + 1] & 0x000000FF);
			checkBinarySize(2, size);
			dest = new byte[size];
			System.arraycopy(buffer, position + 2, dest, 0, size);
			position += (size + 2);
		}
		else if((buffer[position] & 0x20) != 0x00) {
			size = ((buffer[position] & 0x1F) << 24 & 0xFF000000) |
				((buffer[position + 1] << 16) & 0x00FF0000) |
				((buffer[position + 2] << 8) & 0x0000FF00) |
				(buffer[position + 3] & 0x000000FF);
			checkBinarySize(4, size);
			dest = new byte[size];
			System.arraycopy(buffer, position + 4, dest, 0, size);
			position += (size + 4);
		}
		else {
			// A first byte with none of its top three bits set matches no header form; the cursor
			// does not move and null is returned.
			Log.e(TAG, "Android does not support arrays bigger than 4G.");
		}

		return dest;
	}
//=============================================================================
	private void checkBinarySize(int header, int size) throws IOException {
//=============================================================================
		if(size < 0 || size > buffer.length - position - header) {
			throw new IOException("Binary length exceeds the remaining data");
		}
	}
//=============================================================================
	public void WriteBinary(byte[] src) throws IOException {
//=============================================================================
		int tempsiz = 0;
		byte[] tempbuf;

		if(mode != A3S_BLOB_WRITE_ONLY) {
			throw new IOException("This blob can not be written");
		}

		int size = src.length;

		// Lengths below 0x7F use the one-byte header, so a 127-byte array already takes the
		// two-byte form; the limits 0x3FFF and 0x1FFFFFFF choose the wider forms the same way.
		if(size < 0x7F) {
			tempsiz = buffer.length;
			tempbuf = new byte[tempsiz + 1 + size];
			System.arraycopy(buffer, 0, tempbuf, 0, tempsiz);
			tempbuf[tempsiz] = (byte)(0x80 | size);

			if(size > 0) {
				System.arraycopy(src, 0, tempbuf, tempsiz + 1, size);
			}

			buffer = tempbuf;
		}
		else if(size < 0x3FFF) {
			tempsiz = buffer.length;
			tempbuf = new byte[tempsiz + 2 + size];
			System.arraycopy(buffer, 0, tempbuf, 0, tempsiz);
			// The high length bits share the first byte with the 0x40 marker; 200 bytes gives the
			// header 0x40 0xC8.
			tempbuf[tempsiz] = (byte)(0x40 | ((size >>> 8) & 0x000000FF));
			tempbuf[tempsiz + 1] = (byte)(size & 0x000000FF);
			System.arraycopy(src, 0, tempbuf, tempsiz + 2, size);
			buffer = tempbuf;
		}
		else if(size < 0x1FFFFFFF) {
			tempsiz = buffer.length;
			tempbuf = new byte[tempsiz + 4 + size];
			System.arraycopy(buffer, 0, tempbuf, 0, tempsiz);
			tempbuf[tempsiz] = (byte)(0x20 | ((size >>> 24) & 0x000000FF));
			tempbuf[tempsiz + 1] = (byte)((size >>> 16) & 0x000000FF);
			tempbuf[tempsiz + 2] = (byte)((size >>> 8) & 0x000000FF);
			tempbuf[tempsiz + 3] = (byte)(size & 0x000000FF);
			System.arraycopy(src, 0, tempbuf, tempsiz + 4, size);
			buffer = tempbuf;
		}
		else {
			// Arrays of 0x1FFFFFFF bytes or more are only logged and nothing is appended.
			Log.e(TAG, "Android does not support arrays bigger than 4G.");
		}
	}
//=============================================================================
	public String StringUnpack() throws IOException {
//=============================================================================
		if(mode != A3S_BLOB_READ_ONLY) {
			throw new IOException("This blob can not be read");
		}

		String dest;
		byte[] utf8 = ReadBinary();

		if(utf8 != null) {
			dest = new String(utf8, "UTF-8");
		}
		else {
			dest = "";
		}

		return dest;
	}
//=============================================================================
	public void StringPack(String src) throws IOException {
//=============================================================================
		if(mode != A3S_BLOB_WRITE_ONLY) {
			throw new IOException("This blob can not be written");
		}

		// The length prefix counts UTF-8 bytes, not characters: the single character é takes two
		// bytes and the header 0x82.
		byte[] utf8 = src.getBytes("UTF-8");
		WriteBinary(utf8);
	}

//=============================================================================
	public String AnsiStringUnpack() throws IOException {
//=============================================================================
		if(mode != A3S_BLOB_READ_ONLY) {
			throw new IOException("This blob can not be read");
		}

		String dest;
		byte[] ansi = ReadBinary();

		if(ansi != null) {
			// US-ASCII decoding maps each byte above 0x7F to the replacement character.
			dest = new String(ansi, "US-ASCII");
		}
		else {
			dest = "";
		}

		return dest;
	}
//=============================================================================
	public void AnsiStringPack(String src) throws IOException {
//=============================================================================
		if(mode != A3S_BLOB_WRITE_ONLY) {
			throw new IOException("This blob can not be written");
		}

		// Characters outside US-ASCII are encoded as a question mark before packing.
		byte[] ansi = src.getBytes("US-ASCII");
		WriteBinary(ansi);
	}
//=============================================================================
	public static final int intAbsolute(int value) {
//=============================================================================
		return (value <= 0 ? -value : value);
	}
}
