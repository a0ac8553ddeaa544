// Stand-in for the session library's file model (not served): one entry of a folder listing.
package core.common.android.sftp.file.model;

public class FileEntry {

    private final String name;
    private final String path;
    private final long size;
    private final boolean directory;
    private final long modified;

    public FileEntry(String name, String path, long size, boolean isDirectory, long modified) {
        this.name = name;
        this.path = path;
        this.size = size;
        this.directory = isDirectory;
        this.modified = modified;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public boolean isDirectory() {
        return directory;
    }

    public long getModified() {
        return modified;
    }
}
