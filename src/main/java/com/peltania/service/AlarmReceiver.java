package com.peltania.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * 闹钟触发接收器：收到闹钟广播后直接发出提醒通知。
 */
public class AlarmReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    // Any failure is only logged, and the alarm then stays in the pending id pool.
    try {
      String id = intent.getStringExtra("id");
      String title = intent.getStringExtra("title");
      String text = intent.getStringExtra("text");
      int silent = intent.getIntExtra("silent", 0);
      int fullscreen = intent.getIntExtra("fullscreen", 0);
      if (title == null || title.length() == 0) title = "平友提醒";

      AlarmScheduler.ensureChannels(context);
      String ch = (silent == 1) ? AlarmScheduler.CH_ALARM_SILENT : AlarmScheduler.CH_ALARM;

      Intent open = new Intent(context, MainActivity.class);
      open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      open.putExtra("alarm_id", id == null ? "" : id);
      // Each id gets its own request code, |hash| + 7, or 8 for a null id. Reusing a code updates
      // that PendingIntent's extras.
      int req = (id == null ? 1 : Math.abs(id.hashCode())) + 7;
      PendingIntent pendingOpen = PendingIntent.getActivity(context, req, open,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

      NotificationCompat.Builder b = new NotificationCompat.Builder(context, ch)
          .setContentTitle(title)
          .setContentText(text == null ? "" : text)
          .setStyle(new NotificationCompat.BigTextStyle().bigText(text == null ? "" : text))
          .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
          .setPriority(NotificationCompat.PRIORITY_MAX)
          .setCategory(NotificationCompat.CATEGORY_ALARM)
          .setAutoCancel(true)
          .setOnlyAlertOnce(false)
          .setContentIntent(pendingOpen);

      if (silent != 1) {
        // 非静音时段：开启声音 + 振动
        b.setDefaults(NotificationCompat.DEFAULT_ALL);
      }
      b.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

      // 全屏提醒：锁屏时直接亮屏弹出；但静音时段禁止唤醒屏幕
      if (fullscreen == 1 && silent != 1) {
        boolean canFs = true;
        // Only Android 14+ is asked. On earlier versions, or with no manager or any error, canFs
        // stays true.
        try {
          NotificationManager nmf = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && nmf != null) {
            canFs = nmf.canUseFullScreenIntent();
          }
        } catch (Exception ignore) {}
        if (canFs) {
          b.setFullScreenIntent(pendingOpen, true);
        }
      }

      NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      // Usually 2001–102000, with 2001 for a null id. Ids that collide modulo 100000 replace each
      // other's notification.
      int notifId = 2001 + (id == null ? 0 : Math.abs(id.hashCode()) % 100000);
      if (nm != null) nm.notify(notifId, b.build());

      // Runs only after posting, so listAlarms stops returning this alarm once it has fired.
      if (id != null) AlarmScheduler.markFired(context, id);
    } catch (Exception e) {
      Log.w("PyAlarm", "AlarmReceiver 失败: " + e);
    }
  }
}
