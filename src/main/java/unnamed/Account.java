package unnamed;

/**
 * The name EntryListForm gives the session base for its constants: Account.X is
 * AbstractChatSession.X.
 */
public abstract class Account extends AbstractChatSession {
}
