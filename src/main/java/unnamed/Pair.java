package unnamed;

public final class Pair {
	public String key;
	public String value;

	public Pair(String k, String v) {
		key = k;
		value = v;
	}

	public Pair() {
	}

	/**
	 * Lists display only the key; the value is not shown.
	 */
	public final String toString() {
		return key;
	}

	public final void copyFrom(Pair p2) {
		key = p2.key;
		value = p2.value;
	}

	public final void clear() {
		key = null;
		value = null;
	}
}
