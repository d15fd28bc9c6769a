// Stand-in for Linphone's SDK, which no reachable registry serves: a SIP core with no network and
// no audio. It keeps its state and reports changes to its listeners on the calling thread. It is
// not thread-safe: its sound devices may be used only on the thread that created it.
// receiveCall is the network's side: it delivers an incoming call.
package org.linphone.core;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Core {
    private final Context context;
    private final List<CoreListenerStub> listeners = new CopyOnWriteArrayList<>();
    private final List<AuthInfo> authInfos = new ArrayList<>();
    private final List<Account> accounts = new ArrayList<>();
    private final List<Call> calls = new CopyOnWriteArrayList<>();
    private AudioDevice[] devices;
    private AudioDevice outputDevice, inputDevice;
    private Account defaultAccount;
    private Call currentCall;
    private boolean started, micEnabled = true, callRingingDisabled, ringDuringIncomingEarlyMedia = true;
    String recordFile;
    private final Thread thread = Thread.currentThread();

    Core(Context context) {
        this.context = context;
        reloadSoundDevices();
    }

    /**
     * Starting does not register accounts added earlier, as Linphone's start does; here they
     * register only on refreshRegisters.
     */
    public void start() { started = true; }

    public void stop() {
        terminateAllCalls();
        started = false;
    }

    public void addListener(CoreListenerStub l) { listeners.add(l); }

    public void addAuthInfo(AuthInfo info) { authInfos.add(info); }

    public AccountParams createAccountParams() { return new AccountParams(); }

    public Account createAccount(AccountParams params) { return new Account(params); }

    public void addAccount(Account account) {
        accounts.add(account);
        if (started) register(account);
    }

    public void setDefaultAccount(Account account) { defaultAccount = account; }

    public void refreshRegisters() {
        for (Account a : accounts) register(a);
    }

    /** Succeeds when an auth info with a password was added for the identity's user and domain. */
    private void register(Account account) {
        AccountParams p = account.params;
        if (!p.registerEnabled || p.identity == null) return;
        registrationChanged(account, RegistrationState.Progress, "Registration in progress");
        for (AuthInfo a : authInfos) {
            if (a.password != null && !a.password.isEmpty() && String.valueOf(a.username).equals(p.identity.username)
                    && String.valueOf(a.domain).equals(p.identity.domain)) {
                registrationChanged(account, RegistrationState.Ok, "Registration successful");
                return;
            }
        }
        registrationChanged(account, RegistrationState.Failed, "Unauthorized");
    }

    private void registrationChanged(Account account, RegistrationState state, String message) {
        for (CoreListenerStub l : listeners) l.onAccountRegistrationStateChanged(this, account, state, message);
    }

    public Call inviteAddress(Address address) {
        Call call = new Call(this, address);
        calls.add(call);
        currentCall = call;
        call.setState(Call.State.OutgoingInit);
        call.setState(Call.State.OutgoingProgress);
        call.setState(Call.State.OutgoingRinging);
        return call;
    }

    /** The network's side: a call arriving from the given SIP address. */
    public Call receiveCall(String fromUri) {
        Call call = new Call(this, Factory.instance().createAddress(fromUri));
        calls.add(call);
        call.setState(Call.State.IncomingReceived);
        return call;
    }

    void callStateChanged(Call call, Call.State state) {
        if (state == Call.State.Connected) currentCall = call;
        if (state == Call.State.End) {
            calls.remove(call);
            if (currentCall == call) currentCall = null;
        }
        for (CoreListenerStub l : listeners) l.onCallStateChanged(this, call, state, state.name());
    }

    public Call getCurrentCall() { return currentCall; }

    public void terminateAllCalls() {
        for (Call c : calls) c.terminate();
    }

    public void setRecordFile(String path) { recordFile = path; }

    /** Earpiece, speaker and microphone, plus each Bluetooth SCO or A2DP output Android lists. */
    public void reloadSoundDevices() {
        checkThread();
        List<AudioDevice> list = new ArrayList<>();
        list.add(new AudioDevice("earpiece", "Earpiece", AudioDevice.Type.Earpiece));
        list.add(new AudioDevice("speaker", "Speaker", AudioDevice.Type.Speaker));
        list.add(new AudioDevice("microphone", "Microphone", AudioDevice.Type.Microphone));
        AudioManager am = context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                int t = d.getType();
                // Wired headsets and the other device types Android lists are left out here,
                // though Linphone reports them.
                if (t != AudioDeviceInfo.TYPE_BLUETOOTH_SCO && t != AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) continue;
                list.add(new AudioDevice("bt:" + d.getId(), String.valueOf(d.getProductName()),
                        t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ? AudioDevice.Type.Bluetooth : AudioDevice.Type.BluetoothA2DP));
            }
        }
        devices = list.toArray(new AudioDevice[0]);
    }

    /**
     * Linphone's getAudioDevices keeps one device per type, and only getExtendedAudioDevices lists
     * them all; here both return the same array.
     */
    public AudioDevice[] getAudioDevices() { checkThread(); return devices; }

    public AudioDevice[] getExtendedAudioDevices() { checkThread(); return devices; }

    /**
     * Only stored in this stub; Linphone also moves the call's audio to the device.
     */
    public void setOutputAudioDevice(AudioDevice d) { checkThread(); outputDevice = d; }

    public AudioDevice getOutputAudioDevice() { checkThread(); return outputDevice; }

    public void setInputAudioDevice(AudioDevice d) { checkThread(); inputDevice = d; }

    public AudioDevice getInputAudioDevice() { checkThread(); return inputDevice; }

    /**
     * Only stored in this stub, which has no audio to mute.
     */
    public void setMicEnabled(boolean enabled) { micEnabled = enabled; }

    public boolean isMicEnabled() { return micEnabled; }

    /**
     * In Linphone this stops ringing for incoming calls; this stub only keeps the flag.
     */
    public void disableCallRinging(boolean disabled) { callRingingDisabled = disabled; }

    public void setRingDuringIncomingEarlyMedia(boolean enabled) { ringDuringIncomingEarlyMedia = enabled; }

    private void checkThread() {
        if (Thread.currentThread() != thread) throw new IllegalStateException("Core used from another thread");
    }

    /** Nothing rings here: there is no audio. */
    public void stopRinging() {}
}
