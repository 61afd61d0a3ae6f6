/*
 * Shows a list of promoted entries: the adapter is bound to the list view first, then a worker
 * thread fetches the entries through PromoteUtils.getList, passing this app's name so its own
 * entry is dropped. The handler posts the entries, or the failure toast, back to the main thread,
 * and a null result finishes the activity.
 */
package cn.com.fenverix.promote;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ListView;
import android.widget.Toast;

import cn.com.fenverix.android.taskmanager.R;

import java.util.ArrayList;

public class Promote extends Activity {

	private PromoteAdapter adapter;

	private Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.promote);
		init();
		loading();
	}

	private void init() {
		ListView list = (ListView) this.findViewById(R.id.promote_list);
		adapter = new PromoteAdapter(this);
		list.setAdapter(adapter);

		// Created on the main thread, so runnables posted to it run on the main looper.
		handler = new Handler();
	}

	private void loading() {
		final ProgressDialog progressDialog = ProgressDialog.show(this, null,
				"检查中...", true);
		new Thread() {
			@Override
			public void run() {
				String name = getResources().getString(R.string.app_name);
				final ArrayList<String[]> data = PromoteUtils.getList(name);
				progressDialog.dismiss();

				if (data == null) {
					// Toast 需在主线程中显示
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(Promote.this, "网络貌似未连接",
									Toast.LENGTH_SHORT).show();
						}
					});
					Promote.this.finish();
				} else {
					handler.post(new Runnable() {
						@Override
						public void run() {
							adapter.updateUI(data);
						}
					});
				}
			}
		}.start();
	}
}
