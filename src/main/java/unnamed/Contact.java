/*
 * Holds one roster entry: its jid, display name, group, priority, presence and subscription state,
 * an optional image and an attached object. Presence and subscription are plain ints compared
 * against the static codes set in the static block, and toString turns them back into labels. The
 * image is kept as a MIME type plus bytes and is decoded into an Image only when getImage first
 * asks for it.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class Contact {
    /**
     * These codes are non-final statics filled in by the static block, and several share values:
     * PRESENCE_DEFAULT and AVAILABLE are both 0, and PRESENCE_PENDING and BUSY are both 1, so an
     * int alone can't tell those apart.
     */
    public static int PRESENCE_DEFAULT;
    public static int PRESENCE_PENDING;
    public static int UNAVAILABLE;
    public static int AVAILABLE;
    public static int BUSY;
    public static int ABSENT;
    public static int PRESENCE_AWAY;
    public static int INVISIBLE;
    public static int PRESENCE_IDLE;
    public static int SUB_OFF;
    public static int SUB_TO;
    public static int SUB_FROM;
    public static int SUB_BOTH;
    public static int SUB_REMOVE;
    // Answer to a subscription request: approved subscribes back, rejected refuses it.
    public static int APPROVED;
    public static int REJECTED;
    /**
     * Cached decoded form of imageData; it stays null until getImage decodes it, and clear resets
     * it.
     */
    private Image icon;
    public String jid;
    public boolean blocked;
    public boolean blockingMe;
    public String displayName;
    public int subscription;
    public String group;
    public String imageMime;
    public byte[] imageData;
    public boolean subscriptionPending;
    public int priority;
    public String statusText;
    /**
     * availability and chatAvailability hold the presence codes, with UNAVAILABLE as -1.
     */
    public int availability;
    public int chatAvailability;
    public String statusMessage;
    public boolean online;
    public Object attachment;
    public boolean dirty;

    public Contact(String jid, String displayName, int priority, String group, String imageMime, byte[] imageData) {
        this.blocked = false;
        this.blockingMe = false;
        this.priority = -1;
        this.dirty = false;
        this.jid = jid;
        this.displayName = displayName;
        // Both presence fields start as UNAVAILABLE, so isAvailable is false until a presence is
        // stored.
        this.availability = UNAVAILABLE;
        this.chatAvailability = UNAVAILABLE;
        // The priority argument replaces the -1 set above.
        this.priority = priority;
        this.group = group;
        this.imageMime = imageMime;
        this.imageData = imageData;
        this.blockingMe = false;
    }


    public void onLoad() {
    }

    public void onUnload() throws Exception {
    }

    public final boolean isAvailable() {
        return this.availability != UNAVAILABLE;
    }

    /**
     * Only references are dropped; priority, presence, subscription and the boolean flags keep
     * their values.
     */
    public void clear() {
        this.jid = null;
        this.displayName = null;
        this.statusMessage = null;
        this.statusText = null;
        this.imageData = null;
        this.icon = null;
        this.imageMime = null;
        this.group = null;
        this.attachment = null;
    }

    public final void setImage(String mime, byte[] data) {
        this.imageMime = mime;
        this.imageData = data;
    }

    // The icon is decoded lazily from the stored image bytes.
    public final Image getImage() {
        // Returns null while no image bytes are stored; once decoded, the icon is reused on later
        // calls.
        if (this.icon == null && this.imageData != null) {
            this.icon = ImageLoader.createImage(this.imageMime, this.imageData);
        }

        return this.icon;
    }

    /**
     * Builds a one-line summary. For jid "a" with SUB_BOTH, availability AVAILABLE, priority 5,
     * chat BUSY and an attachment, it gives "a,PRESENCE SUBSCRIPTION PENDING:false
     * PRESENCE_SUBSCRIPTION:ON BOTH AVAILABLE,(5),[BUSY]*". Codes with no branch, such as
     * PRESENCE_AWAY or PRESENCE_IDLE, add no label.
     */
    public final String toString() {
        String out = this.jid;
        out = out + ",";
        out = out + "PRESENCE SUBSCRIPTION PENDING:" + this.subscriptionPending;
        out = out + " PRESENCE_SUBSCRIPTION:";
        if (this.subscription == SUB_OFF) {
            out = out + "OFF";
        } else if (this.subscription == SUB_TO) {
            out = out + "ON TO";
        } else if (this.subscription == SUB_FROM) {
            out = out + "ON FROM";
        } else if (this.subscription == SUB_BOTH) {
            out = out + "ON BOTH";
        } else if (this.subscription == SUB_REMOVE) {
            out = out + "ON REMOVE";
        }

        out = out + " ";
        if (this.availability == UNAVAILABLE) {
            out = out + "UNAVAILABLE";
        } else if (this.availability == AVAILABLE) {
            out = out + "AVAILABLE";
        } else if (this.availability == BUSY) {
            out = out + "BUSY";
        } else if (this.availability == ABSENT) {
            out = out + "ABSENT";
        } else if (this.availability == INVISIBLE) {
            out = out + "INVISIBLE";
        }

        out = out + ",";
        out = out + "(" + this.priority + ")";
        out = out + ",";
        if (this.chatAvailability == UNAVAILABLE) {
            out = out + "[UNAVAILABLE]";
        } else if (this.chatAvailability == AVAILABLE) {
            out = out + "[AVAILABLE]";
        } else if (this.chatAvailability == BUSY) {
            out = out + "[BUSY]";
        } else if (this.chatAvailability == ABSENT) {
            out = out + "[ABSENT]";
        } else if (this.chatAvailability == INVISIBLE) {
            out = out + "[INVISIBLE]";
        }

        if (this.blockingMe) {
            out = out + "*******Blocking me";
        }

        if (this.attachment != null) {
            out = out + "*";
        }

        return out;
    }

    static {
        PRESENCE_DEFAULT = 0;
        PRESENCE_PENDING = 1;
        UNAVAILABLE = -1;
        AVAILABLE = 0;
        BUSY = 1;
        ABSENT = 2;
        PRESENCE_AWAY = 3;
        INVISIBLE = 4;
        PRESENCE_IDLE = 5;
        SUB_OFF = 0;
        SUB_TO = 1;
        SUB_FROM = 2;
        SUB_BOTH = 3;
        SUB_REMOVE = 4;
        APPROVED = 1;
        REJECTED = 0;
    }
}
