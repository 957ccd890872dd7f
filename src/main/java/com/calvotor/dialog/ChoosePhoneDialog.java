/*
 * A dialog that lists phone numbers. The constructor sets the layout and wires cancel to the base
 * onClick. setPhone must then be called to fill the list and attach the tap handler.
 */
package com.calvotor.dialog;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calvotor.watch.R;

import java.util.List;

/**
 * Lists the numbers of a contact; tapping one closes the dialog and hands it to confirm(String).
 */
public class ChoosePhoneDialog extends MyBaseDialog {

	public ChoosePhoneDialog(Context context, MyDialogCallback callback) {
		super(context, R.style.mdialog);
		this.setContentView(R.layout.widget_dialog_choosephone);
		this.callback = callback;
		listen(R.id.dialog_btn_cancel);
	}

	public void setPhone(final List<String> phones) {
		ListView listView = (ListView) findViewById(R.id.dialog_list);
		// The adapter and the click handler share the same phones list, so a tapped position maps
		// to the number shown.
		listView.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.item_text_chose, R.id.textview, phones));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The dialog closes before the callback runs; with a null callback, a tap only
				// closes it.
				dismiss();
				if (callback != null)
					callback.confirm(phones.get(position));
			}
		});
	}
}
