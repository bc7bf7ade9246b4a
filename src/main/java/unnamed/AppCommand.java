package unnamed;

/**
 * The name some screens give their own commands; an ActionCommand in every respect.
 */
public class AppCommand extends ActionCommand {

    public AppCommand(short textId) {
        super(textId);
    }

    public AppCommand(short textId, int type, int priority) {
        super(textId, type, priority);
    }
}
