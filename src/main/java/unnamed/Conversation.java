package unnamed;

/**
 * The conversation kinds EntryListForm names: a direct conversation is a MessageContainer of
 * TYPE_NORMAL (its members are the recipients), a group one a chat room of TYPE_PRIVATE.
 */
public final class Conversation {

	public static int TYPE_DIRECT = MessageContainer.TYPE_NORMAL;

	public static int TYPE_GROUP = MessageContainer.TYPE_PRIVATE;
}
