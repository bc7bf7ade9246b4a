/*
 * Maps a store name to a new record-store handle. The fixed names get their own kinds of store;
 * any other name is offered to each session registered by ChatSession.initialize in turn, and the
 * first non-null store wins. A name no session claims falls back to a full MessageStore under that
 * name.
 */
package unnamed;

import javax.microedition.rms.RecordStoreException;

public final class ItemFactory2 extends ConnectionCache {

  public final RecordStoreHandle openStore(String name, int mode) throws RecordStoreException {
    // Contacts and profile stores both use ContactListScreen with CONTACTS_NAME and a size of 150.
    if (name.equals(MessageDisplayBase.CONTACTS_STORE))
      return new ContactListScreen(MessageDisplayBase.CONTACTS_STORE, MessageDisplayBase.CONTACTS_NAME, 150, -1);
    if (name.equals(MessageDisplayBase.MEDIA_STORE))
      return new ItemStore(MessageDisplayBase.MEDIA_STORE);
    if (name.equals(MessageDisplayBase.PROFILE_STORE))
      return new ContactListScreen(MessageDisplayBase.PROFILE_STORE, MessageDisplayBase.CONTACTS_NAME, 150, -1);
    if (name.equals(MessageDisplayBase.PREDEF_MSG_STORE))
      return new MessageStore(MessageStore.MODE_FULL, MessageDisplayBase.PREDEF_MSG_STORE);
    if (name.equals(MessageDisplayBase.RECM_MAIN_STORE))
      return new MessageStore(MessageStore.MODE_PARTIAL, MessageDisplayBase.RECM_MAIN_STORE);
    if (name.equals(MessageDisplayBase.RECM_CV_STORE))
      return new MessageStore(MessageStore.MODE_PARTIAL, MessageDisplayBase.RECM_CV_STORE);
    if (name.equals(MessageDisplayBase.RECM_CT_STORE))
      return new MessageStore(MessageStore.MODE_PARTIAL, MessageDisplayBase.RECM_CT_STORE);
    // Let each registered session try to supply the store before falling back
    RecordStoreHandle store = null;
    for (int i = 0; i < MessageDisplayBase.modules.size(); i++)
      if ((store = ((ChatSession)MessageDisplayBase.modules.elementAt(i)).openStore(name)) != null)
        return store;
    // Fallback when neither a fixed name nor any session supplies a store.
    return new MessageStore(MessageStore.MODE_FULL, name);
  }

  public ItemFactory2() throws RecordStoreException {
  }
}
