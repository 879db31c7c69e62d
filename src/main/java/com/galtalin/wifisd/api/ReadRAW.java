/*
 * Locates an embedded JPEG preview inside a camera RAW file and reports its file offset and length
 * in Offset and Size. The constructor inspects the start of the file held in the given buffer. A
 * Fuji header yields the position directly, a CIFF heap marks the parser as needing more data, and
 * a TIFF byte-order mark starts a walk over the IFD chain through TiffParseIFD. That walk follows
 * EXIF, sub-IFD and maker-note links and records candidate JPEG and strip positions in shared
 * fields that the constructor then chooses between. For CIFF files the caller must read the block
 * starting at ReadPosition and pass it to set_ciff_buffer before checking IsFindJPG.
 */
package com.galtalin.wifisd.api;

import de.zalteno.fs.FsFile;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.Set;

/*
* DESCRIPTION: This parser(class) is initialized by 
* ReadRAW: the constructor method.
* bNeedReadData: If it is true in constructor method,
				 it needs to run set_ciff_buffer method to read the more data.
* bFindJPG: If it is true in constructor method, it means already got JPEG info.
*/

public class ReadRAW{
	/**
	 * Size of the window, 256 KiB, that bounds which IFD offsets are followed and how much of a
	 * CIFF file's tail is requested through ReadPosition.
	 */
	public static final int BufferSize = 256 * 1024;

	//----- TIFF tag IDs and data types -------------------------------------
	private static final short TIF_ARTIST = 315;
	private static final short TIF_ASCII = 2;
	private static final short TIF_BAD_FAX_LINES = 326;
	private static final short TIF_BITS_PER_SAMPLE = 258;
	private static final short TIF_BYTE = 1;
	private static final short TIF_CELL_LENGTH = 265;
	private static final short TIF_CELL_WIDTH = 264;
	private static final short TIF_CLEAN_FAX_DATA = 327;
	private static final short TIF_CLIP_PATH = 343;
	private static final short TIF_CODING_METHODS = 403;
	private static final short TIF_COLOR_MAP = 320;
	private static final short TIF_COMPRESSION = 259;
	private static final short TIF_CONSECUTIVE_BAD_FAX_LINES = 328;
	/**
	 * Tag IDs above 32767 do not fit a short and are declared int; TiffParseIFD masks each tag
	 * with 0xFFFF so these still match.
	 */
	private static final int TIF_COPYRIGHT = 33432;
	private static final short TIF_DATE_TIME = 306;
	private static final short TIF_DECODE = 433;
	private static final short TIF_DEFAULT_IMAGE_COLOR = 434;
	private static final short TIF_DOCUMENT_NAME = 269;
	private static final short TIF_DOT_RANGE = 336;
	private static final short TIF_DOUBLE = 12;
	private static final int TIF_EXIF = 34665;
	private static final short TIF_EXTRA_SAMPLES = 338;
	private static final short TIF_FAX_PROFILE = 402;
	private static final short TIF_FILL_ORDER = 266;
	private static final short TIF_FLOAT = 11;
	private static final short TIF_FREE_BYTE_COUNTS = 289;
	private static final short TIF_FREE_OFFSETS = 288;
	private static final short TIF_GLOBAL_PARAMETERS_IFD = 400;
	private static final short TIF_GRAY_RESPONSE_CURVE = 291;
	private static final short TIF_GRAY_RESPONSE_UNIT = 290;
	private static final short TIF_HALFTONE_HINTS = 321;
	private static final short TIF_HOST_COMPUTER = 316;
	private static final short TIF_IMAGE_DESC = 270;
	private static final int TIF_IMAGE_ID = 32781;
	private static final int TIF_IMAGE_LAYER = 34732;
	private static final short TIF_IMAGE_LENGTH = 257;
	private static final short TIF_IMAGE_WIDTH = 256;
	private static final short TIF_INDEXED = 346;
	private static final short TIF_INK_NAMES = 333;
	private static final short TIF_INK_SET = 332;
	private static final short TIF_JPEGQ_TABLES = 519;
	private static final short TIF_JPEG_AC_TABLES = 521;
	private static final short TIF_JPEG_DC_TABLES = 520;
	private static final short TIF_JPEG_INTERCHANGE_FMT = 513;
	private static final short TIF_JPEG_INTERCHANGE_FMT_LEN = 514;
	private static final short TIF_JPEG_LOSSLESS_PREDICTORS = 517;
	private static final short TIF_JPEG_POINT_TRANSFORMS = 518;
	private static final short TIF_JPEG_PROC = 512;
	private static final short TIF_JPEG_RESTART_INTERVAL = 515;
	private static final short TIF_JPEG_TABLES = 347;
	private static final short TIF_LONG = 4;
	private static final short TIF_MAKE = 271;
	private static final short TIF_MAX_SAMPLE_VALUE = 281;
	private static final short TIF_MIN_SAMPLE_VALUE = 280;
	private static final short TIF_MODEL = 272;
	private static final short TIF_MODE_NUMBER = 405;
	private static final short TIF_NEW_SUBFILETYPE = 254;
	private static final short TIF_NUMBER_INKS = 334;
	private static final short TIF_OPI_PROXY = 351;
	private static final short TIF_ORIENTATION = 274;
	private static final short TIF_PAGE_NAME = 285;
	private static final short TIF_PAGE_NUMBER = 297;
	private static final short TIF_PHOTOMETRIC = 262;
	private static final short TIF_PLANAR_CONFIG = 284;
	private static final short TIF_PREDICTOR = 317;
	private static final short TIF_PRIMARY_CHROMATICITIES = 319;
	private static final short TIF_PROFILE_TYPE = 401;
	private static final short TIF_RATIONAL = 5;
	private static final short TIF_REFERENCE_BLACK_WHITE = 532;
	private static final short TIF_RESOLUTION_UNIT = 296;
	private static final short TIF_ROWS_PER_STRIP = 278;
	private static final short TIF_SAMPLES_PER_PIXEL = 277;
	private static final short TIF_SAMPLE_FORMAT = 339;
	private static final short TIF_SBYTE = 6;
	private static final short TIF_SHORT = 3;
	private static final short TIF_SLONG = 9;
	private static final short TIF_SMAX_SAMPLE_VALUE = 341;
	private static final short TIF_SMIN_SAMPLE_VALUE = 340;
	private static final short TIF_SOFTWARE = 305;
	private static final short TIF_SRATIONAL = 10;
	private static final short TIF_SSHORT = 8;
	private static final short TIF_STRIP_BYTE_COUNTS = 279;
	private static final short TIF_STRIP_OFFSETS = 273;
	private static final short TIF_STRIP_ROW_COUNTS = 559;
	private static final short TIF_SUB_FILETYPE = 255;
	private static final short TIF_SUB_IFDS = 330;
	private static final short TIF_T4_OPTIONS = 292;
	private static final short TIF_T6_OPTIONS = 293;
	private static final short TIF_TARGET_PRINTER = 337;
	private static final short TIF_THRESHHOLDING = 263;
	private static final short TIF_TILE_BYTE_COUNTS = 325;
	private static final short TIF_TILE_LENGTH = 323;
	private static final short TIF_TILE_OFFSETS = 324;
	private static final short TIF_TILE_WIDTH = 322;
	private static final short TIF_TRANSFER_FUNCTION = 301;
	private static final short TIF_TRANSFER_RANGE = 342;
	private static final short TIF_UNDEFINED = 7;
	private static final short TIF_VERSION_YEAR = 404;
	private static final short TIF_WHITE_POINT = 318;
	private static final short TIF_XMP = 700;
	private static final short TIF_X_CLIP_PATH_UNITS = 344;
	private static final short TIF_X_POSITION = 286;
	private static final short TIF_X_RESOLUTION = 282;
	private static final short TIF_YCBCR_COEFFICIENTS = 529;
	private static final short TIF_YCBCR_POSITIONING = 531;
	private static final short TIF_YCBCR_SUBSAMPLING = 530;
	private static final short TIF_Y_CLIP_PATH_UNITS = 345;
	private static final short TIF_Y_POSITION = 287;
	private static final short TIF_Y_RESOLUTION = 283;

	/**
	 * Compared case-insensitively against the text after the last dot by isSupportedRAWType.
	 */
	public static final String[] SUPPORTED_IMAGE_TYPE = {"RAW", "NRW", "CR2", "CRW", "NEF", "SR2", "ARW", "RAF", "RW2", "RWL"};

	public static final byte[] JpgHeader = {  
	//   SOI           APP0          len           
	(byte)0xFF,(byte)0xD8,(byte)0xFF,(byte)0xE0,(byte)0x00,(byte)0x10,                   
	//     J    F    I    F        
	(byte) 0x4A, (byte) 0x46, (byte) 0x49, (byte) 0x46, (byte) 0x00,          
	//  Version  
	(byte) 0x01, (byte) 0x02,
	//  units   xdensity      ydensity      thumbnail
	(byte) 0x01, (byte) 0x01, (byte) 0x2C, (byte) 0x01, (byte) 0x2C, (byte) 0x00, (byte) 0x00};

	//----- RAW Buffer ------------------------------------------------------
	ByteBuffer buffer;
	/**
	 * Byte-order marks expected at file offset 0, compared as two-character strings.
	 */
	private String INTEL_SIGNATURE = "II";
	private String MOTO_SIGNATURE = "MM";
	/**
	 * Matched against the first eight bytes of the file by IsFujiRAW.
	 */
	private String FUJIFILM = "FUJIFILM";

	/**
	 * Block supplied by the caller through set_ciff_buffer; ciff_buffer_position is the file
	 * position of its first byte and is subtracted from every file offset used to index it.
	 */
	ByteBuffer ciff_buffer ;
	private int ciff_buffer_position;
	//----- Flow Control Variables ------------------------------------------
	private long FileSize;
	private FsFile fsfile;
	/**
	 * True only after a CIFF header is detected; parse_ciff clears it when it finds the preview
	 * entry.
	 */
	private boolean bNeedReadData; 
	/**
	 * Result flag read through IsFindJPG; the TIFF path clears it again when Offset ends up 0.
	 */
	private boolean bFindJPG;

	/**
	 * Set to "CIFF_SPEC" or "TIFF_SPEC"; stays null for a Fuji file or an unknown byte-order mark.
	 */
	public String RAW_Type;
	/**
	 * Records the byte order so buffers wrapped later, such as tag data copies and ciff_buffer,
	 * decode values the same way as buffer.
	 */
	private boolean bLITTLE_ENDIAN;
	/**
	 * Offset of the first IFD, read from bytes 4 to 7 of the TIFF header in the file's byte order.
	 */
	private int FirstIfdOfst;

	/**
	 * First five characters of the TIFF Make string, enough to compare against "Canon".
	 */
	private String MakeString;
	private boolean bPanasonic; // set when the Panasonic JPEG tag (ID 46, type undefined) is found
	/**
	 * Offsets of IFDs already walked; TiffParseIFD returns at once on a repeat, so cyclic or
	 * shared links cannot recurse forever.
	 */
	private final Set<Integer> parsedIfds = new HashSet<Integer>();

	/**
	 * Holds up to two occurrences of an offset tag and its matching count tag, each slot filled
	 * once in the order the tags are met during the walk, with only the first value of each tag
	 * kept. nList holds the value count of the last offset tag stored, and OfstByteCounts holds
	 * the position of the last count tag's value field.
	 */
	public class RAW_Info {
		public int nList;
		public int OfstByteCounts;
		public int[] CountList = new int[2];
		public int[] OffsetList;
		public RAW_Info(){
			CountList[0] = 0;
			CountList[1] = 0;
			OffsetList = new int[2];
			OffsetList[0] = 0;
			OffsetList[1] = 0;
			OfstByteCounts = 0;
			nList = 0;
		}

	}

	//----- Strip Info -----------------------------------------------------------------------
	public RAW_Info Strip;
	/**
	 * Number of filled slots in Strip.OffsetList and Strip.CountList; they advance independently,
	 * so offsets and counts pair up only by order of appearance.
	 */
	int StripOffsetListCnt;
	int StripCountListCnt;

	public RAW_Info JPEGImage;
	int JPEGImageOffsetListCnt;
	int JPEGImageCountListCnt;


	/**
	 * File position from which the caller should read the CIFF tail: FileSize minus the smaller of
	 * FileSize and BufferSize. For example, a 10 MiB file gives 10 MiB - 256 KiB, and a 100 KiB
	 * file gives 0.
	 */
	public long ReadPosition;
	public int Offset; //final JPEG offset
	/**
	 * Length in bytes of the preview at Offset; both are meant for the caller when IsFindJPG is
	 * true.
	 */
	public int Size;

	/**
	 * RAW_Buffer must hold the start of the file, since header and IFD offsets index it directly
	 * as file positions. IsCIFF_SPEC runs before the TIFF check because a CIFF file also begins
	 * with a byte-order mark.
	 */
	public ReadRAW(ByteBuffer RAW_Buffer, FsFile dbFile) throws IOException {
		buffer = RAW_Buffer;

		// Initialization ------------------------------------------------
		FileSize = dbFile.getLength();
		fsfile = dbFile;
		bNeedReadData = false;
		bFindJPG = false;
		
		// CIFF parsing cannot finish here; the caller checks NeedReadData, reads from ReadPosition
		// and calls set_ciff_buffer.
		if (IsCIFF_SPEC()) {
			RAW_Type="CIFF_SPEC";
			System.out.println("IsCIFF_SPEC");
			bNeedReadData = true;
			return;
		} else if (IsFujiRAW()) { 
			System.out.println("IsFujiRAW");
			bFindJPG = true; // OK, we have found JPEG data
			return;
		}

		byte sig[] = new byte[2] ;
		buffer.position(0);
	
		buffer.get(sig);
		String header_code=new String(sig);
		
		// Check byte order -----------------------------------------------------
		bLITTLE_ENDIAN = false;
		if(header_code.equals(INTEL_SIGNATURE)) {
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			bLITTLE_ENDIAN = true;
		}	 
		else if(header_code.equals(MOTO_SIGNATURE)) {
			buffer.order(ByteOrder.BIG_ENDIAN);
		}	 
		else {
			// No recognised format: RAW_Type stays null and IsFindJPG returns false.
			System.out.println("Unknown Sig");
			return;
		}
		RAW_Type="TIFF_SPEC";
		System.out.println("Dana: RAW_Type:" + RAW_Type); 
		// Read with the order just set on buffer, so it must follow the byte-order check.
		FirstIfdOfst = buffer.getInt(4);

		if (RAW_Type.equals("TIFF_SPEC")) {
			// Lists and counters are reset before the walk because TiffParseIFD fills them in
			// place.
			bPanasonic = false;
			Strip = new RAW_Info();
			JPEGImage = new RAW_Info();
			StripOffsetListCnt = 0;
			StripCountListCnt = 0;
			JPEGImageOffsetListCnt = 0;
			JPEGImageCountListCnt = 0;

			// Walks IFD0 and, by recursion, each linked IFD inside the window; afterwards Offset
			// and Size may already hold a Panasonic or maker-note preview.
			TiffParseIFD(FirstIfdOfst);
			//if Panasonic, without checking the Offset, just got it.
			if (bPanasonic) {
				return;
			} else if(JPEGImage.nList > 0) {
				System.out.println("Dana: RAW JPEGImage");
				// With two recorded offsets, the one whose paired count is larger is chosen. For
				// example, counts 16000 and 900000 select OffsetList[1] with Size 900000, and a
				// tie also picks the second.
				if(JPEGImageOffsetListCnt > 1) {
					if(JPEGImage.CountList[0] > JPEGImage.CountList[1]) {
						Offset = JPEGImage.OffsetList[0];
						Size = JPEGImage.CountList[0];
						System.out.println("Dana: CountList[0]");
					} else {
						Offset = JPEGImage.OffsetList[1];
						Size = JPEGImage.CountList[1];
					}
				} else {
					System.out.println("Dana: JPEGImageOffsetListCnt:" + JPEGImageOffsetListCnt);
					Offset = JPEGImage.OffsetList[0];
					Size = JPEGImage.CountList[0];
				}
				bFindJPG = true;
			} else {
				//if Canon, use the strip offset / strip byte count
				if ("Canon".equals(MakeString)) {
					if (Strip.nList > 0){
						System.out.println("Dana: RAW Strip");
						if(StripOffsetListCnt > 1) {
							if(Strip.CountList[0] > Strip.CountList[1]) {
								Offset = Strip.OffsetList[0];
								Size = Strip.CountList[0];
							} else {
								Offset = Strip.OffsetList[1];
								Size = Strip.CountList[1];
							}
						} else {
							Offset = Strip.OffsetList[0];
							Size = Strip.CountList[0];
						}
						bFindJPG = true;
					}
				}

			}
			// Offset still 0 means nothing usable was stored, so the result is reported as not
			// found; the Panasonic return above skips this check.
			if (Offset==0) bFindJPG=false;
		} else if (RAW_Type.equals("CIFF_SPEC")) {
			byte[] sig1 = new byte[8];
			buffer.position(6);
			buffer.get(sig1);
			header_code = new String(sig1);
			if (header_code.equals("HEAPCCDR")) {
			}
		}
	}//ReadRAW constructor

	// Parses one TIFF IFD starting at TempOfst
	int TiffParseIFD(int TempOfst) throws IOException {
		// The 2-byte entry count at TempOfst is followed by 12-byte entries: tag (2), type (2),
		// value count (4), and a 4-byte field holding the value itself or an offset to it.
		// TempOfst advances by 8 within an entry so it points at that field during the switch,
		// then by 4 more at the end. The return value is always 0.
		if (!parsedIfds.add(TempOfst)) return 0;
		short nIFDList = buffer.getShort(TempOfst);
		TempOfst += 2;
		while (nIFDList-- > 0 ) {
			// Masked to an unsigned value so tags above 0x7FFF compare equal to int constants such
			// as TIF_EXIF.
			int TAG_ID = buffer.getShort(TempOfst) & 0xFFFF;
			TempOfst += 2;
			short tagDataType = 0; 
			tagDataType=buffer.getShort(TempOfst);
			TempOfst += 2;
			int DataNum = buffer.getInt(TempOfst);
			TempOfst += 4;
			// The entry's value field as an int, used directly as an offset by the Panasonic and
			// maker-note cases.
			int temp1 = buffer.getInt(TempOfst);
			System.out.println("Dana: TagID:" + TAG_ID + " TagType:" + tagDataType +" TagCnt:" + DataNum);

			switch (TAG_ID) {
			    // Tags listed here are recognised but nothing is stored for them.
			    case TIF_IMAGE_WIDTH:
			    case TIF_IMAGE_LENGTH:
			    case TIF_BITS_PER_SAMPLE:
			    case TIF_COMPRESSION:
			    case TIF_PHOTOMETRIC: 
			    case TIF_ORIENTATION:
			    case TIF_SAMPLES_PER_PIXEL: 
			    case TIF_PLANAR_CONFIG: 
			    case TIF_REFERENCE_BLACK_WHITE: 
			    case TIF_YCBCR_POSITIONING:
			    case TIF_YCBCR_SUBSAMPLING: 
			    case TIF_ARTIST:
				break;
			    case 46: // Panasonic JPEG data
				if (tagDataType == TIF_UNDEFINED) {
					// The value field is the preview's file offset, and the count is its length in
					// bytes.
					Offset = temp1;
					Size = DataNum;
					bFindJPG = true;
					bPanasonic = true;
				}
				break;
			    case TIF_STRIP_OFFSETS:
				// The count guard keeps DataNum*4 within the buffer capacity, and the slot guard
				// drops a third occurrence; only the first value of the tag is stored.
				if (!isTagCountInBuffer(DataNum) || StripOffsetListCnt >= Strip.OffsetList.length) break;
				Strip.nList = DataNum;
				byte[] tagData1 = new byte[DataNum*4];
				// DataSize 4 makes SHORT values come back widened to 4-byte ints, so getInt reads
				// the first value whether the tag is SHORT or LONG.
				TiffGetTagData(tagDataType,DataNum,TempOfst,4,DataNum,tagData1);
				ByteBuffer buffer1 = ByteBuffer.wrap(tagData1);

				// The wrapped copy takes the file's byte order so getInt decodes the value the
				// same way as buffer.
				if(bLITTLE_ENDIAN) buffer1.order(ByteOrder.LITTLE_ENDIAN);
				else buffer1.order(ByteOrder.BIG_ENDIAN);

				Strip.OffsetList[StripOffsetListCnt] = buffer1.getInt();
				StripOffsetListCnt++;
				break;
			case TIF_SUB_IFDS: //0x014a
				if (!isTagCountInBuffer(DataNum)) break;
				byte[] tagData = new byte[DataNum*4];
				TiffGetTagData(tagDataType,DataNum,TempOfst,4,DataNum,tagData);
				ByteBuffer buffer2 = ByteBuffer.wrap(tagData);
				if(bLITTLE_ENDIAN) buffer2.order(ByteOrder.LITTLE_ENDIAN);
				else buffer2.order(ByteOrder.BIG_ENDIAN);

				int[] subIfd = new int[DataNum];
				temp1 = 0;
				for (int temp2 = 0; temp2 < DataNum; temp2++) {
						subIfd[temp2] = buffer2.getInt();
						temp1 += 4;
						buffer2.position(temp1);
				}

				int idx = 0;
				// Each sub-IFD is walked depth-first before the next entry of this IFD, so its
				// strip and JPEG tags take list slots before later tags of the current IFD.
				while (DataNum-- > 0) {
					// parse the sub IFD only if it lies inside the buffer
					if(subIfd[idx] >= 0 && subIfd[idx] < BufferSize) {
							TiffParseIFD(subIfd[idx]);
					} else {
						System.out.println("Out of Buffer Size");
						ByteBuffer buffer3 = ByteBuffer.allocate(BufferSize);
						fsfile.read(subIfd[idx], buffer3);
						
					}
					idx++;
				}
				break;

			    case TIF_STRIP_BYTE_COUNTS:
				// OfstByteCounts records where this entry's value field sits, not the count
				// itself.
				if (!isTagCountInBuffer(DataNum) || StripCountListCnt >= Strip.CountList.length) break;
				Strip.OfstByteCounts = TempOfst;
				byte[] tagData3 = new byte[DataNum*4];
				TiffGetTagData(tagDataType,DataNum,TempOfst,4,DataNum,tagData3);
				ByteBuffer buffer5 = ByteBuffer.wrap(tagData3);

				if(bLITTLE_ENDIAN) buffer5.order(ByteOrder.LITTLE_ENDIAN);
				else buffer5.order(ByteOrder.BIG_ENDIAN);

				Strip.CountList[StripCountListCnt] = buffer5.getInt();
				StripCountListCnt++;
				break;
			case TIF_JPEG_INTERCHANGE_FMT: //0x0201
				System.out.println("Dana: TIF_JPEG_INTERCHANGE_FMT");
				if (!isTagCountInBuffer(DataNum) || JPEGImageOffsetListCnt >= JPEGImage.OffsetList.length) break;
				JPEGImage.nList = DataNum;
				byte[] tagData2 = new byte[DataNum*4];
				TiffGetTagData(tagDataType,DataNum,TempOfst,4,DataNum,tagData2);
				ByteBuffer buffer4 = ByteBuffer.wrap(tagData2);

				if(bLITTLE_ENDIAN) buffer4.order(ByteOrder.LITTLE_ENDIAN);
				else buffer4.order(ByteOrder.BIG_ENDIAN);

				// Stored in the next free slot, which pairs it with the
				// JPEGInterchangeFormatLength value that lands at the same slot index.
				JPEGImage.OffsetList[JPEGImageOffsetListCnt] = buffer4.getInt();
				JPEGImageOffsetListCnt++;
				break;
			case TIF_JPEG_INTERCHANGE_FMT_LEN:
				if (!isTagCountInBuffer(DataNum) || JPEGImageCountListCnt >= JPEGImage.CountList.length) break;
				JPEGImage.OfstByteCounts = TempOfst;
				byte[] tagData4 = new byte[DataNum*4];
				TiffGetTagData(tagDataType,DataNum,TempOfst,4,DataNum,tagData4);
				ByteBuffer buffer6 = ByteBuffer.wrap(tagData4);

				if(bLITTLE_ENDIAN) buffer6.order(ByteOrder.LITTLE_ENDIAN);
				else buffer6.order(ByteOrder.BIG_ENDIAN);

				JPEGImage.CountList[JPEGImageCountListCnt] = buffer6.getInt();
				JPEGImageCountListCnt++;
				break;					

			case TIF_EXIF://0x8769
				// Re-reads the value field as the EXIF IFD offset; it is followed only when it
				// falls inside the first BufferSize bytes.
				temp1 = buffer.getInt(TempOfst);
				System.out.println("Dana: TIF_EXIF temp1:" + temp1);
				if(temp1 >= 0 && temp1 < BufferSize) {
					TiffParseIFD(temp1);
				}
				break;	
			case 0x927c: // maker note
				// temp1 is the maker note's file offset, and tag group 0 means maker-note tags are
				// matched by their plain IDs.
				parse_makernote(temp1, 0);
				break;
			case TIF_MAKE://0x010f
				// DataNum counts the terminating NUL, so DataNum-1 characters are read from the
				// offset in the value field; the check keeps that array size between 0 and the
				// capacity.
				if (DataNum < 1 || DataNum > buffer.capacity()) break;
				int temp2=buffer.getInt(TempOfst);
				buffer.position(temp2);
				byte[] m=new byte[DataNum-1];
				buffer.get(m);
				String MakeName= new String(m);
				//we use Make result for Canon RAW usage
				System.out.println("Dana: Make:" + MakeName);
				// Trimming to five characters lets a longer maker name starting with "Canon" still
				// match in the constructor.
				if (MakeName.length()>5) {
					MakeString=MakeName.substring(0,5);
				} else {
					MakeString=MakeName;
				}
				break;
			default:
				break;
			} //Switch

			// Skips the 4-byte value field to reach the next entry.
			TempOfst += 4;
		}
		return 0;
	}

	/**
	 * Allows 1 to capacity/4 values, e.g. 65536 for a 262144-byte buffer, so a tag array of
	 * count*4 bytes never exceeds the buffer size.
	 */
	private boolean isTagCountInBuffer(int count) {
		return count > 0 && count <= buffer.capacity() / 4;
	}

	/**
	 * Copies up to MaxReadCount values of an entry into tagData, reading them inline from the
	 * value field at TempOfst when they fit in its 4 bytes and from the offset stored there
	 * otherwise. Returns 1 for a RATIONAL with a zero denominator or an unhandled type, and 0
	 * otherwise; callers in this class ignore the result.
	 */
	int TiffGetTagData(int tagDataType, int DataNum, int TempOfst, int DataSize, int MaxReadCount, byte[] tagData) {
		int temp1, temp2; 
		switch (tagDataType) {
		case TIF_BYTE: 
		case TIF_ASCII: 
		case TIF_SBYTE: 
		case TIF_UNDEFINED:
			// More than four 1-byte values do not fit inline, so the field holds their offset.
			if (DataNum > 4 ) { //>4 = Out of offset
				TempOfst = buffer.getInt(TempOfst);
			}
			temp2 = (DataNum > MaxReadCount) ? MaxReadCount : DataNum;
			buffer.position(TempOfst);
			buffer.get(tagData, 0, temp2);
			break;
		case TIF_SHORT: 
		case TIF_SSHORT: 
			if(DataNum > 2) TempOfst = buffer.getInt(TempOfst);
			temp2 =(DataNum > MaxReadCount) ? MaxReadCount :  DataNum;
			// DataSize 2 copies raw 2-byte values; any other size widens each unsigned short into
			// a 4-byte int in the buffer's byte order, e.g. 0x1234 becomes 0x00001234.
			if(DataSize==2) {
				buffer.position(TempOfst);
				buffer.get(tagData, 0, temp2*2);
			} else {
				ByteBuffer wide = ByteBuffer.wrap(tagData).order(buffer.order());
				for (int k = 0; k < temp2; k++) {
					wide.putInt(buffer.getShort(TempOfst + k * 2) & 0xFFFF);
				}
			}
			break;
		case TIF_LONG: 
		case TIF_SLONG: 
		case TIF_FLOAT: 
			// One 4-byte value fits inline; two or more are stored at the offset in the field.
			if (DataNum > 1) TempOfst = buffer.getInt(TempOfst);
			temp2 =(DataNum > MaxReadCount) ? MaxReadCount :  DataNum;
			buffer.position(TempOfst);
			buffer.get(tagData, 0, temp2*4);
			break;
		case  TIF_RATIONAL: //numerator/denominator
			double t1;
			int t2;
			temp1 = 0;
			// Each RATIONAL takes 8 bytes, so the field is always an offset.
			TempOfst = buffer.getInt(TempOfst);
			temp2 = (DataNum > MaxReadCount) ? MaxReadCount :  DataNum;
			while (temp2-- > 0) {
				buffer.position(TempOfst);
				t1 = buffer.getInt(TempOfst); TempOfst += 4;
				buffer.position(TempOfst);
				t2 = buffer.getInt(TempOfst); TempOfst +=4;
				if (t2 == 0) return 1; // zero denominator
				// The quotient is truncated to one byte per value, e.g. 72/1 stores 72 and 1/3
				// stores 0.
				tagData[temp1] = (byte) (t1 / t2);
				temp1++;
			}
			break;
		default:
			return 1;
		}
		return 0;
	}

  /**
   * Reads a maker note that embeds its own TIFF header 10 bytes after BaseOfset, with the value
   * 0x002a at +12 and the first IFD offset, relative to that header, at +14. Entries are read in
   * the outer file's byte order, and each preview offset found is rebased by BaseOfset+10 into a
   * file position.
   */
  private void parse_makernote(int BaseOfset, int TagID) throws IOException{
   	int temp1, temp2;
	short stemp1;
	temp2 = BaseOfset + 10;
	stemp1 = buffer.getShort(temp2); // byte order
	temp2 += 2;
	stemp1 = buffer.getShort(temp2); //0x002a
	// Maker notes without the embedded TIFF magic are ignored.
	if(stemp1 != 0x002a) return;
	temp2 += 2;
	temp1 = buffer.getInt(temp2) + BaseOfset + 10;
	temp2 = buffer.getShort(temp1);
	temp1 += 2;
	while(temp2-- > 0) {
			int TAG_ID = buffer.getShort(temp1) & 0xFFFF;
			temp1 += 2;
			short DataType = buffer.getShort(temp1);
			temp1 += 2;
			int DataNum = buffer.getInt(temp1);
			temp1 += 4;
			int tagDataOfst = buffer.getInt(temp1);

			// Combines TagID in the upper 16 bits with the entry tag; the only caller passes 0, so
			// the key equals the plain tag ID.
			int tmp =(TagID << 16) | TAG_ID;
			switch(tmp) {
			case 0x81:
			case 0x100:
				// An UNDEFINED-typed entry here holds the preview. For example, a field of 0x200
				// with BaseOfset 1000 gives 1000 + 10 + 512 = 1522.
				if (DataType == TIF_UNDEFINED) {
					Offset = tagDataOfst + BaseOfset+10;
					Size = DataNum;
					bFindJPG = true;
					System.out.println("bFindJPG:" + tmp);
				}
				break;
			case 0x11:
				// only the offsets added by this sub IFD are rebased
				int tt = JPEGImageOffsetListCnt;
				// The sub-IFD is walked as an ordinary IFD, so its JPEGInterchangeFormat values
				// are stored unrebased; the loop then adjusts nonzero slots from the count held
				// before the walk. For example, slot 0 holding 5000 with BaseOfset 2000 becomes
				// 7010.
				TiffParseIFD(tagDataOfst + BaseOfset+10); 
				for (; tt<2; tt++) {
					if(JPEGImage.OffsetList[tt] > 0) {
						JPEGImage.OffsetList[tt] += BaseOfset+10;
					}
				}
				break;
			case 0x280:
				// Here the preview entry is typed BYTE rather than UNDEFINED.
				if (DataType == TIF_BYTE) {
					Offset = tagDataOfst + BaseOfset+10;
					Size = DataNum;
					bFindJPG = true;
					System.out.println("bFindJPG: 0x280");
				}
				break;
			default:
			}
			// Moves past the value field to the next 12-byte entry.
			temp1+=4;
	}
	}


	/**
	 * Matches the eight-byte "FUJIFILM" signature, switches buffer to big-endian, and reads the
	 * preview offset and length from the fixed header positions.
	 */
	private boolean IsFujiRAW() {
        byte[] sig = new byte[8];
        buffer.position(0);
        buffer.get(sig);
		String header_code = new String(sig);
		
		if (header_code.equals(FUJIFILM)) {
            buffer.order(ByteOrder.BIG_ENDIAN); //Fuji
			// This file is fuji RAW format.
			Offset = buffer.getInt(84); //always jpg offset at 0x54
			Size = buffer.getInt(88); //always jpg size at 0x58
			if (Offset > 120) System.out.println("FujiRAW Offset > 120");
			return true;
		} else return false;		
	}
	/**
	 * Requires a byte-order mark followed at byte 6 by "HEAPCCDR". It sets buffer's byte order on
	 * a recognised mark even when the heap signature is absent, and on a match fixes ReadPosition
	 * for the tail read.
	 */
	private boolean IsCIFF_SPEC() {
		byte[] sig = new byte[2] ;
        buffer.position(0);
        buffer.get(sig);
        String header_code=new String(sig);

       	if (header_code.equals(INTEL_SIGNATURE)) {
			bLITTLE_ENDIAN = true;
            buffer.order(ByteOrder.LITTLE_ENDIAN);
	} else {
			if (header_code.equals(MOTO_SIGNATURE)) {
				bLITTLE_ENDIAN = false;
				buffer.order(ByteOrder.BIG_ENDIAN);
			} else return false;
		}
		byte[] sig1 = new byte[8];
        buffer.position(6);

        buffer.get(sig1);
        header_code = new String(sig1);

		if(header_code.equals("HEAPCCDR")) {
			ReadPosition = FileSize-(FileSize <= BufferSize ? FileSize : BufferSize); //we get last 256k bytes
			return true;
		} else  return false;		
	}

	/**
	 * pos is the file position of block's first byte, normally ReadPosition, and block must cover
	 * every directory the heap walk reaches. The int at file offset 2 is the header length where
	 * the root heap begins, and that heap spans the rest of the file.
	 */
	public void set_ciff_buffer(long pos, ByteBuffer block) {
	    ciff_buffer = block; 
	    ciff_buffer_position = (int) pos;

		if (bLITTLE_ENDIAN) ciff_buffer.order(ByteOrder.LITTLE_ENDIAN);
		else ciff_buffer.order(ByteOrder.BIG_ENDIAN);

		int prot_off = buffer.getInt(2);

		parse_ciff(prot_off, FileSize-prot_off, 0);
	}
    
	private void parse_ciff(int tbase, long dirs, int lev) {

        // A heap's last four bytes hold its directory offset relative to the heap start, so tdir
        // becomes a file position; each read subtracts ciff_buffer_position to index the block.
        int tdir = ciff_buffer.getInt((int)(tbase+dirs-4)-ciff_buffer_position)+tbase;
        short cnt = ciff_buffer.getShort(tdir-ciff_buffer_position) ;
        tdir += 2;

        // For non-negative values this stops when the entry count or nesting depth exceeds 127.
        if ((cnt | lev) > 0x7f) return;

        while (cnt-- > 0) {
		int tag = 0;
        // Each directory entry is 10 bytes: a 2-byte tag, a 4-byte length at +2, and a 4-byte
        // offset at +6 relative to this heap.
        tag=ciff_buffer.getShort(tdir-ciff_buffer_position);
		int count = ciff_buffer.getInt(tdir+2-ciff_buffer_position);
		int baseoff = ciff_buffer.getInt(tdir+6-ciff_buffer_position) + tbase;
		// True exactly when the tag's high byte is 0x28 or 0x30, e.g. 0x3004 gives 0x30+8 = 0x38;
		// such entries are nested heaps, walked with their own base and length.
		if ((((tag >> 8) + 8) | 8) == 0x38) {
			parse_ciff(baseoff, count, lev+1);
		}
		// Tag 0x2007 marks the preview; the return ends only this level, so an enclosing level
		// keeps scanning its remaining entries.
		if (tag == 0x2007) { 
			Offset = baseoff;
			Size = count;
			bFindJPG = true;
			bNeedReadData = false;
			return;
		} 
        	tdir += 10;	
    	}
	}

	/**
	 * Takes the text after the last dot, or the whole name when there is none; e.g. "img.cr2"
	 * yields "cr2", which matches "CR2".
	 */
	public static boolean isSupportedRAWType(String filename) {
		String imageType = filename.substring(filename.lastIndexOf('.')+1);
		for (int i=0; i<SUPPORTED_IMAGE_TYPE.length; i++) {
			if (imageType.equalsIgnoreCase(SUPPORTED_IMAGE_TYPE[i])) return true;				
		}
		return false;
    	}

	/**
	 * Replaces the extension with ".jpg", e.g. "DCIM/IMG_0001.CR2" becomes "DCIM/IMG_0001.jpg"; a
	 * name with no dot makes substring throw StringIndexOutOfBoundsException.
	 */
	public static String RAWtoJPG(String raw_uri) {
			return raw_uri.substring(0,raw_uri.lastIndexOf('.')) + ".jpg";
	}

	/**
	 * Read right after construction; true means the caller must supply the CIFF tail through
	 * set_ciff_buffer.
	 */
	public boolean NeedReadData() {
		return bNeedReadData;
	}

	public boolean IsFindJPG() {
		return bFindJPG;
	}

}//!-- END of CLASS ReadRAW -------------------------------------------------
