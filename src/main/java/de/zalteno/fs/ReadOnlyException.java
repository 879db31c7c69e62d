package de.zalteno.fs;

/**
 * Thrown on an attempt to change a file system that was opened read-only.
 */
public class ReadOnlyException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ReadOnlyException() {
		super("read-only file system");
	}
}
