/*
 * Resource table rooted at the imessaging image folder before startup when no splash text is set,
 * else at "/".
 */
package unnamed;

public abstract class ImessagingImageBase extends ResourceTable {

	public ImessagingImageBase() {
		super(
				(short) 15000,
				!MainMidlet.getInstance().started
						&& MainMidlet.getSplashText() == null ? "/resource/imessaging/image/"
						: "/");
	}

}
