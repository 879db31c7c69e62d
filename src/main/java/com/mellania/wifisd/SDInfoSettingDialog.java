/*
 * Shows a dialog for editing a WiFi SD card's settings: mode, the third IP octet, channel, maximum
 * users, the access-point SSID and key, and up to three station SSIDs. onCreate builds the layout,
 * wires the buttons, registers an InfoHandler with KTCWiFiSD.sdCard and requests the current info.
 * When an INFO_MSG_READY message arrives, the handler stores it in wifiInfo and calls updateView
 * to fill the widgets. Station SSID rows are built in code, tagged by index, and kept in step with
 * staSSIDs. Confirm runs validate and then submitWiFiInfo, which rebuilds a WiFiInfo from the
 * widgets and sends it only when something differs from wifiInfo.
 */
package com.mellania.wifisd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.galtalin.wifisd.protocol.WiFiInfo;
import com.galtalin.wifisd.protocol.WiFiInfo.SSID;

import java.io.IOException;
import java.util.ArrayList;

public class SDInfoSettingDialog extends Dialog implements WiFiSDConfiguration{

	/**
	 * InfoHandler is a static class and reaches the dialog through this field, so replies go to
	 * whichever dialog was constructed last, until it is dismissed.
	 */
	private static SDInfoSettingDialog wifiSetting;
	/**
	 * Used as an Activity in onCreate, so the dialog must be built with an Activity context or the
	 * cast throws ClassCastException.
	 */
	private Context context;
	private View dialogLayout;
	private String title;
	/**
	 * Stays null until the first INFO_MSG_READY message arrives; Confirm does nothing while it is
	 * null.
	 */
	private WiFiInfo wifiInfo;
	private Handler infoHandler;
	/**
	 * Station SSIDs currently shown. List position N matches the row tags "titleRow"N, "row_1_"N
	 * and "row_2_"N and entry N of the three id arrays, so it holds at most three entries.
	 */
	private ArrayList<SSID> staSSIDs = new ArrayList<SSID>();
	/**
	 * Set in onCreate when the display density is 2 or more; it switches rows, buttons and text to
	 * the density-based sizes.
	 */
	private boolean isHighDensity = false;
	
	public SDInfoSettingDialog(Context context, String title) {
		super(context);
		this.context = context;
		this.title = title;
		// The field is taken at construction, not at show, so a newer dialog takes over the
		// handler's replies even before it is shown.
		wifiSetting = this;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A density of 2.0 or 3.0 counts as high density; 1.5 does not.
		if(context.getResources().getDisplayMetrics().density >= 2) {
			isHighDensity = true;
		}
		LayoutInflater inflater = ((Activity)context).getLayoutInflater();
		dialogLayout = inflater.inflate(R.layout.dialog_sd_setting, null);
		setContentView(dialogLayout);
		setTitle(title);
		// Only the Cancel and Confirm buttons close the dialog, so a tap outside cannot drop edits
		// in progress.
		setCanceledOnTouchOutside(false);
		
		Button btnCancel = (Button)findViewById(R.id.setting_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SDInfoSettingDialog.this.dismiss();
			}
		});
		Button btnConfirm = (Button)findViewById(R.id.setting_confirm);
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Nothing is sent before the card's values have arrived.
				if(wifiInfo != null && validate() && submitWiFiInfo()) {
					SDInfoSettingDialog.this.dismiss();
				}
			}
		});
		// The handler is in place before getWifiInfo is called. Until an INFO_MSG_READY message
		// comes in, the station rows are not built and wifiInfo is null.
		infoHandler = new InfoHandler();
		KTCWiFiSD.sdCard.setInfoHandler(infoHandler);
		KTCWiFiSD.sdCard.getWifiInfo();		
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Dismissed: replies no longer reach this dialog, unless a newer one took them over.
		if(wifiSetting == this) {
			KTCWiFiSD.sdCard.removeInfoHandler(infoHandler);
			wifiSetting = null;
		}
	}

	/**
	 * Called only from InfoHandler after wifiInfo is set, and it runs again on every later info
	 * message, so it refills the widgets and rebuilds the station rows each time.
	 */
	void updateView() {
		boolean isAPMode = (wifiInfo.getWifiMode() == WiFiInfo.WIFI_MODE_AP);
		
		RadioGroup rbGroup = (RadioGroup)findViewById(R.id.mode); 
		rbGroup.check( isAPMode ? R.id.ap_mode : R.id.sta_mode);
		
		String ip = wifiInfo.getIP();
		String parts[] = ip.split("\\.");
		if(parts.length > 2) {
			EditText editIP = (EditText)findViewById(R.id.edit_ip_3);
			editIP.setText(parts[2]);
			editIP.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {}
				
				@Override
				public void afterTextChanged(Editable s) {
					try {
						int num = Integer.parseInt(s.toString());
						if(num > 255) {
							// Keeps the octet at 255 or below by dropping the last digit. Typing
							// 256 leaves "25", and pasting 1000 gives 100, of which the first two
							// characters "10" are kept. Empty or non-numeric text is left as it
							// is.
							s.replace(0, s.length(), String.valueOf(num/10), 0, 2);
						}
					}catch(NumberFormatException e) {}
				}
			});
		}
		Spinner sp1 = (Spinner)findViewById(R.id.channel_spinner);
		ArrayAdapter adapter1 = ArrayAdapter.createFromResource(
				context, R.array.ch, android.R.layout.simple_spinner_item);
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp1.setAdapter(adapter1);
		sp1.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});		
		// Position 0 stands for channel 1, so channel 6 selects position 5; submitWiFiInfo adds 1
		// back.
		sp1.setSelection(wifiInfo.getChannel() - 1);
		
		Spinner sp2 = (Spinner)findViewById(R.id.max_users_spinner);
		ArrayAdapter adapter2 = ArrayAdapter.createFromResource(
				context, R.array.max_users, android.R.layout.simple_spinner_item);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp2.setAdapter(adapter2);
		sp2.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});		
		// The spinner shows at most three users. A card value of 5 selects position 2, which shows
		// 3.
		int max_users = wifiInfo.getMaxUsers();
		if(max_users > 3)
			max_users = 3;
		sp2.setSelection(max_users - 1);
					
		EditText edit = (EditText)findViewById(R.id.ap_ssid_name);
		edit.setText(wifiInfo.getApSSID().getName());
		edit = (EditText)findViewById(R.id.ap_ssid_key);
		edit.setText(wifiInfo.getApSSID().getKey());

		// Rows and entries are cleared before refilling so a repeated info message does not
		// duplicate them. At most three entries are kept, matching the three fixed title and id
		// arrays, and null entries are skipped.
		clearSTASSIDViews();
		staSSIDs.clear();
		for(int kk = 0; kk < wifiInfo.getNrStaSSID(); kk ++) {
			try {
				if(kk > 2)
					break;
				SSID sta = wifiInfo.getStaSSID(kk);
				if(sta != null)
					staSSIDs.add(sta);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The rows are rebuilt in list order, so entry N gets title N, the ids for N and the tags
		// for N.
		constructSTASSIDViews();
		dialogLayout.invalidate();
	}

	/**
	 * Adds the rows for each entry and then, while there are fewer than three, an add button at
	 * the bottom of the table.
	 */
	private void constructSTASSIDViews() {
		for(int kk = 0; kk < staSSIDs.size(); kk ++) {
			createSSIDTableRow(kk, staSSIDs.get(kk));			
		}
		if(staSSIDs.size() < 3 ) {
			createNewSTASSIDButton();	
		}
	}
	
	private void createNewSTASSIDButton() {
		float density = context.getResources().getDisplayMetrics().density;
		TableLayout settingTable = (TableLayout)findViewById(R.id.settings_table);
		Button newButton = new Button(context);
		// The tag lets clearSTASSIDViews and the add dialog find and remove this button.
		newButton.setTag("btnAddSTA");
		newButton.setLayoutParams(
				new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
						isHighDensity ? (int)(36*density) : 60));
		newButton.setGravity(Gravity.CENTER);
		newButton.setText(R.string.new_sta);
		newButton.setTextSize(isHighDensity ? 14 : 20);
		settingTable.addView(newButton);
		newButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showAddNewSSIDDialog();
			}
		});
	}
	
	/**
	 * Asks for a new station name and key. On confirm with a non-blank name, the add button is
	 * taken out first so that the new row goes in above it, and the button is appended again while
	 * fewer than three entries exist. A blank name adds no entry.
	 */
	private void showAddNewSSIDDialog() {
		LayoutInflater inflater = LayoutInflater.from(context);
		final View textEntryView = inflater.inflate(R.layout.dialog_new_ssid, null);
		new AlertDialog.Builder(context)
		.setTitle(R.string.new_sta)
		.setView(textEntryView)
		.setPositiveButton(R.string.confirm, 
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				EditText input;
				input = (EditText)textEntryView.findViewById(R.id.ssid_name_edit);
				String name = input.getText().toString();
				input = (EditText)textEntryView.findViewById(R.id.ssid_key_edit);
				String key = input.getText().toString();				
				if(!name.equals("")) {
					TableLayout t = (TableLayout)findViewById(R.id.settings_table); 
					Button btn = (Button)t.findViewWithTag("btnAddSTA");
					if(btn != null)
						t.removeView(btn);
					
					// SSID is an inner class of WiFiInfo, so it needs a WiFiInfo instance to
					// create it.
					SSID newSSID = wifiInfo.new SSID(name, key);
					staSSIDs.add(newSSID);
					// size − 1 is the new entry's list position, so its row gets the next title,
					// ids and tags.
					createSSIDTableRow(staSSIDs.size() - 1, newSSID);
				}
				if(staSSIDs.size() < 3)
					createNewSTASSIDButton();
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		})
		.create()
		.show();
	}

	/**
	 * Looks up rows by index from 0 to staSSIDs.size() − 1. It must therefore run before the list
	 * shrinks or is cleared, which is why deleteSTASSID and updateView call it first.
	 */
	private void clearSTASSIDViews() {
		TableLayout table = (TableLayout)findViewById(R.id.settings_table);
		for(int kk = 0; kk < staSSIDs.size(); kk++) {
			RelativeLayout title_layout = (RelativeLayout)table.findViewWithTag("titleRow" + kk);
			TableRow name_row = (TableRow)table.findViewWithTag("row_1_" + kk);
			TableRow key_row = (TableRow)table.findViewWithTag("row_2_" + kk);
			table.removeView(title_layout);
			table.removeView(name_row);
			table.removeView(key_row);
		}
		Button btn = (Button)table.findViewWithTag("btnAddSTA");
		table.removeView(btn);
	}
	
	@SuppressLint("NewApi")
	private void createSSIDTableRow(int index, SSID staSSID) {
		// notXLarge is true for any screen that is not xlarge, giving 60 px rows, and 50 px on
		// xlarge. With density of 2 or more the height is 35 times the truncated density: 2.75
		// gives 2, so 70 px.
		boolean notXLarge = ((context.getResources().getConfiguration().screenLayout 
		        & Configuration.SCREENLAYOUT_SIZE_MASK) 
		            != Configuration.SCREENLAYOUT_SIZE_XLARGE);
		int row_height = (notXLarge ? 60 : 50);
		if(isHighDensity)
			row_height = 35 * (int)context.getResources().getDisplayMetrics().density;
		// A final copy is captured by the delete button's listener, so the button removes the
		// entry at this row's list position.
		final int idx = index;
		// STA SSID title
		TableLayout settingTable = (TableLayout)findViewById(R.id.settings_table);
		RelativeLayout title_layout = new RelativeLayout(context);
		title_layout.setTag("titleRow" + index);
		title_layout.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		title_layout.setBackgroundColor(0xFF99D9EA);
		TextView title = new TextView(context);
		title.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, row_height));

		int[] titles = {R.string.sta_ssid_1, R.string.sta_ssid_2, R.string.sta_ssid_3};
		title.setText(titles[index]);
		title.setTextSize(isHighDensity ? 14 : notXLarge ? 18 : 20);
		title.setGravity(Gravity.CENTER);
		title.setTextColor(Color.BLUE);
		title_layout.addView(title);
		
		Button removeBtn = new Button(context);
		removeBtn.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, row_height + 2));
		// setRight and setLeft exist only from API level 11 (Honeycomb), so older devices skip
		// these calls.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			removeBtn.setRight(4);
		removeBtn.setGravity(Gravity.CENTER_VERTICAL);
		removeBtn.setText(R.string.delete_sta);
		removeBtn.setTextSize(isHighDensity ? 14 : notXLarge ? 18 : 20);
		removeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				deleteSTASSID(idx);
			}
		});
		title_layout.addView(removeBtn);
		settingTable.addView(title_layout);
		
		// STA SSID name
		TableRow layout1 = new TableRow(context);
		layout1.setTag("row_1_" + index);
		layout1.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, 
				LayoutParams.WRAP_CONTENT));
		TextView txt1 = new TextView(context);
		txt1.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, 
				row_height));
		txt1.setText(R.string.ssid_name);
		txt1.setTextSize(isHighDensity ? 14 : notXLarge ? 18 : 20);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			txt1.setLeft(4);
		txt1.setGravity(Gravity.CENTER_VERTICAL);
		layout1.addView(txt1);
		EditText edit1 = new EditText(context);
		
		int[] edit1_ids = {R.id.sta_ssid_1_name, R.id.sta_ssid_2_name, R.id.sta_ssid_3_name};
		// The fixed ids let submitWiFiInfo read the name box back by list position.
		edit1.setId(edit1_ids[index]);
		edit1.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, 
				row_height));
		edit1.setTextSize(isHighDensity ? 14 : notXLarge ? 18 : 20);
		edit1.setInputType(InputType.TYPE_CLASS_TEXT);
		edit1.setSingleLine(true);
		edit1.setText(staSSID.getName());
		// Names and keys are capped at 32 characters as they are typed.
		InputFilter nameFilter = new InputFilter.LengthFilter(32);
		edit1.setFilters(new InputFilter[] {nameFilter});
		layout1.addView(edit1);
		settingTable.addView(layout1);
		
		// STA SSID key
		TableRow layout2 = new TableRow(context);
		layout2.setTag("row_2_" + index);
		layout2.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, 
				LayoutParams.WRAP_CONTENT));
		TextView txt2 = new TextView(context);
		txt2.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, 
				row_height));
		txt2.setText(R.string.ssid_key);
		txt2.setTextSize(isHighDensity ? 14 : notXLarge ? 18 : 20);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			txt2.setLeft(4);
		txt2.setGravity(Gravity.CENTER_VERTICAL);
		layout2.addView(txt2);
		EditText edit2 = new EditText(context);
		
		int[] edit2_ids = {R.id.sta_ssid_1_key, R.id.sta_ssid_2_key, R.id.sta_ssid_3_key};
		edit2.setId(edit2_ids[index]);
		edit2.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, 
				row_height));
		edit2.setTextSize(isHighDensity ? 14 : notXLarge ? 18 : 20);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			edit2.setLeft(4);
		edit2.setGravity(Gravity.CENTER_VERTICAL);
		edit2.setInputType(InputType.TYPE_CLASS_TEXT);
		edit2.setSingleLine(true);
		edit2.setText(staSSID.getKey());
		InputFilter keyFilter = new InputFilter.LengthFilter(32);
		edit2.setFilters(new InputFilter[] {keyFilter});
		layout2.addView(edit2);
		settingTable.addView(layout2);		
	}
	
	/**
	 * Clearing first, while the list still has its old size, finds every old row. The rebuild then
	 * renumbers what is left, so deleting entry 0 of three moves old entry 1 to row 0. Rebuilt
	 * rows show the values held in staSSIDs, not text typed into the old boxes.
	 */
	private void deleteSTASSID(int i) {
		clearSTASSIDViews();
		staSSIDs.remove(i);
		constructSTASSIDViews();
	}
	
	/**
	 * Returns false, after telling the user, when the settings could not be sent.
	 */
	@SuppressLint("NewApi")
	private boolean submitWiFiInfo() {
		try {
			// Login and guest accounts are written back as the card gave them. Every edited
			// field is compared with wifiInfo to decide whether anything is sent.
			WiFiInfo newInfo = WiFiInfo.createNew();
			newInfo.setUsername(wifiInfo.getUsername());
			newInfo.setPassword(wifiInfo.getPassword());
			newInfo.setGuestName(wifiInfo.getGuestName());
			newInfo.setGuestPassword(wifiInfo.getGuestPassword());
			
			RadioGroup radioGroup = (RadioGroup)findViewById(R.id.mode);
			int radioID = radioGroup.getCheckedRadioButtonId();
			// Any checked button other than the AP one, including none, means station mode.
			newInfo.setWifiMode(radioID == R.id.ap_mode ? WiFiInfo.WIFI_MODE_AP : WiFiInfo.WIFI_MODE_STA);
			boolean changed = newInfo.getWifiMode() != wifiInfo.getWifiMode();
			
			String ip = wifiInfo.getIP();
			String parts[] = ip.split("\\.");
			if(parts.length >= 4) {
				EditText editIP = (EditText)findViewById(R.id.edit_ip_3);
				ip = parts[0] + "." + parts[1] + "." + editIP.getText().toString()
						+ "." + parts[3];
				newInfo.setIP(ip);
			}
			if(!newInfo.getIP().equals(wifiInfo.getIP()))
				changed = true;
			Spinner sp_ch = (Spinner)findViewById(R.id.channel_spinner);
			newInfo.setChannel(sp_ch.getSelectedItemPosition() + 1);
			if(newInfo.getChannel() != wifiInfo.getChannel())
				changed = true;
			Spinner sp_max = (Spinner)findViewById(R.id.max_users_spinner);
			// Position 2 gives 3 users. A card that reported 5 is shown as 3 and so counts as
			// changed here.
			newInfo.setMaxUsers(sp_max.getSelectedItemPosition() + 1);
			if(newInfo.getMaxUsers() != wifiInfo.getMaxUsers())
				changed = true;
			
			EditText edit = (EditText)findViewById(R.id.ap_ssid_name);
			EditText edit2 = (EditText)findViewById(R.id.ap_ssid_key);
			newInfo.setApSSID(newInfo.new SSID(edit.getText().toString(), edit2.getText().toString()));
			if(!newInfo.getApSSID().getName().equals(wifiInfo.getApSSID().getName()))
				changed = true;
			if(!newInfo.getApSSID().getKey().equals(wifiInfo.getApSSID().getKey()))
				changed = true;
			
			int edit1_ids[] = {R.id.sta_ssid_1_name, R.id.sta_ssid_2_name, R.id.sta_ssid_3_name};
			int edit2_ids[] = {R.id.sta_ssid_1_key, R.id.sta_ssid_2_key, R.id.sta_ssid_3_key};
			// Station SSIDs are read from the edit boxes rather than staSSIDs, so edits made in
			// the rows are included. An entry whose addStaSSID throws IOException is logged and
			// stops the submission like any other IOException.
			for(int kk = 0; kk < staSSIDs.size(); kk ++) {
				try {
					edit = (EditText)findViewById(edit1_ids[kk]);
					edit2 = (EditText)findViewById(edit2_ids[kk]);
					newInfo.addStaSSID(
							newInfo.new SSID(edit.getText().toString(), edit2.getText().toString()));
				} catch (IOException e) {
					System.out.println(e.getLocalizedMessage());
					e.printStackTrace();
					throw e;
				}
			}
			// When the counts match, entries are compared in order by name and key, so reordering
			// the same SSIDs still counts as a change.
			if(newInfo.getNrStaSSID() != wifiInfo.getNrStaSSID())
				changed = true;
			else {
				for(int kk = 0; kk < newInfo.getNrStaSSID(); kk ++) {
					SSID new_sta_ssid = newInfo.getStaSSID(kk);
					SSID cur_sta_ssid = wifiInfo.getStaSSID(kk);
					if(!new_sta_ssid.getName().equals(cur_sta_ssid.getName()) 
							|| !new_sta_ssid.getKey().equals(cur_sta_ssid.getKey()))
						changed = true;	
				}				
			}
			// When nothing changed, nothing is sent and the method still returns true, so the
			// dialog closes. After a send, the AP name, AP key and max users are also stored in
			// the default SharedPreferences, with max users stored as a string.
			if(changed) {
				KTCWiFiSD.sdCard.updateWiFiInfo(newInfo);
				alertInfoSubmission();
				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(context);
				SharedPreferences.Editor ed = settings.edit();
				ed.putString("ApSSID", newInfo.getApSSID().getName());
				ed.putString("ApKEY", newInfo.getApSSID().getKey());
				ed.putString("MaxUser", String.valueOf(newInfo.getMaxUsers()));
				ed.commit();
			}
		} catch (IOException | NumberFormatException e) {
			e.printStackTrace();
			showInvalidInputData(e.getLocalizedMessage());
			return false;
		}
		return true;
	}
	
	/**
	 * Only the AP key is checked: it must be 8 to 63 characters inclusive, so a 7-character key is
	 * rejected with a message. Other fields are not checked here.
	 */
	private boolean validate() {
		EditText edit = (EditText)findViewById(R.id.ap_ssid_key);
		int len = edit.length();
		if(len < 8 || len > 63) {
			showInvalidInputData(context.getString(R.string.ssid_key_range));
			return false;
		}
		return true;
	}
	
	/**
	 * Shows errMsg in an alert whose only button just closes it.
	 */
	private void showInvalidInputData(String errMsg){
		new AlertDialog.Builder(context)
		.setTitle(R.string.no_device_title)
		.setMessage(errMsg)
		.setPositiveButton(R.string.confirm, 
				new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		})
		.create()
		.show();
	}
	
	/**
	 * Tells the user that the settings were sent to the card.
	 */
	private void alertInfoSubmission() {
		new AlertDialog.Builder(context)
		.setTitle(R.string.upadte_wifi_info)
		.setMessage(R.string.wifi_info_submission_alert)
		.setPositiveButton(R.string.confirm, 
				new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		})
		.create()
		.show();
	}	
		
	/**
	 * Message what 0 carries a WiFiInfo in obj and refreshes the current dialog, if one is open.
	 * Other codes are ignored.
	 */
	static class InfoHandler extends Handler {

		public void handleMessage(Message msg) {
			if(msg.what == KTCWiFiSD.INFO_MSG_READY && wifiSetting != null) {
				wifiSetting.wifiInfo = (WiFiInfo)msg.obj;
				wifiSetting.updateView();
			}
		}
	}
}
