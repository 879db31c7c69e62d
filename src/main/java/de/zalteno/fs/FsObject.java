/*
 * Validity and writability queries shared by directories and directory entries.
 */
package de.zalteno.fs;

public interface FsObject {
	boolean isValid();
	boolean isReadOnly();
}
