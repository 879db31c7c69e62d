/*
 * Lets the user choose, add, rename and delete subfolders of WiFi@SD under external storage as the
 * download target. The choice is stored as a path relative to the storage root in the localPath
 * preference, which defaults to WiFi@SD; it is shown in the path label and passed to
 * KTCWiFiSD.sdCard.updateFolder. The folders list backs FoldersViewAdapter directly, and whenever
 * it has any subfolder its position 0 holds "./", which stands for WiFi@SD itself. Each edit
 * changes that list and then calls notifyDataSetChanged. The context must be an Activity, because
 * onCreate casts it to inflate the layout.
 */
package com.mellania.wifisd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FoldersDialog extends Dialog implements WiFiSDConfiguration {
	private Context context;
	private String title;
	/**
	 * Shared with the adapter: entry 0 is "./" whenever the list is non-empty, and the other
	 * entries are plain folder names.
	 */
	private ArrayList<String> folders=new ArrayList<String>();
	private FoldersViewAdapter adapter;
	
	public FoldersDialog(Context context, String title) {
		super(context);
		this.context=context;
		this.title=title;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final View layout =  ((Activity) context).getLayoutInflater().inflate(R.layout.dialog_folders, null);		
		setContentView(layout);
		setTitle(title);
		
		ListView listview=(ListView) layout.findViewById(R.id.fileListView);
		// folder selection
		int i;

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		String storageRoot = Environment.getExternalStorageDirectory().toString();
		// The label shows the saved selection as stored, which may be a subfolder rather than
		// WiFi@SD.
		String localPath = prefs.getString("localPath", "WiFi@SD");
		
		((TextView)layout.findViewById(R.id.path)).setText(context.getString(R.string.path) + storageRoot + "/" + localPath);
		
		// WiFi@SD is created first so listFiles normally returns an array; the null check still
		// covers a failed mkdirs or an unreadable directory, which leaves the list empty.
		File appPath=new File(storageRoot, "WiFi@SD");
		if (!appPath.exists())
			appPath.mkdirs();
		File[] files = appPath.listFiles();
		for (i = 0; files != null && i < files.length; i++)
			if (files[i].isDirectory()) {
				
				folders.add(files[i].getName());
			}
		
			// The root entry is added only when there is at least one subfolder. With none, the
			// list stays empty and nothing can be clicked until a folder is added.
			if (folders.size() > 0) {
			folders.add(0, "./");
		}
		
		adapter = new FoldersViewAdapter(context, folders);
		listview.setAdapter(adapter);
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 maps to WiFi@SD itself; for example, position 2 with folders [./,
				// Trips, Work] gives WiFi@SD/Work. commit writes synchronously before the label
				// and sdCard are updated.
				String path=position==0?"WiFi@SD":"WiFi@SD/"+folders.get(position);
				SharedPreferences.Editor editor = PreferenceManager
						.getDefaultSharedPreferences(context).edit();
				editor.putString("localPath", path);
				editor.commit();
				String storageRoot = Environment.getExternalStorageDirectory().toString();
				((TextView)layout.findViewById(R.id.path)).setText(context.getString(R.string.path) + storageRoot + "/" + path);
				KTCWiFiSD.sdCard.updateFolder(path);
			}
		});
		
		listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning false for the root row leaves the long-press unhandled, so WiFi@SD
				// itself is never offered for rename or delete.
				if (position == 0)
					return false;
				final String folder=folders.get(position);

				PopupMenu popup = new PopupMenu(context, view);
			    MenuInflater inflater = popup.getMenuInflater();
			    inflater.inflate(R.menu.edit_folder, popup.getMenu());
			    popup.show();
			    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch(item.getItemId()) {
							case R.id.action_delete:
								showDeleteDialog(folder);
								break;
							case R.id.action_rename:
								showRenameDialog(folder);
								break;
						}
						return false;
					}
				});
				return true;
			}
		});

		
		Button btnAdd = (Button) findViewById(R.id.folder_add);
		btnAdd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final View newFolderView = LayoutInflater.from(context).inflate(R.layout.dialog_add_new_folder, null);
				new AlertDialog.Builder(context).setTitle(R.string.folders_add)
				.setView(newFolderView)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {						
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name = ((EditText)newFolderView.findViewById(R.id.new_folder_edit)).getText().toString();							
						// An empty name does nothing, and a name that already exists only shows a
						// notice.
						if(name.length() > 0){
							String storageRoot = Environment.getExternalStorageDirectory().toString();	
							String path = "WiFi@SD/" + name;
							File folder = new File(storageRoot, path);
							if (folder.exists()) {								
								new AlertDialog.Builder(context)
									.setTitle(R.string.folders_add)
									.setMessage(R.string.duplicate_folder)
									.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {						
										@Override
										public void onClick(DialogInterface dialog, int which) {
										}
									})
									.create().show();
							
							}
							else {
								// A new folder becomes the current target at once. If the list was
								// empty, "./" goes in first so the new name lands at position 1
								// and position 0 still maps to the root.
								folder.mkdirs();
								SharedPreferences.Editor editor = PreferenceManager
										.getDefaultSharedPreferences(context).edit();
								editor.putString("localPath", path);
								editor.commit();
								if (folders.size() == 0)
									folders.add("./");
								folders.add(name);
								((TextView)layout.findViewById(R.id.path)).setText(context.getString(R.string.path) + storageRoot + "/" + path);
								adapter.notifyDataSetChanged();
								KTCWiFiSD.sdCard.updateFolder(path);
							}
						}
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {						
					}
				}).create().show();
			}
		});
		
		Button btnClose = (Button) findViewById(R.id.folder_close);
		btnClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FoldersDialog.this.dismiss();
			}
		});
	}
	
	/**
	 * Renames a subfolder with File.renameTo once the user confirms a new name. Empty input
	 * changes nothing, and an existing target only shows a notice. If renameTo returns false, the
	 * list and the preference stay as they were. The preference, label and sdCard are updated only
	 * when the renamed folder was the current target. The new name replaces the old one at the
	 * same list position, so click positions still map to the right paths.
	 */
	private void showRenameDialog(final String sourceFolder) {
		final View renameFolderView = LayoutInflater.from(context).inflate(R.layout.dialog_rename_folder, null);
		new AlertDialog.Builder(context)
		.setTitle(R.string.action_rename)
		.setView(renameFolderView)
		.setMessage(context.getString(R.string.rename_msg1)+sourceFolder+"\n"+context.getString(R.string.rename_msg2))
		.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {						
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String path, target;
				String storageRoot = Environment.getExternalStorageDirectory().toString();	
				path = "WiFi@SD/" + sourceFolder;
				File srcFolder = new File(storageRoot, path);
				String name = ((EditText)renameFolderView.findViewById(R.id.rename_folder_edit)).getText().toString();
				if(name.length() > 0){
					target = "WiFi@SD/" + name;
					try {
						File targetFolder = new File(storageRoot, target);							
						if (targetFolder.exists())
							new AlertDialog.Builder(context)
								.setTitle(R.string.folders_add)
								.setMessage(R.string.duplicate_folder)
								.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {						
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								})
								.create().show();
						else if (srcFolder.renameTo(targetFolder)) {
							SharedPreferences prefs = PreferenceManager
									.getDefaultSharedPreferences(context);
							if (prefs.getString("localPath", "WiFi@SD").equals(path)) {
								SharedPreferences.Editor editor = prefs.edit();
								editor.putString("localPath", target);
								editor.commit();
								((TextView)findViewById(R.id.path)).setText(context.getString(R.string.path) + storageRoot + "/" + target);
								KTCWiFiSD.sdCard.updateFolder(target);
							}
							int position = folders.indexOf(sourceFolder);
							folders.remove(position);
							folders.add(position, name);
							adapter.notifyDataSetChanged();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {						
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).create().show();
	}
	
	/**
	 * Asks for confirmation, then deletes WiFi@SD/folder recursively. The list entry is dropped
	 * once delete returns, even if some files could not be removed. A current target that pointed
	 * at the deleted folder falls back to WiFi@SD. Exceptions are printed and the dialog state is
	 * left as it is.
	 */
	private void showDeleteDialog(final String folder) {
		new AlertDialog.Builder(context)
		.setTitle(context.getString(R.string.action_delete)+": "+folder)
		.setMessage(R.string.delete_warning)
		.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {						
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String path;
				String storageRoot = Environment.getExternalStorageDirectory().toString();	
				path = "WiFi@SD/" + folder;
				File f = new File(storageRoot, path);
				if (f.exists()) {								
					try {
						delete(f);
						folders.remove(folder);
						
						SharedPreferences prefs = PreferenceManager
								.getDefaultSharedPreferences(context);
						if (prefs.getString("localPath", "WiFi@SD").equals(path)) {
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("localPath", "WiFi@SD");
							editor.commit();
							((TextView)findViewById(R.id.path)).setText(context.getString(R.string.path) + storageRoot + "/" + "WiFi@SD");
							KTCWiFiSD.sdCard.updateFolder("WiFi@SD");
						}
						adapter.notifyDataSetChanged();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {						
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).create().show();
	}
	
	/**
	 * Works depth-first: children go before their directory, and a directory is removed only when
	 * it is empty, because File.delete does not remove a non-empty directory. A child that cannot
	 * be deleted keeps its parent as well, since the recheck then finds the parent non-empty. For
	 * Trips holding a.jpg and sub/b.jpg, b.jpg goes before sub, and sub and a.jpg go before Trips.
	 */
	protected void delete(File f) throws IOException {
		if (f.isDirectory()) {
		if (f.list().length == 0) {
			f.delete();
			System.out.println("Directory is deleted : " 
	                                                 + f.getAbsolutePath());
		}else {
	
			    for (String aChildren : f.list()) {
			    	File file = new File(f, aChildren);
			        delete(file);
			    }
	
			  // check the directory again, if empty then delete it
			  if (f.list().length == 0) {
			    f.delete();
			    System.out.println("Directory is deleted : " 
	                                                 + f.getAbsolutePath());
			   }
			}
	
		} else {
		// if file, then delete it
			f.delete();
			System.out.println("File is deleted : " + f.getAbsolutePath());
		}
	}

	/**
	 * Row adapter over the same folders list as the dialog. It reuses the file_list row layout
	 * with a folder icon and hides the size field.
	 */
	class FoldersViewAdapter extends ArrayAdapter<String> {
		private final Context context;
		private final List<String> folders;
		
		public FoldersViewAdapter(Context context, List<String> folders) {
			super(context, R.layout.dialog_folders, folders);
			this.context = context;
			this.folders = folders;
			
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView= inflater.inflate(R.layout.file_list, parent, false);
			ImageView imageView=(ImageView) rowView.findViewById(R.id.thumb);			
			imageView.setImageResource(R.drawable.browse_folders);
			
			TextView textView = (TextView) rowView.findViewById(R.id.filename);
			textView.setText(folders.get(position));
			textView = (TextView) rowView.findViewById(R.id.filesize);
			textView.setVisibility(View.INVISIBLE);
					
			return rowView;
		}
	}
	
}
