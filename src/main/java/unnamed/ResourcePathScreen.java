/*
 * Passes 4000 and a base path, chosen by startup state, to ResourceTable.
 */
package unnamed;

public abstract class ResourcePathScreen extends ResourceTable {
    public ResourcePathScreen() {
        super((short) 4000, !MainMidlet.getInstance().started && MainMidlet.getSplashText() == null ? "/resource/tools/micro/midp/net/image/" : "/");
    }
}
