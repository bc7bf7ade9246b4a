package unnamed;

public abstract class ImageResourceBase extends ResourceTable
{
    public ImageResourceBase() {
        // Resources load from the root once the midlet has started or splash text exists.
        // Otherwise they come from the fixed image folder.
        super((short)7000, ((MainMidlet.getInstance().started || MainMidlet.getSplashText() != null) ? "/" : "/resource/tools/micro/midp/storage/image/"));
    }
}
