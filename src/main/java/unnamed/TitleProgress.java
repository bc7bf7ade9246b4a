package unnamed;

/**
 * The ScrollState that FormPage and ListPage put on their own tasks: their title shows the
 * task's progress.
 */
public final class TitleProgress extends ScrollState {

    public TitleProgress() {
    }

    public TitleProgress(Page screen) {
        super(screen);
    }
}
