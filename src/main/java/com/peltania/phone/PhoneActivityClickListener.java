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
    private final List list;
    private final int index;
    private final List otherList;

    PhoneActivityClickListener(PhoneActivity activity, PopupWindow[] windows, List list, int index, List otherList) {
        this.activity = activity;
        this.windows = windows;
        this.list = list;
        this.index = index;
        this.otherList = otherList;
    }

    @Override
    public final void onClick(View view) {
        PhoneActivity.onOutputRowClick(activity, windows, list, index, otherList, view);
    }
}
