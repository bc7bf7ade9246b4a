package unnamed;

/**
 * An int value kept in a record field of sort mode SORT_ORIGIN; it is written and read as four
 * bytes.
 */
public final class Decimal {
	public int value;

	public Decimal(int value) {
		this.value = value;
	}

	public final String toText() {
		return Integer.toString(value);
	}

	/**
	 * Two values are equal when their ints are; filters compare stored values with it.
	 */
	public final boolean equals(Object other) {
		return (other instanceof Decimal) && ((Decimal) other).value == value;
	}
}
