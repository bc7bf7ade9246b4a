package unnamed;

/**
 * Keeps the given array by reference; clear drops it.
 */
public final class ByteHolder {
	public byte[] data;

	public ByteHolder(int i, byte[] data2) {
		data = data2;
	}

	public final void clear() {
		data = null;
	}
}
