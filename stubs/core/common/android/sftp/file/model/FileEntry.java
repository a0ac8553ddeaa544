// Stand-in for the session library's file model (not served): one entry of a folder listing.
package core.common.android.sftp.file.model;

public class FileEntry {

    private final String name;
    private final long size;
    private final boolean directory;

    /** The path and the time of the last change are given too; nothing here reads them. */
    public FileEntry(String name, String path, long size, boolean isDirectory, long modified) {
        this.name = name;
        this.size = size;
        this.directory = isDirectory;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public boolean isDirectory() {
        return directory;
    }
}
