/*
 * Builds the label and icon that lists show for each chat entry, keeps the screen title path, and
 * creates most application screens from a short id. Shared static arrays `pathParts`, `icons` and
 * `enabledFlags` are sized by `SLOT_COUNT` and indexed by slot number. The constructor fills two
 * icon slots and two flags and publishes itself as `instance`, which `createScreen` later hands to
 * `ContactFieldItem`. `visit` is called per list item: it either decodes a record carrying a role
 * code itself or passes the text to `fillInfo` with the list's separator and type. For ids its
 * switch doesn't handle, `createScreen` asks each session in `pluginList` in order.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

// 리스트에 정보를 표시하도록 해주는 클래스(하나만 만들어서 리스트에서 이 정보를 이용해 화면에 표시함)
public abstract class AppScreens implements ItemVisitor
{
    public static int ZERO_INDEX = 0; 
    
    /**
     * Icon slot the constructor loads and the 0x226 screen uses; `TWO_INDEX` plays the same part
     * for 0x227.
     */
    public static int ONE_INDEX = 1;

    public static int TWO_INDEX = 2;
    
    /**
     * Sizes pathParts, icons and enabledFlags. Every slot index used with them, including
     * session.sessionIndex and icon indexes parsed from records, must be below this.
     */
    public static int SLOT_COUNT = 5;
    
    /**
     * Store names passed to `connections.getConnection` and the forms in `createScreen`; the
     * contacts and profile stores are opened before their forms are built.
     */
    public static String CONTACTS_KEY = "contacts";
    
    public static String MEDIA_KEY = "media";
    
    public static String PROFILE_KEY = "profile";
    
    public static String CONTACTS_NAME = "contacts";
    
    public static String PROFILE_NAME = "profile";
    
    public static String RECENT_MAIN_KEY = "recmmain";
    
    public static String RECENT_CV_KEY = "recmcv";
    
    public static String DEFAULT_MESSAGE_KEY = "prdefmsg";

    public static String RECENT_CT_KEY = "recmct";
    
    public static String SMS_IN_KEY = "smi";
    
    public static String SMS_OUT_KEY = "smo";
    
    public static String SMS_OPTIONS_KEY = "smpo";
    
    public static String DATE_IMPORT_KEY = "dtimpi";
    
    public static String MIME_IMPORT_KEY = "mimpp";
    
    public static String MIM_KEY = "mim";
    
    public static String ACR_LIMIT_KEY = "acralim";
    
    public static String USF_SEND_KEY = "usfsru";
    
    public static String USF_MRU_KEY = "usfmru";
    
    public static String USF_MC_KEY = "usfsmc";
    
    // screen ids offered by the vcard options screen.
    private static short[] optionScreenIds = 
    { 
    		546, 547,
			544};	
    
    /**
     * Holds sessions that `createScreen` casts to `AbstractChatSession` and searches in insertion
     * order.
     */
    public static Vector pluginList = new Vector();

    /**
     * One title segment per session slot; null slots are skipped when `showPath` joins them.
     */
    public static String[] pathParts = new String[SLOT_COUNT];
    
    public static String currentPath;
    
    /**
     * Read from the string store while the class is being initialised, so `App.store` must be
     * ready before `AppScreens` is first touched.
     */
    private static String pathPrefix = App.store.getString((short)12426);

    /**
     * Images looked up by index numbers parsed from records; a slot that was never assigned yields
     * a null icon.
     */
    public static Image[] icons = new Image[SLOT_COUNT];

    public static boolean[] enabledFlags = new boolean[SLOT_COUNT];

    /**
     * Passed to the 0x213 and 0x214 screens; for 0x214 it sits in the position where 0x215 and
     * 0x216 pass screen id 0x214.
     */
    public static short defaultSlot;
    
    /**
     * Stays null until an `AppScreens` subclass is constructed, so screens 0x226 and 0x227 would
     * receive null before that.
     */
    public static AppScreens instance;
    
    // show screen title.
    public static final synchronized void showPath(AbstractChatSession session, String value, Displayable destination) 
    {
    	// The caller's `sessionIndex` must be below `SLOT_COUNT`; passing null clears that
    	// session's segment.
    	AppScreens.pathParts[session.sessionIndex] = value;
        String path = "";
        
        // Joins the non-null segments in slot order with "/" between them, e.g. slots
        // {null,"a",null,"b",null} give "a/b", which then gets `pathPrefix` in front.
        for (int i = 0; i < pathParts.length; i++)
        {
            if (pathParts[i] != null) 
            {
              if(path.length() != 0) 
            	  path = new StringBuffer().append(path).append("/").toString();
              path = new StringBuffer().append(path).append(pathParts[i]).toString();
            }
        }
        
        // With no segments the title is passed on as null rather than as the prefix alone. The
        // method is static synchronized, so concurrent callers can't interleave edits to
        // `pathParts`.
        if(path.length() == 0) 
        	path = null; 
        else 
        	path = new StringBuffer().append(pathPrefix).append(path).toString();
        
        MainMidlet.getInstance().registry.showTitled(path, destination);
    }
    // parse source to destination.
    public final void visit(ItemList list, int offset, IconEntry target, boolean full)
            throws Exception
    {
    	   // fill information.
    	   if(list.index == -1)
    	   {
    		   // get entry info.
    		   String value;
    		   StringList parts; int roleCode;
    		   // `full` picks the item's full text instead of its name; both are decoded the same
    		   // way.
    		   if(!full)
    			   value = list.getItemName(offset);
    		   else
    			   value = list.getItemText(offset);
    		      		   
    		   // In this format field 0 is the fallback label, field 1 an `icons` slot and field 2
    		   // the role code; fields 3 and 4 are optional.
    		   parts = new StringList(value, AbstractChatSession.FIELD_SEPARATOR);
    		   // A non-numeric field 2 throws `NumberFormatException`, which reaches the caller
    		   // through the declared `throws Exception`.
    		   roleCode = Integer.parseInt(parts.get(2));	    		   
    		   
    		   if(roleCode == MessageContainer.TYPE_NORMAL)
    		   {
    			   // A `TYPE_NORMAL` record with at least five fields is labelled with fields 3
    			   // and 4 joined by `FIELD_SEPARATOR`; fields a,1,code,b,c give b+separator+c.
    			   // With fewer fields the label is a. Any role code not listed below gets the
    			   // last, fallback string.
    			   if(parts.size() < 5)
    				   target.label = parts.get(0);
    			   else
    				   target.label = new StringBuffer().append(parts.get(3))
    					   		.append(AbstractChatSession.FIELD_SEPARATOR)
    					   		.append(parts.get(4)).toString();
    		   }
    		   else if(roleCode == MessageContainer.TYPE_PRIVATE)
    			   target.label = parts.get(0);
    		   else if(roleCode == MessageContainer.ROLE_NONE_CODE)
				   target.label = App.store.getString((short) 12281);
    		   else if(roleCode == MessageContainer.ROLE_MODERATOR)
    			   target.label = App.store.getString((short)12280);
    		   else if(roleCode == MessageContainer.ROLE_ADMIN_CODE)
				   target.label = App.store.getString((short) 12307);
    		   else if(roleCode == MessageContainer.ROLE_OWNER_CODE)
    			   target.label = App.store.getString((short) 12308);
    		   else
    			   target.label = App.store.getString((short)12279);
    		   
    		   // The icon is chosen in a second pass. For normal and private entries, field 1 is
    		   // parsed as an `icons` index, so it must lie in 0..SLOT_COUNT-1. Codes not listed
    		   // leave the icon null.
    		   if(roleCode == MessageContainer.ROLE_NONE_CODE)
				   target.icon = 
					   ImageLoader.getCachedImage((short)12283);
			    else if(roleCode == MessageContainer.ROLE_MODERATOR)
			        target.icon = 
			        	ImageLoader.getCachedImage((short) 12282);
			    else if(roleCode == MessageContainer.ROLE_PARTICIPANT)
		            target.icon = 
		            	ImageLoader.getCachedImage((short) 12284);
			    else if(roleCode == MessageContainer.TYPE_NORMAL || 
			    		roleCode == MessageContainer.TYPE_PRIVATE)
			    	target.icon = icons[Integer.parseInt(parts.get(1))];
			    else if(roleCode == MessageContainer.ROLE_OWNER_CODE)
			        target.icon = 
			        	ImageLoader.getCachedImage((short) 12285);
			    else if(roleCode == MessageContainer.ROLE_ADMIN_CODE)
			        target.icon = 
			        	ImageLoader.getCachedImage((short) 12286);
			    else
			           target.icon = null;	    		 
			    
			    // Disposed only after both the label and the icon have read their fields.
			    parts.dispose();
    	   }
    	   else
    	   {
    		   // A list whose index isn't -1 is treated as an `IndexedRecordSet`; any other list
    		   // type fails the cast. The list's index is passed as the record type that
    		   // `fillInfo` branches on.
    		   if(!full)
	    		   fillInfo(list.getItemName(offset), ((IndexedRecordSet) list).separator,
	    				    target, list.index);
	    	   else
	    		   fillInfo(list.getItemText(offset), ((IndexedRecordSet) list).separator,
	    				    target, list.index);
    	   }
    }
    
    /**
     * These assignments go to the static arrays, so each new instance overwrites the shared slots
     * and replaces `instance`.
     */
    public AppScreens()
    {
    	this.icons[ONE_INDEX] = ImageLoader.getCachedImage((short) 12163);
		this.icons[TWO_INDEX] = ImageLoader.getCachedImage((short) 12171);

		// Enables the same two flag slots that the 0x223 profile form maps its choices to.
		this.enabledFlags[AbstractChatSession.FLAG_INDEX_A] = true;
        this.enabledFlags[AbstractChatSession.FLAG_INDEX_B] = true;
        
        instance = this;
    }
    
    // fill information from record.
    public static final void fillInfo(String value, String separator, final IconEntry target, int type)
    			 throws Exception{
        final StringList parts = new StringList(value, separator);
        final StringBuffer buffer = new StringBuffer("");
        
        // The icon is reset first, so normal, private and service records end without an icon;
        // only the other types set one from field 0.
        target.icon = null;
        // Normal and private records are labelled field 3, then `TEXT_SEPARATOR`, then field 6.
        if(type == MessageContainer.TYPE_NORMAL)
        {
	        buffer.append(parts.get(3));
	        buffer.append(AbstractChatSession.TEXT_SEPARATOR);
	        buffer.append(parts.get(6));
        }
        else if(type == MessageContainer.TYPE_PRIVATE)
        {
        	buffer.append(parts.get(3));
    		buffer.append(AbstractChatSession.TEXT_SEPARATOR);
    		buffer.append(parts.get(6));
        }
        else if(type == MessageContainer.TYPE_SERVICE)
        {
			// Service records show only field 6.
			buffer.append(parts.get(6));
        }
        else
        {
        	// merge with status text.
	        String status_text = parts.get(7);  
	        // The literal text "null" in field 7 means there is no status text, so field 6 is used
	        // instead.
	        if(status_text.equals("null"))
	        	status_text = parts.get(6);
	            
	        // `ROLE_NONE_CODE` takes the name from field 3 and every other type from field 5. For
	        // a moderator record whose fields 0, 5, 6 and 7 are "2", "nick", "hi" and "null", the
	        // label is nick+`VALUE_SEPARATOR`+hi and the icon is `icons[2]`.
	        if(type == MessageContainer.ROLE_NONE_CODE)
	        {
	            buffer.append(parts.get(3)); 
	            buffer.append(AbstractChatSession.VALUE_SEPARATOR);
	            buffer.append(status_text);	        	
	        }
	        else if(type == MessageContainer.ROLE_MODERATOR)
	        {
	            buffer.append(parts.get(5));
	            buffer.append(AbstractChatSession.VALUE_SEPARATOR);
	            buffer.append(status_text);	        
	        }
	        else
	        {
	            buffer.append(parts.get(5));
	            buffer.append(AbstractChatSession.VALUE_SEPARATOR); 
	            buffer.append(status_text);	        
	        }	    
	        // icon index.
	        int iconIndex = Integer.parseInt(parts.get(0));
	        // Field 0 must be below `SLOT_COUNT`, or the array access throws.
	        target.icon = icons[iconIndex];
        }
        
        target.label = buffer.toString();
        
        parts.dispose();
    }
    
    // append message history to specified buffer.
    public static final void appendRecord(String record, String separator, 
    		  		  StringBuffer destination, StringBuffer other,
    		  		  int eventType, boolean needTime) throws Exception
    {
    	   // Uses field 1 as a millisecond timestamp, field 3 as the header and field 6 as the
    	   // body.
    	   final StringList parts = new StringList(record, separator);
    	   
    	   // With `needTime` the header starts with "[", the `DateTime` of field 1 formatted with
    	   // style 6, and "] ".
    	   if(needTime)
    	   {
	    	   destination.append("[");
	           destination.append(new DateTime(Long.parseLong(parts.get(1))).format(6)); 
	           destination.append("] ");
    	   }
           destination.append(parts.get(3));
    	   if(eventType == MessageContainer.TYPE_NORMAL)
    		   destination.append(AbstractChatSession.TEXT_SEPARATOR);
    	   else
    		   destination.append(AbstractChatSession.TEXT_SEPARATOR);
    	   
    	   
    	   // The body goes to the second buffer, so the caller gets the header and the text
    	   // separately.
    	   other.append(parts.get(6));
    	   
    	   parts.dispose();
    }
    
    /**
     * Returns a new array {0,1,...,7} on each call, so callers may change it freely.
     */
    public static final int[] indexRange()
    {
    	int[] range = new int[8];
    	for(int i = 0; i < 8; i++) range[i] = i;
    	return range;
    }
    
    // create application screens.
    public static Page createScreen(final short id) throws Exception
    {
    	// Most cases construct a new page. 0x219 and 0x21b reuse the 0x211 form, and 0x21f, 0x224
    	// and 0x225 delegate to other objects.
    	switch(id)
    	{
    		case 0x1f5:
    			return new TimedAlert(id, (short)12499, (short)12328, 
    					              (short)12317, AlertType.INFO, 
    					              AbstractChatSession.RETURN_SCREEN_ONE);    		    			
    		case 0x1f6:
    			return new TimedAlert(id, (short)12499, (short)12342, 
		              				  (short)12343, AlertType.INFO, 
		              				  AbstractChatSession.RETURN_SCREEN_ONE);

    		case 0x1f7: 
    			return new ImAlert(id, (short)12499, (short)12321,
    					                (short)0x42d, AlertType.INFO, 
    					                AbstractChatSession.RETURN_SCREEN_TWO);

    		case 0x1f8:
    			return new ImAlert(id, (short)12499, (short)12319,
    					  (short)0x462, AlertType.INFO, 
    					   AbstractChatSession.RETURN_SCREEN_TWO);    			
    		case 0x1f9: 
    			return new ImAlert(id, (short)12499, (short)12320,
    					  (short)0x462, AlertType.INFO, 
    					   AbstractChatSession.RETURN_SCREEN_TWO);
    		case 0x1fa:
    			return new ImAlert(id, (short)12499, (short)12348,
    					  (short)0x462, AlertType.INFO, 
    					   AbstractChatSession.RETURN_SCREEN_TWO);
    		case 0x1fb: 
    			return new TimedAlert(id, (short)12499, (short)12322, 
    				          		  (short)0x462, AlertType.INFO, 
    				          		  AbstractChatSession.RETURN_SCREEN_ONE);
    		case 0x1fc: 
    			return new TimedAlert(id, (short)12499, (short)12323, 
    							  (short)0x462, AlertType.INFO, 
    							  AbstractChatSession.RETURN_SCREEN_ONE);
    		// -2 equals `Alert.FOREVER`, the constant that case 0x200 passes in the same position.
    		case 0x1fe: 
    			return new TimedAlert(id, (short)12499, (short)12325, 
		                  			  (short)12324, AlertType.INFO, 
		                  			   -2);
    		case 0x1ff:
    			return new ConfirmDialog(id, (short)12326,
    	                 				  (short)12327);

    		case 0x200:
    			return new ImAlert(id, (short)12499, (short)12293,
    					  (short)12294, AlertType.INFO, 
    					   Alert.FOREVER);
    			 
    		case 0x201: 
    			return new ConfirmDialog(id, (short)12329,
   	                                      (short)12330); 
    		case 0x202:
    			return new TimedAlert(id, (short)12499, (short)12331, 
    		          				  (short)0x462, AlertType.INFO, 
    		          				  AbstractChatSession.RETURN_SCREEN_ONE);

    		case 0x203: 
    			return new TimedAlert(id, (short)12499, (short)12338, 
    				          		  (short)0x462, AlertType.INFO, 
    				          		  AbstractChatSession.RETURN_SCREEN_ONE);    				          		    			
    		case 0x204: 
    			return new TimedAlert(id, (short)12499, (short)12332, 
  				          			   (short)12333, AlertType.INFO, 
  				          		   AbstractChatSession.RETURN_SCREEN_ONE);
    		case 0x205:
    			return new TimedAlert(id, (short)12499, (short)12334, 
		          				  (short)12335, AlertType.INFO, 
		          			   AbstractChatSession.RETURN_SCREEN_ONE);
    		case 0x206:
    			return new TimedAlert(id, (short)12499, (short)12336, 
		          				    (short)12337, AlertType.INFO, 
		          				    AbstractChatSession.RETURN_SCREEN_ONE);    	
    		case 0x207:
    			return new ConfirmDialog(id, (short)12339,
                 				  (short)12340);

    		case 0x208:
    			return new TimedAlert(id, (short)12499, (short)12341, 
    					  			  (short)0x433, AlertType.INFO,
    					  			   AbstractChatSession.RETURN_SCREEN_THREE);
  
    		case 0x20c:
    			return new ConfirmDialog(id, (short)12351,
    					 		  (short)12352);    					     
 
    		case 0x20f:
    			return new TimedAlert(id, (short)12499, (short)12463, 
    		          	  (short)0x462, AlertType.INFO, 
    		          	   AbstractChatSession.RETURN_SCREEN_ONE);
    			 
    		case 0x210:
    			return new TimedAlert(id, (short)12499, (short)12462, 
  			          	      	   (short)0x462, AlertType.INFO, 
  			          	     AbstractChatSession.RETURN_SCREEN_ONE);
    	
    		case 0x211:
    			return new MessageEditForm();
    			
    		case 0x212:
    			return new PresenceFormScreen();
    			
    		case 0x213:    			
    			return new PredefinedMessagesScreen(defaultSlot);
    			
    		case 0x214:
    			return new RecordedMessagesScreen((short)12272, (short)0x214, defaultSlot,
    						RecordedMessagesScreen.MODE_DEFAULT);
    			
    		case 0x215:
    			return new RecordedMessagesScreen((short)12309, (short)0x215, (short)0x214,
		                    RecordedMessagesScreen.MODE_FIRST);

    		case 0x216:
    			return new RecordedMessagesScreen((short)12310, (short)0x216, (short)0x214,
    									RecordedMessagesScreen.MODE_SECOND);
    		case 0x217:
    			return new RecordEditScreen((short)0x217);

    		case 0x218:
    			return new ConfirmDialog(id, (short)12353,
    					                (short)12354);
    		case 0x219:
    			// Loads screen 0x211 through `Navigator` and casts it, so that id must resolve to
    			// a `MessageEditForm`; 0x21b does the same.
    			return new TextEntryScreen((MessageEditForm) Navigator.loadScreen((short) 0x211));    			
    		case 0x21a:
    			return new EntryListForm((short)0x21a, null, false);
    			
    		case 0x21b:
    			return new SmileyScreen((MessageEditForm) Navigator.loadScreen((short) 0x211));
    			
    		case 0x21c:
    			return new DownloadPage(MEDIA_KEY, (short)0x21c);
    			
    		case 0x21d:
				// `getOptions` is called for its side effect before the entry is built; its result
				// is discarded. Case 0x21e does the same.
				MainMidlet.getInstance().getOptions();
				return EntryFactory.createAz((short)0x21d);    			
    		case 0x21e:
    			MainMidlet.getInstance().getOptions();
				return  EntryFactory.createEs((short)0x21e);    			
    		case 0x21f:
    			final MainMidlet mainMIDlet = MainMidlet.getInstance();    			
    			return mainMIDlet.worker.createPage((short)0x21f);
    		case 0x220:
    	    	// Opens the contacts store before the form that reads it is created.
    	    	MainMidlet.getInstance().connections.getConnection(CONTACTS_KEY, -1, true, -1); 
		        	
			    FieldForm form = new FieldForm(id, CONTACTS_KEY, CONTACTS_NAME);
			    // Points the form at 0x224 and 0x225, the two controller-backed ids handled below.
			    form.setOrigin((short)0x224, (short)0x225);
			    
			    return form;    				
    		case 0x221:
    			return new VCardOptionsScreen(id, CONTACTS_NAME, optionScreenIds);    			
    		case 0x222:
    			return new ContactsScreen(CONTACTS_KEY, (short)0x222, (short)0x221);
    		case 0x223:
    			MainMidlet.getInstance().connections.getConnection(PROFILE_KEY, -1, true, -1); 
    			
				RecordEditForm rform = new RecordEditForm(id, (short)5035, 
							      		PROFILE_KEY, PROFILE_NAME);
		        
				// Parallel arrays: entry i pairs string id `_forms_ids[i]` with flag slot
				// `form_indices[i]`, and both arrays must have the same length.
				short[] _forms_ids = new short[2];
		        int[] form_indices = new int[2];
		        
		        _forms_ids[0] = 12182; 
		        _forms_ids[1] = 12183;
		        
		        form_indices[0] = AbstractChatSession.FLAG_INDEX_A;
		        form_indices[1] = AbstractChatSession.FLAG_INDEX_B;
		        
		        rform.setChoices(_forms_ids, form_indices, false);
		        
				rform.setOrigin((short)0x224, (short)0x225);
				rform.setOptions(false, false);
				
		        return rform;
    		case 0x224:
    			// 0x224 asks the controller to build a page, while 0x225 asks it for an existing
    			// one.
    			return MainMidlet.getInstance().controller.createPage(id);
    		case 0x225:
    			return MainMidlet.getInstance().controller.getPage(id);
    		case 0x226:
    			// Passes `instance` and the icon slot the constructor loaded; `instance` must
    			// already be set.
    			final ContactFieldItem news = new ContactFieldItem(instance, ONE_INDEX,
    					(short)0x226, (short) 12162);
    			return news;
    		case 0x227:
    			final ContactFieldItem cnews = new ContactFieldItem(instance, TWO_INDEX,
    					(short)0x227, (short) 12170);
    			return cnews;
    		default:
    	}
    	
    	// find and create plugin screen.
    	for(int i = 0; i < pluginList.size(); i++)
    	{
    		final AbstractChatSession session = 
    			(AbstractChatSession) pluginList.elementAt(i);
    		
    		// The first session that returns a page wins, so sessions added earlier take
    		// precedence for any id they share.
    		final Page page = session.findPage(id);
    		if(page != null)
    			return page;
    	}
    	
    	// return null, if can't create screen.
    	return null;
    }  	  	
 
	/**
	 * Implemented by subclasses; `createScreen` only hands `instance` to `ContactFieldItem`.
	 */
	public abstract void setItem(final int _magic_id, 
			 final ContactFieldItem item) throws Exception;
	
	public abstract AbstractChatSession getItem(final int _id) 
		throws Exception;
    	
}
