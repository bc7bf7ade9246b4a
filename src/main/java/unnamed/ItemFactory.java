/*
 * Turns a list row into display data and sets up two kinds of media screens. onItemAction reads
 * the row's text, or its hint when hints is true, splits it on SEPARATOR, and writes a label and
 * possibly an icon into the given IconEntry. Each create method builds a page for a token. The
 * matching setup method finds the already registered screen for a type, casts it to that page
 * class, copies the arguments into it and then navigates from parentType to it.
 */
package unnamed;

public final class ItemFactory implements ItemActionHandler {
	
	public static String SEPARATOR = "$@";
	
	public final void onItemAction(ListModel model, int index, IconEntry item, boolean hints) throws Exception {
		String value;
		
		if(!hints)
			value = model.getItemText(index);
		else
			value = model.getItemHint(index);

		// For a value made of two parts joined by SEPARATOR, the first part becomes the label and
		// the second goes to MediaTypes.iconFor.
		Tokenizer input = new Tokenizer(value, SEPARATOR);
	
		item.label = input.tokenAt(0);
		
		// The icon is set only when there are exactly two tokens. With one token, or three or
		// more, item.icon keeps whatever it held before.
		if(input.countTokens() == 2)
			item.icon = MediaTypes.iconFor(input.tokenAt(1));

		input.close();
	}
	
	public static Page createAtItem(short token) {
		return new MediaPlayerForm(token);
	}

	public static void setupAtItem(short type, short parentType, ScheduleEntry entry,
			String imageFile, String name, int authType, short left, short top, short right, short bottom, String audioFile) {

		// The cast throws ClassCastException unless the screen registered for type is a
		// MediaPlayerForm, such as one built by createAtItem.
		MediaPlayerForm form = (MediaPlayerForm)NavigationController.findScreen(type);
		
		form.setIndex(parentType, authType);
		form.setEntry(parentType, entry);
		
		form.label = name;
		form.setBounds(left, top, right, bottom);
		form.statusText = imageFile;
		
		// Navigation runs last, so the screen is fully configured before it is shown.
		AppContext.getInstance().navigator.goTo(parentType, type);
	}
	
	public static Page createDyItem(short token) {
		return new ImagePreviewForm(token);
	}
	
	public static void setupDyItem(short type, short parentType, ScheduleEntry entry,
			String icon, int authType, short left, short top, short right, short bottom, String imageFile) {

		// This needs a screen built by createDyItem for this type, or the cast fails.
		ImagePreviewForm form = (ImagePreviewForm)NavigationController.findScreen(type);
		
		form.setIndex(parentType, authType);
		form.setEntry(parentType, entry);
		form.label = icon;
		form.setBounds(left, top, right, bottom);
			
		AppContext.getInstance().navigator.goTo(parentType, type);
	}
}
