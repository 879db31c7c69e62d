/*
 * Dialog that lists the card's details. Each row pairs a label string with a value read when the
 * row is built, taken from MainMenu.ssid or KTCWiFiSD.sdCard. onCreate inflates the layout through
 * the Activity passed as context, fills the list with InfoListViewAdapter and wires the dismiss
 * button.
 */
package com.mellania.wifisd;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DecimalFormat;

public class SDInfoDialog extends Dialog {
	private Context context;
	private String title;

	public SDInfoDialog(Context context, String title) {
		super(context);
		this.context = context;
		this.title = title;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The context is cast to Activity, so the dialog must be constructed with one.
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		View infoLayout = inflater.inflate(R.layout.dialog_sd_info, null);
		ListView infoList = (ListView) infoLayout.findViewById(R.id.dialog_info_list);

		// Order matters: getView picks each value by position, so rows 0 to 5 must stay aligned
		// with the switch there.
		String[] values = {
				context.getString(R.string.sd_info_name),
				context.getString(R.string.sd_info_format),
				context.getString(R.string.sd_info_capacity),
				context.getString(R.string.sd_info_mac),
				context.getString(R.string.sd_info_ip),
				context.getString(R.string.sd_info_frimware)
		};

		InfoListViewAdapter adapter = new InfoListViewAdapter(context, values);
		infoList.setAdapter(adapter);

		setContentView(infoLayout);
		setTitle(title);

		// Looked up only after setContentView, because the button lives in the inflated layout.
		Button btnDismiss = (Button) findViewById(R.id.buttonDismiss);
		btnDismiss.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

	}

	class InfoListViewAdapter extends ArrayAdapter<String> {
		private final Context context;
		private final String[] infoList;

		public InfoListViewAdapter(Context context, String[] infoList) {
			super(context, R.layout.sd_info_list, infoList);
			this.context = context;
			this.infoList = infoList;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A fresh row is inflated on every call instead of reusing convertView.
			View rowView = inflater.inflate(R.layout.sd_info_list, parent, false);

			TextView nameView = (TextView) rowView.findViewById(R.id.info_name);
			nameView.setText(infoList[position]);

			TextView valueView = (TextView) rowView.findViewById(R.id.info_value);

			switch (position) {
			case 0:
				valueView.setText(MainMenu.ssid);
				break;
			case 1:
				valueView.setText(KTCWiFiSD.sdCard.getFatType());
				break;
			case 2:
				// capacity in GB
				double capacity = KTCWiFiSD.sdCard.getCapacity() / 1.073741824E09;
				DecimalFormat twoDForm = new DecimalFormat("#.##");

				valueView.setText(twoDForm.format(capacity) + "GB");
				break;
			case 3:
				valueView.setText(KTCWiFiSD.sdCard.getMacAddress());
				break;
			case 4:
				valueView.setText(KTCWiFiSD.sdCard.getIP());
				break;
			case 5:
				// The sub-version is appended directly after the firmware version, with no
				// separator.
				String firmwareVersion = KTCWiFiSD.sdCard.getFirmwareVersion()
						+ KTCWiFiSD.sdCard.getSubVersion();
				valueView.setText(firmwareVersion);
				break;
			}

			return rowView;
		}
	}

}
