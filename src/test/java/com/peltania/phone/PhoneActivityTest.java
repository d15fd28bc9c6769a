/*
 * Robolectric tests of PhoneActivity against a PhoneService that is created for each test from
 * stored SIP credentials. The screen has no view ids, so the helpers find views by position or
 * label: the root LinearLayout under android.R.id.content, the status at child 0, the number field
 * at child 1. Each test clicks controls, then checks the service's call, audio or alarm state and
 * the status or toast text.
 */
package com.peltania.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.peltania.service.AlarmScheduler;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.AudioDevice;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PhoneActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<PhoneService> service;

    @Before
    public void setUp() {
        app.getSharedPreferences("py", Context.MODE_PRIVATE).edit()
                .putString("sipUser", "1001").putString("sipPass", "secret").commit();
        // The service is created but not started; the activity finds it through
        // PhoneService.instance.
        service = Robolectric.buildService(PhoneService.class).create();
    }

    @After
    public void tearDown() {
        // Ends the service after each test so the next test builds a fresh one.
        service.destroy();
    }

    private static PhoneActivity open(Intent intent) {
        return Robolectric.buildActivity(PhoneActivity.class, intent).setup().get();
    }

    private static ViewGroup root(PhoneActivity a) {
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String status(PhoneActivity a) {
        return ((TextView) root(a).getChildAt(0)).getText().toString();
    }

    /**
     * Matches the exact label, so a toggled button such as mute, once relabelled "取消静音", is found
     * only under its new text.
     */
    private static View button(PhoneActivity a, String label) {
        ViewGroup box = root(a);
        for (int i = 0; i < box.getChildCount(); i++) {
            View v = box.getChildAt(i);
            if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) return v;
        }
        throw new AssertionError("no button " + label);
    }

    @Test
    public void incomingCallIsAnsweredOnScreenAndShowsTimer() {
        // The call arrives before the activity opens, so the first refresh already shows the
        // ringing peer and the answer button.
        service.get().getCore().receiveCall("sip:9001@example.org");
        PhoneActivity a = open(new Intent().putExtra("incoming", true));
        assertTrue(status(a), status(a).contains("来电 9001"));
        View answer = button(a, "接听");
        assertEquals(View.VISIBLE, answer.getVisibility());

        answer.performClick();
        assertEquals(View.GONE, answer.getVisibility());
        // Advancing the main looper two seconds lets the re-posted tick redraw the timer, which is
        // expected to read 00:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(status(a), status(a).contains("通话中 00:02 9001"));
    }

    @Test
    public void dialTypesDtmfMutesAndHangsUp() {
        PhoneActivity a = open(new Intent());
        EditText number = (EditText) root(a).getChildAt(1);
        number.setText("8001");
        button(a, "拨号").performClick();
        assertEquals("8001", service.get().activePeer());
        number.append("5");
        // append inserts one character, so the watcher sends exactly "5" as DTMF.
        assertEquals("5", service.get().getCore().getCurrentCall().getSentDtmf());
        button(a, "静音").performClick();
        assertFalse(service.get().getCore().isMicEnabled());
        button(a, "挂断").performClick();
        assertFalse(service.get().hasActiveCall());
    }

    @Test
    public void speakerChosenInOutputPopupRoutesAndShowsResult() {
        PhoneActivity a = open(new Intent());
        button(a, "音频输出").performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ((ViewGroup) popup.getContentView()).getChildAt(1).performClick();
        assertFalse(popup.isShowing());
        assertEquals(AudioDevice.Type.Speaker, service.get().getCore().getOutputAudioDevice().getType());
        // The toast joins the row label and the route result with "：".
        assertEquals("扬声器：Speaker / Speaker", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reminderDialogAddsEachAlarmToTheScheduledList() throws Exception {
        PhoneActivity a = open(new Intent());
        // Two saves in a row check that the second keeps the first alarm in the list.
        for (String id : new String[] {"a1", "a2"}) {
            button(a, "新建提醒").performClick();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            ViewGroup form = (ViewGroup) shadowOf(d).getView();
            ((EditText) form.getChildAt(0)).setText(id);
            ((EditText) form.getChildAt(1)).setText("提醒 " + id);
            ((EditText) form.getChildAt(5)).setText("2099-01-0" + id.charAt(1));
            ((EditText) form.getChildAt(6)).setText("08:30");
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, new JSONArray(AlarmScheduler.listAlarms(app)).length());
        // Both the stored list and AlarmManager hold two entries, so the earlier alarm was kept
        // and scheduled again.
        assertEquals(2, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("请求 2 条，成功 2 条"));
    }
}
