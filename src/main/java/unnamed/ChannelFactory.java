/*
 * Builds the record connection that ConnectionCache asks for by session key. Fixed keys map to a
 * contact view, the media list or a message box of the matching type. Any other key is offered to
 * each chat session in AppScreens.pluginList in registration order, and the first non-null
 * openRecord result is used. When no session claims the key, it falls back to a messages
 * MessageBox named by the key.
 */
package unnamed;

import javax.microedition.rms.RecordStoreException;

public final class ChannelFactory extends ConnectionCache {

    public ChannelFactory() throws RecordStoreException {
        super();
    }


    public final RecordQuery createConnection(String sessionKey, int index) throws RecordStoreException {
        RecordQuery c;
        c = null;
        // CONTACTS_KEY and PROFILE_KEY both build a VCardViewScreen with CONTACTS_NAME, 150 and
        // -1, and differ only in the key.
        if (sessionKey.equals(AppScreens.CONTACTS_KEY)) {
            return new VCardViewScreen(AppScreens.CONTACTS_KEY, AppScreens.CONTACTS_NAME,
                    150, -1);
        } else if (sessionKey.equals(AppScreens.MEDIA_KEY)) {
            return new RecordListScreen(AppScreens.MEDIA_KEY);
        } else if (sessionKey.equals(AppScreens.PROFILE_KEY)) {
            return new VCardViewScreen(AppScreens.PROFILE_KEY, AppScreens.CONTACTS_NAME,
                    150, -1);
        } else if (sessionKey.equals(AppScreens.DEFAULT_MESSAGE_KEY)) {
            return new MessageBox(MessageBox.TYPE_MESSAGES,
                    AppScreens.DEFAULT_MESSAGE_KEY);
        } else if (sessionKey.equals(AppScreens.RECENT_MAIN_KEY)) {
            return new MessageBox(MessageBox.TYPE_CHATS,
                    AppScreens.RECENT_MAIN_KEY);
        } else if (sessionKey.equals(AppScreens.RECENT_CV_KEY)) {
            return new MessageBox(MessageBox.TYPE_CHATS,
                    AppScreens.RECENT_CV_KEY);
        } else if (sessionKey.equals(AppScreens.RECENT_CT_KEY)) {
            return new MessageBox(MessageBox.TYPE_CHATS,
                    AppScreens.RECENT_CT_KEY);
        }
        // Sessions are asked only after the fixed keys, so a session cannot take over a key
        // handled above.
        for (int i = 0; i < AppScreens.pluginList.size(); i++) {
            if ((c = ((AbstractChatSession) AppScreens.pluginList.elementAt(i)).openRecord(sessionKey)) != null) return c;
        }
        return new MessageBox(MessageBox.TYPE_MESSAGES, sessionKey);
    }
}
