/*
 * Runs a Linphone SIP core inside a foreground service and handles incoming calls around it: a
 * silent high-importance notification with a full-screen intent, a looping MediaPlayer ringtone
 * with vibration, and a draggable floating overlay that shrinks to a half-hidden ball at the
 * screen edge. The core's call listener is the hub. IncomingReceived stores ringingCall and starts
 * the notification, ringing, overlay and activity launch, while Connected, End, Released and Error
 * tear them down again. Other components reach the running service through the static instance
 * field and call its public methods to dial, answer, route audio, list Bluetooth devices, record
 * and send DTMF. Bluetooth routing has two stages: an AudioManager SCO request first, then a
 * polling thread or the SCO broadcast receiver pins Linphone's input and output device once the
 * SDK lists a Bluetooth device. Almost every method catches Throwable, so failures only log or
 * return placeholder values.
 */
package com.peltania.phone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import org.linphone.core.Account;
import org.linphone.core.AccountParams;
import org.linphone.core.Address;
import org.linphone.core.AudioDevice;
import org.linphone.core.AuthInfo;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Factory;
import org.linphone.core.RegistrationState;

/**
 * 前台服务：承载 Linphone SIP 核心。
 * - 常驻通知
 * - 来电系统通知 + 全屏意图（锁屏唤起接听界面）+ 接听/拒接
 * - 铃声循环 + 震动
 */
public class PhoneService extends Service {
    private static final String TAG = "PeltaniaPhone";

    /**
     * Because createChannels also deletes the id held in CH_INCOMING, every service creation
     * rebuilds the incoming channel with the settings in code. Any per-channel changes the user
     * made to it are therefore reset.
     */
    private static final String CH_SERVICE = "phone_service_q";
    private static final String CH_INCOMING = "phone_incoming_v2";
    /**
     * NOTI_SERVICE is the id handed to startForeground. NOTI_INCOMING is reused by show and clear,
     * so a second incoming call replaces the earlier notification instead of stacking a new one.
     */
    private static final int NOTI_SERVICE = 1001;
    private static final int NOTI_INCOMING = 1002;

    /**
     * onStartCommand dispatches ANSWER, DECLINE and HANGUP. Any other action, or a null intent
     * after a sticky restart, only keeps the service alive.
     */
    public static final String ACTION_ANSWER = "com.peltania.phone.ANSWER";
    public static final String ACTION_DECLINE = "com.peltania.phone.DECLINE";
    public static final String ACTION_HANGUP = "com.peltania.phone.HANGUP";
    public static final String ACTION_START = "com.peltania.phone.START";

    // ===== SIP 账号（运行期可被偏好覆盖）=====
    public static final String SIP_DOMAIN = "203.0.113.10";
    // 默认兜底值（仅偏好缺失时用）；真正连接用 getSharedPreferences("py") 的 sipUser/sipPass
    public static String SIP_USER = "YOUR_SIP_USER";
    /**
     * onCreate overwrites these from preferences before initCore reads them. Changed credentials
     * therefore take effect only when the service is created again.
     */
    public static String SIP_PASS = "YOUR_SIP_PASSWORD";

    /**
     * Set in onCreate and cleared in onDestroy, so callers must null-check it. It is the only way
     * other components reach this unbound service.
     */
    public static PhoneService instance;

    /**
     * Set only by the catch in onCreate, which covers preference loading, channel setup, receiver
     * registration and startForeground. The UI can read them to report why the service failed to
     * go foreground.
     */
    public static boolean fgFailed = false;
    public static String fgError = "";

    private Core core;
    /**
     * Cached from the registration callback, so a screen that attaches later can show the current
     * state without waiting for the next change.
     */
    private RegistrationState lastReg = RegistrationState.None;
    private String lastRegMsg = "";
    /**
     * Non-null from IncomingReceived until that call reaches Connected, End, Released or Error.
     * isRingingNow, ringingPeer, the overlay and the end button all branch on it.
     */
    private Call ringingCall;
    /**
     * At most one of ringer and fallbackRingtone is active. The fallback is used only when
     * building the MediaPlayer throws, and stopRinging releases both.
     */
    private MediaPlayer ringer;
    private Ringtone fallbackRingtone;
    private Vibrator vibrator;
    /**
     * A single slot rather than a list: setListener replaces the previous listener, and passing
     * null stops UI callbacks.
     */
    private Listener listener;

    /**
     * Receives call and registration changes after the service has already updated its own state.
     * Messages are never null; a null from the core becomes "".
     */
    public interface Listener {
        void onCallState(Call call, Call.State state, String msg);
        void onRegistration(RegistrationState s, String msg);
    }

    public void setListener(Listener l) { listener = l; }
    public Core getCore() { return core; }
    public RegistrationState getLastReg() { return lastReg; }
    public String getLastRegMsg() { return lastRegMsg; }
    public Call getRingingCall() { return ringingCall; }
    public boolean isRingingNow() { return ringingCall != null; }

    /**
     * The service is started, never bound, so clients use the static instance instead of a binder.
     */
    @Override public IBinder onBind(Intent i) { return null; }

    /**
     * Preferences are read before initCore because initCore builds the auth info and identity from
     * SIP_USER and SIP_PASS. Channels must exist before the foreground notification posts to
     * CH_SERVICE.
     */
    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        try {
            android.content.SharedPreferences sp = getSharedPreferences("py", MODE_PRIVATE);
            SIP_USER = sp.getString("sipUser", SIP_USER);
            SIP_PASS = sp.getString("sipPass", SIP_PASS);
            createChannels();
            registerScoReceiver();
            Notification n = buildServiceNotification("正在连接…");
            // On Android O and later, start() uses startForegroundService, which expects this
            // startForeground call to follow soon after creation.
            startForeground(NOTI_SERVICE, n);
        } catch (Throwable t) {
            fgFailed = true; fgError = String.valueOf(t);
            Log.e(TAG, "startForeground failed", t);
        }
        // Kept outside the try, so the SIP core still starts even if going foreground failed.
        initCore();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String a = intent == null ? null : intent.getAction();
        if (ACTION_ANSWER.equals(a)) {
            acceptIncoming();
        } else if (ACTION_DECLINE.equals(a)) {
            declineIncoming();
        } else if (ACTION_HANGUP.equals(a)) {
            hangup();
        }
        // START_STICKY lets the system recreate the service after it is killed. It may then
        // deliver a null intent, which the null check above turns into no action.
        return START_STICKY;
    }

    /**
     * Each teardown step has its own try, so a failing receiver unregister cannot skip stopping
     * the core. instance is cleared last.
     */
    @Override public void onDestroy() {
        try { if (scoReceiver != null) unregisterReceiver(scoReceiver); } catch (Throwable ignored) {}
        try { removeOverlay(); } catch (Throwable ignored) {}
        try { if (core != null) core.stop(); } catch (Throwable ignored) {}
        instance = null;
        super.onDestroy();
    }

    /**
     * Below API 26 channels do not exist and the builders fall back to the channel-less
     * constructor, so nothing is done here.
     */
    private void createChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        // 先删掉旧频道，再重建
        try { nm.deleteNotificationChannel("phone_incoming"); } catch (Throwable ignored) {}
        try { nm.deleteNotificationChannel(CH_INCOMING); } catch (Throwable ignored) {}
        try { nm.deleteNotificationChannel("phone_service"); } catch (Throwable ignored) {}

        // The persistent service channel is made as quiet as possible: minimum importance, no
        // badge, no sound, no vibration, and hidden on the lock screen.
        NotificationChannel service = new NotificationChannel(CH_SERVICE, "平友服务", NotificationManager.IMPORTANCE_MIN);
        service.setShowBadge(false);
        service.setSound(null, null);
        service.enableVibration(false);
        service.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

        // 来电频道静默化：真正的铃声由 MediaPlayer 播，震动由 Vibrator 管，通知只负责全屏意图（唤起接听界面）
        NotificationChannel incoming = new NotificationChannel(CH_INCOMING, "来电", NotificationManager.IMPORTANCE_HIGH);
        // The incoming channel is high importance and public on the lock screen so the full-screen
        // intent can fire. Its own sound and vibration are off because startRinging supplies both.
        incoming.setBypassDnd(true);
        incoming.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        incoming.setSound(null, null);
        incoming.enableVibration(false);

        nm.createNotificationChannel(service);
        nm.createNotificationChannel(incoming);
    }

    /**
     * Tapping brings PhoneActivity forward with SINGLE_TOP, so an instance already on top is
     * reused. Request code 0 keeps this PendingIntent apart from the incoming one, which targets
     * the same activity.
     */
    private Notification buildServiceNotification(String text) {
        Intent open = new Intent(this, PhoneActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CH_SERVICE)
                : new Notification.Builder(this);
        return b.setContentTitle("平友服务")
                .setContentText(text)
                .setSmallIcon(android.R.drawable.stat_sys_phone_call)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setPriority(Notification.PRIORITY_MIN)
                .setContentIntent(pi)
                .build();
    }

    /**
     * Extras do not make PendingIntents distinct, so the full-screen intent uses request code 10
     * rather than 0; otherwise FLAG_UPDATE_CURRENT would write the "incoming" extra into the
     * service notification's intent. Codes 11 and 12 route the answer and decline buttons back
     * into onStartCommand.
     */
    private void showIncomingNotification(String peer) {
        Intent open = new Intent(this, PhoneActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        open.putExtra("incoming", true);
        PendingIntent full = PendingIntent.getActivity(this, 10, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent answer = new Intent(this, PhoneService.class).setAction(ACTION_ANSWER);
        PendingIntent ansPi = PendingIntent.getService(this, 11, answer,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent decline = new Intent(this, PhoneService.class).setAction(ACTION_DECLINE);
        PendingIntent decPi = PendingIntent.getService(this, 12, decline,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CH_INCOMING)
                : new Notification.Builder(this);
        // The call category, together with ongoing, no auto-cancel and the full-screen intent,
        // keeps the notification up until clearIncomingNotification cancels it.
        b.setContentTitle("来电")
                .setContentText(peer)
                .setSmallIcon(android.R.drawable.stat_sys_phone_call)
                .setPriority(Notification.PRIORITY_MAX)
                .setCategory(Notification.CATEGORY_CALL)
                .setOngoing(true)
                .setAutoCancel(false)
                .setContentIntent(full)
                .setFullScreenIntent(full, true)
                .addAction(new Notification.Action.Builder(android.R.drawable.ic_menu_call, "接听", ansPi).build())
                .addAction(new Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel, "拒接", decPi).build());

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(NOTI_INCOMING, b.build());
    }

    /**
     * Safe to call repeatedly: cancelling an id that is not showing does nothing, and any
     * exception is swallowed.
     */
    private void clearIncomingNotification() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(NOTI_INCOMING);
        } catch (Throwable ignored) {}
    }

    // ===== SIP 核心 =====
    private void initCore() {
        // Creates the core with no config files and this service as context. It turns off the
        // SDK's own ringing, attaches the listener, then registers one account. Any failure leaves
        // core null or half-configured, and every public method checks core for null.
        try {
            Factory factory = Factory.instance();
            core = factory.createCore(null, null, this);
            // Each SDK tweak has its own try, so an SDK lacking one method does not abort startup.
            // Turning off the core's ringing leaves startRinging as the only ring source.
            try { core.disableCallRinging(true); } catch (Throwable ignored) {}
            try { core.setRingDuringIncomingEarlyMedia(false); } catch (Throwable ignored) {}
            core.start();

            // The listener is added after start() but before the account is added, so the first
            // registration events from addAccount still reach it.
            core.addListener(new CoreListenerStub() {
                @Override
                public void onAccountRegistrationStateChanged(Core c, Account account,
                                                              RegistrationState state, String message) {
                    // The state and message are stored before the listener is told, so a UI that
                    // queries getLastReg during the callback sees the new values.
                    lastReg = state;
                    lastRegMsg = message == null ? "" : message;
                    Log.d(TAG, "reg " + state + " " + lastRegMsg);
                    if (state == RegistrationState.Ok) updateServiceNotification("平友在线");
                    else if (state == RegistrationState.Failed) updateServiceNotification("注册失败 · " + lastRegMsg);
                    else updateServiceNotification("注册中…");
                    if (listener != null) listener.onRegistration(state, lastRegMsg);
                }

                @Override
                public void onCallStateChanged(Core c, Call call, Call.State state, String message) {
                    Log.d(TAG, "call " + state + " " + message);
                    // Order matters here: ringingCall must be set before updateOverlay, so the
                    // overlay opens in incoming mode with the answer button showing.
                    if (state == Call.State.IncomingReceived) {
                        ringingCall = call;
                        // Only the SIP username is shown. A call with no remote address shows the
                        // "unknown number" text instead.
                        String peer = call.getRemoteAddress() == null ? "未知号码" : call.getRemoteAddress().getUsername();
                        // Every incoming call marks the latest call as incoming. dial sets it back
                        // to false for outgoing calls.
                        lastWasIncoming = true;
                        // 始终发系统通知（全屏意图负责把 APP 唤起到接听界面）
                        showIncomingNotification(peer);
                        // 铃声由 MediaPlayer+震动 播放
                        startRinging();
                        updateOverlay();
                        // 兜底：直接 startActivity 拉起接听界面
                        try {
                            Intent open = new Intent(PhoneService.this, PhoneActivity.class);
                            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            open.putExtra("incoming", true);
                            // Any failure to start the activity from the service is swallowed. The
                            // notification's full-screen intent remains the other path to the
                            // answer screen.
                            startActivity(open);
                        } catch (Throwable ignored) {}
                    } else if (state == Call.State.Connected) {
                        // On connect, ringing and the incoming notification are cleared and
                        // ringingCall is dropped. updateOverlay then switches the overlay to the
                        // call timer.
                        stopRinging();
                        clearIncomingNotification();
                        ringingCall = null;
                        // 接通后强制走扬声器，并把通话音量拉满
                        enableSpeaker();
                        updateOverlay();
                    } else if (state == Call.State.End || state == Call.State.Released || state == Call.State.Error) {
                        stopRinging();
                        clearIncomingNotification();
                        ringingCall = null;
                        removeOverlay();
                    }
                    // Runs for every state, including ones not handled above, after the service's
                    // own bookkeeping.
                    if (listener != null) listener.onCallState(call, state, message == null ? "" : message);
                }
            });

            // Credentials come from the preference-backed statics and use the realm "asterisk".
            // The auth info is added before the account, so the first REGISTER challenge can be
            // answered.
            AuthInfo auth = factory.createAuthInfo(SIP_USER, null, SIP_PASS, null, "asterisk", SIP_DOMAIN);
            core.addAuthInfo(auth);
            AccountParams ap = core.createAccountParams();
            // The identity becomes sip:<user>@<domain>. The server address forces UDP transport.
            ap.setIdentityAddress(factory.createAddress("sip:" + SIP_USER + "@" + SIP_DOMAIN));
            ap.setServerAddress(factory.createAddress("sip:" + SIP_DOMAIN + ";transport=udp"));
            // With registration enabled, adding the account starts REGISTER, and
            // onAccountRegistrationStateChanged then reports its progress.
            ap.setRegisterEnabled(true);
            Account account = core.createAccount(ap);
            core.addAccount(account);
            core.setDefaultAccount(account);
            Log.d(TAG, "core started");
        } catch (Throwable e) {
            Log.e(TAG, "init failed", e);
            updateServiceNotification("初始化失败");
        }
    }

    /** 接通后强制扬声器输出 + 通话音量拉满 */
    private void enableSpeaker() {
        // 系统侧：把通话音量拉满并切扬声器
        try {
            // The system side goes first: communication mode, speakerphone on, and voice-call
            // volume raised to its maximum with flag 0, so no volume UI appears.
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (am != null) {
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                am.setSpeakerphoneOn(true);
                am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
            }
        } catch (Throwable ignored) {}
        // SDK 侧
        try {
            // The SDK side then picks the first device of Speaker type and stops. If the list has
            // none, the output stays wherever the system side left it.
            if (core == null) return;
            AudioDevice[] devs = core.getAudioDevices();
            for (AudioDevice d : devs) {
                if (d.getType() == AudioDevice.Type.Speaker) { core.setOutputAudioDevice(d); return; }
            }
        } catch (Throwable ignored) {}
    }

    /** 外呼 */
    public void dial(String rawPeer) {
        // Blank, null or whitespace input does nothing. Input containing "@" is used as a full
        // URI. Otherwise " 8001 " is trimmed to "8001" and becomes "sip:8001@" plus SIP_DOMAIN.
        try {
            if (core == null || rawPeer == null || rawPeer.trim().isEmpty()) return;
            // Cleared before inviting, so a history screen reading it during the call sees an
            // outgoing call.
            lastWasIncoming = false; // 主动拨出
            String peer = rawPeer.trim();
            String uri = peer.contains("@") ? peer : "sip:" + peer + "@" + SIP_DOMAIN;
            Address addr = Factory.instance().createAddress(uri);
            if (addr == null) return;
            core.inviteAddress(addr);
        } catch (Throwable e) { Log.e(TAG, "dial", e); }
    }

    /**
     * Length of the core's current call in seconds, or 0 when there is no core, no current call or
     * an error. The overlay timer is built from it.
     */
    public int activeDuration() {
        try {
            Call c = core == null ? null : core.getCurrentCall();
            return c == null ? 0 : c.getDuration();
        } catch (Throwable e) { return 0; }
    }

    /**
     * Returns "" rather than null in every no-data case, so callers can concatenate the result
     * directly.
     */
    public String ringingPeer() {
        try {
            if (ringingCall == null || ringingCall.getRemoteAddress() == null) return "";
            String u = ringingCall.getRemoteAddress().getUsername();
            return u == null ? "" : u;
        } catch (Throwable e) { return ""; }
    }

    /**
     * Ends every call, not only the current one. The overlay is removed at once instead of waiting
     * for the End callback.
     */
    public void hangup() {
        try {
            if (core != null) core.terminateAllCalls();
            removeOverlay();
        } catch (Throwable ignored) {}
    }

    // ===== 蓝牙耳机 / 推流到外放 =====

    /** 返回当前可用的蓝牙（蓝牙耳机/车载）音频设备，找不到返回空数组 */
    public AudioDevice[] bluetoothDevices() {
        // Keeps both HFP (Bluetooth) and A2DP types from the core's device list. The extended list
        // is consulted only when the first list gave no Bluetooth device at all.
        try {
            if (core == null) return new AudioDevice[0];
            java.util.ArrayList<AudioDevice> out = new java.util.ArrayList<>();
            for (AudioDevice d : core.getAudioDevices()) {
                AudioDevice.Type t = d.getType();
                if (t == AudioDevice.Type.Bluetooth || t == AudioDevice.Type.BluetoothA2DP) out.add(d);
            }
            // getAudioDevices 没列出时再查扩展设备
            if (out.isEmpty() && core.getExtendedAudioDevices() != null) {
                for (AudioDevice d : core.getExtendedAudioDevices()) {
                    AudioDevice.Type t = d.getType();
                    if (t == AudioDevice.Type.Bluetooth || t == AudioDevice.Type.BluetoothA2DP) out.add(d);
                }
            }
            return out.toArray(new AudioDevice[0]);
        } catch (Throwable e) { return new AudioDevice[0]; }
    }

    /**
     * 直接读系统已配对的蓝牙设备（参考 HEADSET / A2DP 连接状态）。
     * 返回 "名称|MAC" 列表，用于 SDK 看不到时的兜底。
     */
    public java.util.List<String> androidBluetoothNames() {
        // Builds "name|MAC" strings from bonded devices. The connected flag is adapter-wide, not
        // per device: when any headset or A2DP device is connected, every bonded device passes the
        // filter, whatever its class.
        java.util.List<String> out = new java.util.ArrayList<>();
        try {
            android.bluetooth.BluetoothManager bm = (android.bluetooth.BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            if (bm == null) return out;
            android.bluetooth.BluetoothAdapter ad = bm.getAdapter();
            if (ad == null || !ad.isEnabled()) return out;
            // -1 matches no profile state, so a profile query that throws counts as not connected.
            int hfp = -1, a2dp = -1;
            try { hfp = ad.getProfileConnectionState(android.bluetooth.BluetoothProfile.HEADSET); } catch (Throwable ignored) {}
            try { a2dp = ad.getProfileConnectionState(android.bluetooth.BluetoothProfile.A2DP); } catch (Throwable ignored) {}
            java.util.Set<android.bluetooth.BluetoothDevice> bonded = ad.getBondedDevices();
            if (bonded == null) return out;
            for (android.bluetooth.BluetoothDevice d : bonded) {
                try {
                    android.bluetooth.BluetoothClass bc = d.getBluetoothClass();
                    boolean isAudio = bc != null && bc.getMajorDeviceClass() == android.bluetooth.BluetoothClass.Device.Major.AUDIO_VIDEO;
                    boolean connected = hfp == android.bluetooth.BluetoothProfile.STATE_CONNECTED
                            || a2dp == android.bluetooth.BluetoothProfile.STATE_CONNECTED;
                    // 设备是音频类，或 HFP/A2DP 已连接时就列出
                    if (!isAudio && !connected) continue;
                    String name = null; try { name = d.getName(); } catch (Throwable ignored) {}
                    if (name == null || name.trim().isEmpty()) name = "蓝牙设备";
                    out.add(name + "|" + d.getAddress());
                } catch (Throwable ignored) {}
            }
        } catch (Throwable e) { Log.e(TAG, "androidBluetoothNames", e); }
        return out;
    }

    /** 用 Android AudioManager 的蓝牙输出设备、已配对的音频设备和 HEADSET/A2DP 已连接设备
     *  列出蓝牙音频；结果在主线程回调，每项为 [名称, 地址, 标记] */

    public interface BtListCb { void onList(java.util.List<String[]> list); }

    /**
     * Merges three sources into one insertion-ordered map of [name, id, flag]: AudioManager
     * outputs, bonded audio devices, then devices connected on the HEADSET and A2DP profiles. Flag
     * "1" marks an active output or connected device, "0" a device that is only bonded. On the
     * early exit the callback runs at once on the caller's thread; otherwise it is posted to the
     * main looper.
     */
    public void listBluetoothAudioAsync(final BtListCb cb) {
        final java.util.LinkedHashMap<String, String[]> map = new java.util.LinkedHashMap<>();
        try {
            android.bluetooth.BluetoothManager bm = (android.bluetooth.BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            android.bluetooth.BluetoothAdapter ad = bm == null ? null : bm.getAdapter();
            if (ad == null || !ad.isEnabled()) { cb.onList(new java.util.ArrayList<String[]>()); return; }

            // 同步：系统音频输出里的蓝牙设备
            android.media.AudioManager am = (android.media.AudioManager) getSystemService(AUDIO_SERVICE);
            if (am != null) {
                // Output devices are keyed by type plus name, so two outputs of the same type with
                // different names both appear. Their id field holds "audio:" plus the type, not a
                // MAC.
                android.media.AudioDeviceInfo[] audioDevs = am.getDevices(android.media.AudioManager.GET_DEVICES_OUTPUTS);
                if (audioDevs != null) {
                    for (android.media.AudioDeviceInfo info : audioDevs) {
                        int t = info.getType();
                        boolean isBt = t == android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO || t == android.media.AudioDeviceInfo.TYPE_BLUETOOTH_A2DP;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (t == android.media.AudioDeviceInfo.TYPE_BLE_HEADSET || t == android.media.AudioDeviceInfo.TYPE_BLE_SPEAKER)) isBt = true;
                        if (!isBt) continue;
                        // String.valueOf turns a null product name into the text "null", which is
                        // why that literal is checked as well.
                        String nm = String.valueOf(info.getProductName());
                        if (nm == null || nm.trim().isEmpty() || "null".equals(nm)) nm = "蓝牙耳机";
                        String k = "audio:" + t + ":" + nm;
                        map.put(k, new String[]{nm, "audio:" + t, "1"});
                    }
                }
            }
            // 同步：系统已绑定设备(Major=AUDIO_VIDEO)，键用 MAC
            java.util.Set<android.bluetooth.BluetoothDevice> bonded = null;
            try { bonded = ad.getBondedDevices(); } catch (Throwable ignored) {}
            if (bonded != null) {
                for (android.bluetooth.BluetoothDevice d : bonded) {
                    try {
                        android.bluetooth.BluetoothClass bc = d.getBluetoothClass();
                        if (bc == null) continue;
                        if (bc.getMajorDeviceClass() != android.bluetooth.BluetoothClass.Device.Major.AUDIO_VIDEO) continue;
                        String nm = null; try { nm = d.getName(); } catch (Throwable ignored) {}
                        if (nm == null || nm.trim().isEmpty()) nm = "蓝牙设备";
                        // 已有同名系统项就不重复（避免重复）
                        boolean dup = false;
                        // The device is put and then removed when its name matches any entry
                        // already in the map, ignoring case. As a result it is left out entirely
                        // in that case, and otherwise added under its MAC with flag "0". The check
                        // also compares against bonded devices added earlier in this loop.
                        for (String[] v : map.values()) if (v[0].equalsIgnoreCase(nm)) dup = true;
                        String key = d.getAddress();
                        map.put(key, new String[]{nm, d.getAddress(), dup ? "1" : "0"});
                        if (dup) { map.remove(key); }
                    } catch (Throwable ignored) {}
                }
            }

            // 异步补：A2DP(音乐)/HEADSET(通话) 连接列表，补到 map 里
            final android.os.Handler mh = new android.os.Handler(getMainLooper());
            // Arrays let the anonymous classes change these captured values. pend counts the two
            // profile proxies still due. fire sends the list once, either when both proxies have
            // reported or when the 2200 ms timeout runs, and done stops a second delivery.
            final boolean[] done = {false};
            final int[] pend = {2};
            final Runnable fire = new Runnable() { public void run() {
                if (done[0]) return; done[0] = true;
                // The list is a snapshot taken when fire runs. Proxy results that arrive after the
                // timeout still change the map but are never delivered.
                final java.util.List<String[]> list = new java.util.ArrayList<>(map.values());
                mh.post(new Runnable() { public void run() { cb.onList(list); } });
            } };
            mh.postDelayed(fire, 2200);
            android.bluetooth.BluetoothProfile.ServiceListener lis = new android.bluetooth.BluetoothProfile.ServiceListener() {
                @Override public void onServiceConnected(int profile, android.bluetooth.BluetoothProfile p) {
                    try {
                        for (android.bluetooth.BluetoothDevice pd : p.getConnectedDevices()) {
                            String dn = null; try { dn = pd.getName(); } catch (Throwable ignored) {}
                            if (dn == null || dn.trim().isEmpty()) dn = "蓝牙设备";
                            // Connected devices are keyed by MAC, so they overwrite a bonded entry
                            // for the same device and upgrade its flag to "1".
                            map.put(pd.getAddress(), new String[]{dn, pd.getAddress(), "1"});
                        }
                    } catch (Throwable ignored) {}
                    // Each proxy is closed right after its connected devices are read, so nothing
                    // is held once the list is built.
                    try { ad.closeProfileProxy(profile, p); } catch (Throwable ignored) {}
                    if (--pend[0] <= 0) fire.run();
                }
                // A disconnect also counts down, so a profile service that drops does not hold the
                // callback until the timeout.
                @Override public void onServiceDisconnected(int profile) { if (--pend[0] <= 0) fire.run(); }
            };
            ad.getProfileProxy(this, lis, android.bluetooth.BluetoothProfile.HEADSET);
            ad.getProfileProxy(this, lis, android.bluetooth.BluetoothProfile.A2DP);
        } catch (Throwable e) { Log.e(TAG, "listBluetoothAudioAsync", e);
            cb.onList(new java.util.ArrayList<String[]>()); }
    }

    /** 当前是否有已连接的蓝牙音频设备 */
    public boolean bluetoothConnected() {
        // True when either HFP or A2DP is connected to any device. Bluetooth being off, no
        // adapter, or any exception all give false.
        try {
            android.bluetooth.BluetoothManager bm = (android.bluetooth.BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            if (bm == null) return false;
            android.bluetooth.BluetoothAdapter ad = bm.getAdapter();
            if (ad == null || !ad.isEnabled()) return false;
            int hfp = ad.getProfileConnectionState(android.bluetooth.BluetoothProfile.HEADSET);
            int a2dp = ad.getProfileConnectionState(android.bluetooth.BluetoothProfile.A2DP);
            return hfp == android.bluetooth.BluetoothProfile.STATE_CONNECTED
                    || a2dp == android.bluetooth.BluetoothProfile.STATE_CONNECTED;
        } catch (Throwable e) { return false; }
    }

    /** 按设备 id 把输出路由切到该设备（蓝牙设备时输入也切过去） */
    public String setOutputDeviceById(String id) {
        // Matches against Linphone's device ids, not the Android ids from listBluetoothAudioAsync.
        // Only the HFP Bluetooth type also moves the microphone, since A2DP is output-only. The
        // returned string is meant for display.
        try {
            if (core == null) return "core null";
            for (AudioDevice d : core.getAudioDevices()) {
                if (id != null && id.equals(d.getId())) {
                    core.setOutputAudioDevice(d);
                    if (d.getType() == AudioDevice.Type.Bluetooth) core.setInputAudioDevice(d);
                    return d.getType() + " / " + d.getDeviceName();
                }
            }
            return "未找到设备";
        } catch (Throwable e) { return "err: " + e; }
    }

    /** 强制刷新注册 */
    public void refreshRegistration() {
        // Makes the core re-send REGISTER. The result arrives through the registration callback,
        // not here.
        try {
            if (core != null) core.refreshRegisters();
        } catch (Throwable e) { Log.e(TAG, "refresh", e); }
    }


    /** 录通话：接通前设好文件路径，通话接通后 startRecording */
    public void setRecordFile(String path) {
        // The path is set on the core, so it should be set before the call starts. startRecording
        // and stopRecording act only on the core's current call and do nothing when there is none.
        try { if (core != null) core.setRecordFile(path); } catch (Throwable e) { Log.e(TAG, "setRecordFile", e); }
    }
    public void startRecording() {
        try { if (core == null) return; Call c = core.getCurrentCall(); if (c != null) c.startRecording(); } catch (Throwable e) { Log.e(TAG, "startRecording", e); }
    }
    public void stopRecording() {
        try { if (core == null) return; Call c = core.getCurrentCall(); if (c != null) c.stopRecording(); } catch (Throwable e) { Log.e(TAG, "stopRecording", e); }
    }

    /** 切换音频输出路由：route 0=听筒 1=扬声器 2=蓝牙 */
    public String setAudioRoute(int route) {
        // Route 2 turns the speaker off, requests SCO and sets wantBluetooth, then hands Linphone
        // routing to a background thread and returns before routing completes. Routes 0 and 1
        // clear wantBluetooth so a later SCO connect does not pull audio back to Bluetooth. Any
        // other value turns the speaker off and returns "未找到设备", because neither device variable
        // is set.
        try {
            android.media.AudioManager am = (android.media.AudioManager) getSystemService(AUDIO_SERVICE);
            if (am != null) {
                am.setMode(android.media.AudioManager.MODE_IN_COMMUNICATION);
                if (route == 2) { am.setSpeakerphoneOn(false); try { am.startBluetoothSco(); } catch (Throwable ignored) {} am.setBluetoothScoOn(true); }
                else { wantBluetooth = false; am.stopBluetoothSco(); am.setBluetoothScoOn(false); am.setSpeakerphoneOn(route == 1); }
            }
        } catch (Throwable ignored) {}
        // 走蓝牙：等 SCO 连上后再在 Linphone 侧固定输出设备
        if (route == 2) {
            wantBluetooth = true;
            if (core == null) return "core null";
            // Polls up to 10 times, sleeping 200 ms before each try, and reloads the SDK's devices
            // on every pass so a newly connected SCO link can appear. The SCO receiver may route
            // at the same time; both run the same pass, on the main thread, so the two never
            // touch the core at once.
            new Thread(() -> {
                try {
                    // 等 SCO 连上：最多等约 2s
                    for (int i = 0; i < 10; i++) {
                        try { Thread.sleep(200); } catch (Throwable ignore) {}
                        AudioDevice btOut = routeBluetoothPass();
                        if (btOut != null) {
                            Log.d(TAG, "BT route ok: " + btOut.getDeviceName() + " after " + i * 200 + "ms");
                            return;
                        }
                    }
                    Log.d(TAG, "BT route: SCO on but SDK has no BT device");
                } catch (Throwable e) { Log.e(TAG, "btRoute", e); }
            }).start();
            return "蓝牙（SCO 已开，正在接入…）";
        }
        try {
            if (core == null) return "core null";
            AudioDevice earpiece = null, speaker = null;
            for (AudioDevice d : core.getAudioDevices()) {
                AudioDevice.Type t = d.getType();
                if (route == 0 && t == AudioDevice.Type.Earpiece) earpiece = d;
                if (route == 1 && t == AudioDevice.Type.Speaker) speaker = d;
            }
            // Each route sets only its own variable, so target is the last earpiece for route 0 or
            // the last speaker for route 1.
            AudioDevice target = earpiece != null ? earpiece : speaker;
            if (target == null) return "未找到设备";
            core.setOutputAudioDevice(target);
            return target.getType() + " / " + target.getDeviceName();
        } catch (Throwable e) { Log.e(TAG, "setAudioRoute", e); return "err: " + e; }
    }

    // ===== 铃声 / 震动 =====
    public void startRinging() {
        // Calls stopRinging first, so a repeated start never leaves a second player or vibration
        // running. ringUri "" means the default ringtone, "silent" means no sound but vibration
        // can still run, and anything else is parsed as a URI.
        stopRinging();
        try {
            android.content.SharedPreferences sp = getSharedPreferences("py", MODE_PRIVATE);
            String uri = sp.getString("ringUri", "");
            boolean vibrateOn = sp.getBoolean("ringVibrate", true);
            boolean muted = "silent".equals(uri);

            if (!muted) {
                Uri toneUri = (uri == null || uri.isEmpty())
                        ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                        : Uri.parse(uri);
                ringer = new MediaPlayer();
                ringer.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
                ringer.setDataSource(this, toneUri);
                // prepare() runs synchronously. Vibration is set up only after the player has
                // started, so an exception here jumps straight to the fallback ringtone without
                // vibration.
                ringer.prepare();
                ringer.setLooping(true);
                ringer.start();
            }

            // 震动：不开启则跳过
            if (vibrateOn) {
                vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (vibrator != null && vibrator.hasVibrator()) {
                    // {0, 700, 500}: no delay, vibrate 700 ms, pause 500 ms. Repeat index 0 loops
                    // the whole pattern until cancel().
                    long[] pattern = new long[]{0, 700, 500};
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
                    } else {
                        @SuppressWarnings("deprecation")
                        Vibrator v = vibrator;
                        v.vibrate(pattern, 0);
                    }
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "startRinging", e);
            // 兜底：系统默认铃声
            try {
                Uri def = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                Ringtone rt = RingtoneManager.getRingtone(this, def);
                if (rt != null) {
                    // Looping needs API 28 or later; on older devices the fallback ringtone plays
                    // through once.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) rt.setLooping(true);
                    rt.play();
                    fallbackRingtone = rt;
                }
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Each resource is nulled even if stopping it throws, so a later startRinging never reuses a
     * released player. The core's own ringing is stopped too.
     */
    public void stopRinging() {
        try {
            if (ringer != null) {
                if (ringer.isPlaying()) ringer.stop();
                ringer.release();
            }
        } catch (Throwable ignored) {}
        ringer = null;
        try { if (vibrator != null) vibrator.cancel(); } catch (Throwable ignored) {}
        vibrator = null;
        try {
            if (fallbackRingtone != null) { fallbackRingtone.stop(); fallbackRingtone = null; }
        } catch (Throwable ignored) {}
        // 同时让 Linphone 也停掉（双保险）
        try { if (core != null) core.stopRinging(); } catch (Throwable ignored) {}
    }

    // ===== 通话悬浮球（可拖动）+ 缩成半球贴边（点它回前台） =====
    private android.view.WindowManager overlayWm;
    /**
     * Overlay widgets and window state exist only while overlayView is non-null. buildOverlay sets
     * them and removeOverlay clears most of them.
     */
    private android.view.View overlayView;
    private android.widget.TextView overlayText;
    private android.widget.TextView overlayAnswer; // 来电时的"接听"按钮（通话时隐藏）
    private android.widget.TextView overlayBall;   // 缩起的圆球（半球贴边）
    private android.widget.LinearLayout overlayBox; // 可拖动的长条容器
    /**
     * overlayLoop marks a pending one-second refresh. callUiVisible is set by the call screen.
     * overlayAtLeft records the edge the ball hugs. overlayTouching blocks auto-collapse during a
     * drag.
     */
    private boolean overlayLoop=false, callUiVisible=false, overlayCollapsed=false, overlayAtLeft=false, overlayTouching=false;
    private android.view.WindowManager.LayoutParams overlayLp;
    private android.graphics.drawable.Drawable overlayNormalBg;
    /**
     * All overlay timers and the refresh loop run on the main looper, so they run in order with
     * the touch and view callbacks.
     */
    private final android.os.Handler overlayH = new android.os.Handler(android.os.Looper.getMainLooper());

    /**
     * Converts dp to pixels by truncation. At density 2.75, ovDp(46) = (int)126.5 = 126.
     */
    private int ovDp(int v){ return (int)(v * getResources().getDisplayMetrics().density); }

    private boolean canOverlay(){
        try { return android.provider.Settings.canDrawOverlays(this); }
        catch(Throwable t){ return false; }
    }

    /**
     * Checked in order: with neither a ringing nor a current call the overlay is removed; while
     * the call screen is visible it is removed; without overlay permission it is silently skipped;
     * otherwise it is built if needed and refreshed.
     */
    public void updateOverlay(){
        try{
            if(ringingCall==null && (core==null||core.getCurrentCall()==null)){ removeOverlay(); return; }
            if(callUiVisible){ removeOverlay(); return; }
            if(!canOverlay()) { return; } // 无权限不弹
            if(overlayView==null) buildOverlay();
            if(overlayView==null) return;
            boolean ring = ringingCall!=null;
            String peer = ring? ringingPeer() : activePeer();
            if(ring){ overlayText.setText("来电  "+peer); overlayAnswer.setVisibility(android.view.View.VISIBLE); }
            else { int d=activeDuration(); overlayText.setText(String.format(java.util.Locale.US,"通话中 %02d:%02d",d/60,d%60));
                if(overlayBall!=null) overlayBall.setText(String.format(java.util.Locale.US,"\uD83D\uDCDE\n%02d:%02d",d/60,d%60));
                overlayAnswer.setVisibility(android.view.View.GONE); }
            // Only one self-reposting runnable runs at a time. The updateOverlay it calls sees
            // overlayLoop already true and does not start another. The loop ends itself once
            // overlayView is null.
            if(!overlayLoop){
                overlayLoop=true;
                overlayH.postDelayed(new Runnable(){ public void run(){
                    if(overlayView==null){ overlayLoop=false; return; }
                    try{ updateOverlay(); }catch(Throwable t){}
                    if(overlayView!=null) overlayH.postDelayed(this, 1000); else overlayLoop=false;
                }}, 1000);
            }
        }catch(Throwable t){ android.util.Log.e(TAG,"updateOverlay",t); }
    }

    /**
     * Builds a horizontal bar with text, a hidden ball, an answer button and an end button, then
     * adds it as an overlay window. collapseOverlay and expandOverlay toggle these children by
     * visibility, so the ball must stay the one child kept in the collapsed state.
     */
    private void buildOverlay(){
        try{
            overlayWm=(android.view.WindowManager)getSystemService(WINDOW_SERVICE);
            if(overlayWm==null) return;
            android.widget.LinearLayout box = new android.widget.LinearLayout(this);
            box.setOrientation(android.widget.LinearLayout.HORIZONTAL);
            box.setGravity(android.view.Gravity.CENTER_VERTICAL);
            android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
            bg.setCornerRadius(ovDp(26)); bg.setColor(0xF01E293B); bg.setStroke(ovDp(1), 0xFF475569);
            box.setBackground(bg); overlayNormalBg = bg;
            box.setPadding(ovDp(16), ovDp(8), ovDp(8), ovDp(8));
            overlayText=new android.widget.TextView(this);
            overlayText.setTextColor(android.graphics.Color.WHITE);
            overlayText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP,13);
            overlayText.setSingleLine(true);
            overlayText.setPadding(ovDp(6),ovDp(4),ovDp(10),ovDp(4));
            box.addView(overlayText);
            // 缩起的圆球（半球贴边），默认隐藏
            overlayBall = new android.widget.TextView(this);
            overlayBall.setText("\uD83D\uDCDE\n00:00");
            overlayBall.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP,13);
            overlayBall.setTextColor(android.graphics.Color.WHITE);
            overlayBall.setGravity(android.view.Gravity.CENTER);
            overlayBall.setLineSpacing(0, 0.9f);
            overlayBall.setPadding(0,0,0,0);
            overlayBall.setVisibility(android.view.View.GONE);
            android.widget.LinearLayout.LayoutParams bp=new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.MATCH_PARENT);
            box.addView(overlayBall, bp);
            overlayAnswer=new android.widget.TextView(this);
            overlayAnswer.setText("\u2714"); overlayAnswer.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP,20);
            overlayAnswer.setTextColor(android.graphics.Color.WHITE); overlayAnswer.setGravity(android.view.Gravity.CENTER);
            android.graphics.drawable.GradientDrawable ab=new android.graphics.drawable.GradientDrawable();
            ab.setShape(android.graphics.drawable.GradientDrawable.OVAL); ab.setColor(0xFF16A34A);
            overlayAnswer.setBackground(ab);
            overlayAnswer.setOnClickListener(new android.view.View.OnClickListener(){ public void onClick(android.view.View v){ try{ acceptIncoming(); }catch(Throwable t){} }});
            android.widget.LinearLayout.LayoutParams ap=new android.widget.LinearLayout.LayoutParams(ovDp(46),ovDp(46));
            ap.setMargins(0,0,ovDp(6),0); box.addView(overlayAnswer, ap);
            android.widget.TextView end=new android.widget.TextView(this);
            end.setText("\u2715"); end.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP,20);
            end.setTextColor(android.graphics.Color.WHITE); end.setGravity(android.view.Gravity.CENTER);
            android.graphics.drawable.GradientDrawable eb=new android.graphics.drawable.GradientDrawable();
            eb.setShape(android.graphics.drawable.GradientDrawable.OVAL); eb.setColor(0xFFDC2626);
            end.setBackground(eb);
            // One end button serves both phases: while ringing it declines, otherwise it hangs up
            // every call.
            end.setOnClickListener(new android.view.View.OnClickListener(){ public void onClick(android.view.View v){ try{ if(ringingCall!=null) declineIncoming(); else hangup(); }catch(Throwable t){} }});
            android.widget.LinearLayout.LayoutParams ep=new android.widget.LinearLayout.LayoutParams(ovDp(46),ovDp(46));
            box.addView(end, ep);
            box.setGravity(android.view.Gravity.CENTER_VERTICAL);
            // API 26 and later require TYPE_APPLICATION_OVERLAY for app overlays; older releases
            // use TYPE_PHONE.
            int type=android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.O?android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY:android.view.WindowManager.LayoutParams.TYPE_PHONE;
            // NOT_FOCUSABLE lets key and input events go to the app underneath. Positions are
            // measured from the top-left corner because of the gravity set next.
            overlayLp=new android.view.WindowManager.LayoutParams(android.view.WindowManager.LayoutParams.WRAP_CONTENT,android.view.WindowManager.LayoutParams.WRAP_CONTENT,type, android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | android.view.WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,android.graphics.PixelFormat.TRANSLUCENT);
            overlayLp.gravity=android.view.Gravity.TOP|android.view.Gravity.START;
            // Starts 230 dp in from the right and 120 dp down. On a 1080 px wide screen at density
            // 3 that is x = 1080 - 690 = 390.
            overlayLp.x= getResources().getDisplayMetrics().widthPixels - ovDp(230); overlayLp.y = ovDp(120);
            // A touch down cancels auto-collapse and expands a collapsed ball. Moves over 8 px
            // count as a drag. x is kept within 2 dp of both edges, while y is only kept from
            // going above 0. Releasing after a drag snaps to an edge; a tap opens PhoneActivity
            // and re-arms auto-collapse.
            box.setOnTouchListener(new android.view.View.OnTouchListener(){ float dx,dy; int x0,y0; boolean moved;
                public boolean onTouch(android.view.View v, android.view.MotionEvent e){
                    switch(e.getActionMasked()){
                        case android.view.MotionEvent.ACTION_DOWN: overlayTouching=true; overlayH.removeCallbacks(autoCollapseR); if(overlayCollapsed) expandOverlay(); dx=e.getRawX(); dy=e.getRawY(); x0=overlayLp.x; y0=overlayLp.y; moved=false; return true;
                        case android.view.MotionEvent.ACTION_MOVE:
                            int mx=(int)(e.getRawX()-dx), my=(int)(e.getRawY()-dy);
                            if(Math.abs(mx)>8||Math.abs(my)>8) moved=true;
                            int W=getResources().getDisplayMetrics().widthPixels;
                            // Before the first layout the width is 0, so 220 dp stands in for the
                            // clamp.
                            int bw = box.getWidth(); if(bw<=0) bw=ovDp(220);
                            int nx = x0+mx;
                            // 拖动时左右都留 2dp，不出屏
                            if(nx < ovDp(2)) nx = ovDp(2);
                            if(nx > W - bw - ovDp(2)) nx = W - bw - ovDp(2);
                            overlayLp.x = nx; overlayLp.y=Math.max(0,y0+my);
                            try{ overlayWm.updateViewLayout(box, overlayLp); }catch(Throwable t){}
                            return true;
                        case android.view.MotionEvent.ACTION_UP:
                        case android.view.MotionEvent.ACTION_CANCEL:
                            overlayTouching=false;
                            if(moved) snapOverlay(box);
                            else { try{ android.content.Intent o=new android.content.Intent(PhoneService.this,com.peltania.phone.PhoneActivity.class); o.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); startActivity(o);}catch(Throwable t){} scheduleAutoCollapse(); }
                            return true;
                    }
                    return false;
                }
            });
            // The fields are assigned only after addView succeeds, so a failed add leaves
            // overlayView null and updateOverlay retries next time.
            overlayWm.addView(box, overlayLp);
            overlayView=box; overlayBox=box;
            overlayCollapsed=false;
            scheduleAutoCollapse();
        }catch(Throwable t){ android.util.Log.e(TAG,"buildOverlay",t); }
    }

    /**
     * The edge is chosen from the bar's centre on screen, and the x animation is corrected by the
     * gap between overlayLp.x and the real left edge. With W = 1080, width 400, left 500 and
     * density 3, the centre 700 is right of 540, so the target is 1080 - 400 - 6 = 674 and x
     * animates from 500 to 674 in 200 ms, then collapses.
     */
    private void snapOverlay(final android.view.View v){
        try{
            int W=getResources().getDisplayMetrics().widthPixels;
            int cw = v.getWidth(); if(cw<=0) cw = ovDp(220);
            int[] loc = new int[2]; v.getLocationOnScreen(loc); int curLeft=loc[0];
            boolean left=(curLeft + cw/2) < (W/2);
            overlayAtLeft = left;
            int target = left ? ovDp(2) : (W - cw - ovDp(2));
            android.animation.ValueAnimator a = android.animation.ValueAnimator.ofInt(overlayLp.x, target - curLeft + overlayLp.x);
            a.setDuration(200);
            a.addUpdateListener(new android.animation.ValueAnimator.AnimatorUpdateListener(){ public void onAnimationUpdate(android.animation.ValueAnimator anim){
                overlayLp.x=(int)anim.getAnimatedValue();
                try{ overlayWm.updateViewLayout(v, overlayLp); }catch(Throwable t){}
            }});
            a.addListener(new android.animation.AnimatorListenerAdapter(){ public void onAnimationEnd(android.animation.Animator x){ collapseOverlay(); }});
            a.start();
        }catch(Throwable t){}
    }

    /**
     * After 3 s without a touch, the bar collapses toward the nearer side. A collapsed, touched or
     * removed overlay makes it return early.
     */
    private final Runnable autoCollapseR = new Runnable(){ public void run(){
        try{
            if(overlayCollapsed || overlayTouching || overlayView==null) return;
            // 自动缩：按当前位置判断贴哪边，缩成圆球贴边
            int W=getResources().getDisplayMetrics().widthPixels;
            int[] loc = new int[2]; overlayView.getLocationOnScreen(loc);
            int cw = overlayView.getWidth();
            overlayAtLeft = (loc[0]+cw/2) < (W/2);
            collapseOverlay();
        }catch(Throwable t){}
    }};
    /**
     * The pending run is removed first, so only the latest schedule counts and taps keep pushing
     * the collapse back.
     */
    private void scheduleAutoCollapse(){
        try{ overlayH.removeCallbacks(autoCollapseR); overlayH.postDelayed(autoCollapseR, 3000); }catch(Throwable t){}
    }

    /**
     * Shrinks the window to a 58 dp circle pushed partly off screen by vis. At density 3, Dia =
     * 174 and vis = (int)107.88 = 107, so x = -107 on the left or W - 67 on the right, leaving 67
     * px of the ball visible.
     */
    private void collapseOverlay(){
        try{
            if(overlayView==null || overlayCollapsed) return;
            overlayCollapsed=true;
            android.widget.LinearLayout box=(android.widget.LinearLayout)overlayView;
            // 只留圆球
            for(int i=0;i<box.getChildCount();i++){
                android.view.View c=box.getChildAt(i);
                c.setVisibility(c==overlayBall ? android.view.View.VISIBLE : android.view.View.GONE);
            }
            android.graphics.drawable.GradientDrawable bg=new android.graphics.drawable.GradientDrawable();
            bg.setShape(android.graphics.drawable.GradientDrawable.OVAL);
            bg.setColor(0xFF2563EB); // 蓝色圆球
            box.setBackground(bg); box.setPadding(0,0,0,0); box.setGravity(android.view.Gravity.CENTER);
            box.setAlpha(0.9f); // 半透明，降低存在感
            int W=getResources().getDisplayMetrics().widthPixels;
            int Dia=ovDp(58); int vis=(int)(Dia*0.62f);
            overlayLp.width=Dia; overlayLp.height=Dia;
            overlayLp.x= overlayAtLeft ? -vis : (W - Dia + vis);
            overlayWm.updateViewLayout(box, overlayLp);
        }catch(Throwable t){}
    }

    /**
     * Resizing happens in two passes: first back to WRAP_CONTENT, then a posted runnable reads the
     * new width and re-anchors 2 dp from the remembered edge. Measuring in the same pass would
     * still see the ball's width.
     */
    private void expandOverlay(){
        try{
            if(overlayView==null || !overlayCollapsed) return;
            overlayCollapsed=false;
            android.widget.LinearLayout box=(android.widget.LinearLayout)overlayView;
            // 圆球收起；接听键只在响铃时显示（同 updateOverlay）
            for(int i=0;i<box.getChildCount();i++){
                android.view.View c=box.getChildAt(i);
                c.setVisibility(c==overlayBall || (c==overlayAnswer && ringingCall==null) ? android.view.View.GONE : android.view.View.VISIBLE);
            }
            box.setPadding(ovDp(16),ovDp(8),ovDp(8),ovDp(8)); box.setGravity(android.view.Gravity.CENTER_VERTICAL);
            box.setAlpha(1f);
            if(overlayNormalBg!=null) box.setBackground(overlayNormalBg);
            overlayLp.width=android.view.WindowManager.LayoutParams.WRAP_CONTENT;
            overlayLp.height=android.view.WindowManager.LayoutParams.WRAP_CONTENT;
            // 先更新一次大小，再次定位（用最新宽度算贴边）
            try{ overlayWm.updateViewLayout(box, overlayLp); }catch(Throwable t){}
            box.post(new Runnable(){ public void run(){
                try{
                    int W=getResources().getDisplayMetrics().widthPixels;
                    int bw2 = box.getWidth();
                    overlayLp.x = overlayAtLeft ? ovDp(2) : (W - bw2 - ovDp(2));
                    overlayWm.updateViewLayout(box, overlayLp);
                }catch(Throwable t){}
            }});
            scheduleAutoCollapse();
        }catch(Throwable t){}
    }

    /**
     * Called by the call screen. While it is visible the overlay is removed; once hidden, the
     * overlay comes back if a call is still ringing or active.
     */
    public void setCallUiVisible(boolean v){
        callUiVisible=v; if(v) removeOverlay(); else updateOverlay();
    }

    /**
     * Clearing overlayView also stops the refresh loop and makes any pending auto-collapse return
     * early. overlayLp and overlayBall are replaced on the next buildOverlay.
     */
    public void removeOverlay(){
        try{ if(overlayView!=null && overlayWm!=null) overlayWm.removeView(overlayView); }catch(Throwable t){}
        overlayView=null; overlayBox=null; overlayCollapsed=false; overlayText=null; overlayAnswer=null;
    }

    /**
     * Set only by setAudioRoute: true for route 2, false for the others. The SCO receiver routes
     * only while it is true.
     */
    private boolean wantBluetooth = false;

    private android.content.BroadcastReceiver scoReceiver;
    /**
     * Registered in onCreate inside the foreground try, so an earlier failure there leaves
     * scoReceiver null. onDestroy checks for that before unregistering.
     */
    private void registerScoReceiver() {
        try {
            scoReceiver = new android.content.BroadcastReceiver() {
                @Override public void onReceive(android.content.Context ctx, Intent in) {
                    try {
                        if (!android.media.AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(in.getAction())) return;
                        int st = in.getIntExtra(android.media.AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                        Log.d(TAG, "SCO state=" + st + " wantBt=" + wantBluetooth);
                        // Only the connected SCO state triggers routing, and only when Bluetooth
                        // was the last route asked for. Disconnect states are logged and ignored.
                        if (st == android.media.AudioManager.SCO_AUDIO_STATE_CONNECTED && wantBluetooth) {
                            applyBluetoothRoute();
                        }
                    } catch (Throwable e) { Log.e(TAG, "scoReceiver", e); }
                }
            };
            registerReceiver(scoReceiver, new android.content.IntentFilter(android.media.AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
        } catch (Throwable e) { Log.e(TAG, "registerScoReceiver", e); }
    }

    /**
     * Up to 6 passes of reload, pick and 250 ms sleep, about 1.5 s in all. It runs the same pass as
     * setAudioRoute, so the two threads agree when both run after one SCO connect.
     */
    private void applyBluetoothRoute() {
        if (core == null) return;
        new Thread(() -> {
            try {
                for (int i = 0; i < 6; i++) {
                    AudioDevice btOut = routeBluetoothPass();
                    if (btOut != null) {
                        Log.d(TAG, "BT routed -> " + btOut.getDeviceName());
                        return;
                    }
                    try { Thread.sleep(250); } catch (Throwable ignored) {}
                }
                Log.d(TAG, "SCO connected but SDK still has no BT device");
            } catch (Throwable e) { Log.e(TAG, "applyBluetoothRoute", e); }
        }).start();
    }

    /**
     * One routing pass, run on the main thread where the core was created while the calling
     * thread waits: reloads the SDK's devices and, once a Bluetooth device is listed, pins output
     * and input to it. Returns the output device, or null while the SDK lists none.
     */
    private AudioDevice routeBluetoothPass() throws Exception {
        java.util.concurrent.FutureTask<AudioDevice> pass = new java.util.concurrent.FutureTask<>(() -> {
            try { core.reloadSoundDevices(); } catch (Throwable ignored) {}
            AudioDevice bt = null, btOut = null;
            for (AudioDevice d : core.getAudioDevices()) {
                AudioDevice.Type tt = d.getType();
                if (tt == AudioDevice.Type.Bluetooth) bt = d;
                // The last matching device in the list wins for each variable. bt
                // holds only the HFP type, so the microphone uses HFP when it exists
                // and falls back to the A2DP device otherwise.
                if (tt == AudioDevice.Type.BluetoothA2DP || tt == AudioDevice.Type.Bluetooth) btOut = d;
            }
            if (btOut != null) {
                core.setOutputAudioDevice(btOut);
                // 麦克风优先用 HFP 蓝牙设备
                core.setInputAudioDevice(bt != null ? bt : btOut);
            }
            return btOut;
        });
        new android.os.Handler(getMainLooper()).post(pass);
        return pass.get();
    }

    /**
     * Leaves wantBluetooth alone, so the receiver routes the SDK only if an earlier
     * setAudioRoute(2) left it true.
     */
    public void nudgeBluetoothSco() {
        try {
            android.media.AudioManager am = (android.media.AudioManager) getSystemService(AUDIO_SERVICE);
            if (am == null) return;
            am.setMode(android.media.AudioManager.MODE_IN_COMMUNICATION);
            am.startBluetoothSco(); // 异步拉起，连好系统后由 scoReceiver 触发路由
            am.setBluetoothScoOn(true);
        } catch (Throwable e) { Log.e(TAG, "nudgeSco", e); }
    }

    /**
     * Builds a plain-text report of adapter, profile, bonded-device and audio-output state. Each
     * section catches its own error and writes it inline, so one failure does not hide the rest.
     */
    public String bluetoothDiag() {
        StringBuilder sb = new StringBuilder();
        try {
            android.bluetooth.BluetoothManager bm = (android.bluetooth.BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            android.bluetooth.BluetoothAdapter ad = bm == null ? null : bm.getAdapter();
            sb.append("蓝牙开关: ").append(ad == null ? "无适配器" : (ad.isEnabled() ? "开" : "关")).append('\n');
            if (ad != null) {
                try {
                    int hfp = ad.getProfileConnectionState(android.bluetooth.BluetoothProfile.HEADSET);
                    int a2dp = ad.getProfileConnectionState(android.bluetooth.BluetoothProfile.A2DP);
                    sb.append("HFP状态: ").append(hfp).append("（2=已连）\n");
                    sb.append("A2DP状态: ").append(a2dp).append("（2=已连）\n");
                } catch (Throwable e) { sb.append("profile状态读不到: ").append(e).append('\n'); }
                try {
                    java.util.Set<android.bluetooth.BluetoothDevice> b = ad.getBondedDevices();
                    sb.append("已配对: ").append(b == null ? 0 : b.size()).append(" 个\n");
                    if (b != null) for (android.bluetooth.BluetoothDevice d : b) {
                        String n = null; try { n = d.getName(); } catch (Throwable ignored) {}
                        sb.append("  · ").append(n == null ? "?" : n).append('\n');
                    }
                } catch (Throwable e) { sb.append("读已配对失败: ").append(e).append('\n'); }
            }
            android.media.AudioManager am = (android.media.AudioManager) getSystemService(AUDIO_SERVICE);
            if (am != null) {
                // Mode and device type are raw platform integers, shown unmapped.
                sb.append("音频模式: ").append(am.getMode()).append("（3=通话）\n");
                sb.append("SCO开: ").append(am.isBluetoothScoOn()).append('\n');
                android.media.AudioDeviceInfo[] devs = am.getDevices(android.media.AudioManager.GET_DEVICES_OUTPUTS);
                sb.append("输出设备: ").append(devs == null ? 0 : devs.length).append(" 个\n");
                if (devs != null) for (android.media.AudioDeviceInfo d : devs) {
                    sb.append("  · type=").append(d.getType()).append(" ").append(d.getProductName()).append('\n');
                }
            }
        } catch (Throwable e) { sb.append("诊断异常: ").append(e); }
        return sb.toString();
    }

    /** 发 DTMF（拨号盘按键）。character 为 '0'-'9'/'*'/'#' */
    public void sendDtmf(char character) {
        // Sent on the core's current call only; with no current call the key press is dropped.
        try {
            Call c = core == null ? null : core.getCurrentCall();
            if (c != null) c.sendDtmf(character);
        } catch (Throwable e) { Log.e(TAG, "sendDtmf", e); }
    }

    /** 静音/取消静音 */
    public void setMicEnabled(boolean enabled) {
        // A core-wide microphone switch, so it applies to every call until changed again.
        try { if (core != null) core.setMicEnabled(enabled); } catch (Throwable e) { Log.e(TAG, "setMicEnabled", e); }
    }

    /**
     * Same shape as ringingPeer but reads the core's current call, and returns "" when there is
     * nothing to show.
     */
    public String activePeer() {
        try {
            Call c = core == null ? null : core.getCurrentCall();
            if (c == null || c.getRemoteAddress() == null) return "";
            String u = c.getRemoteAddress().getUsername();
            return u == null ? "" : u;
        } catch (Throwable e) { return ""; }
    }

    public boolean hasActiveCall() {
        try { return core != null && core.getCurrentCall() != null; } catch (Throwable e) { return false; }
    }

    /** 接听来电 */
    public void acceptIncoming() {
        // Ringing stops before accept so the tone does not overlap the audio. ringingCall is
        // cleared later by the Connected callback, which also switches the overlay to the timer.
        try {
            stopRinging();
            if (ringingCall != null) ringingCall.accept();
            clearIncomingNotification();
        } catch (Throwable e) {}
    }

    /** 拒接来电 */
    public void declineIncoming() {
        // The overlay is removed at once, while ringingCall is cleared by the End or Released
        // callback that the terminate leads to.
        try {
            stopRinging();
            removeOverlay();
            if (ringingCall != null) ringingCall.terminate();
            clearIncomingNotification();
        } catch (Throwable e) {}
    }

    // 记录最近一次"有效通话"的类型：true=来电/接听  false=呼出
    public static boolean lastWasIncoming = true;

    // ===== 启动辅助 =====
    public static void start(Context ctx) {
        // On O and later the service must go foreground soon after this; onCreate does that, and a
        // failure is recorded in fgFailed.
        try {
            Intent i = new Intent(ctx, PhoneService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(i);
            } else {
                ctx.startService(i);
            }
        } catch (Throwable e) {
            Log.e(TAG, "start service failed", e);
        }
    }

    private void updateServiceNotification(String text) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(NOTI_SERVICE, buildServiceNotification(text));
    }
}
