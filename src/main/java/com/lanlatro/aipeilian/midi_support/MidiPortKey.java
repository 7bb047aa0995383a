/*
 * Identifies one port of a framework MIDI device by device info, port type and port index, and
 * gives it a readable label. SystemMidiConnection uses it to remember which port is open and to
 * recognize that port when the device is removed. Equality and hashing use only these three
 * values. The label is built lazily and cached on the first toString call.
 */
package com.lanlatro.aipeilian.midi_support;

import android.media.midi.MidiDeviceInfo;
import android.os.Build;

public class MidiPortKey {
    private MidiDeviceInfo deviceInfo;
    private int portType;
    private int portIndex;
    private String description;

    public MidiPortKey(MidiDeviceInfo deviceInfo, int portType, int portIndex) {
        this.deviceInfo = deviceInfo;
        this.portType = portType;
        this.portIndex = portIndex;
    }

    /**
     * Matches both port number and type, because input and output ports may share a number.
     * Returns null when no port matches.
     */
    private MidiDeviceInfo.PortInfo findPort() {
        for (MidiDeviceInfo.PortInfo portInfo : deviceInfo.getPorts()) {
            if (portInfo.getPortNumber() == portIndex && portInfo.getType() == portType) {
                return portInfo;
            }
        }
        return null;
    }

    private void updateDescription() {
        if (deviceInfo == null) {
            description = "- - - - - -";
            return;
        }
        StringBuilder name = new StringBuilder();
        String deviceName = deviceInfo.getProperties().getString("name");
        // Devices without a name property are labelled as "manufacturer, product".
        if (deviceName == null) {
            deviceName = deviceInfo.getProperties().getString("manufacturer")
                    + ", "
                    + deviceInfo.getProperties().getString("product");
        }
        // The resulting label looks like "#3, name[0], portName". It uses "null" when the port
        // cannot be found.
        name.append("#" + deviceInfo.getId());
        name.append(", ");
        name.append(deviceName);
        MidiDeviceInfo.PortInfo portInfo = findPort();
        name.append("[" + portIndex + "]");
        name.append(", ");
        name.append(portInfo == null ?
                "null" :
                portInfo.getName());
        description = name.toString();
    }

    public MidiDeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public int getPortIndex() {
        return portIndex;
    }

    /**
     * The description is left out, so two keys for the same port are equal whether or not either
     * has built its label.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (!(o instanceof MidiPortKey)) {
            return false;
        }

        MidiPortKey other = (MidiPortKey) o;
        if (portIndex != other.portIndex) {
            return false;
        }

        if (portType != other.portType) {
            return false;
        }

        if (deviceInfo == null) {
            return other.deviceInfo == null;
        }
        return deviceInfo.equals(other.deviceInfo);
    }

    @Override
    public int hashCode() {
        int base = 31;
        int hashCode = base + portIndex;
        hashCode = hashCode * base + portType;
        hashCode = hashCode * base + deviceInfo.hashCode();
        return hashCode;
    }

    @Override
    public String toString() {
        // Below API 23 the label is never built, so toString returns null.
        if (description == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                updateDescription();
            }
        }
        return description;
    }
}
