package unnamed;

/**
 * Value modes of a FieldBinder (its choiceMode), given to the field constructors. A single choice
 * (EXCLUSIVE, POPUP) holds its label as a String with VALUE_LABEL and its index as an Integer
 * otherwise; a MULTIPLE choice holds a String[] of labels, an int[] of indices or a boolean[] of
 * flags. Text, number and date fields do not read the mode.
 */
public final class FieldFlags {

	public static final int VALUE_LABEL = 0;
	public static final int VALUE_INDEX = 1;
	public static final int VALUE_LABELS = 2;
	public static final int VALUE_INDICES = 3;
	public static final int VALUE_FLAGS = 4;

	// Names the screens use, by the value they read back.
	public static final int TEXT = VALUE_LABEL;
	public static final int DEFAULT = VALUE_LABEL;
	public static final int EDITABLE = VALUE_LABEL;
	public static final int EXTENDED = VALUE_LABEL;
	public static final int NUMBER = VALUE_INDEX;
	public static final int SELECTABLE = VALUE_INDEX;
	public static final int BASIC = VALUE_INDEX;
	public static final int CHOICE = VALUE_FLAGS;
	public static final int CHOICES = VALUE_FLAGS;
	public static final int GROUPED = VALUE_FLAGS;

	// Text fields only.
	public static final int PLAIN = VALUE_LABEL;
	public static final int NUMERIC = VALUE_LABEL;
	public static final int DEFAULT_FLAGS = VALUE_LABEL;
	public static final int defaultFlags = VALUE_LABEL;
}
