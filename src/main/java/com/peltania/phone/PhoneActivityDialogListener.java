package com.peltania.phone;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Switch;

import org.json.JSONObject;

/**
 * Keeps the dialog's JSON, eight text fields and the silent switch, and passes them with the
 * dialog and button index to a static PhoneActivity method.
 */
final class PhoneActivityDialogListener implements DialogInterface.OnClickListener {
    private final PhoneActivity activity;
    /**
     * Stores the caller's JSONObject reference, so changes made through it are seen by every other
     * holder.
     */
    private final JSONObject json;
    private final EditText id;
    private final EditText title;
    private final EditText text;
    private final EditText kind;
    private final EditText orderId;
    private final EditText date;
    private final EditText time;
    private final EditText fullscreen;
    private final Switch silentSwitch;

    PhoneActivityDialogListener(PhoneActivity activity, JSONObject json, EditText id, EditText title, EditText text, EditText kind, EditText orderId, EditText date, EditText time, EditText fullscreen, Switch silentSwitch) {
        this.activity = activity;
        this.json = json;
        this.id = id;
        this.title = title;
        this.text = text;
        this.kind = kind;
        this.orderId = orderId;
        this.date = date;
        this.time = time;
        this.fullscreen = fullscreen;
        this.silentSwitch = silentSwitch;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PhoneActivity.onReminderDialogClick(activity, json, id, title, text, kind, orderId, date, time, fullscreen, silentSwitch, dialog, which);
    }
}
