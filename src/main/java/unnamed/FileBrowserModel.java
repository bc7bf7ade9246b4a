/*
 * List model that browses the device file system through the JSR-75 file connection API. The path
 * "/" stands for the list of roots; any other path is opened as a file URL, and its children,
 * optionally filtered, are listed with a ".." entry first. refresh loads entries only while
 * changed is false. The item accessors read the loaded names, shifted by the owner's min when an
 * owner window is set.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Image;

public final class FileBrowserModel
        extends ListModel {
    private Tokenizer entries;
    public String path;
    public String filter;

    private void loadEntries() throws Exception {

        Enumeration enumeration = null;
        FileConnection connection = null;
        try {

            if ("/".equals(path)) {
                enumeration = FileSystemRegistry.listRoots();
            } else {
                connection = (FileConnection) Connector.open("file:///" + path);
                if (filter != null) {
                    enumeration = connection.list(filter, false);
                } else {
                    enumeration = connection.list();
                }
            }

            entries.reset();

            for (; enumeration.hasMoreElements(); entries.add((String) enumeration.nextElement())) {
                ;
            }

            entries.finish(0, null);

            if (!"/".equals(path)) {
                // Inserted after finish, so ".." lands at index 0 of the finished list.
                entries.insert("..", 0);
            }

        } catch (SecurityException e) {
            throw new Exception(Environment.resources.getString((short) 1008));
        } finally {
            if (connection != null) {
                connection.close();
            }
        }

    }

    public FileBrowserModel(String dir, String filter) {

        super(false);
        entries = new Tokenizer();
        if (dir == null) {
            path = "/";
        } else {
            path = dir;
        }
        this.filter = filter;
    }

    public final void setPath(String dir) {

        if (dir == null) {
            path = "/";
        } else {
            path = dir;
        }
        super.clearChanged();
    }

    public final int getItemCount() {
        int count = getVisibleCount();
        if (owner != null) {
            // Example: 50 entries, owner.min 40 and owner.max 59 give min(20, 10) = 10 items.
            count = Math.min((int) ((owner.max - owner.min) + 1L), getVisibleCount() - (int) owner.min);
        }
        return count;
    }

    public final int getVisibleCount() {
        return entries.size();
    }

    public final void refresh(Task2 task2) throws Exception {
        if (!changed) {
            loadEntries();
            changed = true;
        }
    }

    public final String getItemText(int pos) {
        String name;
        if (owner == null) {
            name = entries.get(pos);
        } else {
            name = entries.get(pos + (int) owner.min);
        }
        return name;
    }

    /**
     * Unlike getItemText this ignores owner.min, so with an owner window it can name a different
     * entry.
     */
    public final String getItemHint(int pos) {
        return entries.get(pos);
    }

    public final Image getItemImage(int pos, String name) {

        Image icon = null;

        // Directories, which the file API lists with a trailing '/', share the image of the ".."
        // entry; files get the other one.
        if (name.charAt(name.length() - 1) == '/' || name.equals("..")) {
            icon = ImageLoader.getImage((short) 9001);
        } else {
            icon = ImageLoader.getImage((short) 9000);
        }

        return icon;
    }

    public final void dispose() {
        entries.clear();
        entries = null;
    }
}
