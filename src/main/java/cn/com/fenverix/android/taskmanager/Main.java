/*
 * Lists running processes as App rows, lets the user tick and end them, and keeps an exclusion
 * list through DBTools. onCreate binds the views, then init fetches the package manager, activity
 * manager and installed-app snapshot, seeds the exclusion list once and restores the notification.
 * loadApps builds the list on a worker thread and hands it to the UI thread through the shared
 * handler. The apps field and adapter are shared by the click, check-all, long-press and dialog
 * handlers, which change apps and then call adapter.refresh. Results from the details, uninstall
 * and IgnoreList screens come back through onActivityResult to prune or reload the list.
 */
package cn.com.fenverix.android.taskmanager;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fenverix.android.api.DBTools;
import cn.com.fenverix.android.api.MemoryInfo;
import cn.com.fenverix.android.api.YouMiUtils;

import java.util.ArrayList;
import java.util.List;

public class Main extends Activity {
	
	/**
	 * The two request codes only need to differ so onActivityResult can tell the details and
	 * uninstall flow apart from the exclusion-list screen.
	 */
	private static final int REQUEST_CODE_UNINSTALL = 484893;
	private static final int REQUEST_CODE_IGNORE = 388387;
	
	/**
	 * Fixed id, so showNotificationBar can later cancel the same notification it posted.
	 */
	private static final int SERVICE_NOTIFICATION_ID = 432981981;

	/**
	 * System packages that resetIgnoreList stores as exclusions on first run, but only if they
	 * also have a launcher activity.
	 */
	private static final String[] IGNORED = { "com.android.deskclock", "com.android.alarmclock",
		"com.htc.android.worldclock", "com.android.htccontacts" };

	private PackageManager pm;

	private ActivityManager am;

	/**
	 * Assigned only on the UI thread by loadApps and null until the first load posts, which is why
	 * the check-all listener tests it.
	 */
	private ArrayList<App> apps;
	private AppListAdapter adapter = null;

	private ListView appList;
	private View kill;
	private ProgressBar memoryBar;
	private TextView memoryInfo;
	private CheckBox checkAll;

	/**
	 * doJob switches on the index into this array, so the order must stay: 0 exclude, 1 switch to,
	 * 2 details, 3 kill, 4 uninstall.
	 */
	private static final CharSequence[] OPTION_ITEMS = new CharSequence[] {
		"增加到例外列表", "切换到", "详细信息", "杀死", "拆卸软件" };

	/**
	 * Created during field initialisation on the UI thread, so runnables posted to it from worker
	 * threads run on the UI thread.
	 */
	private Handler handler = new Handler();
	
	private List<ApplicationInfo> installedApps;
	/**
	 * Row last sent to the details or uninstall screen; checkUninstall reads it when that screen
	 * returns.
	 */
	private App willUninstall;
	
	/**
	 * Cache of system packages that have a launcher activity, filled by isNotLaunchable on first
	 * use and never cleared.
	 */
	private ArrayList<String> systemLaunchable = new ArrayList<String>();
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
			
		//set content view
		setContentView(R.layout.main);
		
		//bind listeners
		appList = (ListView) findViewById(R.id.app_list);
		appList.setOnItemClickListener(onItemClickListener);
		appList.setOnItemLongClickListener(onItemLongClickListener);
		kill = findViewById(R.id.kill);
		kill.setOnClickListener(onClickListener);
		findViewById(R.id.toolbar).setOnClickListener(onClickListener);		
		memoryBar = (ProgressBar) findViewById(R.id.memory_usage_bar);
		memoryInfo = (TextView) findViewById(R.id.memory_usage_text_view);
		
		//check box tool bar
		checkAll = (CheckBox) findViewById(R.id.checkbox_all);
		checkAll.setOnCheckedChangeListener(onCheckedChangeListener);
				
		// init must run before loadApps, because the worker thread reads pm, am and installedApps,
		// which init sets.
		init();
		
		//init id
		initId();
		
		loadApps();
	}
	
	/**
	 * Runs on every return to the foreground, not only after creation, so the memory bar is
	 * current each time.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		//update memory info
		loadMemoryData();
	};

	private void initId() {
		YouMiUtils.init(this);
	}

	private void init() {
		pm = getPackageManager();
		installedApps = pm.getInstalledApplications(0);
		am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		
		// The stored flag limits seeding to one run, so packages the user later removes from the
		// exclusion list are not added back.
		boolean inited = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ignore_inited100910", false);
		if(!inited) {
			resetIgnoreList();
			PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("ignore_inited100910", true).commit();
		}
		boolean showNotification = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("show_notification_bar", false);
		showNotificationBar(showNotification);
	}

	private void resetIgnoreList() {
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);		
		List<ResolveInfo> infos = pm.queryIntentActivities(mainIntent, 0);
		
		ArrayList<String> packageNames = new ArrayList<String>();
		for (ResolveInfo info : infos) {			
			//only check system applications
			if((info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
				if(ignored(info.activityInfo.applicationInfo.packageName)) {
					packageNames.add(info.activityInfo.packageName);
				}
			}
		}
		if(packageNames.size() != 0) {
			// A save failure is swallowed; init still sets the flag afterwards, so seeding is not
			// retried.
			try {
				DBTools.getInstance(this).save(packageNames);
			} catch (Exception e) {				
			}
		}
	}

	private boolean ignored(String packageName) {
		boolean ret = false;
		for (String p : IGNORED) {
			if(p.equals(packageName)) {
				ret = true;
				break;
			}
		}				
		return ret;
	}
	
	private void loadMemoryData() {
		
		// The worker thread only posts to the handler, so the memory read and every view update
		// run on the UI thread after 500 ms.
		new Thread() {
			public void run() {
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						MemoryInfo info = MemoryInfo.readMemoryInfo();
						
						// Megabyte values are scaled by 100 so the integer bar keeps two decimals;
						// for example 512.25 MB total gives a max of 51225.
						int max = (int) (info.totalMB * 100);
						int second = (int) (info.usedMB * 100);
						memoryBar.setMax(max);								
						// The previous primary progress becomes the secondary progress, so the old
						// usage stays visible behind the new one until the steps below shrink it.
						int first = memoryBar.getProgress();								
						memoryBar.setSecondaryProgress(first);
						memoryBar.setProgress(second);
								
						// Available memory is cut to two decimals by truncation: 123.456 MB
						// becomes 12345, then 123.45.
						memoryInfo.setText("已用: " + Math.round(info.usedRate * 100) + "%    可用: " + (int) (info.availableMB * 100) / 100f + "MB");
						
						//auto decrease
						final int duration = 1000;
						final int total = 5;
						// Only a drop in usage animates. From old 30000 to new 25000 the increment
						// is 1000, and five steps at 1000, 1200, 1400, 1600 and 1800 ms lower the
						// secondary bar by 5000. A rise gives an increment of zero or less and no
						// steps.
						final int increment = (first - second) / total;
						if(increment > 0) {
							for(int i = 0; i != total; i++){
								handler.postDelayed(new Runnable() {									
									@Override
									public void run() {
										memoryBar.setSecondaryProgress(memoryBar.getSecondaryProgress() - increment);
									}
								}, duration + duration / total * i);
							}
						}
					}
				}, 500);
			};
			
		}.start();
	}
	
	private void loadApps() {

		new Thread() {
			public void run() {
				final ArrayList<App> apps = new ArrayList<App>();			
				// Runs off the UI thread and builds a fresh list; the field and the adapter are only
				// swapped in through the handler so neither the view nor the UI handlers see a half-built list.
				List<ActivityManager.RunningAppProcessInfo> procInfoList = am.getRunningAppProcesses();			
				List<String> packageNames;
				try {
					// If the exclusion store cannot be read, nothing is excluded.
					packageNames = DBTools.getInstance(Main.this).findAll();					
				} catch (Exception e) {
					packageNames = new ArrayList<String>();
				}
				App me = null;
				for (ActivityManager.RunningAppProcessInfo proc : procInfoList) {			
					String processName = proc.processName;
					// A process is matched to the first installed app with the same processName; a
					// process with no match is skipped.
					ApplicationInfo appInfo = getApplicationInfo(processName);
					if (appInfo != null && !idContainedIn(packageNames, appInfo.packageName)) {
						//only check system applications
						if((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM){
							if(isNotLaunchable(appInfo)) {
								continue;
							}
						}
						App app = new App();
						app.name = appInfo.loadLabel(pm);
						app.packageName = appInfo.packageName;
						app.icon = appInfo.loadIcon(pm);
						// This app's own row is held back from the loop and appended after it.
						if(app.packageName.equals(getPackageName())) {
							me = app;
							continue;
						}
						apps.add(app);			
					}
				}
				//add itself to the end of the list
				if(me != null) {
					// Forced unchecked, whatever App's default is.
					me.checked = false;
					apps.add(me);
				}
				
				//update UI
				handler.post(new Runnable() {					
					@Override
					public void run() {
						Main.this.apps = apps;
						adapter = new AppListAdapter(Main.this, apps);
						appList.setAdapter(adapter);

						// Enabled only after apps and adapter are set, since the kill handler
						// reads both.
						kill.setEnabled(true);
					}
				});
			};			
		}.start();
	}

	/**
	 * Returns true when the package is not in the cached list of system launcher packages. If the
	 * query finds no such packages, the cache stays empty and the query repeats on every call.
	 */
	private boolean isNotLaunchable(ApplicationInfo appInfo) {
		boolean notSystemLaunchable = true;
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);		
		if(systemLaunchable.size() == 0) {
			List<ResolveInfo> infos = pm.queryIntentActivities(mainIntent, 0);			
			for (ResolveInfo info : infos) {			
				//only check system applications
				if((info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
					systemLaunchable.add(info.activityInfo.packageName);
				}
			}			
		}
		for (String pack : systemLaunchable) {
			if(appInfo.packageName.equals(pack)) {
				notSystemLaunchable = false;
				break;
			}
		}
		return notSystemLaunchable;
	}

	/**
	 * Exact-match linear search; an empty list gives false.
	 */
	private boolean idContainedIn(List<String> packageNames,
			String packageName) {
		boolean ret = false;
		
		for(String pack : packageNames) {
			if(pack.equals(packageName)) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	/**
	 * Searches the snapshot taken in init, so an app installed after that snapshot yields null.
	 */
	private ApplicationInfo getApplicationInfo(String processName) {
		ApplicationInfo ret = null;
		for (ApplicationInfo info : installedApps) {
			if(processName.equals(info.processName)) {
				ret = info;
				break;
			}
		}
		return ret;
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Only the row view's CheckBox is toggled here; the App object is not changed
			// directly.
			CheckBox check = (CheckBox) view.findViewById(R.id.checkbox);
			check.setChecked(!check.isChecked());
		}
	};
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {			
			if(v.getId() == R.id.kill) {
				boolean killItself = false;
				
				ArrayList<App> willRemove = new ArrayList<App>();
				for (App app : apps) {
					if(app.checked) {
						// DBTools is closed before this app's own package is ended, so its
						// resources are released first.
						if(app.packageName.equals(getPackageName())) {
							//quit from data access object
							DBTools.getInstance(Main.this).close();
							killItself = true;
						}
						am.restartPackage(app.packageName);
						willRemove.add(app);
					}
				}
				// Rows are collected and removed after the loop, because removing from apps while
				// iterating it would throw ConcurrentModificationException.
				apps.removeAll(willRemove);
				adapter.refresh();
				if(willRemove.size() > 0) {
					loadMemoryData();
				}
				
				boolean autoClose = PreferenceManager.getDefaultSharedPreferences(Main.this).getBoolean("auto_close", false);
				// The activity finishes when auto_close is on or when this app's own package was
				// among those ended.
				if(!autoClose && !killItself) {
					return;
				}
				finish();
			} else if(v.getId() == R.id.toolbar) {
				// Flipping checkAll fires onCheckedChangeListener, which applies the new state to
				// every row.
				checkAll.setChecked(!checkAll.isChecked());
			}
		}
	};
	
	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Ignores toggles made before loadApps has posted its list.
			if(apps == null || adapter == null) {
				return;
			}
			for (App app : apps) {
				app.checked = isChecked;
			}
			adapter.refresh();
		}
	};
	
	private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			final App app = apps.get(position);
			showOptionDialog(app);
			// Returning false leaves the long press unconsumed.
			return false;
		}		
	};

	private void showOptionDialog(final App app) {
		new AlertDialog.Builder(this)			
		.setItems(OPTION_ITEMS, new DialogInterface.OnClickListener() {		
			@Override
			public void onClick(DialogInterface dialog, int which) {
				doJob(which, app);
			}
		})
		.create()
		.show();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
	    super.onActivityResult(requestCode, resultCode, data);
	    // Checked whatever the result code is, because the package may be gone either way.
	    if(requestCode ==  REQUEST_CODE_UNINSTALL) {
	    	checkUninstall();
	    } else if(requestCode == REQUEST_CODE_IGNORE && resultCode == RESULT_OK){
	    	//reload data
	    	loadApps();
	    	loadMemoryData();
	    }
	}
	
	/**
	 * Detects removal by scanning installed packages for the remembered name and drops the row if
	 * the name is absent. willUninstall is not cleared, so a later return checks the same row
	 * again.
	 */
	private final void checkUninstall() {
		
		if(willUninstall == null) {
			return;
		}
		String packageName = willUninstall.packageName;
		
		List<PackageInfo> pkgList = getPackageManager().getInstalledPackages(0);
		boolean uninstalled = true;
		for (PackageInfo pi : pkgList) {
			if (pi.applicationInfo.packageName.equals(packageName)) {
				uninstalled = false;
				break;
			}
		}
		
		if (uninstalled) {
			apps.remove(willUninstall);
			adapter.refresh();
		}
	}
	
	private void doJob(int which, final App app) {
		switch (which) {
		case 0://增加到例外列表
			ArrayList<String> packageNames = new ArrayList<String>();
			packageNames.add(app.packageName);
			// Saves a single exclusion and drops the row at once instead of reloading the list.
			DBTools.getInstance(Main.this).save(packageNames);				
			apps.remove(app);
			adapter.refresh();
			break;
		case 1://切换到该程序
			launch(this, app.packageName);
			break;
		case 2://详细信息
			willUninstall = app;
			Intent intent = new Intent();
			// Opens the system app-details screen by explicit class name and passes the package
			// under two extra keys; willUninstall is set so an uninstall done from there is
			// detected on return.
			intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
			intent.putExtra("com.android.settings.ApplicationPkgName", app.packageName);
			intent.putExtra("pkg", app.packageName);
			startActivityForResult(intent, REQUEST_CODE_UNINSTALL);
			break;
		case 3://杀死进程
			am.restartPackage(app.packageName);
			apps.remove(app);
			adapter.refresh();
			// Refreshes memory right away so the freed amount shows.
			loadMemoryData();
			break;
		case 4://拆卸软件
			try {
				willUninstall = app;
				// A package: URI with the delete action asks the system to uninstall the app; the
				// result returns under REQUEST_CODE_UNINSTALL.
				Uri packageUri = Uri.fromParts("package", app.packageName, null);
				Intent uninstallIntent = new Intent("android.intent.action.DELETE", packageUri);
				startActivityForResult(uninstallIntent, REQUEST_CODE_UNINSTALL);
			} catch (Exception e) {
				Toast.makeText(this, "唉，出错啦!", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Starts the package's launcher activity in a new task, or brings back its existing task. If
	 * no launcher activity matches, activity stays null and the exception goes to the catch, which
	 * shows the error toast.
	 */
	protected static void launch(Context ctx, String packageName) {			
		try {			
			PackageManager pm = ctx.getPackageManager();
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);		

			//find all Launchable application packages
			List<ResolveInfo> infos = pm.queryIntentActivities(mainIntent, 0);
			ActivityInfo activity = null;
			for (ResolveInfo info : infos) {
				if(info.activityInfo.packageName.equals(packageName)) {
					activity = info.activityInfo;
					break;
				}
			}
			Intent startActivity = new Intent(Intent.ACTION_MAIN);
			startActivity.addCategory(Intent.CATEGORY_LAUNCHER);
			
			startActivity.setClassName(activity.packageName, activity.name);
			startActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			ctx.startActivity(startActivity);
		} catch (Exception e) {
			Toast.makeText(ctx, "唉，出错啦!", Toast.LENGTH_SHORT).show();
		}
	}
	
	public static final boolean isAPI7AndAbove() {
		int version = 0;
		// Build.VERSION.SDK is a string; a parse failure leaves version at 0, which counts as
		// below 7.
		try { version = Integer.valueOf(android.os.Build.VERSION.SDK); }catch(final Exception ignored) {}		
		return version >= 7;
	}
	
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater menuInflater = getMenuInflater();
		if(isAPI7AndAbove()) {
			menuInflater.inflate(R.menu.menu_api_7_and_above, menu);
		} else {
			menuInflater.inflate(R.menu.menu, menu);
		}	
		return true; 
	} 
	
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		switch(item.getItemId()){
			case R.id.menu_ignored_list:
				//open
				ArrayList<String> packageNames = DBTools.getInstance(this).findAll();
				if(!packageNames.isEmpty()) {					
					Intent intent = new Intent(this, IgnoreList.class);
					startActivityForResult(intent, REQUEST_CODE_IGNORE);
				} else {
					Toast.makeText(this, "未指定任何例外的运用软件", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.menu_setting:
				//open setting
				showSettingDialog();
				break;
			case R.id.menu_remove_ad:
				YouMiUtils.removeAd(this);
				break;
			case R.id.menu_running_services:
				showRunningServices();
				break;
			default:
				break;
		}
		return super.onMenuItemSelected(featureId, item); 
	} 
	private void showRunningServices() {
		Intent intent = new Intent();
		intent.setClassName("com.android.settings", "com.android.settings.RunningServices");
		startActivity(intent);
	}
	private void showSettingDialog() {
		String[] items = {"开机启动", "杀进程后自动关闭", "显示提示图标方便快速启动"};
		// Defaults match those read elsewhere: auto_start is true as in StartupReceiver, and the
		// other two are false as in init and the kill handler.
		boolean[] states = {
			PreferenceManager.getDefaultSharedPreferences(this).getBoolean("auto_start", true),
			PreferenceManager.getDefaultSharedPreferences(this).getBoolean("auto_close", false),
			PreferenceManager.getDefaultSharedPreferences(this).getBoolean("show_notification_bar", false)};
		DialogInterface.OnMultiChoiceClickListener listener = new DialogInterface.OnMultiChoiceClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
				// whichButton indexes items, so 0 is auto start, 1 is auto close and 2 is the
				// notification.
				if(whichButton == 0) {
					//保存自动启动的值
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Main.this);
					sp.edit().putBoolean("auto_start", isChecked).commit();
				} else if(whichButton == 1) {
					//保存自动关闭的值
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Main.this);
					sp.edit().putBoolean("auto_close", isChecked).commit();
				} else if(whichButton == 2) {
					//保存显示Notification Bar的值
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Main.this);
					sp.edit().putBoolean("show_notification_bar", isChecked).commit();
					// The change takes effect at once, not only on the next launch.
					showNotificationBar(isChecked);
				}
			}
		};
		new AlertDialog.Builder(this)
		.setMultiChoiceItems(items, states, listener)
		.setNegativeButton("关闭", new DialogInterface.OnClickListener() {					
			@Override
			public void onClick(DialogInterface dialog, int which) {					
			}
		})
		.create()
		.show();
	}
	
	private void showNotificationBar(boolean visible) {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		if (visible) {					
			//show
			//定义一个PendingIntent，当用户点击启动该程序的快捷栏信息会打开Main
			String appName = getResources().getString(R.string.app_name);
			Notification notification = new Notification(R.drawable.icon, appName, System.currentTimeMillis());
			// Tapping the notification opens Main.
			PendingIntent pendingIntent = PendingIntent.getActivity(
				this, 0, new Intent(this, Main.class), 0);
			notification.setLatestEventInfo(this, "我是杀手", "点击快速启动杀进程啦，哈哈", pendingIntent);
			// Posting with the same id replaces an existing notification instead of adding a
			// second one.
			nm.notify(SERVICE_NOTIFICATION_ID, notification);
		} else {
			//dismiss
			nm.cancel(SERVICE_NOTIFICATION_ID);
		}
	}
	
	/**
	 * Closed on every stop; the kill handler also closes it before ending this app's own package.
	 */
	protected void onStop() {
		super.onStop();
		//release source for DBTools
		DBTools.getInstance(this).close();
	}
	
}
