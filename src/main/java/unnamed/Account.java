package unnamed;

/**
 * The name EntryListForm gives the session base for its constants: Account.X is
 * AbstractChatSession.X, and the names below are EntryListForm's for the base's strings and
 * codes.
 */
public abstract class Account extends AbstractChatSession {

	// Separator of the stored nickname history.
	public static String LIST_SEPARATOR = NICK_HISTORY_SUFFIX;

	// Separator of the columns of a recent-list row.
	public static String ITEM_STYLE = PIPE;

	// After the sender's name; before the user's own lines and before the others' lines.
	public static String ENTRY_SEPARATOR = PREFIX_OUT;
	public static String MARK_MATCH = IN_MARK;
	public static String MARK_NONMATCH = OUT_MARK;

	// The room operation that sends the new nickname (a GROUP_OP with entry.nickname).
	public static int ACTION_RENAME = CONTACT_UPDATE;

	// The room operation of the sort command: leaving the room (a GROUP_DONE), by reading.
	public static int ACTION_SORT = CONTACT_UNSUBSCRIBE;
}
