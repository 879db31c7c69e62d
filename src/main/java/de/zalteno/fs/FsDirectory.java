package de.zalteno.fs;

/**
 * A directory: iterating it gives its entries, "." and ".." included where the file system keeps
 * them.
 */
public interface FsDirectory extends Iterable<FsDirectoryEntry>, FsObject {
}
