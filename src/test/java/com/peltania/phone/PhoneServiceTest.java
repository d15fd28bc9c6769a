/*
 * Robolectric tests of PhoneService through its public methods and Android shadows. They cover
 * registration from the "py" preferences, dialing, the incoming-call notification, ringing, the
 * overlay bar and call-screen launch, notification actions, audio routes including Bluetooth,
 * Bluetooth listings, recording, DTMF and mute. Each test stores credentials and builds a fresh
 * service with create, and tearDown destroys it. For asynchronous Bluetooth work, await repeats
 * pump until a condition holds or its round limit runs out.
 */
package com.peltania.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.AudioDevice;
import org.linphone.core.Call;
import org.linphone.core.RegistrationState;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<PhoneService> controller;

    /**
     * Credentials must be stored before create, because tests read the registration result right
     * after it.
     */
    private PhoneService create(String pass) {
        app.getSharedPreferences("py", Context.MODE_PRIVATE).edit()
                .putString("sipUser", "1001").putString("sipPass", pass).commit();
        controller = Robolectric.buildService(PhoneService.class).create();
        return controller.get();
    }

    @After
    public void tearDown() {
        // Guarded because controller is set only once create has run.
        if (controller != null) controller.destroy();
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private AudioManager audio() {
        return (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Overlay views are the ones added to the shadow window manager; an empty list means no bar is
     * shown.
     */
    private List<View> overlays() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** Bluetooth routing polls on a worker thread and runs each pass on the main looper. */
    private static void pump() throws InterruptedException {
        // The 50 ms sleep gives the worker thread time to post before the looper is idled.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of about 50 ms, roughly five seconds; the final assert then reports a
        // timeout as a failure.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) pump();
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void registersWithPrefsCredentialsAndShowsItInTheServiceNotification() {
        PhoneService s = create("secret");
        // Registration is already settled by the end of create, so both the state and the text of
        // notification 1001 are final here.
        assertEquals(RegistrationState.Ok, s.getLastReg());
        assertEquals("平友在线", text(notification(1001)));
        List<RegistrationState> seen = new ArrayList<>();
        s.setListener(new PhoneService.Listener() {
            @Override public void onCallState(Call call, Call.State state, String msg) {}
            @Override public void onRegistration(RegistrationState st, String msg) { seen.add(st); }
        });
        // A refresh is expected to reach the listener as Progress and then Ok, in that order.
        s.refreshRegistration();
        assertEquals(Arrays.asList(RegistrationState.Progress, RegistrationState.Ok), seen);
    }

    @Test
    public void emptyPasswordFailsRegistration() {
        // An empty password is expected to fail as Unauthorized, shown in the same notification.
        PhoneService s = create("");
        assertEquals(RegistrationState.Failed, s.getLastReg());
        assertEquals("注册失败 · Unauthorized", text(notification(1001)));
    }

    @Test
    public void dialCallsPeerAtServiceDomainAndIgnoresBlankInput() {
        PhoneService s = create("secret");
        // Blank input starts no call. " 8001 " is trimmed and sent at the service's domain, so
        // only the user part is checked.
        s.dial("  ");
        assertFalse(s.hasActiveCall());
        s.dial(" 8001 ");
        assertEquals("8001", s.getCore().getCurrentCall().getRemoteAddress().getUsername());
        s.hangup();
        // A full SIP URI is used as given, and activePeer reports its user part.
        s.dial("sip:8002@example.org");
        assertEquals("8002", s.activePeer());
    }

    @Test
    public void incomingCallNotifiesRingsShowsOverlayAndOpensCallScreen() {
        // Overlay permission is granted so the service may add its bar.
        ShadowSettings.setCanDrawOverlays(true);
        PhoneService s = create("secret");
        // An incoming call from 9001 is injected through the core.
        s.getCore().receiveCall("sip:9001@example.org");

        assertTrue(s.isRingingNow());
        assertEquals("9001", s.ringingPeer());
        // Id 1002 is the incoming-call notification, separate from 1001; it carries a full-screen
        // intent and answer and decline actions, in that order.
        Notification n = notification(1002);
        assertEquals("9001", text(n));
        assertNotNull(n.fullScreenIntent);
        assertEquals("接听", n.actions[0].title.toString());
        assertEquals("拒接", n.actions[1].title.toString());
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(PhoneActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("incoming", false));
        assertEquals(1, overlays().size());
        ViewGroup bar = (ViewGroup) overlays().get(0);
        assertEquals("来电  9001", ((TextView) bar.getChildAt(0)).getText().toString());

        // Bar children are 0 text, 1 ball, 2 answer and 3 hang up, the same positions the overlay
        // test relies on.
        bar.getChildAt(2).performClick();
        assertFalse(s.isRingingNow());
        assertEquals("9001", s.activePeer());
        ((ViewGroup) overlays().get(0)).getChildAt(3).performClick();
        assertFalse(s.hasActiveCall());
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void ringingFollowsRingUriAndRingVibrate() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records every MediaPlayer the service creates, so the count shows whether a tone was
        // played.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        android.net.Uri tone = android.net.Uri.parse("file:///tone.ogg");
        // Registers the tone's media info so the shadow player can prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        app.getSharedPreferences("py", Context.MODE_PRIVATE).edit().putString("ringUri", tone.toString()).commit();
        PhoneService s = create("secret");
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);

        s.getCore().receiveCall("sip:9001@example.org");
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertTrue(shadowOf(vibrator).isVibrating());
        s.declineIncoming();
        assertFalse(shadowOf(vibrator).isVibrating());

        app.getSharedPreferences("py", Context.MODE_PRIVATE).edit().putString("ringUri", "silent").commit();
        s.getCore().receiveCall("sip:9002@example.org");
        // With ringUri "silent" no new player is made, yet the vibrator still runs.
        assertEquals(1, players.size());
        assertTrue(shadowOf(vibrator).isVibrating());
        s.declineIncoming();

        // With ringVibrate false, a new incoming call starts no vibration.
        app.getSharedPreferences("py", Context.MODE_PRIVATE).edit().putBoolean("ringVibrate", false).commit();
        s.getCore().receiveCall("sip:9003@example.org");
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void notificationActionsAnswerDeclineAndHangUp() {
        PhoneService s = create("secret");
        s.getCore().receiveCall("sip:9001@example.org");
        // Delivers the answer action's saved intent to onStartCommand, as tapping that action
        // would.
        Intent answer = shadowOf(notification(1002).actions[0].actionIntent).getSavedIntent();
        s.onStartCommand(answer, 0, 1);
        assertFalse(s.isRingingNow());
        assertEquals("9001", s.activePeer());
        assertNull(notification(1002));
        // Answering from the notification is expected to turn on the speakerphone and set the
        // core's output to the speaker.
        assertTrue(audio().isSpeakerphoneOn());
        assertEquals(AudioDevice.Type.Speaker, s.getCore().getOutputAudioDevice().getType());

        // ACTION_HANGUP is sent as a plain intent, without a notification action.
        s.onStartCommand(new Intent(PhoneService.ACTION_HANGUP), 0, 2);
        assertFalse(s.hasActiveCall());

        s.getCore().receiveCall("sip:9002@example.org");
        Intent decline = shadowOf(notification(1002).actions[1].actionIntent).getSavedIntent();
        s.onStartCommand(decline, 0, 3);
        assertFalse(s.isRingingNow());
        assertFalse(s.hasActiveCall());
        assertNull(notification(1002));
    }

    @Test
    public void audioRoutesPickEarpieceSpeakerOrDevice() throws Exception {
        PhoneService s = create("secret");
        // Route 0 picks the earpiece and 1 the speaker, and the returned text reports the chosen
        // device. An unknown route such as 7 or an unknown id gives "未找到设备".
        assertEquals("Earpiece / Earpiece", s.setAudioRoute(0));
        assertFalse(audio().isSpeakerphoneOn());
        assertEquals("Speaker / Speaker", s.setAudioRoute(1));
        assertTrue(audio().isSpeakerphoneOn());
        assertEquals("未找到设备", s.setAudioRoute(7));
        assertEquals("Earpiece / Earpiece", s.setOutputDeviceById("earpiece"));
        assertEquals("未找到设备", s.setOutputDeviceById("nope"));

        // With an SCO output present, route 2 moves both output and input to Bluetooth and turns
        // SCO on, only after the asynchronous poll, hence await.
        shadowOf(audio()).setOutputDevices(Arrays.asList(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build()));
        s.setAudioRoute(2);
        await(() -> s.getCore().getOutputAudioDevice().getType() == AudioDevice.Type.Bluetooth);
        assertEquals(AudioDevice.Type.Bluetooth, s.getCore().getInputAudioDevice().getType());
        assertTrue(audio().isBluetoothScoOn());
    }

    @Test
    public void scoConnectRoutesToBluetoothOnlyAfterBluetoothWasAsked() throws Exception {
        PhoneService s = create("secret");
        // Speaker is chosen first, so turning SCO on alone must leave the output on the speaker.
        s.setAudioRoute(1);
        s.nudgeBluetoothSco();
        assertTrue(audio().isBluetoothScoOn());
        s.setAudioRoute(2);
        for (int i = 0; i < 60; i++) pump(); // setAudioRoute(2) polls about 2 s and finds no Bluetooth device
        assertEquals(AudioDevice.Type.Speaker, s.getCore().getOutputAudioDevice().getType());

        // Once an A2DP device exists and SCO reports connected, the earlier request for Bluetooth
        // takes effect.
        shadowOf(audio()).setOutputDevices(Arrays.asList(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build()));
        app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> s.getCore().getOutputAudioDevice().getType() == AudioDevice.Type.BluetoothA2DP);
        // bluetoothDevices now lists that single device, the same list PhoneActivity adds to its
        // output menu.
        assertEquals(1, s.bluetoothDevices().length);
    }

    @Test
    public void bluetoothListingsReadBondedAndConnectedDevices() {
        // BLUETOOTH_CONNECT is granted so the service may read bonded devices.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter ad = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(ad).setEnabled(true);
        BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(headset).setName("Headset");
        // Only the headset gets an audio/video class, and the watch gets none.
        shadowOf(headset).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.Major.AUDIO_VIDEO)));
        BluetoothDevice watch = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        shadowOf(watch).setName("Watch");
        shadowOf(ad).setBondedDevices(new HashSet<>(Arrays.asList(headset, watch)));
        PhoneService s = create("secret");

        // Entries have the form name|address, and only the headset shows before any profile
        // connects.
        assertEquals(Arrays.asList("Headset|00:11:22:33:44:55"), s.androidBluetoothNames());
        assertFalse(s.bluetoothConnected());
        List<List<String>> listed = new ArrayList<>();
        s.listBluetoothAudioAsync(list -> { for (String[] e : list) listed.add(Arrays.asList(e)); });
        // 2.2 s of looper time lets the asynchronous listing deliver; each entry is name, address
        // and "0".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200));
        assertEquals(Arrays.asList(Arrays.asList("Headset", "00:11:22:33:44:55", "0")), listed);

        // After the headset profile connects, both bonded devices are listed and the diagnostic
        // counts two paired devices.
        shadowOf(ad).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        assertTrue(s.bluetoothConnected());
        assertEquals(2, s.androidBluetoothNames().size());
        assertTrue(s.bluetoothDiag().contains("已配对: 2 个"));
    }

    @Test
    public void recordingDtmfAndMuteReachTheCall() throws Exception {
        PhoneService s = create("secret");
        File rec = new File(app.getFilesDir(), "rec.wav");
        // The file is set before dialing and recording, and its first four bytes are expected to
        // be the WAV "RIFF" header.
        s.setRecordFile(rec.getPath());
        s.dial("8001");
        s.startRecording();
        s.stopRecording();
        assertEquals("RIFF", new String(Files.readAllBytes(rec.toPath()), 0, 4));

        s.sendDtmf('5');
        s.sendDtmf('#');
        // DTMF digits build up on the current call in the order sent.
        assertEquals("5#", s.getCore().getCurrentCall().getSentDtmf());
        s.setMicEnabled(false);
        assertFalse(s.getCore().isMicEnabled());
    }

    @Test
    public void overlayCollapsesExpandsOpensCallScreenAndHidesBehindIt() {
        ShadowSettings.setCanDrawOverlays(true);
        PhoneService s = create("secret");
        s.dial("8001");
        // Accepting the dialed call brings up the overlay; answer stays hidden because nothing is
        // ringing.
        s.getCore().getCurrentCall().accept();
        ViewGroup bar = (ViewGroup) overlays().get(0);
        View text = bar.getChildAt(0), ball = bar.getChildAt(1), answer = bar.getChildAt(2);
        assertEquals(View.GONE, answer.getVisibility());

        // After three seconds the bar collapses to the ball, whose second text line shows the call
        // time 00:03.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, text.getVisibility());
        assertEquals(View.VISIBLE, ball.getVisibility());
        assertEquals("\uD83D\uDCDE\n00:03", ((TextView) ball).getText().toString());

        long t = SystemClock.uptimeMillis();
        // A touch down expands the text again, and the up at the same point counts as a tap that
        // opens PhoneActivity.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.VISIBLE, text.getVisibility());
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(PhoneActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The overlay is removed while the call screen is visible and comes back when it is
        // hidden; hanging up removes it.
        s.setCallUiVisible(true);
        assertTrue(overlays().isEmpty());
        s.setCallUiVisible(false);
        assertEquals(1, overlays().size());
        s.hangup();
        assertTrue(overlays().isEmpty());
    }
}
