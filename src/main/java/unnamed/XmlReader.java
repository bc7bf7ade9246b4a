/*
 * Creates one Location parser from the flags, exposes it under three field names, and turns a
 * PositionedException during setup into a WrappedException.
 */
package unnamed;

public class XmlReader {
	public Location reader;
	private String relaxedFeature = "http://xmlpull.org/v1/doc/features.html#relaxed";
	public Location parser;
	// The name ResourceLoader uses for the same Location.
	public Location xmlReader;

	public XmlReader(boolean processNamespaces, boolean reportPrefix, boolean extended, boolean validate) throws WrappedException {
		try {
			parser = new Location(processNamespaces, reportPrefix, validate);
			reader = parser;
			xmlReader = parser;
			// The relaxed feature is set only when extended is true.
			if (extended == true) {
				parser.setFeature(relaxedFeature, extended);
			}
		} catch (PositionedException e) {
			throw new WrappedException(e);
		}
	}
	
	public void close() {
	}
}
