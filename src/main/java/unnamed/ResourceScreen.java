package unnamed;

/**
* ResourceTable base that reads from the image resource folder until the midlet has started.
*/
public abstract class ResourceScreen extends ResourceTable {
	/**
	* Class constructor.
	*/
	public ResourceScreen() {
		// Images come from the multimedia image folder only before start with no splash text;
		// otherwise from the root.
		super((short) 11000, !MainMidlet.getInstance().started && MainMidlet.getSplashText() == null ? "/resource/tools/micro/midp/optional/multimedia/image/" : "/");
	}
}
