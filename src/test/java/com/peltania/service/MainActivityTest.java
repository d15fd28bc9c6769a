/*
 * Launches MainActivity through Robolectric's setup, which takes it to the resumed state. It then
 * checks that the activity shows a FrameLayout, uses the no-action-bar launch theme and has asked
 * to start PhoneService.
 */
package com.peltania.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.FrameLayout;

import com.peltania.phone.PhoneService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsMainLayoutAndStartsPhoneService() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shadowOf(a).getContentView() instanceof FrameLayout);
        assertEquals(Integer.valueOf(R.style.AppTheme_NoActionBarLaunch), shadowOf(a).callGetThemeResId());
        // The first service start the shadow application recorded; with none it is null and the
        // next line fails.
        Intent started = shadowOf(a.getApplication()).getNextStartedService();
        assertEquals(PhoneService.class.getName(), started.getComponent().getClassName());
    }
}
