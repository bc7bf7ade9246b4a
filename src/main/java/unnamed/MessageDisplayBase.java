/*
 * Holds shared display logic for message lists and a factory that turns numeric item ids into Page
 * objects. Static arrays hold per-type icons, load flags and status fragments. The constructor
 * fills some of them and publishes itself as the static instance that createItem later hands to
 * contact editors. fillEntry, fillItem and appendRecord split a delimited record with Tokenizer
 * and choose fields by position and kind to build labels, icons or text. showStatus merges the
 * fragments from all sessions into one title. createItem builds the ids it knows directly and asks
 * each registered ChatSession module for any other id.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public abstract class MessageDisplayBase implements ItemActionHandler{
    
    public static MessageDisplayBase instance;
    public static int TYPE_NONE = 0;
    public static int TYPE_TEXT = 1;
    public static int TYPE_IMAGE = 2;
    public static int TYPE_COUNT = 5;
    
    public static String CONTACTS_STORE = "contacts";
    public static String MEDIA_STORE = "media";
    public static String PROFILE_STORE = "profile";
    public static  String CONTACTS_NAME = "contacts";
    public static String PROFILE_NAME = "profile";
    
    public static String RECM_MAIN_STORE = "recmmain";
    public static String RECM_CV_STORE = "recmcv";
    public static String PREDEF_MSG_STORE = "prdefmsg";
    public static String RECM_CT_STORE = "recmct";
    public static String SMS_IN_STORE = "smi";
    public static String SMS_OUT_STORE = "smo";
    public static String SMS_PO_STORE = "smpo";
    public static String DTIM_PI_STORE = "dtimpi";
    public static String MIMPP_STORE = "mimpp";
    public static String MIM_STORE = "mim";
    public static String ACR_ALIM_STORE = "acralim";
    public static String USF_SRU_STORE = "usfsru";
    public static String USF_MRU_STORE = "usfmru";
    public static String USF_SMC_STORE =  "usfsmc";
    
    
    public abstract ChatSession getModule(int type) throws Exception;
    
    public abstract void setModule(int forward, ContactEditor contactEditor) throws Exception;
    
    
    /**
     * Passed unchanged to the Keys page built for id 545; the same numbers also appear as ids
     * handled by createItem.
     */
    private static short[] errorCodes = new short[] {
         546,
         547,
         544
    };
    
    /**
     * ChatSession objects that createItem's default branch consults in Vector order; while the
     * Vector is empty, unknown ids yield null.
     */
    public static Vector modules = new Vector();
    /**
     * Holds one fragment per session id, so every sessionId that reaches showStatus must lie in
     * 0..TYPE_COUNT-1, that is 0..4. Null slots are left out of the joined title.
     */
    public static String[] statusParts = new String[TYPE_COUNT];;
    public static String statusText;
    /**
     * Looked up once, when the class initialises, so Environment.resources must be ready before
     * this class is first used.
     */
    private static String statusPrefix = Environment.resources.getString((short) 12426);
    /**
     * Icons indexed by type. The constructor fills the TYPE_TEXT and TYPE_IMAGE slots, and
     * fillEntry and fillItem select a slot by a number read from a record. An empty slot gives a
     * null icon, and an index of 5 or more throws ArrayIndexOutOfBoundsException.
     */
    public static Image[] images = new Image[TYPE_COUNT];
    public static boolean[] imageLoaded = new boolean[TYPE_COUNT];
    /**
     * Read by createItem for ids 531 and 532, so it must be set before either id is requested.
     */
    public static short lastId;
    
    // Fills the label and icon of a list entry from its stored record.
    public final void fillEntry(MessageList list, int index, IconEntry entry, boolean alternate) throws Exception {
        // A listType of -1 marks records that hold the label fallback in field 0, an icon index in
        // field 1 and the kind in field 2. Any other list is passed to fillItem with its own
        // separator, which requires the list to be a SeparatedMessageList or the cast fails.
        if (list.listType == -1) {
            String record;
            if (!alternate) {
                record = list.getRecord(index);
            } else {
                record = list.getAlternateRecord(index);
            }
            Tokenizer tokens = new Tokenizer(record, ChatSession.RECORD_SEPARATOR);
            // Field 2 must be decimal text; anything else throws NumberFormatException.
            int kind = Integer.parseInt(tokens.getField(2));
            if (kind == Bookmark.KIND_E) {
                // A KIND_E record with at least five fields shows fields 3 and 4 joined by the
                // separator, e.g. fields [x, 1, kind, "a", "b"] give "a" + RECORD_SEPARATOR + "b".
                // Shorter KIND_E records fall back to field 0, as KIND_D records always do.
                if (tokens.getFieldCount() >= 5) {
                    entry.label = new StringBuffer().append(tokens.getField(3)).append(ChatSession.RECORD_SEPARATOR).append(tokens.getField(4)).toString();
                } else {
                    entry.label = tokens.getField(0);
                }
            } else if (kind == Bookmark.KIND_D) {
                entry.label = tokens.getField(0);
            } else if (kind == Bookmark.KIND_A) {
                entry.label = Environment.resources.getString((short) 12281);
            } else if (kind == Bookmark.KIND_B) {
                entry.label = Environment.resources.getString((short) 12280);
            } else if (kind == Bookmark.KIND_WARNING) {
                entry.label = Environment.resources.getString((short) 12307);
            } else if (kind == Bookmark.KIND_NOTICE) {
                entry.label = Environment.resources.getString((short) 12308);
            } else {
                // Kinds not matched above get a generic label from resources.
                entry.label = Environment.resources.getString((short) 12279);
            }
            if (kind == Bookmark.KIND_A) {
                entry.icon = ImageLoader.load((short) 12283);
            } else if (kind == Bookmark.KIND_B) {
                entry.icon = ImageLoader.load((short) 12282);
            } else if (kind == Bookmark.KIND_C) {
                entry.icon = ImageLoader.load((short) 12284);
            } else if (kind != Bookmark.KIND_E && kind != Bookmark.KIND_D) {
                if (kind == Bookmark.KIND_NOTICE) {
                    entry.icon = ImageLoader.load((short) 12285);
                } else if (kind == Bookmark.KIND_WARNING) {
                    entry.icon = ImageLoader.load((short) 12286);
                } else {
                    entry.icon = null;
                }
            } else {
                entry.icon = images[Integer.parseInt(tokens.getField(1))];
            }
            // The tokenizer is closed before returning here; the fillItem path closes its own.
            tokens.close();
            return;
        }
        if (!alternate) {
            fillItem(list.getRecord(index), ((SeparatedMessageList) list).separator, entry, list.listType);
            return;
        }
        fillItem(list.getAlternateRecord(index), ((SeparatedMessageList) list).separator, entry, list.listType);
    }
    
    /**
     * Loads icons for the text and image types and marks STATE_OFF and STATE_ON as loaded, so
     * those state constants must index within 0..4. Each construction overwrites instance, so
     * createItem passes the most recently built object to ContactEditor.
     */
    public MessageDisplayBase() {
        images[TYPE_TEXT] = ImageLoader.load((short) 12163);
        images[TYPE_IMAGE] = ImageLoader.load((short) 12171);
        imageLoaded [ChatSession.STATE_OFF] = true;
        imageLoaded [ChatSession.STATE_ON] = true;
        instance = this;
    }
    
    /**
     * Replaces the calling session's fragment, then rebuilds the title from every slot in index
     * order, so passing null clears only that session's part. For example, parts [null, "A", null,
     * "B", null] give statusPrefix + "A/B", and when every part is null, showWithTitle receives a
     * null title. The method is synchronized on the class, so two updates cannot interleave a
     * rebuild.
     */
    public static final synchronized void showStatus(ChatSession st, String value, Displayable prev) {
        statusParts[st.sessionId] = value;
        String text = "";
        for (int i = 0; i < statusParts.length; i++) {
            if (statusParts[i] != null) {
                if (text.length() != 0)
                    text += "/";
                text += statusParts[i];
            }
        }
        if (text.length() == 0)
            text = null;
        else
            text = statusPrefix + text;
        AppContext.getInstance().navigation.showWithTitle(text, prev);
    }
    
    /**
     * Builds a label from fields of a record split by sep. The icon is reset first, so only the
     * final branch sets one. KIND_E and KIND_D show field 3, PREFIX_OUT and field 6; KIND_F shows
     * field 6 alone.
     */
    public static final void fillItem(String value, String sep, IconEntry entry, int type) throws Exception {
        Tokenizer tokens = new Tokenizer(value, sep);
        StringBuffer ret = new StringBuffer("");
        entry.icon = null;
        if (type == Bookmark.KIND_E) {
            ret.append(tokens.getField(3)).append(ChatSession.PREFIX_OUT);
            ret.append(tokens.getField(6));
        } else if (type == Bookmark.KIND_D) {
            ret.append(tokens.getField(3)).append(ChatSession.PREFIX_OUT);
            ret.append(tokens.getField(6));
        } else if (type == Bookmark.KIND_F) {
            ret.append(tokens.getField(6));
        } else {
            // Field 7 is used unless it is the literal text "null", in which case field 6 replaces
            // it. For example, a KIND_B record with field 5 "s", field 6 "t" and field 7 "null"
            // gives "s" + SEPARATOR_FIELD + "t". KIND_A puts field 3 before the separator, and
            // every other kind puts field 5 there.
            String info = tokens.getField(7);
            if (info.equals("null"))
                info = tokens.getField(6);
            if (type == Bookmark.KIND_A) {
                ret.append(tokens.getField(3)).append(ChatSession.SEPARATOR_FIELD).append(info);
            } else if (type == Bookmark.KIND_B) {
                ret.append(tokens.getField(5)).append(ChatSession.SEPARATOR_FIELD).append(info);
            } else {
                ret.append(tokens.getField(5)).append(ChatSession.SEPARATOR_FIELD).append(info);
            }
            // Field 0 must parse to an index within images, 0..4.
            int iconIdx = Integer.parseInt(tokens.getField(0));
            entry.icon = images[iconIdx];
        }
        entry.label = ret.toString();
        tokens.close();
    }
    
    /**
     * Body gets an optional bracketed timestamp, then field 3 and PREFIX_OUT, while field 6 goes
     * to hints instead of body. When dateFlag is set, field 1 must parse as a long; it is wrapped
     * in a TimeStamp and rendered with format(6).
     */
    public static final void appendRecord(String value, String sep, StringBuffer body, StringBuffer hints, int type, boolean dateFlag) throws Exception {
        Tokenizer vals = new Tokenizer(value, sep);
        if (dateFlag) {
            body.append("[");
            body.append(new TimeStamp(Long.parseLong(vals.getField(1))).format(6));
            body.append("] ");
        }
        body.append(vals.getField(3));
        if (type == Bookmark.KIND_E) {
            body.append(ChatSession.PREFIX_OUT);
        } else {
            body.append(ChatSession.PREFIX_OUT);
        }
        hints.append(vals.getField(6));
        vals.close();
    }
    
    /**
     * Each call returns a new array holding 0 through 7, so a caller may change it without
     * affecting other callers.
     */
    public static final int[] typeIndexes() {
        return new int[] {0, 1, 2, 3, 4, 5, 6, 7};
    }
    
    /**
     * Builds a Page for an item id. Ids without a case here, such as 509 or 521, go to the module
     * search at the end, and null is returned when no module answers.
     */
    public static Page createItem(short itemId) throws Exception {
        Page item = null;
        switch (itemId) {
            case 501 :
                item = new AlertNotifier((short) 501, (short) 12499, (short) 12328, (short) 12317, AlertType.INFO, ChatSession.ALERT_MODE_DEFAULT);
                break;
            case 502 :
                item = new AlertNotifier((short) 502, (short) 12499, (short) 12342, (short) 12343, AlertType.INFO, ChatSession.ALERT_MODE_DEFAULT);
                break;
            case 503 :
                item = new MessageAlert((short) 503, (short) 12499, (short) 12321, (short) 1069, AlertType.INFO, ChatSession.ALERT_MODE_MESSAGE);
                break;
            case 504 :
                item = new MessageAlert((short) 504, (short) 12499, (short) 12319, (short) 1122, AlertType.INFO, ChatSession.ALERT_MODE_MESSAGE);
                break;
            case 505:
                item = new MessageAlert((short) 505, (short) 12499, (short) 12320, (short) 1122, AlertType.INFO, ChatSession.ALERT_MODE_MESSAGE);
                break;
            case 506:
                item = new MessageAlert((short) 506, (short) 12499, (short) 12348, (short) 1122, AlertType.INFO, ChatSession.ALERT_MODE_MESSAGE);
                break;
            case 507 :
                item = new AlertNotifier((short) 507, (short) 12499, (short) 12322, (short) 1122, AlertType.INFO, ChatSession.ALERT_MODE_DEFAULT);
                break;
            case 508 :
                item = new AlertNotifier((short) 508, (short) 12499, (short) 12323, (short) 1122, AlertType.INFO, ChatSession.ALERT_MODE_DEFAULT);
                break;
            case 510 :
                item = new AlertNotifier((short) 510, (short) 12499, (short) 12325, (short) 12324, AlertType.INFO, -2);
                break;
            case 511 :
                item = new ListScreen2((short) 511, (short) 12326, (short) 12327);
                break;
            case 512 :
                item = new MessageAlert((short) 512, (short) 12499, (short) 12293, (short) 12294, AlertType.INFO, -2);
                break;
            case 513 :
                item = new ListScreen2((short) 513, (short) 12329, (short) 12330);
                break;
            case 514 :
                item = new AlertNotifier((short) 514, (short) 12499, (short) 12331, (short) 1122, AlertType.INFO, ChatSession.ALERT_MODE_DEFAULT);
                break;
            case 515 :
                item = new AlertNotifier((short) 515, (short) 12499, (short) 12338, (short) 1122, AlertType.INFO, ChatSession.ALERT_MODE_DEFAULT);
                break;
            case 516 :
                item = new AlertNotifier((short) 516, (short) 12499, (short) 12332, (short) 12333, AlertType.INFO, ChatSession.ALERT_MODE_DEFAULT);
                break;
            case 517 :
                item = new AlertNotifier((short) 517, (short) 12499, (short) 12334, (short) 12335, AlertType.INFO, ChatSession.ALERT_MODE_DEFAULT);
                break;
            case 518 :
                item = new AlertNotifier((short) 518, (short) 12499, (short) 12336, (short) 12337, AlertType.INFO, ChatSession.ALERT_MODE_DEFAULT);
                break;
            case 519 :
                item = new ListScreen2((short) 519, (short) 12339, (short) 12340);
                break;
            case 520 :
                item = new AlertNotifier((short) 520, (short) 12499, (short) 12341, (short) 1075, AlertType.INFO, ChatSession.ALERT_MODE_EXTRA);
                break;
            case 524 :
                item = new ListScreen2((short) 524, (short) 12351, (short) 12352);
                break;
            case 527 :
                item = new AlertNotifier((short) 527, (short) 12499, (short) 12463, (short) 1122, AlertType.INFO, ChatSession.ALERT_MODE_DEFAULT);
                break;
            case 528 :
                item = new AlertNotifier((short) 528, (short) 12499, (short) 12462, (short) 1122, AlertType.INFO, ChatSession.ALERT_MODE_DEFAULT);
                break;
            case 529 :
                item = new RecordEditForm();
                break;
            case 530 :
                item = new MessageDetailScreen();
                break;
            case 531 :
                // ConfirmScreen and the option for 532 take lastId as it stands at this call; the
                // options for 533 and 534 point back to 532.
                item = new ConfirmScreen(lastId);
                break;
            case 532 :
                item = new OptionItem((short) 12272, (short) 532, lastId, OptionItem.KIND_A);
                break;
            case 533 :
                item = new OptionItem((short) 12309, (short) 533, (short) 532, OptionItem.KIND_B);
                break;
            case 534 :
                item = new OptionItem((short) 12310, (short) 534, (short) 532, OptionItem.KIND_C);
                break;
            case 535 :
                item = new RecordScreen((short) 535);
                break;
            case 536 :
                item = new ListScreen2((short) 536, (short) 12353, (short) 12354);
                break;
            case 537 :
                // The page registered as 529 is fetched and cast to RecordEditForm, so whatever
                // findScreen returns for 529 must be of that type; case 539 relies on the same.
                item = new TextInputScreen((RecordEditForm)NavigationController.findScreen((short) 529));
                break;
            case 538 :
                item = new PagedListScreen((short) 538, null, false);
                break;
            case 539 :
                item = new ProfileScreen((RecordEditForm)NavigationController.findScreen((short) 529));
                break;
            case 540 :
                item = new SendFileCommand(MEDIA_STORE, (short) 540);
                break;
            case 541 :
                // The application context is initialised before each of these factory calls.
                AppContext.getInstance().init();
                item = ItemFactory.createAtItem((short) 541);
                break;
            case 542 :
                AppContext.getInstance().init();
                item = ItemFactory.createDyItem((short) 542);
                break;
            case 543 :
                item = AppContext.getInstance().screenFactory.create((short) 543);
                break;
            case 544 :
                // A connection to the contacts store is opened before its form is built; case 547
                // does the same for the profile store.
                AppContext.getInstance().connections.openConnection(CONTACTS_STORE, -1, true, -1);
                FieldFormScreen ret = new FieldFormScreen((short) 544, CONTACTS_STORE, CONTACTS_NAME);
                ret.setPosition((short) 548, (short) 549);
                item = ret;
                break;
            case 545 :
                Page keys = new Keys((short) 545, CONTACTS_NAME, errorCodes);
                item = keys;
                break;
            case 546 :
                item = new SaveCommand(CONTACTS_STORE, (short) 546, (short) 545);
                break;
            case 547:
                AppContext.getInstance().connections.openConnection(PROFILE_STORE, -1, true, -1);
                MediaEditForm edit = new MediaEditForm((short) 547, (short) 5035, PROFILE_STORE, PROFILE_NAME);
                // The labels 12182 and 12183 are listed in the same order as STATE_OFF and
                // STATE_ON.
                short[] labels = new short[]{12182, 12183};
                int[] states = new int[] {ChatSession.STATE_OFF, ChatSession.STATE_ON};
                edit.setItems(labels, states, false);
                edit.setPosition((short) 548, (short) 549);
                edit.setGroupsEnabled(false, false);
                item = edit;
                break;
            case 548 :
                item = AppContext.getInstance().registry.createDynamic((short) 548);
                break;
            case 549 :
                item = AppContext.getInstance().registry.createEntry((short) 549);
                break;
            case 550:
                // Passes the static instance, which is set only once a subclass has been
                // constructed; before that, the editor receives null.
                ContactEditor ctEdit = new ContactEditor(instance, TYPE_TEXT, (short) 550, (short) 12162);
                item = ctEdit;
                break;
            case 551:
                ContactEditor imgEdit = new ContactEditor(instance, TYPE_IMAGE, (short) 551, (short) 12170);
                item = imgEdit;
                break;
            default:
                // Each module is asked in Vector order and the first non-null page is returned; if
                // none answers, item stays null.
                for (int i=0; i < modules.size(); i++) {
                    item = ((ChatSession)modules.elementAt(i)).findItem(itemId);
                    if (item != null) {
                        return item;
                    }
                }
        }
        return item;
    }
}
