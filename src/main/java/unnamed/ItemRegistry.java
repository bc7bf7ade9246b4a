/*
 * Registers a resource provider and builds ConfigItem pages. configure first clears the table slot
 * for the type. It then fills the registered ConfigItem with its position, entry, label, bounds,
 * count and listener, and finally navigates to it.
 */
package unnamed;

public final class ItemRegistry {

	public static boolean enabled = true;
	
	public final void registerHandler() {
		Environment.resources.addProvider(new RegisterHandler());
	}
	
	public final Page createEntry(short token) {
		return new ConfigItem(token);
	}
	
	public final void configure(int connectionCount, short type, short parentType, ScheduleEntry entry,
			String icon, int index, short left, short top, short right, short bottom, DefaultListener listener, String imageFile) {
		
		// The table entry for this type is reset before the screen is looked up and filled.
		AppContext.getInstance().table.setItem(type, null);

		ConfigItem form = (ConfigItem)NavigationController.findScreen(type);
		
		form.setIndex(parentType, index);
		form.setEntry(parentType, entry);

		form.label = icon;
		form.setBounds(left, top, right, bottom);
		form.order = connectionCount;
		form.listener = listener;

		AppContext.getInstance().navigator.goTo(parentType, type);
	}
}
