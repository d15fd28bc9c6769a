package com.peltania.phone;

import android.view.View;
import android.widget.PopupWindow;

import java.util.List;

/**
 * Keeps the values given at construction and, on each click, passes them with the clicked view to
 * a static PhoneActivity method.
 */
final class PhoneActivityClickListener implements View.OnClickListener {
    private final PhoneActivity activity;
    private final PopupWindow[] windows;
    private final List labels;
    private final int index;
    private final List targets;

    PhoneActivityClickListener(PhoneActivity activity, PopupWindow[] windows, List labels, int index, List targets) {
        this.activity = activity;
        this.windows = windows;
        this.labels = labels;
        this.index = index;
        this.targets = targets;
    }

    @Override
    public final void onClick(View view) {
        PhoneActivity.onOutputRowClick(activity, windows, labels, index, targets, view);
    }
}
