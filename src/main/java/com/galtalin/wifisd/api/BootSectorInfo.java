/*
 * Decodes the FAT geometry fields from a boot sector byte array. The constructor is
 * package-private, so only classes in this package can build one.
 */
package com.galtalin.wifisd.api;

import com.galtalin.wifisd.protocol.Utility;

/**
 * The BIOS parameter block of a FAT boot sector, read little-endian at the standard offsets.
 */
public class BootSectorInfo {
	int BPB_BytsPerSec;
	int BPB_SecPerClus;
	int BPB_RsvdSecCnt;
	int BPB_NumFATs;
	int BPB_RootEntCnt;
	int BPB_TotSec16;
	int BPB_FATSz16;
	int BPB_TotSec32;
	int BPB_FATSz32;

	BootSectorInfo(byte[] sector) {
		// The masks keep 16-bit fields within 0..65535 and single-byte fields within 0..255.
		BPB_BytsPerSec = Utility.byteArrayToInt_2_LittleEndian(sector, 11) & 0xFFFF;
		BPB_SecPerClus = sector[13] & 0xFF;
		BPB_RsvdSecCnt = Utility.byteArrayToInt_2_LittleEndian(sector, 14) & 0xFFFF;
		BPB_NumFATs = sector[16] & 0xFF;
		BPB_RootEntCnt = Utility.byteArrayToInt_2_LittleEndian(sector, 17) & 0xFFFF;
		BPB_TotSec16 = Utility.byteArrayToInt_2_LittleEndian(sector, 19) & 0xFFFF;
		BPB_FATSz16 = Utility.byteArrayToInt_2_LittleEndian(sector, 22) & 0xFFFF;
		// The 32-bit fields stay signed ints, so values of 0x80000000 and above read as negative.
		BPB_TotSec32 = Utility.byteArrayToInt_4_LittleEndian(sector, 32);
		BPB_FATSz32 = Utility.byteArrayToInt_4_LittleEndian(sector, 36);
	}
}
