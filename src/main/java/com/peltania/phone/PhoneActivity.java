/*
 * Builds a call screen in code and sends each user action to the running PhoneService through its
 * static instance: dialing, answering, declining or hanging up, muting, recording, picking an
 * audio output and adding a reminder. While resumed, the activity is the service's listener and
 * marks the call UI visible; onPause undoes both. Service callbacks go through runOnUiThread to
 * refresh, which redraws the status from the service and re-posts itself each second during a
 * call. A new reminder is appended to AlarmScheduler's stored list, and the whole list is
 * scheduled again.
 */
package com.peltania.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.peltania.service.AlarmScheduler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.linphone.core.AudioDevice;
import org.linphone.core.Call;
import org.linphone.core.RegistrationState;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * 通话界面：注册/通话状态、拨号、接听/挂断、静音、录音、音频输出选择、新建提醒。
 * The views are built in code, as PhoneService builds its overlay. The service is reached through
 * PhoneService.instance, which is null while it is not running.
 */
public class PhoneActivity extends Activity implements PhoneService.Listener {
    /**
     * Bound to the main looper, so tick runs on the UI thread; refresh and onPause remove pending
     * ticks so at most one is queued.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    private TextView status;
    private EditText number;
    private Button answer, mute, record;
    /**
     * These toggles mirror what this screen asked of the service and are not read back from it, so
     * they start false with each new activity instance.
     */
    private boolean muted, recording;
    /** Refreshes the status each second while a call lasts; refresh posts it again. */
    private final Runnable tick = this::refresh;

    /**
     * Lets button take a lambda or method reference that receives the service only when one is
     * running.
     */
    private interface ServiceAction { void run(PhoneService s); }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(this);
        box.addView(status);
        number = new EditText(this);
        number.setHint("号码");
        number.setInputType(InputType.TYPE_CLASS_PHONE);
        number.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void afterTextChanged(Editable s) {}
            // 通话中输入的按键作为 DTMF 发出
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                PhoneService ps = PhoneService.instance;
                // With no active call, typing only edits the number. During a call, only the
                // characters just inserted, from start to start+count, are sent, so appending "5"
                // to "8001" sends a single '5'.
                if (ps == null || !ps.hasActiveCall()) return;
                for (int i = start; i < start + count; i++) ps.sendDtmf(s.charAt(i));
            }
        });
        box.addView(number);
        // The number is read when the button is clicked, not when it is built.
        button(box, "拨号", s -> s.dial(number.getText().toString()));
        answer = button(box, "接听", PhoneService::acceptIncoming);
        // 与悬浮条的挂断键相同：响铃时拒接，否则挂断
        button(box, "挂断", s -> { if (s.isRingingNow()) s.declineIncoming(); else s.hangup(); });
        // muted flips before the service call, so the first press sends setMicEnabled(false) and
        // relabels the button "取消静音".
        mute = button(box, "静音", s -> {
            muted = !muted;
            s.setMicEnabled(!muted);
            mute.setText(muted ? "取消静音" : "静音");
        });
        record = button(box, "录音", s -> {
            if (recording) s.stopRecording();
            else {
                // Each recording gets a new file in the app's files directory, named with the
                // current millisecond; the path is set before startRecording.
                s.setRecordFile(new File(getFilesDir(), "call_" + System.currentTimeMillis() + ".wav").getPath());
                s.startRecording();
            }
            // The flag and label change inside the action, so nothing toggles when the service is
            // not running.
            recording = !recording;
            record.setText(recording ? "停止录音" : "录音");
        });
        // showOutputs takes the service as its argument, so it fits ServiceAction and runs only
        // when the service exists.
        button(box, "音频输出", this::showOutputs);
        // This button skips button() because reminders go to AlarmScheduler and need no running
        // service.
        Button remind = new Button(this);
        remind.setText("新建提醒");
        remind.setOnClickListener(v -> showReminderDialog());
        box.addView(remind);
        setContentView(box);
    }

    /** A button that runs its action on the running service, then refreshes the status. */
    private Button button(LinearLayout box, String label, ServiceAction action) {
        Button b = new Button(this);
        b.setText(label);
        b.setOnClickListener(v -> {
            PhoneService s = PhoneService.instance;
            if (s != null) action.run(s);
            // refresh runs even when the service is absent, so the status then reads "服务未运行".
            refresh();
        });
        box.addView(b);
        return b;
    }

    @Override protected void onResume() {
        super.onResume();
        PhoneService s = PhoneService.instance;
        // Only a service that is running at resume time gets the listener; one started later is
        // picked up at the next onResume.
        if (s != null) { s.setListener(this); s.setCallUiVisible(true); }
        refresh();
    }

    @Override protected void onPause() {
        PhoneService s = PhoneService.instance;
        if (s != null) { s.setListener(null); s.setCallUiVisible(false); }
        // Drops the queued tick, so a paused screen stops its one-second refresh.
        h.removeCallbacks(tick);
        super.onPause();
    }

    /**
     * Both callbacks ignore their arguments and redraw everything from the service's current
     * state.
     */
    @Override public void onCallState(Call call, Call.State state, String msg) { runOnUiThread(this::refresh); }

    @Override public void onRegistration(RegistrationState s, String msg) { runOnUiThread(this::refresh); }

    private void refresh() {
        // Cancelling first keeps at most one tick queued, however often clicks and callbacks call
        // refresh.
        h.removeCallbacks(tick);
        PhoneService s = PhoneService.instance;
        if (s == null) { status.setText("服务未运行"); answer.setVisibility(View.GONE); return; }
        StringBuilder sb = new StringBuilder("注册 ").append(s.getLastReg()).append(' ').append(s.getLastRegMsg());
        // The foreground-start failure is static on PhoneService and is shown under the
        // registration line whenever fgFailed is set.
        if (PhoneService.fgFailed) sb.append('\n').append(PhoneService.fgError);
        // Ringing takes precedence over an active call. Only the active-call branch re-posts tick,
        // so the timer stops while ringing or idle.
        if (s.isRingingNow()) sb.append("\n来电 ").append(s.ringingPeer());
        else if (s.hasActiveCall()) {
            int d = s.activeDuration();
            // The duration is in seconds, so 125 shows as 02:05; Locale.US keeps ASCII digits.
            sb.append(String.format(Locale.US, "\n通话中 %02d:%02d ", d / 60, d % 60)).append(s.activePeer());
            h.postDelayed(tick, 1000);
        }
        status.setText(sb);
        answer.setVisibility(s.isRingingNow() ? View.VISIBLE : View.GONE);
    }

    // ===== 音频输出选择 =====
    private void showOutputs(PhoneService s) {
        // Indexes 0–2 are the fixed routes 听筒, 扬声器 and 蓝牙. Bluetooth devices from the service are
        // appended after them, so labels and targets stay matched by index.
        List<String> labels = new ArrayList<>(Arrays.asList("听筒", "扬声器", "蓝牙"));
        // A route number for setAudioRoute, or a Linphone device id for setOutputDeviceById.
        List<Object> targets = new ArrayList<>(Arrays.asList(0, 1, 2));
        for (AudioDevice d : s.bluetoothDevices()) { labels.add(d.getDeviceName()); targets.add(d.getId()); }
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        // A one-element array lets each row's listener reach the window, which is created only
        // after all rows exist.
        PopupWindow[] windows = new PopupWindow[1];
        for (int i = 0; i < labels.size(); i++) {
            TextView row = new TextView(this);
            row.setText(labels.get(i));
            row.setTextColor(Color.BLACK);
            row.setPadding(40, 24, 40, 24);
            row.setOnClickListener(new PhoneActivityClickListener(this, windows, labels, i, targets));
            list.addView(row);
        }
        windows[0] = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // The popup opens as a dropdown anchored under the status line.
        windows[0].showAsDropDown(status);
    }

    static void onOutputRowClick(PhoneActivity activity, PopupWindow[] windows, List labels, int index, List targets, View view) {
        // Static entry that receives each row's captured values and forwards them to
        // onOutputChosen.
        activity.onOutputChosen(windows, labels, index, targets);
    }

    private void onOutputChosen(PopupWindow[] windows, List labels, int index, List targets) {
        // The popup is dismissed before the service check, so it closes even if the service has
        // stopped.
        if (windows[0] != null) windows[0].dismiss();
        PhoneService s = PhoneService.instance;
        if (s == null) return;
        Object t = targets.get(index);
        // Integer targets are routes 0–2 for setAudioRoute, and any other target is a device id
        // string. The returned text follows the label, for example "扬声器：Speaker / Speaker".
        String r = t instanceof Integer ? s.setAudioRoute((Integer) t) : s.setOutputDeviceById((String) t);
        Toast.makeText(this, labels.get(index) + "：" + r, Toast.LENGTH_SHORT).show();
    }

    // ===== 新建提醒 =====
    private void showReminderDialog() {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        // The fields are added in this order, so child 0 is the id, 5 the date and 6 the time, and
        // the switch comes after all eight.
        EditText id = field(form, "id"), title = field(form, "标题"), text = field(form, "内容"),
                kind = field(form, "类型"), orderId = field(form, "订单号"), date = field(form, "日期 yyyy-MM-dd"),
                time = field(form, "时间 HH:mm"), fullscreen = field(form, "全屏 0/1");
        Switch silent = new Switch(this);
        silent.setText("静音时段");
        form.addView(silent);
        // Each opening of the dialog builds a fresh JSONObject, which the positive button fills.
        new AlertDialog.Builder(this)
                .setTitle("新建提醒")
                .setView(form)
                .setPositiveButton("保存", new PhoneActivityDialogListener(this, new JSONObject(), id, title, text, kind, orderId, date, time, fullscreen, silent))
                .setNegativeButton("取消", null)
                .show();
    }

    private EditText field(LinearLayout form, String hint) {
        EditText e = new EditText(this);
        e.setHint(hint);
        form.addView(e);
        return e;
    }

    static void onReminderDialogClick(PhoneActivity activity, JSONObject json, EditText id, EditText title, EditText text, EditText kind, EditText orderId, EditText date, EditText time, EditText fullscreen, Switch silentSwitch, DialogInterface dialog, int which) {
        // Drops the dialog and the button index and saves the reminder from the form's fields.
        activity.saveReminder(json, id, title, text, kind, orderId, date, time, fullscreen, silentSwitch);
    }

    /**
     * Appends the alarm to the pending list and hands the whole list to AlarmScheduler, whose own
     * rules report or skip a bad entry. An unparsable date or time leaves at_ms 0.
     */
    private void saveReminder(JSONObject json, EditText id, EditText title, EditText text, EditText kind, EditText orderId, EditText date, EditText time, EditText fullscreen, Switch silent) {
        String msg;
        try {
            long at = 0;
            try {
                // Date and time are joined with a space and parsed in the default time zone, so
                // "2099-01-01" and "08:30" give the epoch milliseconds of that minute.
                at = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(date.getText() + " " + time.getText()).getTime();
            } catch (ParseException ignored) {}
            // fullscreen is stored as the raw typed text, and silent as 1 or 0.
            json.put("id", id.getText().toString()).put("title", title.getText().toString())
                    .put("text", text.getText().toString()).put("kind", kind.getText().toString())
                    .put("order_id", orderId.getText().toString()).put("at_ms", at)
                    .put("fullscreen", fullscreen.getText().toString()).put("silent", silent.isChecked() ? 1 : 0);
            // The stored list is read back and extended, so each save schedules every earlier
            // alarm again along with the new one; ids are not compared here.
            JSONArray all = new JSONArray(AlarmScheduler.listAlarms(this));
            all.put(json);
            AlarmScheduler.setAlarms(this, all.toString());
            // An empty lastError means success, and lastInfo then holds the summary, which begins
            // like "请求 2 条，成功 2 条".
            msg = AlarmScheduler.lastError.isEmpty() ? AlarmScheduler.lastInfo : AlarmScheduler.lastError;
        } catch (Exception e) {
            // Any exception, such as a JSON error or an unreadable stored list, becomes the toast
            // text.
            msg = String.valueOf(e);
        }
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
}
