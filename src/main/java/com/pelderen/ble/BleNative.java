/*
 * Bridges Android Bluetooth LE to a Unity game object. It acts both as a GATT client, which scans
 * for and connects to peers exposing one fixed service, and as a GATT server, which advertises a
 * code and serves that same service. Unity calls the static methods, and initialize must run first
 * because it sets the target object name, the activity and the adapter that the nested Scanner,
 * Advertiser, Peripheral and CentralConnection rely on. Results come back later from Android
 * callbacks as comma-separated ReceiveMessage strings built by sendMessageImplement, where a
 * nonzero code marks an error. Client links live in centralConnections and server-side links in
 * peripheralConnections, both keyed by device address and emptied by disposeConnection.
 */
package com.pelderen.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.ParcelUuid;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.UUID;

/**
 * Central <-> Peripheral
 * Peripheral
 *     ㄴserviceUUID
 *         ㄴ characteristicUUID (Notification)
 *             ㄴ descriptorUUID
 */
public class BleNative {
    /**
     * Name of the Unity game object that receives every log, exception and message. initialize
     * sets it before anything is sent.
     */
    private static String gameObjectName;
    private static String methodName;

    private static BluetoothManager manager;
    private static BluetoothAdapter adapter;
    /**
     * The Unity activity. It is the context for the state receiver, system services, client GATT
     * connections and the GATT server.
     */
    private static Activity activity;
    private static BroadcastReceiver stateReceiver;

    /**
     * One instance each, created on demand. advertiser and peripheral are set back to null when
     * stopped so that the start methods can build new ones, while scanner is kept and reused
     * across start and stop.
     */
    private static Scanner scanner;
    private static Advertiser advertiser;
    private static Peripheral peripheral;

    /**
     * Links where this device is the GATT client, keyed by the peer's address as returned by
     * BluetoothDevice.getAddress.
     */
    private static HashMap<String, CentralConnection> centralConnections;
    /**
     * Links where a remote central has connected to this device's GATT server, keyed the same way.
     * The server callback adds and removes the entries.
     */
    private static HashMap<String, PeripheralConnection> peripheralConnections;

    /**
     * Both roles use the same service and characteristic, so two devices running this code can
     * find and talk to each other: the scanner filters on SERVICE_UUID, the advertiser announces
     * it and Peripheral serves it.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("a5135b42-ea93-4395-8c58-77b7796eca77");
    private static final UUID CHARACTERISTIC_UUID = UUID.fromString("1bf47243-163f-4750-880d-a1da5163d70c");
    /**
     * Descriptor on the characteristic whose write turns notifications on. The client writes
     * ENABLE_NOTIFICATION_VALUE to it, and the server checks the first byte of what it receives.
     */
    private static final UUID DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Returns false when the device lacks LE support or no BluetoothManager is available, and
     * leaves the adapter and both maps unset in that case.
     */
    public static boolean initialize(String gameObjectName) {
        // Set first so that the sendLog on the next line already reaches Unity.
        BleNative.gameObjectName = gameObjectName;
        sendLog("initialize;");

        activity = UnityPlayer.currentActivity;
        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            sendLog("!UnityPlayer.currentActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)");
            return false;
        }

        manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager == null) {
            sendLog("manager == null");
            return false;
        }

        adapter = manager.getAdapter();
        // Each successful call starts both maps empty.
        centralConnections = new HashMap<>();
        peripheralConnections = new HashMap<>();

        // Tells Unity when Bluetooth goes off. dispose unregisters it.
        if (stateReceiver == null) {
            stateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Only the STATE_OFF transition is reported. It goes out as "11,,0," because
                    // BLUETOOTH_TURN_OFF has ordinal 11 and the address is empty.
                    if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_OFF) {
                        sendMessage(MessageType.BLUETOOTH_TURN_OFF, "");
                    }
                }
            };
            // A later initialize keeps this receiver rather than registering a second one, because
            // the null check above guards the registration.
            activity.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
        return true;
    }

    /**
     * False before initialize has set the adapter, and false when the adapter exists but is
     * switched off.
     */
    public static boolean checkPowerOn() {
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Closes the scanner, closes and forgets the advertiser and peripheral so that they can start
     * again, closes every client connection, and forgets all tracked centrals.
     */
    public static void disposeConnection() {
        sendLog("disposeConnection");

        // The scanner object is stopped but kept, so a later startScan reuses it with a fresh
        // result map.
        if (scanner != null) {
            scanner.close();
        }

        if (advertiser != null) {
            advertiser.close();
            advertiser = null;
        }

        if (peripheral != null) {
            peripheral.close();
            peripheral = null;
        }

        // Each client GATT is closed before its entry is removed. Server-side entries in
        // peripheralConnections are only forgotten.
        for (Iterator<CentralConnection> i = centralConnections.values().iterator(); i.hasNext();) {
            CentralConnection connection = i.next();
            connection.close();
            i.remove();
        }

        centralConnections.clear();
        peripheralConnections.clear();
    }

    /**
     * Uses the activity set by initialize when a receiver is registered. Clearing the field
     * afterwards lets a later initialize register a new receiver.
     */
    public static void dispose() {
        sendLog("dispose");
        disposeConnection();

        if (stateReceiver != null) {
            activity.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
    }

    /**
     * Every log goes both to logcat under the tag BleNative and to Unity's ReceiveLog.
     */
    public static void sendLog(String message) {
        Log.d("BleNative", message);
        UnityPlayer.UnitySendMessage(gameObjectName, "ReceiveLog", message);
    }

    /**
     * Sends only the exception's toString to ReceiveException. Nothing is written to logcat.
     */
    public static void sendException(Exception e) {
        UnityPlayer.UnitySendMessage(gameObjectName, "ReceiveException", e.toString());
    }

    /**
     * Sent as its ordinal, so each type's number depends on its position. Inserting or reordering
     * constants changes the values Unity receives, while appending keeps them. For example,
     * CONNECT_RESPONSE is 1 and BLUETOOTH_TURN_OFF is 11.
     */
    public enum MessageType {
        SCAN_RESPONSE,
        CONNECT_RESPONSE,
        WRITE_RESPONSE,
        READ_RESPONSE,
        DISCONNECTED_FROM_PERIPHERAL,
        START_PERIPHERAL_RESULT,
        ADVERTISE_RESULT,
        CONNECTED_BY_CENTRAL,
        WRITTEN_BY_CENTRAL,
        NOTIFY_READY,
        DISCONNECTED_FROM_CENTRAL,
        BLUETOOTH_TURN_OFF,
    }

    /**
     * Builds "type,address,errorCode,message" for ReceiveMessage. A null address becomes the text
     * "null" through String.valueOf, and a null message becomes empty. Example: a successful
     * connect with payload size 509 to address X gives "1,X,0,509".
     */
    private static void sendMessageImplement(MessageType type, String address, int errorCode, String message) {
        StringJoiner joiner = new StringJoiner(",");
        joiner.add(String.valueOf(type.ordinal()));
        joiner.add(String.valueOf(address));
        joiner.add(String.valueOf(errorCode));
        joiner.add(Objects.nonNull(message) ? message : "");
        UnityPlayer.UnitySendMessage(gameObjectName, "ReceiveMessage", joiner.toString());
    }

    /**
     * Binary payloads travel as standard Base64 text. Null data becomes an empty message.
     */
    private static void sendMessageImplement(MessageType type, String address, int errorCode, byte[] data) {
        String message = Objects.nonNull(data)
                ? Base64.getEncoder().encodeToString(data)
                : null;
        sendMessageImplement(type, address, errorCode, message);
    }

    public static void sendMessage(MessageType type, String address, byte[] data) {
        sendMessageImplement(type, address, 0, data);
    }

    public static void sendMessage(MessageType type, String address, String message) {
        sendMessageImplement(type, address, 0, message);
    }

    public static void sendMessage(MessageType type, String address) {
        sendMessageImplement(type, address, 0, "");
    }

    /**
     * The error variants send a status of 0 as -1 and any other status as itself, so a failure
     * never carries the zero code that marks success.
     */
    public static void sendErrorMessage(MessageType type, String address, int errorCode, byte[] data) {
        sendMessageImplement(type, address, errorCode == 0 ? -1 : errorCode, data);
    }

    public static void sendErrorMessage(MessageType type, String address, int errorCode, String message) {

        sendMessageImplement(type, address, errorCode == 0 ? -1 : errorCode, message);
    }

    public static void sendErrorMessage(MessageType type, String address, int errorCode) {
        sendMessageImplement(type, address, errorCode == 0 ? -1 : errorCode, "");
    }

    public static boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isLocationEnabled();
    }

    public static void startScan() {
        try {
            sendLog("startScan");

            // One Scanner is reused, and Scanner.start ignores the call while a scan is running,
            // so repeated calls do not stack scans. Failures are reported to Unity and then
            // rethrown to the caller.
            if (scanner == null) {
                scanner = new Scanner();
            }

            scanner.start();
        } catch (Exception e) {
            sendException(e);
            throw e;
        }
    }

    public static void stopScan() {
        // Returns quietly when no scan was ever started.
        if (scanner == null) {
            return;
        }

        scanner.stop();
        sendLog("stopScan");
    }

    public static void connectToPeripheral(String address) {
        try {
            if (scanner == null) {
                throw new IllegalStateException("scanner == null");
            }

            // Only devices seen in the current scan session can be connected, because
            // Scanner.getDevice looks in the result map that each start rebuilds.
            BluetoothDevice device = scanner.getDevice(address);
            if (device == null) {
                throw new IllegalStateException("device == null");
            }

            sendLog(String.format("connectToPripheral; address:%s", address));

            // The constructor starts connectGatt at once. The outcome reaches Unity later as
            // CONNECT_RESPONSE through the callback chain.
            CentralConnection connection = new CentralConnection(device);
            // An existing entry for the same address is replaced in the map.
            centralConnections.put(device.getAddress(), connection);
        } catch (Exception e) {
            sendException(e);
            throw e;
        }
    }

    public static void disconnectFromPeripheral(String address) {
        try {
            // An unknown address returns without sending any message.
            CentralConnection connection = centralConnections.get(address);
            if (connection == null) {
                return;
            }

            connection.close();
            centralConnections.remove(address);

            sendLog(String.format("disconnectFromPeripheral; address:%s", address));
        } catch (Exception e) {
            sendException(e);
            throw e;
        }
    }

    /**
     * Used inside writeToPeripheral to turn a missing connection into a log line instead of an
     * exception for the caller.
     */
    public static class DagSendMessageException extends Exception {
        public DagSendMessageException(String message) {
            super(message);
        }
    }

    /**
     * A missing connection is only logged and not rethrown. Any other exception goes to Unity and
     * is rethrown. A write that the stack refuses is reported at once as WRITE_RESPONSE error -1;
     * otherwise the write's outcome arrives later as WRITE_RESPONSE.
     */
    public static void writeToPeripheral(String address, byte[] data) {
        try {
            CentralConnection connection = centralConnections.get(address);
            if (connection == null) {
                throw new DagSendMessageException("connection == null");
            }

            sendLog(String.format("writeToPeripheral; address:%s", address));

            if (!connection.write(data)) {
                sendErrorMessage(
                        MessageType.WRITE_RESPONSE,
                        address,
                        -1,
                        "Failed: gatt.writeCharacteristic()");
            }
        } catch (DagSendMessageException e) {
            sendLog(e.getMessage());
        } catch (Exception e) {
            sendException(e);
            throw e;
        }
    }

    /**
     * With no running Peripheral, reports NOTIFY_READY error -1; with no server link for the
     * address, reports error -2; both cases return true. Otherwise returns whether the stack
     * accepted the notification, and the send result arrives later as NOTIFY_READY from
     * onNotificationSent.
     */
    public static boolean notifyCentral(String address, byte[] data) {
        try {
            if (peripheral == null) {
                sendErrorMessage(
                        MessageType.NOTIFY_READY,
                        address,
                        -1);
                return true;
            }

            PeripheralConnection connection = peripheralConnections.get(address);
            if (connection == null) {
                sendErrorMessage(
                        MessageType.NOTIFY_READY,
                        address,
                        -2);
                return true;
            }

            sendLog(String.format("notifyCentral; address:%s, size:%s", address, data.length));

            return peripheral.notifyCentral(connection.device, data);
        } catch (Exception e) {
            sendException(e);
            throw e;
        }
    }

    public static void startPeripheral() {
        try {
            // Does nothing while a Peripheral exists. A new server's service-add result comes back
            // as START_PERIPHERAL_RESULT.
            if (peripheral != null) {
                return;
            }

            sendLog("startPeripheral;");

            peripheral = new Peripheral();
        } catch (Exception e) {
            sendException(e);
            throw e;
        }
    }

    public static void stopPeripheral() {
        if (peripheral == null) {
            return;
        }

        // Clearing the field lets startPeripheral build a new server. Until then notifyCentral
        // reports -1.
        peripheral.close();
        peripheral = null;

        sendLog("stopPeripheral;");
    }

    public static void startAdvertising(String code) {
        try {
            // A second call while advertising is ignored, even with a different code, so
            // stopAdvertising must come first to change the code. The code is what scanning peers
            // receive as the SCAN_RESPONSE message.
            if (advertiser != null) {
                return;
            }

            sendLog(String.format("startAdvertising; code:%s", code));

            advertiser = new Advertiser(code);
        } catch (Exception e) {
            sendException(e);
            throw e;
        }
    }

    public static void stopAdvertising() {
        if (advertiser == null) {
            return;
        }

        advertiser.close();
        advertiser = null;
        sendLog("stopAdvertising;");
    }

    /**
     * One client link to a scanned device. The constructor starts the connection and the inner
     * callback drives setup. write needs characteristicForWrite, which is set during service
     * discovery, so a write before that throws IllegalStateException.
     */
    private static class CentralConnection implements Closeable {
        private BluetoothDevice device;
        private BluetoothGatt gatt;
        private BluetoothGattCharacteristic characteristicForWrite;
        private int sessionMtuSize;

        public CentralConnection(BluetoothDevice device) {
            this.device = device;
            // The payload size: 20 until onMtuChanged replaces it with the reported MTU less the
            // 3-byte ATT header. This field is what CONNECT_RESPONSE sends.
            sessionMtuSize = 20;

            // autoConnect false asks for a direct connection attempt instead of waiting in the
            // background for the device to appear.
            gatt = device.connectGatt(
                    activity,
                    false,
                    new BluetoothGattCallback());
        }

        /**
         * Precondition: onServicesDiscovered has found the characteristic. Returns false when the
         * stack refuses the write, in which case no callback follows and writeToPeripheral reports
         * the failure itself.
         */
        public boolean write(byte[] data) {
            if (gatt == null) {
                throw new IllegalStateException("gatt == null");
            }

            if (characteristicForWrite == null) {
                throw new IllegalStateException("characteristicForWrite == null");
            }

            // The value is stored on the characteristic object before the write call sends it.
            characteristicForWrite.setValue(data);
            boolean result = gatt.writeCharacteristic(characteristicForWrite);

            sendLog(String.format("Write; result:%b, size:%d", result, data.length));
            return result;
        }

        /**
         * Nulling the field makes a second close do nothing, and a write after close throws.
         */
        public void close() {
            if (gatt != null) {
                gatt.close();
                gatt = null;
            }
        }

        private class BluetoothGattCallback extends android.bluetooth.BluetoothGattCallback {

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                String address = device.getAddress();

                sendLog(String.format("GattCallback-onConnectionStateChange; address;%s, status:%d, newState:%d",
                        device.getAddress(), status, newState));

                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // The client setup chain is connect, then MTU 512, then discoverServices, then
                    // the descriptor write, and finally CONNECT_RESPONSE. If the MTU request
                    // cannot start, services are discovered directly and the payload size stays
                    // at 20.
                    sendLog(String.format("requestMtu; address:%s, size:%d", address, 512));
                    // When requestMtu returns true, onMtuChanged continues the chain.
                    if (!gatt.requestMtu(512)) {
                        sendLog(String.format("Failed to requestMtu; discoverServices; address:%s", address));
                        if (!gatt.discoverServices()) {
                            sendErrorMessage(
                                    MessageType.CONNECT_RESPONSE,
                                    address,
                                    -1,
                                    "Failed: gatt.discoverServices()");
                        }
                    }
                }
                else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // The GATT passed in is closed here, but the entry stays in centralConnections
                    // until disconnectFromPeripheral or disposeConnection removes it.
                    gatt.close();
                    sendMessage(MessageType.DISCONNECTED_FROM_PERIPHERAL, address);
                }
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                // A failed MTU exchange ends setup with a CONNECT_RESPONSE that carries the
                // status, and services are not discovered.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    sendErrorMessage(
                            MessageType.CONNECT_RESPONSE,
                            device.getAddress(),
                            status);
                    return;
                }

                // Example: a granted MTU of 512 gives a payload size of 509.
                sessionMtuSize = mtu - 3;
                sendLog(String.format("onMtuChanged; address:%s, size:%d", device.getAddress(), mtu));

                sendLog(String.format("discoverServices; address:%s", device.getAddress()));
                if (!gatt.discoverServices()) {
                    sendErrorMessage(
                            MessageType.CONNECT_RESPONSE,
                            device.getAddress(),
                            -1,
                            "Failed: gatt.discoverServices()");
                    return;
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // A failed discovery ends setup, and the GATT status goes out as the error code.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    sendErrorMessage(
                            MessageType.CONNECT_RESPONSE,
                            device.getAddress(),
                            status);
                    return;
                }

                sendLog(String.format("onServicesDiscovered; address:%s, status:%d", device.getAddress(), status));

                BluetoothGattService service = gatt.getService(SERVICE_UUID);
                if (service == null) {
                    // Logs every service and included service found, to help diagnose a mismatch,
                    // before reporting error -1.
                    sendLog(String.format("service not exists; size:%d", gatt.getServices().size()));
                    for (BluetoothGattService gattService : gatt.getServices()) {
                        sendLog(String.format("service; uuid:%s, includedServiceSize:%d", gattService.getUuid().toString(), gattService.getIncludedServices().size()));

                        for (BluetoothGattService includedService : gattService.getIncludedServices()) {
                            sendLog(String.format("includedService; uuid:%s", includedService.getUuid().toString()));
                        }
                    }

                    sendErrorMessage(
                            MessageType.CONNECT_RESPONSE,
                            device.getAddress(),
                            -1,
                            "service == null");
                    return;
                }

                // Errors -1, -2 and -3 tell Unity whether the service, the characteristic or the
                // descriptor is missing.
                characteristicForWrite = service.getCharacteristic(CHARACTERISTIC_UUID);
                if (characteristicForWrite == null) {
                    sendErrorMessage(
                            MessageType.CONNECT_RESPONSE,
                            device.getAddress(),
                            -2,
                            "characteristicForWrite == null");
                    return;
                }

                BluetoothGattDescriptor descriptor = characteristicForWrite.getDescriptor(DESCRIPTOR_UUID);
                if (descriptor == null) {
                    sendErrorMessage(
                            MessageType.CONNECT_RESPONSE,
                            device.getAddress(),
                            -3,
                            "descriptor == null");
                    return;
                }

                // Both steps are needed. The local flag routes incoming notifications to
                // onCharacteristicChanged, and the descriptor write asks the peer to send them.
                // onDescriptorWrite then finishes setup.
                gatt.setCharacteristicNotification(characteristicForWrite, true);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }

            @Override
            public void onServiceChanged(BluetoothGatt gatt) {
                // A change in the peer's services is reported to Unity as a disconnect, while the
                // GATT itself stays open.
                sendLog("onServiceChanged;");
                sendMessage(MessageType.DISCONNECTED_FROM_PERIPHERAL, device.getAddress());
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                // This is the only place a successful CONNECT_RESPONSE is sent. Its message is the
                // session payload size (MTU less 3) as decimal text.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    sendMessage(
                            MessageType.CONNECT_RESPONSE,
                            device.getAddress(),
                            String.valueOf(sessionMtuSize));
                }
                else {
                    sendErrorMessage(
                            MessageType.CONNECT_RESPONSE,
                            device.getAddress(),
                            status);
                }
            }

            /**
             * Result of a write that write() got accepted. Each accepted write yields one
             * WRITE_RESPONSE, either success or the failure status.
             */
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Write succeeded.
                    sendMessage(MessageType.WRITE_RESPONSE, device.getAddress());
                }
                else {
                    sendErrorMessage(MessageType.WRITE_RESPONSE, device.getAddress(), status);
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                // Notifications from the peer arrive here and go to Unity as READ_RESPONSE, with
                // the bytes in Base64.
                byte[] data = characteristic.getValue();
                sendMessage(MessageType.READ_RESPONSE, device.getAddress(), data);
            }
        }
    }

    /**
     * GATT server side. It serves one primary service with a single readable, writable and
     * notifiable characteristic, turns writes from centrals into Unity messages, and sends
     * notifications back to them.
     */
    private static class Peripheral {
        private BluetoothGattServer gattServer;
        private BluetoothGattCharacteristic characteristic;

        public Peripheral() {
            BluetoothGattService gattService = new BluetoothGattService(
                    SERVICE_UUID,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);

            characteristic = new BluetoothGattCharacteristic(
                    CHARACTERISTIC_UUID,
                    BluetoothGattCharacteristic.PROPERTY_READ
                            | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ
                            | BluetoothGattCharacteristic.PERMISSION_WRITE);

            BluetoothGattDescriptor descriptor = new BluetoothGattDescriptor(
                    DESCRIPTOR_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);

            characteristic.addDescriptor(descriptor);

            gattService.addCharacteristic(characteristic);
            // The server is opened with its callback before the service is added, so the add
            // result reaches onServiceAdded.
            gattServer = manager.openGattServer(activity, new GattServerCallback());
            gattServer.addService(gattService);
        }

        public boolean notifyCentral(BluetoothDevice device, byte[] data) {
            characteristic.setValue(data);

            // Passing false for confirm sends a notification without asking the central for an
            // acknowledgement. onNotificationSent reports when it has gone out.
            return gattServer.notifyCharacteristicChanged(device, characteristic, false);
        }

        /**
         * After close this object cannot send again. Callers drop it and build a new Peripheral.
         */
        public void close() {
            gattServer.close();
            gattServer = null;
        }

        private class GattServerCallback extends BluetoothGattServerCallback {
            @Override
            public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
                sendLog(String.format("GattServerCallback-onConnectionStateChange; address:%s, status:%d, newState:%d",
                        device.getAddress(), status, newState));

                // A connect only records the link. Unity hears about it when the central enables
                // notifications in onDescriptorWriteRequest.
                if (newState == BluetoothGattServer.STATE_CONNECTED) {
                    // 기본 MTU 사이즈는 23 임. 확장을 위해 예약 된 3 바이트를 빼면 20 바이트가 된다.
                    PeripheralConnection connection = new PeripheralConnection();
                    connection.mtuSize = 20;
                    connection.device = device;

                    peripheralConnections.put(device.getAddress(), connection);
                }
                else if (newState == BluetoothGattServer.STATE_DISCONNECTED) {
                    // A disconnect for an address not in the map sends nothing.
                    PeripheralConnection connection = peripheralConnections.get(device.getAddress());
                    if (connection == null) {
                        return;
                    }

                    // Removing the entry also drops any partly received long write for that
                    // central.
                    peripheralConnections.remove(device.getAddress());
                    sendMessage(MessageType.DISCONNECTED_FROM_CENTRAL, device.getAddress());
                }
            }

            @Override
            public void onMtuChanged(BluetoothDevice device, int mtu) {
                sendLog(String.format("onMtuChanged; address:%s, size:%d", device.getAddress(), mtu));

                // The size is stored for the later CONNECTED_BY_CENTRAL message, so Unity sees an
                // MTU exchange that finishes before the central enables notifications. Example: an
                // MTU of 512 is stored as 509.
                PeripheralConnection connection = peripheralConnections.get(device.getAddress());
                if (connection != null) {
                    connection.mtuSize = mtu - 3;
                }
            }

            @Override
            public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean prepared, boolean responseNeeded, int offset, byte[] value) {
                String address = device.getAddress();
                sendLog(String.format("onCharacteristicWriteRequest; address:%s, requestId;%d, prepared:%b, responseNeeded:%b, offset:%d, length:%d",
                        address, requestId, prepared, responseNeeded, offset, value.length));

                // Writes to any other characteristic, or from an untracked central, get
                // GATT_FAILURE even when no response was asked for.
                if (!characteristic.getUuid().equals(CHARACTERISTIC_UUID)) {
                    gattServer.sendResponse(
                            device,
                            requestId,
                            BluetoothGatt.GATT_FAILURE,
                            offset, new byte[0]);
                    return;
                }

                PeripheralConnection connection = peripheralConnections.get(address);
                if (connection == null) {
                    gattServer.sendResponse(
                            device,
                            requestId,
                            BluetoothGatt.GATT_FAILURE,
                            offset, new byte[0]);
                    return;
                }

                boolean success = true;
                // Prepared writes are pieces of a long write and must arrive in order: each offset
                // must equal the bytes buffered so far. Example: a first piece of 18 bytes at
                // offset 0 leaves 18 buffered, so the next piece must carry offset 18. Any other
                // offset fails and leaves the buffer unchanged.
                if (prepared) {
                    int bufferedSize = (connection.longWriteBuffer != null) ? connection.longWriteBuffer.size() : 0;
                    if (offset != bufferedSize) {
                        success = false;
                    } else if (connection.longWriteBuffer != null) {
                        connection.longWriteBuffer.write(value, 0, value.length);
                    } else {
                        connection.longWriteBuffer = new ByteArrayOutputStream();
                        connection.longWriteBuffer.write(value, 0, value.length);
                    }
                } else if (connection.longWriteBuffer == null) {
                    sendLog(String.format("acceptShortWriteMessage; address:%s, size:%d", address, value.length));
                    sendMessage(MessageType.WRITTEN_BY_CENTRAL, address, value);
                } else {
                    success = false;
                }

                if (responseNeeded) {
                    if (success) {
                        // A successful response echoes the received bytes back at the same offset.
                        gattServer.sendResponse(
                                device,
                                requestId,
                                BluetoothGatt.GATT_SUCCESS,
                                offset, value);
                    } else {
                        gattServer.sendResponse(
                                device,
                                requestId,
                                BluetoothGatt.GATT_FAILURE,
                                offset, new byte[0]);
                    }
                }
            }

            @Override
            public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
                String address = device.getAddress();
                sendLog(String.format("onExecuteWrite; address:%s, requestId;%d, execute:%b",
                        address, requestId, execute));

                PeripheralConnection connection = peripheralConnections.get(address);
                if (connection == null) {
                    gattServer.sendResponse(
                            device,
                            requestId,
                            BluetoothGatt.GATT_FAILURE,
                            0, new byte[0]);
                    return;
                }


                // An execute request with nothing buffered fails.
                if (connection.longWriteBuffer == null) {
                    gattServer.sendResponse(
                            device,
                            requestId,
                            BluetoothGatt.GATT_FAILURE,
                            0, new byte[0]);
                    return;
                }

                // With execute true the whole buffered message is delivered; with false it is
                // cancelled. Either way the buffer is cleared and the central gets success, so the
                // next long write starts again from offset 0.
                if (execute) {
                    byte[] buffer = connection.longWriteBuffer.toByteArray();
                    sendLog(String.format("acceptLongWriteMessage; address:%s, size:%d",
                            address, buffer.length));
                    sendMessage(MessageType.WRITTEN_BY_CENTRAL, address, buffer);
                }

                connection.longWriteBuffer = null;
                gattServer.sendResponse(
                        device,
                        requestId,
                        BluetoothGatt.GATT_SUCCESS,
                        0,
                        new byte[0]);
            }

            @Override
            public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
                PeripheralConnection connection = peripheralConnections.get(device.getAddress());
                // Returns the last value this central wrote to the descriptor. It returns two zero
                // bytes when none has been written or when the central is untracked.
                byte[] value = (connection != null)
                        ? connection.notifyDescriptorValue
                        : new byte[2]; // 00
                gattServer.sendResponse(
                        device,
                        requestId,
                        BluetoothGatt.GATT_SUCCESS,
                        offset,
                        value);
            }

            @Override
            public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
                // The response goes out before the connection lookup, so an untracked central also
                // gets success.
                if (responseNeeded) {
                    gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, new byte[0]);
                }

                PeripheralConnection connection = peripheralConnections.get(device.getAddress());
                if (connection == null) {
                    return;
                }

                // Stored as written so that onDescriptorReadRequest can return it later.
                connection.notifyDescriptorValue = value;

                // A first byte of 0x01 is the notification-enable bit of the client configuration
                // value. Only that value reports CONNECTED_BY_CENTRAL with the payload size; any
                // other value, including 00 for disable, reports error -1.
                if (value != null && value.length > 0 && value[0] == 0x01) {
                    sendMessage(
                            MessageType.CONNECTED_BY_CENTRAL,
                            device.getAddress(),
                            String.valueOf(connection.mtuSize));
                } else {
                    sendErrorMessage(
                            MessageType.CONNECTED_BY_CENTRAL,
                            device.getAddress(),
                            -1);
                }
            }

            @Override
            public void onNotificationSent(BluetoothDevice device, int status) {
                // Reports each notification result, success or the failure status, as NOTIFY_READY
                // for that central.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    sendMessage(MessageType.NOTIFY_READY, device.getAddress());
                } else {
                    sendErrorMessage(MessageType.NOTIFY_READY, device.getAddress(), status);
                }
            }

            @Override
            public void onServiceAdded(int status, BluetoothGattService service) {
                // Only the result for this service is reported, and START_PERIPHERAL_RESULT
                // carries an empty address.
                if (!service.getUuid().equals(SERVICE_UUID)) {
                    return;
                }

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    sendMessage(MessageType.START_PERIPHERAL_RESULT, "");
                } else {
                    sendErrorMessage(MessageType.START_PERIPHERAL_RESULT, "", status);
                }
            }
        }
    }

    /**
     * State for one central connected to the GATT server: the device used for notifications, a
     * buffer that exists only while a long write is in progress, the payload size, and the last
     * descriptor value written.
     */
    public static class PeripheralConnection {
        public BluetoothDevice device;
        public ByteArrayOutputStream longWriteBuffer;
        public int mtuSize;
        public byte[] notifyDescriptorValue = new byte[2];
    }

    /**
     * Scans for advertisers of SERVICE_UUID and keeps the latest result for each address, so that
     * connectToPeripheral can get the BluetoothDevice.
     */
    private static class Scanner {
        private BluetoothLeScanner leScanner;
        private HashMap<String, ScanResult> scanResults;

        private List<ScanFilter> scanFilterList;
        private ScanSettings scanSettings;
        private ScanCallback scanCallback;

        public Scanner() {
            ScanFilter.Builder filterBuilder = new ScanFilter.Builder();
            filterBuilder.setServiceUuid(new ParcelUuid(SERVICE_UUID));

            scanFilterList = new ArrayList<>();
            scanFilterList.add(filterBuilder.build());

            ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();
            // Every matching advertisement is reported, so one peer can produce repeated
            // SCAN_RESPONSE messages, while the map keeps only its latest result.
            settingsBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
            settingsBuilder.setMatchMode(ScanSettings.MATCH_MODE_STICKY);
            settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
            scanSettings = settingsBuilder.build();

            leScanner = adapter.getBluetoothLeScanner();
        }

        public void start() {
            // A running scan is left alone. Each new scan starts with an empty result map,
            // forgetting devices from earlier scans.
            if (scanCallback != null) {
                return;
            }

            scanCallback = new ScanCallback();
            scanResults = new HashMap<>();
            leScanner.startScan(scanFilterList, scanSettings, scanCallback);
        }

        public void stop() {
            if (scanCallback == null) {
                return;
            }

            // The scanner is only stopped while the adapter is powered on.
            if (BleNative.checkPowerOn()) {
                leScanner.stopScan(scanCallback);
            }

            // Clearing the callback lets the next start begin a new scan. The result map is kept,
            // so devices found earlier stay connectable after stopping.
            scanCallback = null;
        }

        public void close() {
            stop();
        }

        public BluetoothDevice getDevice(String address) {
            if (scanResults == null) {
                return null;
            }

            ScanResult result = scanResults.get(address);
            if (result == null) {
                return null;
            }

            return result.getDevice();
        }

        private class ScanCallback extends android.bluetooth.le.ScanCallback {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                sendLog(String.format("onScanResult; type:%d", callbackType));

                String address = result.getDevice().getAddress();
                // The code sent to Unity comes from this service's data in the scan record, read
                // as UTF-8 text, or else from the advertised device name. With neither, or with no
                // scan record, the result is neither stored nor reported.
                String code = null;

                ScanRecord scanRecord = result.getScanRecord();
                if (Objects.nonNull(scanRecord)) {
                    byte[] data = scanRecord.getServiceData(new ParcelUuid(SERVICE_UUID));
                    if (Objects.nonNull(data)) {
                        code = new String(data, StandardCharsets.UTF_8);
                    }

                    if (Objects.isNull(code)) {
                        code = scanRecord.getDeviceName();
                    }
                }

                if (!Objects.isNull(address) && !Objects.isNull(code)) {
                    scanResults.put(address, result);

                    sendLog(String.format("onScanResult; address:%s, code:%s", address, code));
                    sendMessage(MessageType.SCAN_RESPONSE, address, code);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                sendLog(String.format("onScanFailed; code:%d", errorCode));
                // A scan failure has no address, and the platform error code is passed through.
                sendErrorMessage(MessageType.SCAN_RESPONSE, "", errorCode);
            }
        }
    }

    /**
     * Advertises SERVICE_UUID in the advertising packet, which the Scanner filter matches, and the
     * code as service data in the scan response, where onScanResult reads it.
     */
    private static class Advertiser {
        private BluetoothLeAdvertiser advertiser;
        private AdvertiseCallback advertiseCallback;

        public Advertiser(String code) {
            AdvertiseSettings.Builder settingsBuilder = new AdvertiseSettings.Builder();
            settingsBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
            settingsBuilder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
            // A timeout of 0 keeps advertising until stopped. Being connectable lets centrals open
            // GATT links, which reach the Peripheral server only if it has been started
            // separately.
            settingsBuilder.setTimeout(0);
            settingsBuilder.setConnectable(true);

            AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder();
            dataBuilder.addServiceUuid(new ParcelUuid(SERVICE_UUID));

            AdvertiseData.Builder responseBuilder = new AdvertiseData.Builder();
            // The code travels as UTF-8 service data in the scan response, separate from the
            // advertising packet that carries the UUID.
            responseBuilder.addServiceData(new ParcelUuid(SERVICE_UUID), code.getBytes(StandardCharsets.UTF_8));

            advertiseCallback = new AdvertiseCallback() {
                @Override
                public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                    sendMessage(MessageType.ADVERTISE_RESULT, "");
                }

                @Override
                public void onStartFailure(int errorCode) {
                    sendErrorMessage(MessageType.ADVERTISE_RESULT, "", errorCode);
                }
            };

            advertiser = adapter.getBluetoothLeAdvertiser();
            advertiser.startAdvertising(
                    settingsBuilder.build(),
                    dataBuilder.build(),
                    responseBuilder.build(),
                    advertiseCallback);
        }

        /**
         * Stops with the same callback that started advertising, then drops both references.
         * Callers discard the object afterwards.
         */
        public void close() {
            advertiser.stopAdvertising(advertiseCallback);
            advertiser = null;
            advertiseCallback = null;
        }
    }
}
