/*
 * Backs a ListView of promotion entries, each a three-string array of title, content and URL.
 * updateUI swaps in a new list and tells the view to redraw. getView inflates a row, binds the
 * first two strings to its text views, and wires the row's details button to open the third string
 * as a URI through ctx.
 */
package cn.com.fenverix.promote;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.fenverix.android.taskmanager.R;

import java.util.ArrayList;

/**
 * 推广列表的adapter，每项为String[title, content, url].
 * 
 */
public class PromoteAdapter extends BaseAdapter {
	public PromoteAdapter(Context ctx) {
		this.ctx = ctx;
		this.inflater = LayoutInflater.from(ctx);
	}

	private Context ctx;
	private LayoutInflater inflater;
	private ArrayList<String[]> items = new ArrayList<String[]>();

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is never reused, so each returned
		// view is independent.
		final View ret = inflater.inflate(R.layout.promote_item, null);
		final String[] item = items.get(position);
		((TextView) ret.findViewById(R.id.title)).setText(item[0]);
		((TextView) ret.findViewById(R.id.content)).setText(item[1]);
		// 点击详情打开推广地址
		ret.findViewById(R.id.details).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// item is captured per row, so each button opens its own row's URL.
				ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item[2])));
			}
		});
		return ret;
	}

	public void updateUI(ArrayList<String[]> list) {
		// The caller's list is kept by reference, so later changes the caller makes to it show on
		// the next redraw.
		this.items = list;
		this.notifyDataSetChanged();
	}
}
