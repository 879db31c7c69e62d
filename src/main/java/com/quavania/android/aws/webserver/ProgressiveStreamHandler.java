/*
 * Serves the file in static processingFile over HTTP, starting from the byte a Range header asks
 * for so players can seek. handle reads the start offset, picks a content type from the file
 * name's ending, and attaches an entity whose producer streams from that offset to the file's end
 * through KTCWiFiSD.sdCard. processingFile must be assigned before a request arrives, because
 * handle reads it directly.
 */
package com.quavania.android.aws.webserver;

import android.content.Context;
import android.os.Handler;

import com.mellania.wifisd.KTCWiFiSD;
import com.mellania.wifisd.WiFiSDConfiguration;

import de.zalteno.fs.FsDirectoryEntry;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class ProgressiveStreamHandler implements HttpRequestHandler, WiFiSDConfiguration {
	public static Handler processingHandler;
	public static FsDirectoryEntry  processingFile = null;
	public static boolean complete = false;
	private Context context = null;
	
	public ProgressiveStreamHandler(Context context) {
		this.context = context;
	}
			
	@Override
	public void handle(HttpRequest request, HttpResponse response,HttpContext context) throws HttpException, IOException {
		
		long start = 0;
		Header range = request.getFirstHeader("Range");
		
		// Only the start of the range is used; any end after the dash is ignored, so the body runs
		// to the end of the file.
		if (range != null && range.getValue() != "")
		{
			
			String seek = range.getValue().toLowerCase();
			int startOffset = seek.indexOf("bytes=");
			int endOffset = seek.indexOf("-");
			
			if (startOffset != -1 && endOffset != -1)
			{
				try {
					// For "bytes=500-999" the text between "bytes=" and the dash is "500". If
					// parsing fails, start stays 0 and the whole file is sent.
					start = Long.parseLong(seek.substring(startOffset + "bytes=".length(),endOffset));
					System.out.println("KTC: startPosition="+ start);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}

		}
		
		// Endings not matched below keep this video/mp4 default.
		String fileType = "video/mp4";

		String name = processingFile.getName().toLowerCase();
		if ((name.endsWith("mp4") || name.endsWith("m4v"))) {
			fileType = "video/mp4";
		} else if ((name.endsWith("3gp") || name.endsWith("3g2"))) {
			fileType = "video/3gpp";
		} else if ((name.endsWith("mp3"))) {
			fileType = "audio/mp3";
		}
		
		final long startPosition = start;
		EntityTemplate entity = new EntityTemplate(new ContentProducer() {
		public void writeTo (OutputStream outputstream) throws IOException {
				try {
					 // Sends length minus start bytes, e.g. 500 of a 1000-byte file when starting
					 // at 500; errors are only logged, so the body ends early.
					 KTCWiFiSD.sdCard.writeFileTo(outputstream, processingFile, startPosition, processingFile.getFile().getLength() - startPosition);
				}catch (Exception ex) {
					 System.out.println("KTC: error:" + ex.getLocalizedMessage());
				 }
			}
		});
		
		entity.setContentType(fileType);
		response.setEntity(entity);
		response.setHeader("Accept-Ranges", "bytes");

		// A start of 0 keeps the default status; start 500 of 1000 bytes gives 206 with "bytes
		// 500-999/1000".
		if (start > 0)
		{
			try {	
			 	response.setHeader("Content-Range", "bytes " + start + "-" + (processingFile.getFile().getLength() - 1) + "/" + processingFile.getFile().getLength());	
			 	response.setStatusCode(HttpStatus.SC_PARTIAL_CONTENT);	
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
	
	}
	
}
