/*
 * Connects the app to the Youmi ad and offers SDK. init starts both SDKs and then either hides the
 * ad_holder container, when the "no_ad" preference is set, or puts an AdView banner inside it.
 * consumeScore is the shared step for spending points: it reads the balance, then either offers a
 * way to earn more or asks for confirmation, and it runs the caller's CallBack only when the spend
 * succeeds. consumeScoreToHideAd and removeAd use it to hide the ad container for 2 or 488 points,
 * and the permanent choice also stores no_ad so that later init calls skip the banner.
 */
package cn.com.fenverix.android.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.com.fenverix.android.taskmanager.R;

import net.youmi.android.AdManager;
import net.youmi.android.AdView;
import net.youmi.android.appoffers.CheckStatusNotifier;
import net.youmi.android.appoffers.YoumiOffersManager;
import net.youmi.android.appoffers.YoumiPointsManager;

public class YouMiUtils {

  private static void initAd(Activity ctx) {
    
    AdManager.init(ctx, 
        "YOUR_APP_ID", 
        "YOUR_APP_SECRET", 
        30, 
        false);
  }
  
  public static void initScoresWall(Activity activity) {
    YoumiOffersManager.init(activity, "YOUR_APP_ID", "YOUR_APP_SECRET");
   
  }
 
  public static void getScore(Activity ctx) {
    YoumiOffersManager.showOffers(ctx, 0);
  }
 
  /**
   * Reads the current point balance and shows it in a dialog whose only button closes it.
   */
  public static void viewScore(Activity ctx) {
    int score = YoumiPointsManager.queryPoints(ctx);
    String msg = "您的积分是：" + score; 
    alertDialog(ctx, msg);
  }

  /**
   * Point prices: CONSUMPTION hides the ad for as long as the view lives, and CONSUMPTION2 hides
   * it permanently.
   */
  private static final int CONSUMPTION = 2;
  private static final int CONSUMPTION2 = 488;
  /**
   * Run by consumeScore only after spendPoints reports success, so the code inside it never runs
   * for a cancelled or failed spend.
   */
  public interface CallBack {
    void ok();
  }
  /**
   * Nothing is spent until the user confirms. For example, with a balance of 100 and needScore
   * 488, the first dialog opens, and its positive button only opens the offers wall. With a
   * balance of 500, the confirm dialog opens, and pressing its positive button tries to spend 488.
   */
  public static final void consumeScore(final Activity ctx, final String itemName, final int needScore, final CallBack callback) {
    final int score = YoumiPointsManager.queryPoints(ctx);
    if (score < needScore) {
      String msg = "您的积分为" + score + "，" + itemName + "需要消费" + needScore + "积分, 请获取更多积分";
      new AlertDialog.Builder(ctx)
        .setMessage(msg)
        .setPositiveButton("免费获取积分", new DialogInterface.OnClickListener() {
          
          @Override
          public void onClick(DialogInterface dialog, int which) {
            getScore(ctx);
          }
        })
        .setNegativeButton("以后再说", null)
        .create()
        .show();
    } else {
      String msg = "亲，您当前有" + score + "积分哦，" + itemName + "需要消费" + needScore + "个积分，确定吗？";
      new AlertDialog.Builder(ctx)
        .setMessage(msg)
        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
          
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // A false result shows a retry toast and leaves the callback uncalled, so the caller's
            // state stays unchanged.
            boolean successed = YoumiPointsManager.spendPoints(ctx, needScore);
            if (successed) {
              Toast.makeText(ctx, "成功，消费愉快：）", Toast.LENGTH_SHORT).show();
              callback.ok();
            } else {
              Toast.makeText(ctx, "消费失败，估计网络不给力，请重试", Toast.LENGTH_SHORT).show();
            }
          }
        })
        .setNegativeButton("取消", null)
        .create()
        .show();
    }
  }
  
  /**
   * Asks the offers SDK for its status and shows either the connection failure or the three
   * returned flags in a long toast.
   */
  private static void checkState(final Activity ctx) {
    CheckStatusNotifier notifier = new CheckStatusNotifier() {

      @Override
      public void onCheckStatusConnectionFailed(Context context) {
        Toast.makeText(context, " 状态检查 失败 ", Toast.LENGTH_LONG).show();
      }

      @Override
      public void onCheckStatusResponse(Context context, boolean isAppInvalid, boolean isTestMode, boolean isDeviceInvalid) {
        Toast.makeText(context, 
                " App 无效: " + isAppInvalid + 
                " 测试模式: " + isTestMode + 
                " 设备无效: " + isDeviceInvalid, Toast.LENGTH_LONG).show();
      }
    };
    
    YoumiOffersManager.checkStatus(ctx, notifier);
  }
  
  private static void alertDialog(Context ctx, String msg) {
    new AlertDialog.Builder(ctx)
      .setMessage(msg)
      
      .setNegativeButton("确定", null)
      .create()
      .show();
  }

  /**
   * Item 0 is the one-time hide and item 1 is the permanent one. Both refuse to spend points when
   * ad_holder is already not VISIBLE.
   */
  public static void consumeScoreToHideAd(final Activity ctx) {
    new AlertDialog.Builder(ctx)
    .setItems(new String[] {"隐藏广告一次", "永久隐藏广告"}, new DialogInterface.OnClickListener() {
      
      @Override
      public void onClick(DialogInterface dialog, int which) {
        final View adHolder = ctx.findViewById(R.id.ad_holder);
        if (which == 0) {
          if (adHolder.getVisibility() != View.VISIBLE) {
            Toast.makeText(ctx, "您的广告已经隐藏了，无需消费积分", Toast.LENGTH_SHORT).show();
          } else {
            consumeScore(ctx, "隐藏一次广告", CONSUMPTION, new CallBack() {
              
              @Override
              public void ok() {
                // Only hides the view; no preference is written, so the next init shows the banner
                // again.
                adHolder.setVisibility(View.GONE);
              }
            });
          }
        } else if (which == 1){
          if (adHolder.getVisibility() != View.VISIBLE) {
            Toast.makeText(ctx, "您的广告已经隐藏了，无需消费积分", Toast.LENGTH_SHORT).show();
          } else {
            consumeScore(ctx, "永久隐藏广告", CONSUMPTION2, new CallBack() {
              
              @Override
              public void ok() {
                // Storing no_ad is what makes init hide the container on later launches; setting
                // GONE alone would not last.
                PreferenceManager.getDefaultSharedPreferences(ctx)
                  .edit()
                  .putBoolean("no_ad", true)
                  .commit();
                adHolder.setVisibility(View.GONE);
              }
            });
          }
        }
      }
    })
    .create()
    .show();
  }
  
  /**
   * Performs the same permanent purchase as item 1 of consumeScoreToHideAd, but without the choice
   * dialog.
   */
  public static void removeAd(final Activity ctx) {
    final View adHolder = ctx.findViewById(R.id.ad_holder);
    if (adHolder.getVisibility() != View.VISIBLE) {
      Toast.makeText(ctx, "您的广告已经去除了，无需消费积分", Toast.LENGTH_SHORT).show();
    } else {
      consumeScore(ctx, "永久去除广告", CONSUMPTION2, new CallBack() {
        
        @Override
        public void ok() {
          PreferenceManager.getDefaultSharedPreferences(ctx)
            .edit()
            .putBoolean("no_ad", true)
            .commit();
          adHolder.setVisibility(View.GONE);
        }
      });
    }
  }
  
  
  /**
   * The activity's layout must already be set, because ad_holder is looked up by id both here and
   * in the hide methods.
   */
  public static final void init(Activity ctx) {
    initAd(ctx);
    initScoresWall(ctx);
    
    // Defaults to false, so a fresh install shows the banner.
    boolean noAd = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("no_ad", false);
    if (noAd) {
      ctx.findViewById(R.id.ad_holder).setVisibility(View.GONE);
    } else {
      // set the ad view

      LinearLayout adHolder = (LinearLayout) ctx.findViewById(R.id.ad_holder);
      // 设置广告条的样式

      final int adBackgroundColor =  Color.parseColor("#f1f4f8"); // 广告条背景颜色
      final int adTextColor =  Color.parseColor("#74767a"); // 广告条文字颜色

      // 广告条不透明度
      final int alpha = 255;

      // 实例化广告条
      AdView adView = new AdView(ctx, adBackgroundColor, adTextColor, alpha);
      // 设置尺寸
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      // 把广告条加入广告容器
      adHolder.addView(adView, params);
    }
  }
  
}
