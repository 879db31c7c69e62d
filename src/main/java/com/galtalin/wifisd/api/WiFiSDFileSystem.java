/*
 * Recognizes a FAT12, FAT16 or FAT32 volume from its first sector and derives the layout numbers
 * needed to walk it. These are where the data area starts, how many clusters exist, how wide a FAT
 * entry is and which value ends a cluster chain. createWithBPB is the entry point and returns a
 * parsed instance, or null for exFAT, an unrecognized label or zero geometry. The FAT link table
 * is attached afterwards through setFatLink.
 */
package com.galtalin.wifisd.api;

import java.io.IOException;
import java.nio.ByteBuffer;

public class WiFiSDFileSystem {

	public static final int FORMAT_UNKNOWN = -1;
	public static final int FORMAT_FAT12 = 1;
	public static final int FORMAT_FAT16 = 2;
	public static final int FORMAT_FAT32 = 3;
	public static final int FORMAT_EXFAT = 4;

	/**
	 * Lowest end-of-chain marker value for each FAT width; parseInfo copies one into endOfLink per
	 * format.
	 */
	static final int FAT12_EndOfLink = 0xFF8;
	static final int FAT16_EndOfLink = 0xFFF8;
	static final int FAT32_EndOfLink = 0xFFFFFF8;

	public int format = FORMAT_UNKNOWN;

	int sectorsPerCluster;
	int reservedSectors;
	int sectorsPerFAT;
	int rootDirSectors;
	int firstDataSector;
	int dataSectors;
	int countofClusters;
	int totalSectors;
	int maxCluster;

	int fatLinkSizePerSector = 256;

	int fatLBA;

	int baseClusterNo = 2;
	int rootClusterNo = 1;
	/**
	 * Bytes per FAT entry; stays 2 unless the volume is FAT32, where it becomes 4.
	 */
	int clusIdxSizeOfFatLink = 2;

	int endOfLink = FAT16_EndOfLink;

	int dataLBA;

	ByteBuffer bootSector = ByteBuffer.allocate(1024);
	byte[] fatLink;

	BootSectorInfo bootSectorInfo;

	static WiFiSDFileSystem createWithBPB(byte[] bootInfo) throws IOException {
		WiFiSDFileSystem fs = new WiFiSDFileSystem();

		if (fs.parseInfo(bootInfo))
			return fs;
		else
			return null;
	}

	/**
	 * 判讀是哪一種 Filesystem
	 * <p>
	 * 設定相關的資料
	 * <p>
	 * 產生出此檔案系統
	 * 
	 * @param bootInfo
	 *            1st LBA data
	 * @return true if a FAT12/16/32 file system was recognized
	 */
	private boolean parseInfo(byte[] bootInfo) {
		// The input must fit the 1024-byte buffer or put throws, and the label checks below read
		// up to byte 86, so at least 87 bytes are needed.
		bootSector.put(bootInfo);
		bootSectorInfo = new BootSectorInfo(bootInfo);

		// 看看是否為exfat
		if (new String(bootInfo, 3, 5).compareTo("EXFAT") == 0) {
			// exFAT is still recorded in format so a caller holding the instance can tell it apart
			// from an unknown volume.
			format = FORMAT_EXFAT;
			return false; // exFAT is not handled here
		} else if ((new String(bootInfo, 54, 5).compareTo("FAT12") == 0))
			format = FORMAT_FAT12;
		else if ((new String(bootInfo, 54, 5).compareTo("FAT16") == 0))
			format = FORMAT_FAT16;
		else if ((new String(bootInfo, 82, 5).compareTo("FAT32") == 0))
			format = FORMAT_FAT32;
		else {
			System.out.println("KTC: createWithBPB:unknown format");
			format = FORMAT_UNKNOWN;
			return false; // unknown, or trash...
		}

		// Both values are used as divisors below, so a zero would throw ArithmeticException; such
		// a sector is treated as unknown instead.
		if (bootSectorInfo.BPB_BytsPerSec == 0 || bootSectorInfo.BPB_SecPerClus == 0) {
			System.out.println("KTC: createWithBPB:invalid geometry");
			format = FORMAT_UNKNOWN;
			return false;
		}

		sectorsPerCluster = bootSectorInfo.BPB_SecPerClus;
		// Next, the root directory size is rounded up to whole sectors: 512 entries of 32 bytes
		// with 512-byte sectors give (16384 + 511) / 512 = 32, and a root entry count of 0, as on
		// FAT32, gives 0.
		reservedSectors = bootSectorInfo.BPB_RsvdSecCnt;

		// 根目錄佔幾個sector
		rootDirSectors = ((bootSectorInfo.BPB_RootEntCnt * 32) + (bootSectorInfo.BPB_BytsPerSec - 1))
				/ bootSectorInfo.BPB_BytsPerSec;

		// A zero 16-bit FAT size means the 32-bit field holds it; the total sector count below
		// follows the same rule.
		if (bootSectorInfo.BPB_FATSz16 == 0) // FAT32
			sectorsPerFAT = bootSectorInfo.BPB_FATSz32;
		else
			sectorsPerFAT = bootSectorInfo.BPB_FATSz16;
		if (bootSectorInfo.BPB_TotSec16 == 0)
			totalSectors = bootSectorInfo.BPB_TotSec32;
		else
			totalSectors = bootSectorInfo.BPB_TotSec16;

		// 計算出第一個資料的sector(資料區的第一個sector)
		firstDataSector = reservedSectors + (bootSectorInfo.BPB_NumFATs * sectorsPerFAT) + rootDirSectors;

		// 計算出所有data sector數
		dataSectors = totalSectors - (bootSectorInfo.BPB_RsvdSecCnt
				+ (bootSectorInfo.BPB_NumFATs * sectorsPerFAT) + rootDirSectors);

		// 計算出總共有多少cluster (cluster為整數的值，所以是一個int)
		countofClusters = dataSectors / bootSectorInfo.BPB_SecPerClus;

		// Example for the counts above: 1 reserved sector, 2 FATs of 250 sectors and 32 root
		// sectors put the data area at sector 533; with 1,000,000 total sectors and 32 sectors per
		// cluster, 999,467 / 32 = 31,233 clusters, with the remainder dropped.
		if (isFAT32()) {
			// FAT32 keeps its root directory in cluster 2 and uses 4-byte FAT entries; the other
			// formats keep the defaults for those two fields.
			rootClusterNo = 2;
			clusIdxSizeOfFatLink = 4;
			endOfLink = FAT32_EndOfLink;
		} else if (isFAT16()) {
			endOfLink = FAT16_EndOfLink;
		} else if (isFAT12()) {
			endOfLink = FAT12_EndOfLink;
		}

		// Cluster numbers start at 2, so this is one past the highest valid cluster: 31,233
		// clusters give 31,235.
		maxCluster = countofClusters + 2;

		return true;

	}

	/**
	 * Keeps the caller's array by reference, so later changes to that array show through here.
	 */
	void setFatLink(byte[] fatLink) {
		this.fatLink = fatLink;

	}

	public void printFileSystem(boolean seeThisLog) {

		System.out.println("KTC:SDFileSystem:");
		System.out.println("KTC:*********************");
		System.out.println("KTC:\tformat:" + format);
		System.out.println("KTC:\tsectorsPerCluster:" + sectorsPerCluster);
		System.out.println("KTC:\treservedSectors:" + reservedSectors);
		System.out.println("KTC:\tsectorsPerFAT:" + sectorsPerFAT);

		System.out.println("KTC:\tfatlinksizepresector:" + fatLinkSizePerSector);

		System.out.println("KTC:\tbaseClusterNo:" + baseClusterNo);
		System.out.println("KTC:\trootClusterNo:" + rootClusterNo);

		System.out.println("KTC:*********************");
	}

	public boolean isFAT32() {
		return (format == FORMAT_FAT32);
	}

	public boolean isFAT16() {
		return (format == FORMAT_FAT16);
	}

	public boolean isFAT12() {
		return (format == FORMAT_FAT12);
	}

	public boolean isExFAT() {
		return (format == FORMAT_EXFAT);
	}

}
