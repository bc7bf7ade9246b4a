package unnamed;

/**
 * Adds no members of its own to StateHolder.
 */
public interface TalkTransport extends StateHolder
{

}
