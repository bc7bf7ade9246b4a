package unnamed;

/**
 * Table of the multimedia gallery texts and type icons, ids from 3000.
 */
public abstract class MediaImageScreenBase extends ResourceTable {

	/**
	 * Images load from the dedicated folder only before start with no splash text; otherwise from
	 * root.
	 */
	public MediaImageScreenBase() {
		super(
				(short) 3000,
				!MainMidlet.getInstance().started
						&& MainMidlet.getSplashText() == null ? "/resource/tools/micro/midp/media/image/"
						: "/");
	}

}
