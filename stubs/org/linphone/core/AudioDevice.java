// Stand-in for Linphone's SDK, which no reachable registry serves: one sound device.
package org.linphone.core;

public class AudioDevice {
    public enum Type { Earpiece, Speaker, Microphone, Bluetooth, BluetoothA2DP }

    private final String id, name;
    private final Type type;

    AudioDevice(String id, String name, Type type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public String getId() { return id; }
    public String getDeviceName() { return name; }
    public Type getType() { return type; }
}
