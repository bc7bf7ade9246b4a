package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Message history list.
 */

 public final class ListModel extends ListBase {
	public int kind;
    public int level=0;
    private MessageContainer sortMode;
    public boolean loaded=false;
    private AbstractChatSession owner;

    public final String getLabel(Object message) throws Exception {
	    SelectionHolder v = (SelectionHolder) message;

		return owner.sessionState.buildMessageText(v);

	}


    public final Image getIcon(Object message) throws Exception {
		return ContactHandler.getMessageIcon((SelectionHolder)message);
	}

  public final void disposeItem(Object item) {
	     ((SelectionHolder)item).clear();
	}


  /**
   * Any kind other than plain TYPE_NORMAL is capped. With the default limit of 1000, adding the
   * next message while holding exactly 1000 drops index 0 first. The == test never trims a list
   * already above the limit.
   */
  public final void load(SelectionHolder cached, BackgroundTask2 reload, boolean e0)  throws Exception{
	    boolean u=false;
		 if ((this.kind == MessageContainer.TYPE_PRIVATE) 	|| (this.kind != MessageContainer.TYPE_NORMAL ) ) {
			 if (super.getItemCount2() == AppEnvironment.settingsStore.getInteger(AppScreens.MIM_KEY, new Integer(1000)).intValue())
			  {u=true;super.removeItem(0, u,false);}
	     }
		 super.addItem(cached, this.kind != MessageContainer.TYPE_PRIVATE && this.kind != MessageContainer.TYPE_NORMAL, -1);
		 // Level resets to 0 when e0 is set or this list is the owner's cachedPending. Otherwise
		 // it counts messages added since the last reset.
		 loaded = true;if (e0 || this.owner.cachedPending == this) this.setLevel(0, true, true); else this.setLevel(this.level+1, true, true);
		 this.notifyView(reload);
	}


    public ListModel(AbstractChatSession owner, int ma, MessageContainer sm) {
		super(false,null);
        this.sortMode = sm;
		this.kind = ma;
		this.owner = owner;

	}


	/**
	 * After dispose, owner is null and only the level is stored. With a5, every contact whose
	 * MessageContainer attachment has this history is re-targeted before the session refreshes.
	 */
	public final void setLevel(int aLevel, boolean a, boolean a5) throws Exception {
	this.level = aLevel;
    if(owner!=null) {owner.store.onFieldChanged(this, a, true, this.sortMode);
	if (a5) {
	 for (int i=0;i<owner.getStore().size();i++) {Contact v=owner.getStore().getEntry(i);
	 if (v.attachment!=null) {if(v.attachment instanceof MessageContainer && ((MessageContainer)v.attachment).listModel == this) owner.getStore().setTarget(v,v.attachment);}}
     owner.sessionState.refreshView((BackgroundTask2) null);}}
  }

	 public final void dispose() {
		 super.dispose();
		 owner = null;
}
}
