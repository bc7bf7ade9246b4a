/*
 * A resource table with base id 9000. Its path is a bundled image directory when the app has not
 * started and no skin path is set, and "/" otherwise.
 */
package unnamed;

public abstract class ImageResources extends ResourceTable
{
  public ImageResources()
  {
    super((short)9000, !MainMidlet.getInstance().started && MainMidlet.getSkinPath() == null ? "/resource/tools/micro/midp/optional/pda/image/" : "/");
  }
}
