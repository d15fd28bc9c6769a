/*
 * Boots the app inside Robolectric the way Android would. It resolves the manifest's launcher
 * activity and drives it through setup, then takes the service intent that activity started and
 * runs that service's create and start command. It prints the activity's title and layout, the
 * foreground notification text and the registration result. SIP credentials go into the "py"
 * preferences first, so they are in place before the service starts.
 */
package com.peltania.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.peltania.phone.PhoneService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app the way Android would, with Robolectric as the host: the launcher entry of the
 * manifest, then the service that MainActivity started. Not a test; the README's start command
 * runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The user's SIP account, as the app's settings store it.
        app.getSharedPreferences("py", Context.MODE_PRIVATE).edit()
                .putString("sipUser", "1001").putString("sipPass", "secret").commit();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is loaded by name, so whichever activity the manifest marks as launcher is
        // built; this unchecked cast is why the method suppresses that warning.
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();
        System.out.println("activity: " + main.getName() + " title=" + activity.getTitle()
                + " layout=" + app.getResources().getResourceEntryName(R.layout.activity_main)
                + " (" + shadowOf(activity).getContentView().getClass().getSimpleName() + ")");

        // This holds the intent recorded when MainActivity called PhoneService.start; if no
        // service had been started it would be null and the next line would fail.
        Intent started = shadowOf(app).getNextStartedService();
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
        // startCommand(0, 1) passes no flags and start id 1.
        Robolectric.buildService(cls, started).create().startCommand(0, 1);
        // instance is read only after create, since it is null while the service is not running.
        PhoneService phone = PhoneService.instance;
        // Id 1001 is the service's own notification, whose text reports the registration state.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1001);
        System.out.println("service: " + cls.getName() + " notification=" + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        System.out.println("registration: " + phone.getLastReg() + " " + phone.getLastRegMsg());
    }
}
