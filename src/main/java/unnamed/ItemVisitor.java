package unnamed;

/**
 * A visitor applied to the items of a list.
 */
public interface ItemVisitor {

	/**
	 * Visits a data item.
	 *
	 * @param n                  The list holding the item.
	 * @param i                  The index of the item.
	 * @param cachedImage        The image of the item.
	 * @param last               Flags whether this is the last item.
	 * @throws Exception         Thrown if the visitor could not be applied for any reason.
	 */
	void visit(ItemList n, int i, IconEntry cachedImage, boolean last) throws Exception;
}
