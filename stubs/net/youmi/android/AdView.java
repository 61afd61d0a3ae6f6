/*
 * Stand-in for the YouMi banner (an ad service, not rebuilt here): a plain banner that shows a
 * fixed line in the given colours and fetches no ad.
 */
package net.youmi.android;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

public class AdView extends TextView {
	public AdView(Context ctx, int backgroundColor, int textColor, int alpha) {
		super(ctx);
		setText("YouMi 广告 (stand-in)");
		setBackgroundColor(Color.argb(alpha, Color.red(backgroundColor), Color.green(backgroundColor), Color.blue(backgroundColor)));
		setTextColor(textColor);
		setPadding(8, 8, 8, 8);
	}
}
