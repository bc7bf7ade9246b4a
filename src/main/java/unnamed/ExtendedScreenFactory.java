/*
 * Creates the pages for this application. It tries the inherited `createPage` first, then its own
 * ids, then `AppScreens.createScreen`, and returns null if none of them knows the id. `onInit`
 * disconnects sessions and flushes connections, and `getStartId` names screen 1001 as the first
 * screen.
 */
package unnamed;

// 화면 관리 클래스(화면 만들어주고 날려주는 거)
public final class ExtendedScreenFactory extends DisplayCache
{
	public final void onInit() throws Exception
	{
		SessionManager.disconnect();
		ConnectionManager.flush();
	}
	
    // 인덱스로 화면을 찾아서 해당 화면 객체를 넘겨주는 곳
	public final Page createPage(short id) throws Exception
	{
		Page p;
		// The inherited factory is asked first, so any id it handles hides the cases below.
		if((p = super.createPage(id)) != null)
			return p;
			
		switch (id)
        {
            case 1001:
				return new MainMenuScreen();		  	
                
            // Ids 1002 and 1012 both build the settings screen registered as 1012.
            case 1002:
            case 1012:
                return new SettingsScreen2((short)1012, false, true);

            case 1:
            	// Ids 1 and 2 build the same text: "JABBER/BLUETOOTH", a line separator, then the
            	// saved user name if there is one. Id 2 also passes it through `buildBaseUrl` and
            	// shows it with the current mode's icon.
            	String s3 = "";
            	String s4;
            	String s5;
            	
            	s3 = s3 + "JABBER";
            	s3 = s3 + "/" + "BLUETOOTH"; 
				s4 = s3 + App.lineSeparator;
				s5 = ImBaseScreen.loadUserName();
					
				if(s5 != null)
				{
					s4 = s4 + s5;
				}
            	
                return DisplayCache.createAlert(s4, null);
                
            case 2:
            	String s6 = "";
            	String s7;
            	String s8;
            	
            	s6 = s6 + "JABBER";
            	s6 = s6 + "/" + "BLUETOOTH"; 
				s7 = s6 + App.lineSeparator;
				s8 = ImBaseScreen.loadUserName();
					
				if(s8 != null)
				{
					s7 = s7 + s8;
				}
				
				s7 = DisplayCache.buildBaseUrl(s7);
				
				
                return new ImAlert(
                		 		(short)2, App.appName, 
                		         s7,             		               		
                		        ImageLoader.getCachedImage(
                            MainMidlet.getInstance().mode
                            ), null);
        }
			
        Page screen;
        // Falls back to the shared screens, which in turn try the plugin sessions.
        if((screen = AppScreens.createScreen(id)) != null)
        	return screen;
        
        return null;
	}

	public final short getStartId()
	{
		return 1001;
	}	
		
}
