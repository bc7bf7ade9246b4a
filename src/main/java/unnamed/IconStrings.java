/*
 * Supplies the resource table that MenuFactory registers: two icon paths built on the inherited
 * path prefix, followed by ten plain label strings.
 */
package unnamed;

public final class IconStrings extends ImageResources
{

    public final Object[] createItems()
    {
        return new Object[]{
                    new StringBuffer().append(path).append("file.png").toString(), new StringBuffer().append(path).append("dir.png").toString(), "Directory name:", "File name:", "Local file conversion", "Data:", "Local path:", "Local file filter:", "Conversion", "Synchronization", "Synchronization successfull.", "Synchronization successfull."
                };
    }

}
