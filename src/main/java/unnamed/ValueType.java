package unnamed;

/**
 * The FieldFlags value modes named by the type of the value a FieldBinder holds.
 */
public final class ValueType {

	public static final int STRING = FieldFlags.VALUE_LABEL;
	public static final int INTEGER = FieldFlags.VALUE_INDEX;
	public static final int INT_ARRAY = FieldFlags.VALUE_INDICES;
	public static final int BOOLEAN_ARRAY = FieldFlags.VALUE_FLAGS;
}
