package unnamed;

/**
 * Table of the contacts (PIM) texts, ids from 5000.
 */
public abstract class PimImageScreenBase extends ResourceTable {

	/**
	 * Images load from the dedicated folder only before start with no splash text; otherwise from
	 * root.
	 */
	public PimImageScreenBase() {
		super(
				(short) 5000,
				!MainMidlet.getInstance().started
						&& MainMidlet.getSplashText() == null ? "/resource/tools/micro/midp/optional/pim/image/"
						: "/");
	}

}
