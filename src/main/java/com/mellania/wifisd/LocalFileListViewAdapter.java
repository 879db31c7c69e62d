/*
 * Lists local files as rows with name, size in MB and, for JPEG files, a thumbnail taken from at
 * most the first 512 KiB of the file. getView inflates a new row for every call, reads the file
 * head into a buffer and passes it to buildThumbImage. That method either finds a JFIF-framed
 * image ending within the buffer or walks the EXIF directory entries, reading bytes low first
 * (searchTIFF) or high first (searchTIFF_M), to get the thumbnail's offset and length. The chosen
 * bytes are decoded with BitmapFactory, and any failure leaves the row without a decoded
 * thumbnail.
 */
package com.mellania.wifisd;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtalin.wifisd.api.ImageHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;

public class LocalFileListViewAdapter extends ArrayAdapter<File> {
	private final Context context;
	private final List<File> values;

	public LocalFileListViewAdapter(Context context, List<File>values) {
		super(context, R.layout.file_list, values);
		this.context = context;
		this.values = values;
	}

	@Override
	@SuppressLint("NewApi")
	public View getView(int pos, View convertView, ViewGroup parent) {
		File file = values.get(pos);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.file_list, parent, false);
		TextView filename = (TextView) rowView.findViewById(R.id.filename);
		filename.setText(file.getName());
		TextView filesize = (TextView) rowView.findViewById(R.id.filesize);
		ImageView thumb = (ImageView) rowView.findViewById(R.id.thumb);

		if (file.isDirectory()) {
			thumb.setImageResource(R.drawable.browse_folders);
			filesize.setText("");
		} else {
			// Divides by 1024*1024: a 2,621,440-byte file shows "2.5MB".
			double fileSize = file.length() / 1048576.;
			DecimalFormat df = new DecimalFormat("#.##");
			filesize.setText(df.format(fileSize) + "MB");
			thumb.setTag(file);
			try{
				int _thumbWidth = context.getResources().getInteger(R.integer.thumb_width);
				int _thumbHeight= context.getResources().getInteger(R.integer.thumb_height);
				// The buffer size is the file length capped at 512 KiB, so a 100-byte file gets a
				// 100-byte buffer.
				byte[] buffer = new byte[Math.min(512*1024, (int) file.length())];
				FileInputStream inputStream = new FileInputStream(file);
				try {
					inputStream.read(buffer);		
				} finally {
					inputStream.close();
				}
				Bitmap thumbBitmap=buildThumbImage(file,buffer,_thumbWidth,_thumbHeight);
				if(thumbBitmap!=null)
					thumb.setImageBitmap(Bitmap.createScaledBitmap(thumbBitmap, _thumbWidth, _thumbHeight, false));
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return rowView;
	}
	
	private Bitmap buildThumbImage(File file, byte[] buffer, int thumbWidth, int thumbHeight) throws IOException{
		byte[] thumbBuffer = buffer;			
		int thumbBufferLength =	thumbBuffer.length;
		int thumbLength = 0;
		int thumbOffset = 0;					
		//jpg 檔案類型檢查
		if(ImageHelper.searchFFD8( thumbBuffer, 2) < 0 ){
			System.out.println("KTC: ThumbnailImageReceiver:ImageHelper.searchFFD8( thumbBuffer, 2) < 0 ");
			return null;
		}
		
		int fatBpc = 512;
		int dirMaxThumbLength = 512 * 1024;
		// Rounds up to 512-byte blocks and starts the end-marker search one block below the last:
		// a 1300-byte file gives 3 blocks and a search start of 1024.
		int fileBlockCount = (int) Math.ceil(file.length()/(double)fatBpc);
		int ext_thumbLength=(fileBlockCount - 1) * fatBpc;
		
		//jfif檢查
		if(ImageHelper.searchJFIF (thumbBuffer) > 0){
			if(ext_thumbLength > dirMaxThumbLength){
				System.out.println("KTC: JFIF 無縮圖");
				return null;
			}
			//Searching FFD9
			thumbOffset = 0;
			int rt = ImageHelper.searchFFD9(thumbBuffer, ext_thumbLength, thumbBuffer.length - 2);
			if(rt > 0){
				// The image runs from index 0 through the two-byte end marker: a marker found at
				// 1500 gives 1502 bytes.
				thumbLength = rt - thumbOffset + 2;
			}
			//是否找到JFIF標記縮圖
			if(thumbLength != 0){
				ByteArrayOutputStream out= new ByteArrayOutputStream();
				out.write(thumbBuffer , thumbOffset , thumbLength);
				return BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());	
			}
			return null;
		}
	
	    //檢查exif標記並取得表
		int exif = ImageHelper.searchExif(thumbBuffer, thumbBufferLength);
		if(exif > 0){		
			//TIFF标记检查
			int tiff = ImageHelper.searchTIFF(thumbBuffer, thumbBufferLength, exif);
			if(tiff > 0){
				int p = tiff + 4;
				// The first directory's offset is read low byte first at tiff+4 and is relative to
				// tiff; skipping the 2-byte entry count and 12 bytes per entry lands on the 4-byte
				// link to the next directory.
				int offset = tiff + ((thumbBuffer[p + 0] & 0xFF) | (thumbBuffer[p + 1] & 0xFF )<< 8);
				int ifd = offset + 2 + ((thumbBuffer[offset + 0] & 0xFF)| (thumbBuffer[offset + 1] & 0xFF)<< 8) * 12;
				offset = (thumbBuffer[ifd + 0] & 0xFF)
							| (thumbBuffer[ifd + 1] & 0xFF) << 8
							| (thumbBuffer[ifd + 2] & 0xFF) << 16
							| (thumbBuffer[ifd + 3] & 0xFF) << 24;
				// A zero link means no second directory, so there is no thumbnail to find.
				if(offset == 0){
					return null;
				}
				offset += tiff;		
				int lastNo = (thumbBuffer[offset + 0] & 0xFF)| (thumbBuffer[offset + 1] & 0xFF)<< 8;
				// Refuses a directory whose entry table would end past the buffer.
				if(lastNo * 12 + offset + 2 > thumbBufferLength){
					return null;
				}
				
				int no = 0;
				p = offset + 2;
				// Steps through 12-byte entries whose values sit in bytes 8 to 11; the walk stops
				// at the length entry, after lastNo entries, or at the buffer end.
				while(p < thumbBufferLength){
					//Searching JPEGInterchangeFormat (thumbnail offset)
					if( ((thumbBuffer[ p + 0] & 0xFF) == 0x01 ) && ((thumbBuffer[ p + 1] & 0xFF) == 0x02 )){
						thumbOffset = tiff + (	 (thumbBuffer[p +  8] & 0xFF)
	                            | (thumbBuffer[p +  9] & 0xFF) << 8
	                            | (thumbBuffer[p + 10] & 0xFF) << 16 
	                            | (thumbBuffer[p + 11] & 0xFF) << 24);
					}
				
					//Searching JPEGInterchangeFormatLength (thumbnail length)
					if( ((thumbBuffer[ p + 0] & 0xFF) == 0x02 ) && ((thumbBuffer[ p + 1] & 0xFF) == 0x02)){
						thumbLength = (
								 (thumbBuffer[p +  8] & 0xFF)
						         | (thumbBuffer[p +  9] & 0xFF) << 8
						         | (thumbBuffer[p + 10] & 0xFF) << 16
						         | (thumbBuffer[p + 11] & 0xFF) << 24);
						break;
					}
					no ++;				
					if(lastNo == no){
						break;
					}
					p = p + 12;
				}					
			}
			else{
				//M標記檢查 
				tiff = ImageHelper.searchTIFF_M(thumbBuffer, thumbBufferLength, exif);
				if(tiff > 0){
					int p = tiff + 6;
					// Same walk as above, with every multi-byte value read high byte first.
					int offset = tiff + (thumbBuffer[p + 1] & 0xFF | (thumbBuffer[p + 0] & 0xFF) << 8);
					int ifd = offset + 2 + (((thumbBuffer[offset + 1] & 0xFF) | (thumbBuffer[offset + 0] & 0xFF) << 8) * 12);
					if(ifd + 3 > thumbBufferLength){
						return null;						
					}
					offset = (
							 (thumbBuffer[ifd + 3] & 0xFF)
					        | (thumbBuffer[ifd + 2] & 0xFF) << 8
					        | (thumbBuffer[ifd + 1] & 0xFF) << 16
					        | (thumbBuffer[ifd + 0] & 0xFF) << 24);
					if(offset == 0){
						return null;
					}
					offset += tiff;		
					if(offset + 1 > thumbBufferLength){
						return null;							
					}

					int lastNo = (thumbBuffer[offset + 1] & 0xFF)| (thumbBuffer[offset + 0] & 0xFF)<< 8;
						
					if(lastNo * 12 + offset + 2 > thumbBufferLength){
						return null;							
					}
						
					int no = 0;
					p = offset + 2;
					while(p < thumbBufferLength){
						//Searching JPEGInterchangeFormat (thumbnail offset)
						if( ((thumbBuffer[ p + 1] & 0xFF) == 0x01 ) && ((thumbBuffer[ p + 0] & 0xFF) == 0x02 )){
							thumbOffset = tiff + (	 (thumbBuffer[p + 11] & 0xFF)
		                                | (thumbBuffer[p + 10] & 0xFF) << 8
		                                | (thumbBuffer[p +  9] & 0xFF) << 16 
		                                | (thumbBuffer[p +  8] & 0xFF) << 24);
						}
					
						//Searching JPEGInterchangeFormatLength (thumbnail length)
						if( ((thumbBuffer[ p + 1] & 0xFF) == 0x02 ) && ((thumbBuffer[ p + 0] & 0xFF) == 0x02)){
							thumbLength = (
									 (thumbBuffer[p + 11] & 0xFF)
							         | (thumbBuffer[p + 10] & 0xFF) << 8
							         | (thumbBuffer[p +  9] & 0xFF) << 16
							         | (thumbBuffer[p +  8] & 0xFF) << 24);
							break;
						}
						no ++;				
						if(lastNo == no){
							break;
						}
						p = p + 12;
					}
				}//m
			}
		}//exif
		
		//是否找到EXIF標記縮圖
		if(thumbLength != 0){
			ByteArrayOutputStream out= new ByteArrayOutputStream();
			// The thumbnail must lie wholly inside the buffer, that is, within the file's first
			// 512 KiB.
			if( thumbOffset + thumbLength > thumbBuffer.length ){
				return null;
			}
			out.write(thumbBuffer , thumbOffset , thumbLength);
			return BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());	
		}
		return null;
	}
}
