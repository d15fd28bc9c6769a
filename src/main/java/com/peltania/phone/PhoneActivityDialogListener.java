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
    private final EditText editText1;
    private final EditText editText2;
    private final EditText editText3;
    private final EditText editText4;
    private final EditText editText5;
    private final EditText editText6;
    private final EditText editText7;
    private final EditText editText8;
    private final Switch silentSwitch;

    PhoneActivityDialogListener(PhoneActivity activity, JSONObject json, EditText editText1, EditText editText2, EditText editText3, EditText editText4, EditText editText5, EditText editText6, EditText editText7, EditText editText8, Switch silentSwitch) {
        this.activity = activity;
        this.json = json;
        this.editText1 = editText1;
        this.editText2 = editText2;
        this.editText3 = editText3;
        this.editText4 = editText4;
        this.editText5 = editText5;
        this.editText6 = editText6;
        this.editText7 = editText7;
        this.editText8 = editText8;
        this.silentSwitch = silentSwitch;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PhoneActivity.onReminderDialogClick(activity, json, editText1, editText2, editText3, editText4, editText5, editText6, editText7, editText8, silentSwitch, dialog, which);
    }
}
