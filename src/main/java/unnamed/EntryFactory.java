/*
 * Builds and configures the media-player and image screens, and labels list entries. The create
 * methods only construct a screen for an id. The configure methods fetch that screen back through
 * Navigator.loadScreen, so the cast needs a page of the matching type to be loadable under that
 * id. Each configure call hands the screen its parent id and schedule entry, sets its store name
 * and size hints, and navigates from screenId to id as the last step. visit splits an item's name
 * or text on SEPARATOR into a label and an optional MIME type that picks an icon.
 */
package unnamed;


public final class EntryFactory implements ItemVisitor 
{
	/**
	 * Joins a label and a MIME type inside one item string, as visit reads it back.
	 */
	public static String SEPARATOR = "$@";
	
	public static Page createMediaPlayerScreen(short id)
	{
		return new MediaPlayerScreen(id);
	}
	
	public static void configureMediaPlayerScreen(short id, short screenId, ScheduleEntry activeData, String title,  
	String mediaUrl, int parentId, short titleId, short titleDescId, short style, short labelId, String unused)
	{
		// The cast only holds if id was set up with createMediaPlayerScreen or createAz; any other
		// page type there throws ClassCastException.
		MediaPlayerScreen screen = (MediaPlayerScreen) Navigator.loadScreen(id);
		
		screen.onEventWithValue(screenId, parentId);
		screen.onEventWithData(screenId, activeData);
		
		screen.storeName = mediaUrl;
		screen.setSizeHints(titleId, titleDescId, style, labelId);
		
		screen.mediaTitle = title;
		// Navigation runs only after every field of the screen has been set.
		MainMidlet.getInstance().registry.navigateTo(screenId, id);
	}
	
	public final void visit(ItemList items, int elementIndex, IconEntry cachedImage,
		boolean hasText)
		throws Exception
	{
		StringList items2;
		String str;

		// hasText picks whether the item's text or its name is the source string.
		if (!hasText)
		{
			str = items.getItemName(elementIndex);
		}
		else
		{
			str = items.getItemText(elementIndex);
		}
		items2 = new StringList(str, SEPARATOR);
		
		cachedImage.label = items2.get(0);
		
		if (items2.size() == 2)
		{
			cachedImage.icon = MediaTypes.getIcon(items2.get(1));
		}
		
		// The label and icon have already been copied into cachedImage before the list is
		// disposed.
		items2.dispose();
	}
	
	public static Page createImageScreen(short id)
	{
		return new ImageScreen(id);
	}
	
	public static void configureImageScreen(short id, short screenId, ScheduleEntry activeData, String imageUrl, 
	int parentId, short titleId, short titleDescId, short style, short labelId, String unused)
	{
		// Same precondition as configureMediaPlayerScreen: the page loaded under id must be an
		// ImageScreen.
		ImageScreen screen = (ImageScreen) Navigator.loadScreen(id);
		
		screen.onEventWithValue(screenId, parentId);
		screen.onEventWithData(screenId, activeData);
		
		screen.storeName = imageUrl;
		screen.setSizeHints(titleId, titleDescId, style, labelId);
		
		MainMidlet.getInstance().registry.navigateTo(screenId, id);
	}

	// The names AppScreens uses for the two factories above.

	public static Page createAz(short id)
	{
		return createMediaPlayerScreen(id);
	}

	public static Page createEs(short id)
	{
		return createImageScreen(id);
	}
}
