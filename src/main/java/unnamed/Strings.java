package unnamed;

/**
 * The name FieldBinder, ScrollState and TextBoxScreen give the global holder for their texts:
 * Strings.store and Strings.instance are App's.
 */
public abstract class Strings extends App {

	Strings() {
		super(null);
	}
}
