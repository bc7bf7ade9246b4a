package unnamed;

import java.io.DataInput;

/**
 * All DataInput methods are inherited; this class only adds constructors.
 */
public final class ByteReader extends RecordReader implements DataInput {
	public ByteReader(final RecordCache store, final int blockSize) {
		super(store, blockSize);
	}

	public ByteReader(final byte[] block) {
		super(block);
	}
}
