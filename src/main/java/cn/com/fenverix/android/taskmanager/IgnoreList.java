/*
 * Lists the ignored packages stored through DBTools that are still installed, lets the user tick
 * them by row tap, by checkbox or all at once, and un-ignores the ticked ones. load reads the
 * database and scans packages on a worker thread, then posts the result to the main thread, which
 * sets apps and the adapter. The select-all and unignore handlers both work on the apps field,
 * which stays empty until that post runs. Loading also deletes stored names whose package is no
 * longer installed.
 */
package cn.com.fenverix.android.taskmanager;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import cn.com.fenverix.android.api.DBTools;

import java.util.ArrayList;
import java.util.List;

/**
 * 忽略的app列表.
 * 
 */
public class IgnoreList extends Activity {
	private Handler handler = new Handler();
	/**
	 * 列表.
	 */
	private ListView listView;
	/**
	 * 全选.
	 */
	private CheckBox checkAll;
	/**
	 * Remove from this list.
	 */
	private ArrayList<App> apps = new ArrayList<App>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or Android throws, so both window
		// settings precede the layout.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ignore_list);
		
		listView = (ListView) findViewById(R.id.ignore_app_list);
		listView.setOnItemClickListener(onItemClickListener);
		checkAll = (CheckBox) findViewById(R.id.checkbox_all);
		checkAll.setOnCheckedChangeListener(onCheckedChangeListener);
		findViewById(R.id.unignore).setOnClickListener(onClickListener);
		load();
	}
	
	/**
	 * 加载数据.
	 */
	private void load() {
		// The database read and package scan run off the UI thread; apps and the adapter are set
		// through the handler on the main thread.
		new Thread() {
			public void run() {
				ArrayList<String> packageNames = DBTools.getInstance(IgnoreList.this).findAll();
				// getApps also prunes stale names from the database, so that write happens on this
				// worker thread too.
				final ArrayList<App> loaded = getApps(packageNames);
				handler.post(new Runnable() {
					public void run() {
						apps = loaded;
						// With no ignored apps no adapter is set; the unignore handler then
						// returns before using the adapter because nothing can be checked.
						if(apps.size() != 0) {
							AppListAdapter adapter = new AppListAdapter(IgnoreList.this, apps);
							listView.setAdapter(adapter);
						}
					}
				});
			}
		}.start();
	}
	
	/**
	 * 获取指定包名的应用的信息.
	 * 
	 * @param packageNames 包名.
	 * @return 包含应用信息的列表.
	 */
	private ArrayList<App> getApps(ArrayList<String> packageNames) {
		ArrayList<App> apps = new ArrayList<App>();
		PackageManager pm = this.getPackageManager();
		List<ApplicationInfo> installedApps = pm.getInstalledApplications(0);
		ArrayList<String> removeable = new ArrayList<String>();
		// Each stored name is matched against every installed app; a name missing from the
		// installed list is marked for deletion, and a name stored twice yields two rows.
		for(String pn : packageNames) {
			boolean found = false;
			for(ApplicationInfo e : installedApps) {
				if(e.packageName.equals(pn)) {
					apps.add(createApp(e, pm));
					found = true;
				}
			}
			if(!found) {
				removeable.add(pn);
			}
		}
		// Called even when removeable is empty.
		DBTools.getInstance(IgnoreList.this).remove(removeable);
		return apps;
	}
	
	/**
	 * 创建一个App对象.
	 * 
	 * @param e 应用.
	 * @param pm PackageManager.
	 * @return 应用对应的App对象.
	 */
	private static final App createApp(ApplicationInfo e, PackageManager pm) {
		App ret = new App();
		ret.packageName = e.packageName;
		ret.name = e.loadLabel(pm);
		ret.icon = e.loadIcon(pm);
		// Unlike App's default of true, rows here start unticked, so nothing is un-ignored until
		// the user selects it.
		ret.checked = false;
		return ret;
	}
	
	/**
	 * 每一行的点击的事件处理.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			CheckBox check = (CheckBox) view.findViewById(R.id.checkbox);
			// Toggling the row's checkbox fires the adapter's listener, which writes the new state
			// into the App.
			check.setChecked(!check.isChecked());
		}
	};
	
	/**
	 * 全选事件处理.
	 */
	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// Before load() has posted its list, apps is empty and nothing changes.
			for(App e : apps) {
				e.checked = isChecked;
			}
			// no adapter is set while the list is empty
			BaseAdapter adapter = (BaseAdapter)listView.getAdapter();
			if(adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	};
	
	/**
	 * Unignore事件处理.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Checked apps are gathered first and removed afterwards, because removing from apps
			// inside the for-each loop would throw ConcurrentModificationException.
			ArrayList<App> removeable = new ArrayList<App>();
			ArrayList<String> packageNames = new ArrayList<String>();
			for(App e : apps) {
				if(e.checked) {
					removeable.add(e);
					packageNames.add(e.packageName);
				}
			}
			if(removeable.size() == 0) {
				return;
			}
			// App does not override equals, so removeAll drops exactly these instances.
			apps.removeAll(removeable);
			DBTools.getInstance(IgnoreList.this).remove(packageNames);
			((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
			// Reached only when at least one package was removed, so RESULT_OK tells the caller
			// the ignore list changed.
			setResult(RESULT_OK);
			finish();
		}
	};
}
