/*
 * Resource table rooted at the micro image folder before startup when no splash text is set, else
 * at "/".
 */
package unnamed;

public abstract class MicroImageBase extends ResourceTable {

	public MicroImageBase() {
		super(
				(short) 12000,
				!MainMidlet.getInstance().started
						&& MainMidlet.getSplashText() == null ? "/resource/tools/micro/midp/instantmessaging/image/"
						: "/");
	}

}
