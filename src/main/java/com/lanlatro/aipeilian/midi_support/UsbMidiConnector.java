/*
 * Finds a USB MIDI device, asks for permission, opens its bulk IN endpoint and streams the
 * four-byte USB MIDI packets it sends to a MidiDataListener on the main thread. connectAll passes
 * the first attached device that isMidiDevice accepts to connect. connect registers a one-shot
 * PermissionReceiver; on a grant it picks the interface and endpoint, opens and claims the device,
 * reports onConnected and starts a ReadThread 300 ms later. Those receivers and close share the
 * device, connection, endpoint and reader fields. A DetachReceiver, registered from construction
 * until onDestroy, closes everything when the current device is unplugged.
 */
package com.lanlatro.aipeilian.midi_support;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.common.AppLogger;

import com.lanlatro.aipeilian.midi_support.listener.MidiDataListener;

import java.util.Collection;

class UsbMidiConnector implements MidiConnection<UsbDevice> {
    /**
     * Set by PermissionReceiver from the permission broadcast, cleared again when permission is
     * denied or the device does not open, and by DetachReceiver; isConnected tests it for null.
     */
    private UsbDevice device;

    private final MidiDataListener dataListener;
    private final MidiDeviceHelper.Callback deviceCallback;

    /**
     * Opened in openConnection and closed and nulled by close; the ReadThread keeps its own
     * reference to it.
     */
    private UsbDeviceConnection connection;
    private final UsbManager usbManager;
    /**
     * Chosen by findMidiEndpoints as the last bulk IN endpoint of the last audio-class interface;
     * if it stays null, openConnection fails.
     */
    private UsbEndpoint inEndpoint = null;
    private UsbInterface midiInterface = null; //接口，如果有多个接口，取class=1的

    /**
     * The running reader, if any; close stops it by clearing its flag and drops this reference.
     */
    private ReadThread readThread;
    private final Context context; //上下文


    public UsbMidiConnector(Context context, MidiDataListener dataListener, MidiDeviceHelper.Callback deviceCallback) {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.context = context.getApplicationContext();
        // detachReceiver is a field initializer, so it already exists here even though it is
        // declared further down; registering on the application context keeps it registered until
        // onDestroy unregisters it.
        this.context.registerReceiver(detachReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
        this.dataListener = dataListener;
        this.deviceCallback = deviceCallback;
    }

    /**
     * Needs findMidiEndpoints to have run for the current device. Returns false at the first
     * missing piece: no interface, device not opened, interface not claimed, no IN endpoint, or a
     * UsbRequest that will not bind to the endpoint. True means connection is open with the
     * interface claimed.
     */
    private boolean openConnection() {
        if (midiInterface == null) {
            AppLogger.Companion.getInstance().info("No MIDI connection!\n");
            return false;
        }
        connection = usbManager.openDevice(device);
        if (connection == null) {
            AppLogger.Companion.getInstance().info("Failed to open MIDI device!");
            return false;
        }
        // Passing true forces the claim, detaching any kernel driver bound to the interface.
        if (!connection.claimInterface(midiInterface, true)) {
            AppLogger.Companion.getInstance().info("Could not claim MIDI interface!\n");
            return false;
        }
        if (inEndpoint == null) {
            AppLogger.Companion.getInstance().info("mUsbEndpointIn is null");
            return false;
        }
        UsbRequest request = new UsbRequest();
        if (!request.initialize(connection, inEndpoint)) {
            AppLogger.Companion.getInstance().info("Failed to initialize UsbRequest");
            return false;
        }
        AppLogger.Companion.getInstance().info("MIDI initialized!\n");
        return true;
    }

    /**
     * Blocking reader that pulls up to 64 bytes per bulk transfer, regroups them into four-byte
     * packets, filters them and posts each one to the main thread.
     */
    static class ReadThread extends Thread {
        private final UsbEndpoint endpoint;
        private final UsbDeviceConnection connection;
        /**
         * Written by close from another thread; the loop only sees the change after the current
         * transfer returns.
         */
        volatile boolean running = false;

        private final MidiDataListener dataListener;
        /**
         * Bound to the main looper, so onMidiData always runs on the main thread, not on this
         * reader.
         */
        Handler handler = new Handler(Looper.getMainLooper());

        public ReadThread(MidiDataListener dataListener, UsbEndpoint endpoint, UsbDeviceConnection connection) {
            this.dataListener = dataListener;
            this.endpoint = endpoint;
            this.connection = connection;
        }

        /**
         * Builds a new array per message, so the listener may keep it; the timestamp is taken when
         * the main thread runs the post, not when the bytes arrived.
         */
        private void sendMidiMessage(byte message, byte data1, byte data2, byte data3) {
            byte[] data = new byte[]{message, data1, data2, data3};
            dataListener.onMidiData(data, 0, data.length, System.currentTimeMillis());
        }

        @Override
        public void run() {
            running = true;
            // buffer is twice the chunk size because it never holds more than 3 leftover bytes
            // plus one 64-byte read, 67 bytes.
            final int sizePerChunkRead = 64;
            byte[] bufferIn = new byte[sizePerChunkRead];
            byte[] buffer = new byte[sizePerChunkRead * 2];
            byte[] outBuffer = new byte[sizePerChunkRead * 2];
            int bufferIdx = 0;

            while (running) {
                try {
                    // A timeout of 0 blocks until data arrives; a negative result is not handled
                    // and the loop simply reads again.
                    int numBytes = connection.bulkTransfer(endpoint, bufferIn, sizePerChunkRead, 0);
                    if (numBytes > 0) {
                        // 追加到累积缓冲区
                        System.arraycopy(bufferIn, 0, buffer, bufferIdx, numBytes);
                        bufferIdx += numBytes;

                        if (bufferIdx >= 4) {
                            // np whole packets are copied out. For example, 3 leftover bytes plus
                            // 9 new ones give bufferIdx 12, np 3, and 12 bytes moved to outBuffer.
                            int np = bufferIdx / 4;
                            int packetBytes = 4 * np;
                            System.arraycopy(buffer, 0, outBuffer, 0, packetBytes);

                            // 将属于剩余部分的数据移动到下一个循环的缓冲区
                            bufferIdx -= packetBytes;
                            // The 1 to 3 trailing bytes of a split packet are shifted to the front
                            // so the next read completes them.
                            if (bufferIdx > 0) {
                                System.arraycopy(buffer, packetBytes, buffer, 0, bufferIdx);
                            } else {
                                bufferIdx = 0;
                            }

                            // Walks outBuffer from its start in four-byte steps, once per whole
                            // packet; p advances by 4 on every path, skipped or not.
                            for (int i = 0, p = 0; i < np; i++) {
                                int cin = outBuffer[p] & 0xFF;
                                // The whole first byte, read unsigned, must lie from 8 to 13, so
                                // any packet with a non-zero high nibble is dropped too.
                                if (cin < 8 || cin >= 0xe) {//无效的类型
                                    p += 4;
                                    continue;
                                }
                                // 第一个字节左移四位作为状态类型
                                byte b0 = (byte) ((outBuffer[p++] << 4) & 0xff);
                                // 后三个字节为 MIDI 消息
                                byte b1 = outBuffer[p++];
                                byte b2 = outBuffer[p++];
                                byte b3 = outBuffer[p++];
                                // Arguments go out as b1, b0, b2, b3, so the listener receives 90
                                // 90 3C 64 for that packet; the values sit in final locals so the
                                // lambda can capture them.
                                handler.post(() -> sendMidiMessage(b1, b0, b2, b3));
                            }
                        }

                    }
                } catch (Exception e) {
                    AppLogger.Companion.getInstance().error(e.toString());
                    // Any exception ends the thread; nothing here starts a new reader until
                    // another permission grant.
                    break;
                }

            }

            AppLogger.Companion.getInstance().info("Reading线程结束");
        }
    }

    /**
     * Connects to at most one device, the first accepted in the map's iteration order; an
     * exception during the scan or from connect goes to deviceCallback.onError instead of
     * propagating.
     */
    private void scanDevices() {
        try {
            Collection<UsbDevice> devices = usbManager.getDeviceList().values(); //获取当前连接到的所有USB设备；
            AppLogger.Companion.getInstance().info("UsbDevice size: " + devices.size());
            for (UsbDevice device : devices) {

                if (!isMidiDevice(device)) {
                    AppLogger.Companion.getInstance().info("pass device: " + device);
                    continue;
                }
                connect(device);
                break;
            }
        } catch (Throwable e) {
            AppLogger.Companion.getInstance().error(e.toString());
            deviceCallback.onError(e);
        }
    }


    /**
     * The same package-scoped string is used for the receiver filter and the broadcast
     * PendingIntent, so the two match.
     */
    private String getPermissionAction() {
        return context.getPackageName() + ".USB_PERMISSION";
    }

    /**
     * Overwrites midiInterface and inEndpoint on every match, so with several audio-class
     * interfaces or bulk IN endpoints the last one wins.
     */
    private void findMidiEndpoints(UsbDevice device) {

        for (int i = 0, interfaceCount = device.getInterfaceCount(); i < interfaceCount; i++) {
            UsbInterface iface = device.getInterface(i);
            if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO) {
                midiInterface = iface;

                for (int j = 0, endpointCount = iface.getEndpointCount(); j < endpointCount; j++) {

                    UsbEndpoint ep = iface.getEndpoint(j);
                    //endpoint usb通信的端点
                    //0 控制端点
                    //1 同步端点
                    //2 批量端点
                    //3 中断端点
                    if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        // IN 还是 OUT 端点
                        if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                            //IN：设备到主机
                            inEndpoint = ep;
                        } else if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                            // 输出端点不使用
                        }
                    }
                }


            }

        }
    }


    /**
     * 设备类为 MIDI 相关类，或任一接口为音频类时视为 MIDI 设备
     *
     * @param device
     * @return
     */
    private boolean isMidiDevice(UsbDevice device) {
        int deviceClass = device.getDeviceClass();
        // Only a MIDI-streaming device class is accepted without looking at its interfaces. A
        // per-interface, miscellaneous (239=0xEF) or vendor-specific device needs an audio
        // interface, which findMidiEndpoints looks for, so that a device without one is passed
        // over and the scan goes on.
        if (deviceClass == UsbConstants.USB_CLASS_AUDIO && device.getDeviceSubclass() == 3) {
            return true;
        }

        int total = device.getInterfaceCount();
        for (int i = 0; i < total; i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO) {
                return true;
            }
        }
        return false;
    }

    private void requestPermission(UsbDevice usbDevice) {
        AppLogger.Companion.getInstance().info("请求连接：" + usbDevice);
        String action = getPermissionAction();
        PermissionReceiver permissionReceiver = new PermissionReceiver();
        // A fresh receiver is registered per request and unregisters itself after its first
        // broadcast, so each connect call needs its own answer.
        context.registerReceiver(permissionReceiver, new IntentFilter(action));
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(action), 0);
        usbManager.requestPermission(usbDevice, pi);
    }

    @Override
    public void connectAll() {
        scanDevices();
    }

    @Override
    public boolean isConnected() {
        // Tests only the device field, which PermissionReceiver sets and DetachReceiver clears; it
        // does not look at connection.
        return device != null;
    }

    /**
     * Can be called repeatedly; each part is skipped once released. The reader only notices the
     * cleared flag between transfers, and device is left set, so isConnected does not change.
     */
    public void close() {
        if (readThread != null) {
            readThread.running = false;
            readThread = null;
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
                AppLogger.Companion.getInstance().error(e.getMessage());
            }
            connection = null;
        }
    }

    /**
     * Handles one permission answer and then unregisters itself.
     */
    class PermissionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Assigned before the grant check and cleared again on a denial or a failed open.
            device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {

                if (device != null) {
                    AppLogger.Companion.getInstance().info("USB Permission granted!");
                    findMidiEndpoints(device);
                    if (openConnection()) {
                        // getProductName needs API 21; older systems report the device path name
                        // instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            deviceCallback.onConnected(device.getProductName());
                        } else {
                            deviceCallback.onConnected(device.getDeviceName());
                        }
                        readThread = new ReadThread(dataListener, inEndpoint, connection);
                        Handler handler = new Handler(Looper.getMainLooper());
                        // The reader starts 300 ms after onConnected, on the main thread, through
                        // startReader.
                        handler.postDelayed(this::startReader, 300);

                        AppLogger.Companion.getInstance().info("线程开启");
                    } else {
                        AppLogger.Companion.getInstance().info("建立连接失败：" + device);
                        device = null;
                    }
                }
            } else {
                //没有权限

                AppLogger.Companion.getInstance().info("USB permission denied for device " + device);
                device = null;

            }
            // Runs on every outcome, so a later grant needs a new requestPermission call.
            UsbMidiConnector.this.context.unregisterReceiver(this);
        }

        /**
         * Starts whatever reader the outer readThread field holds when the delayed post runs; none
         * once close has dropped it, as when the device is unplugged within those 300 ms.
         */
        private void startReader() {
            if (readThread != null) {
                readThread.start();
            }
        }
    }

    public void connect(UsbDevice usbDevice) {
        requestPermission(usbDevice);
    }

    @Override
    public void onDestroy() {
        // Stops reading and closes the device before unregistering the detach receiver;
        // unregistering a receiver twice throws, so call this once.
        close();
        context.unregisterReceiver(detachReceiver);
    }

    private final DetachReceiver detachReceiver = new DetachReceiver();

    class DetachReceiver extends BroadcastReceiver {
        // Broadcast listener that detects when a USB device has been detached
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            UsbDevice detachedDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

            // Matched by device path name; detaches of other devices, or when nothing is
            // connected, are ignored.
            if (detachedDevice != null && device != null && detachedDevice.getDeviceName().equals(device.getDeviceName())) {
                AppLogger.Companion.getInstance().info("OTG 设备断开连接：" + detachedDevice);
                close();
                device = null;
                deviceCallback.onDisconnected();
            }
        }
    }
}
