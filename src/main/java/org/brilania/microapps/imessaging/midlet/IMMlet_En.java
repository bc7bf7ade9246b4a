/*
 * English-language entry screen: it gives its base screen the "En" tag and hands initialisation,
 * display, resume checks and startup completion to AppBootstrap, with itself as the target.
 */
package org.brilania.microapps.imessaging.midlet;

import unnamed.AppBootstrap;
import unnamed.ImBaseScreen;
import unnamed.ProgressForm;
import unnamed.StringHolder;

public class IMMlet_En extends ImBaseScreen
{
	public IMMlet_En () {
		super(new StringHolder( "En", null));
	}
	
	public final void initApp(StringHolder list, ProgressForm c) throws Exception 
	{
		AppBootstrap.initialize(this, list, c);
	}

	public final void showScreen(ProgressForm c) throws Exception 
	{
		// With no progress form, the base screen's own display logic runs instead of the main
		// screen.
		if (c == null) {
			super.showScreen(c);
			return;
		}
		
		AppBootstrap.showMainScreen(this);
	}
	
	public final boolean isAllowed(String param) throws Exception 
	{
		boolean continueResume = AppBootstrap.handleResume(this, param);
		return continueResume;
	}

	public final void initScreen(ProgressForm c) throws Exception 
	{
		AppBootstrap.completeStartup(this, c);
	}
}
