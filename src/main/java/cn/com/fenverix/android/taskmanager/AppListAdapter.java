/*
 * Binds a list of App objects to rows built from row_item, showing each app's label and icon and a
 * checkbox whose changes are written straight back into that App's checked flag. The adapter keeps
 * the caller's list reference, so a caller that edits the list or its flags calls refresh to
 * redraw the rows.
 */
package cn.com.fenverix.android.taskmanager;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * app列表的adapter.
 * 
 */
public class AppListAdapter extends BaseAdapter {
	public AppListAdapter(Context ctx, ArrayList<App> apps) {
		this.inflater = LayoutInflater.from(ctx);
		this.apps = apps;
	}
	
	private LayoutInflater inflater;
	private ArrayList<App> apps;

	@Override
	public int getCount() {
		return apps.size();
	}

	@Override
	public Object getItem(int position) {
		return apps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call inflates a fresh row instead of reusing convertView, so the checkbox listener
		// below is only ever tied to this position's App.
		final View ret = inflater.inflate(R.layout.row_item, null);
		TextView nameView = (TextView) ret.findViewById(R.id.name);
		ImageView iconView = (ImageView) ret.findViewById(R.id.icon);
		CheckBox check = (CheckBox) ret.findViewById(R.id.checkbox);
		
		final App app = apps.get(position);
		nameView.setText(app.name);
		
		iconView.setBackgroundDrawable(app.icon);
		check.setChecked(app.checked);
		// The listener is attached after setChecked, so setting the initial state does not fire
		// it; only later toggles, from a tap or a row click, update app.checked.
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				app.checked = isChecked;
			}
		});
		
		// Even positions (0, 2, 4...) get light blue and odd ones white, giving striped rows.
		if(position % 2 == 0) {
			ret.setBackgroundColor(Color.parseColor("#c4ddfc"));
		} else {
			ret.setBackgroundColor(Color.parseColor("#ffffff"));
		}
		
		return ret;
	}
	
	public void refresh() {
		this.notifyDataSetChanged();
	}
}
