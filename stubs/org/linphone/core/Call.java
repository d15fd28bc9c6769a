// Stand-in for Linphone's SDK, which no reachable registry serves: one call, with no media. With
// no network behind it, accept() also stands for the remote party answering an outgoing call,
// and terminate() for either side hanging up.
package org.linphone.core;

import android.os.SystemClock;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Call {
    public enum State {
        Idle, IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, Connected,
        StreamsRunning, End, Released, Error
    }

    private final Core core;
    private final Address remote;
    private final StringBuilder sentDtmf = new StringBuilder();
    private State state = State.Idle;
    private long connectedAt = -1;
    private String recordPath;
    private long recordStart;

    Call(Core core, Address remote) {
        this.core = core;
        this.remote = remote;
    }

    void setState(State s) {
        state = s;
        if (s == State.Connected) connectedAt = SystemClock.elapsedRealtime();
        core.callStateChanged(this, s);
    }

    public Address getRemoteAddress() { return remote; }

    /** Whole seconds since Connected, 0 before. */
    public int getDuration() {
        return connectedAt < 0 ? 0 : (int) ((SystemClock.elapsedRealtime() - connectedAt) / 1000);
    }

    public void accept() {
        setState(State.Connected);
        setState(State.StreamsRunning);
    }

    public void terminate() {
        if (state == State.End || state == State.Released) return;
        setState(State.End);
        setState(State.Released);
    }

    public void sendDtmf(char c) { sentDtmf.append(c); }

    /** What sendDtmf has sent on this call. */
    public String getSentDtmf() { return sentDtmf.toString(); }

    /** Starts recording into the core's record file, as silent 8 kHz mono 16-bit WAV. */
    public void startRecording() {
        recordPath = core.recordFile;
        recordStart = SystemClock.elapsedRealtime();
        writeWav(0);
    }

    public void stopRecording() {
        writeWav(SystemClock.elapsedRealtime() - recordStart);
        recordPath = null;
    }

    private void writeWav(long ms) {
        if (recordPath == null) return;
        int data = (int) (ms * 16);
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(data);
        try (FileOutputStream out = new FileOutputStream(recordPath)) {
            out.write(b.array());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
