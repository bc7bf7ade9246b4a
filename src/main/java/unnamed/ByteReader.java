package unnamed;

import java.io.DataInput;
import java.io.IOException;

/**
 * The DataInput methods come from RecordReader; this class adds the constructors and the three
 * reads RecordReader does not have.
 */
public final class ByteReader extends RecordReader implements DataInput {
	public ByteReader(final RecordCache store, final int blockSize) {
		super(store, blockSize);
	}

	public ByteReader(final byte[] block) {
		super(block);
	}

	public final float readFloat() throws IOException {
		return input.readFloat();
	}

	public final double readDouble() throws IOException {
		return input.readDouble();
	}

	/**
	 * Reads bytes up to "\n" (a "\r" before it is dropped), each byte taken as one char; null at
	 * the end of the data. The stream's mark is left alone, since loadRecord rewinds to it.
	 */
	public final String readLine() throws IOException {
		StringBuffer line = new StringBuffer();
		int c = input.read();
		if (c == -1) {
			return null;
		}
		while (c != -1 && c != '\n') {
			line.append((char) c);
			c = input.read();
		}
		int length = line.length();
		if (length > 0 && line.charAt(length - 1) == '\r') {
			line.setLength(length - 1);
		}
		return line.toString();
	}
}
