package unnamed;

/**
 * Adds no members of its own to ScreenHost.
 */
public interface TalkTransport extends ScreenHost
{

}
