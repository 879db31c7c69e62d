/*
 * Builds one row per directory entry for a ListView, with a name, a size, an icon or thumbnail
 * and, in selectable mode, a checkbox whose state lives in the package-visible checked array.
 * Sizes are read on one background thread per file and posted back through sizeHandler. On the
 * photo page thumbnails are requested from KTCWiFiSD.sdCard and arrive later through whatever
 * handler is registered there, which stores them with putBitmap in the static fsToBmp cache shared
 * by every adapter instance. updatePage selects the placeholder icons, and startPlayMusic marks
 * which row is drawn in red.
 */
package com.mellania.wifisd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.zalteno.fs.FsDirectoryEntry;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FileListViewAdapter extends ArrayAdapter<FsDirectoryEntry>
		implements WiFiSDConfiguration {
	private final Context context;
	private final List<FsDirectoryEntry> fileList;
	private boolean selectable;
	/**
	 * Allocated only when selectable, with one slot per entry at construction; slot i belongs to
	 * fileList.get(i).
	 */
	boolean[] checked;
	private Handler sizeHandler;
	/**
	 * Static and insertion-ordered, so cached thumbnails outlive a single adapter; putBitmap keeps
	 * it at 100 entries or fewer.
	 */
	static final LinkedHashMap<FsDirectoryEntry, Bitmap> fsToBmp = new LinkedHashMap<FsDirectoryEntry, Bitmap>();
	private int page = 0;
	private boolean playing=false;
	private int newplayingIndex=0;
	private boolean endPlay=false;
	private int oldplayingIndex=0;

	public FileListViewAdapter(Context context,
			List<FsDirectoryEntry> fileList, boolean selectable) {
		super(context, selectable ? R.layout.file_list_selectable
				: R.layout.file_list, fileList);
		this.selectable = selectable;
		this.context = context;
		this.fileList = fileList;
		if (selectable)
			checked = new boolean[fileList.size()];
		sizeHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// arg1 already holds the length in KB, truncated by the worker thread, so one more
				// division gives MB. A 1,572,864-byte file arrives as 1536 and shows as 1.5MB; a
				// 3,145,728-byte file shows as 3MB because #.## drops trailing zeros.
				double size = (double) msg.arg1 / 1024;
				((TextView) msg.obj).setText((new DecimalFormat("#.##"))
						.format(size) + "MB");
			}
		};
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final FsDirectoryEntry entry = fileList.get(position);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater
				.inflate(selectable ? R.layout.file_list_selectable
						: R.layout.file_list, parent, false);
		TextView textView = (TextView) rowView.findViewById(R.id.filename);
		textView.setText(entry.getName());
		
		// The row at newplayingIndex is red only while playing is set; every other row, and every
		// row when not playing, is black.
		if(playing){
			if(newplayingIndex == position)
				textView.setTextColor(Color.RED);
			else
				textView.setTextColor(Color.BLACK);
		}else
			textView.setTextColor(Color.BLACK);
		
		final TextView textSize = (TextView) rowView.findViewById(R.id.filesize);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.thumb);
		if (entry.isDirectory()) {
			imageView.setImageResource(R.drawable.browse_folders);
			textSize.setText("");

			if (selectable) {
				CheckBox cbox = (CheckBox) rowView
						.findViewById(R.id.file_selected);
				// Directories cannot be ticked. Their box is hidden but still takes its layout
				// space, since INVISIBLE is used rather than GONE.
				cbox.setVisibility(View.INVISIBLE);
			}
		} else {
			// getLength may throw IOException, so it runs off the calling thread, and the result
			// goes through sizeHandler so the TextView is set on the handler's thread. Any failure
			// is only printed and leaves the size text as the layout supplied it.
			new Thread() {
				@Override
				public void run() {
					try {
						long len = entry.getFile().getLength();
						double size = (double) len / 1024;
						Message msg = sizeHandler.obtainMessage(0, (int) size,
								0, textSize);
						sizeHandler.sendMessage(msg);
					} catch (IOException e) {
						e.printStackTrace();
					}catch (IllegalArgumentException e) {
						System.out.println("KTC: Corrupted file:"+entry.getName());
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();

			// The tag lets a thumbnail handler find this ImageView with findViewWithTag(entry)
			// once loadThumb delivers a result.
			imageView.setTag(entry);
			Bitmap bmp = fsToBmp.get(entry);
			if (bmp == null) {
				// not exist bitmap
				switch (page) {
				case SDBrowser.PAGE_PHOTO:
					// RAW names on the photo page never request a thumbnail. Other names call
					// loadThumb and keep the layout's default image until the result arrives. A
					// page value outside these four cases leaves the image untouched.
					if (KTCWiFiSD.isSupportedRAWType(entry.getName()))
						imageView.setImageResource(R.drawable.browse_btn_raw);
					else
						KTCWiFiSD.sdCard.loadThumb(entry);
					break;
				case SDBrowser.PAGE_MUSIC:
					imageView.setImageResource(R.drawable.browse_btn2);
					break;
				case SDBrowser.PAGE_VIDEO:
					imageView.setImageResource(R.drawable.browse_btn3);
					break;
				case SDBrowser.PAGE_MISC:
					imageView.setImageResource(R.drawable.browse_btn5);
					break;
				}
			} else {
				// exist
				if (page == SDBrowser.PAGE_PHOTO)
					imageView.setImageBitmap(Bitmap.createScaledBitmap(bmp,
							context.getResources().getInteger(R.integer.thumb_width),
							context.getResources().getInteger(R.integer.thumb_height), false));
				else
					imageView.setImageBitmap(bmp);
			}

			if (selectable) {
				CheckBox cbox = (CheckBox) rowView
						.findViewById(R.id.file_selected);
				// The state is restored before the listener is attached, so this setChecked does
				// not write back into checked. The position tag tells the listener which slot to
				// update.
				cbox.setChecked(checked[position]);
				cbox.setTag(position);
				CompoundButton.OnCheckedChangeListener occl = new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						int index = (Integer) buttonView.getTag();
						checked[index] = isChecked;
					}
				};
				
				cbox.setOnCheckedChangeListener(occl);
			}
		}

		return rowView;
	}

	/**
	 * LinkedHashMap iterates in insertion order, so the first entry is the oldest insert. Removing
	 * it once a put brings the size to 101 keeps at most 100 bitmaps. Putting a key that is
	 * already present does not move it to the end.
	 */
	void putBitmap(FsDirectoryEntry entry, Bitmap bmp) {
		fsToBmp.put(entry, bmp);
		if (fsToBmp.size() > 100) {
			Iterator<Map.Entry<FsDirectoryEntry, Bitmap>> iterator = fsToBmp.entrySet().iterator();
		    if (iterator.hasNext()) {
		        Map.Entry<FsDirectoryEntry, Bitmap> eldest = iterator.next();
		        fsToBmp.entrySet().remove(eldest);
		    }
		}
	}
	
	void updatePage(int page) {
		this.page = page;
	}

	void startPlayMusic(boolean playing, boolean endPlay, int newplayingIndex, int oldplayingIndex){
		this.playing = playing;
		this.newplayingIndex = newplayingIndex;
		this.endPlay = endPlay;
		this.oldplayingIndex = oldplayingIndex;
	}
	
	/**
	 * Ticks only entries whose isFile() is true, which matches the hidden boxes on directory rows.
	 * The caller must refresh the visible checkboxes itself.
	 */
	void checkAll() {
		for (int i = 0; i < fileList.size(); i++)
			if (fileList.get(i).isFile())
				checked[i] = true;
	}
}
