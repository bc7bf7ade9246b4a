package unnamed;

public abstract class ImageResources extends ResourceTable
{
  public ImageResources()
  {
    // Nested image folder only before start without splash text, otherwise the root.
    super((short)9000, !((MainMidlet)MainMidlet.getInstance()).started && MainMidlet.getSplashText() == null ? "/resource/tools/micro/midp/optional/pda/image/" : "/");
  }
}
