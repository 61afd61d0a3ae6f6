package cn.com.fenverix.android.taskmanager;

import android.graphics.drawable.Drawable;

/**
 * app信息.
 * 
 */
public class App {
	/**
	 * 包名.
	 */
	public String packageName;
	/**
	 * 名称.
	 */
	public CharSequence name;
	/**
	 * icon.
	 */
	public Drawable icon;
	/**
	 * 是否已选择.
	 */
	public boolean checked = true;
}
