/*
 * Names the FAT variants that the file system code can report.
 */
package de.zalteno.fs.fat;

public enum FatType {
	FAT12, FAT16, FAT32
}
