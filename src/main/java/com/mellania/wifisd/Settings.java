/*
 * Shows a list screen with three entries: position 0 swaps the card's operating mode, 1 opens
 * SDInfoSettingDialog and 2 opens SDInfoDialog. The options menu opens AboutDialog. A mode swap
 * asks for confirmation, calls swapWiFiOPMode, then shows a notice whose only button finishes this
 * activity and calls MainMenu.exit. The static settings field holds the latest instance, which
 * swapOPMode and the static InfoHandler use.
 */
package com.mellania.wifisd;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class Settings extends ListActivity {
	/**
	 * Set in onCreate; InfoHandler reads it, so it is null until an instance has been created.
	 */
	private static Settings settings;
	/**
	 * These values are list positions, so they must follow the order of settingList in onCreate.
	 */
	private static final int SETTING_OP_MODE_CHANGE = 0x00;
	private static final int SETTING_WIFI_INFO = 0x01;
	private static final int DISPLAY_SD_INFO = 0x02;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = this;
        MainMenu.runningActivity = this;
        
        String[] settingList = new String[]
        		{
        			this.getString(R.string.setting_op_mode),
        			this.getString(R.string.setting_setting),
        			this.getString(R.string.setting_info)
        		};
        
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, settingList));
        ListView listView = getListView();
        listView.setTextFilterEnabled(true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          public void onItemClick(AdapterView<?> parent, View view,
              int position, long id) {
    		String title = (String) parent.getItemAtPosition(position);			// Get the title name of clicked item.
    		System.out.println("item selected:" + title);

        	// Dispatch uses the position, not the title, so reordering settingList without
        	// renumbering the constants would open the wrong screen.
        	switch(position) {
        	case SETTING_OP_MODE_CHANGE:
            	swapOPMode();
            	break;
        	case SETTING_WIFI_INFO:
        		// The clicked title is passed on as the dialog's title.
        		SDInfoSettingDialog setting = new SDInfoSettingDialog(Settings.this, title);
        		setting.show();
        		break;
        	case DISPLAY_SD_INFO:
        		SDInfoDialog info = new SDInfoDialog(Settings.this, title);
        		info.show();
        		break;
        	}
          }
        });    	
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.setting, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        case R.id.action_about:
        	AboutDialog dlg = new AboutDialog(Settings.this);
        	dlg.show();
        	return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	private void swapOPMode() {
        String title = settings.getString(R.string.setting_op_mode);
		boolean isAPMode = KTCWiFiSD.sdCard.isAPMode();
        // The message names the current mode, while the confirm button names the other mode: in AP
        // mode it offers swap to STA.
        String mode = settings.getString(R.string.op_mode) + settings.getString(isAPMode ? R.string.ap_mode : R.string.sta_mode);
        int confButton = isAPMode ? R.string.swap_to_sta_mode : R.string.swap_to_ap_mode;

        new AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(mode)
        .setPositiveButton(confButton,
                new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	KTCWiFiSD.sdCard.swapWiFiOPMode();
                    	// The completion notice is shown right after the swap call returns.
                    	opModeChanged();
                    }
                })
        .setNegativeButton(R.string.cancel,
        		new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
        .create()
        .show();		
	}
	
	private void opModeChanged() {
        new AlertDialog.Builder(this)
        .setTitle(R.string.setting_op_mode)
        .setMessage(this.getString(R.string.op_mode_swapping_complete) + "\n" + 
        		getString(R.string.alert_shutdown))
        .setPositiveButton(R.string.confirm_shutdown,
        		new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	// Finishes this screen before MainMenu.exit is called.
                    	Settings.this.finish();
                    	MainMenu.exit();
                    }
                })
        .create()
        .show();		
	}
	
	/**
	 * On OP_MODE_CHANGED it shows the same notice through the static settings field, which must
	 * already be set; other codes are ignored.
	 */
	static class InfoHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case KTCWiFiSD.OP_MODE_CHANGED:
				settings.opModeChanged();
				break;
			default:
				break;
			}
		}
	}
}
