/*
 * Checks each BleNative call by the lines the UnityPlayer stub prints to a captured System.out,
 * with Robolectric shadows standing in for the adapter, the scanner, the remote GATT and the local
 * GATT server. setUp clears BleNative's static state, captures output and initializes; each test
 * then drives shadow callbacks by hand and matches whole printed lines. Messages are expected as
 * "type,address,code,payload", with binary payloads in Base64. The central helpers must run in
 * order: scan, then connect, then the connected callback.
 */
package com.pelderen.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

/**
 * Calls BleNative as Unity does and reads what the UnityPlayer stand-in prints. Robolectric's
 * shadows play the device and the other phone.
 */
@RunWith(RobolectricTestRunner.class)
public class BleNativeTest {
    /**
     * These UUIDs must match the ones BleNative uses, because the tests look up the service,
     * characteristic and descriptor by them; DESCRIPTOR_UUID is the standard Client Characteristic
     * Configuration descriptor.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("a5135b42-ea93-4395-8c58-77b7796eca77");
    private static final UUID CHARACTERISTIC_UUID = UUID.fromString("1bf47243-163f-4750-880d-a1da5163d70c");
    private static final UUID DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private PrintStream standardOut;
    private Activity activity;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        // BleNative keeps these in static fields, so they are nulled by reflection to keep one
        // test's scanner, advertiser, peripheral or receiver out of the next; renaming a field
        // breaks this loop.
        for (String field : new String[] {"scanner", "advertiser", "peripheral", "stateReceiver"}) {
            ReflectionHelpers.setStaticField(BleNative.class, field, null);
        }
        standardOut = System.out;
        // Autoflush makes each println visible in the buffer as soon as the stub prints it.
        System.setOut(new PrintStream(output, true));

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        UnityPlayer.currentActivity = activity;
        // Every test starts initialized; this needs the BLE feature and the activity set above.
        assertTrue(BleNative.initialize("BleReceiver"));
    }

    @After
    public void tearDown() {
        // Restores the console so later test output is not swallowed.
        System.setOut(standardOut);
    }

    private List<String> lines() {
        return Arrays.asList(output.toString(StandardCharsets.UTF_8).split("\n"));
    }

    private boolean received(String message) {
        // Matches a whole line, so a message that is only a prefix of a longer one does not count.
        return lines().contains("BleReceiver.ReceiveMessage: " + message);
    }

    private boolean logged(String log) {
        return lines().contains("BleReceiver.ReceiveLog: " + log);
    }

    private static String base64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- central ----

    private static byte[] serviceData(String code) {
        byte[] data = code.getBytes(StandardCharsets.UTF_8);
        // Builds one advertising structure: a length byte counting the type byte, 16 UUID bytes
        // and the code, then type 0x21 (service data with a 128-bit UUID), then the UUID as two
        // little-endian longs, low half first. For "room7" that is 5 bytes of code, length 22 and
        // a 23-byte buffer.
        return ByteBuffer.allocate(18 + data.length).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) (17 + data.length)).put((byte) 0x21)
                .putLong(SERVICE_UUID.getLeastSignificantBits())
                .putLong(SERVICE_UUID.getMostSignificantBits())
                .put(data).array();
    }

    private static byte[] deviceName(String name) {
        byte[] data = name.getBytes(StandardCharsets.UTF_8);
        // Type 0x09 is the complete local name; for "phone" the length byte is 6 and the buffer
        // holds 7 bytes.
        return ByteBuffer.allocate(2 + data.length).put((byte) (1 + data.length)).put((byte) 0x09).put(data).array();
    }

    private ScanCallback startScan() {
        BleNative.startScan();
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        // Takes the first callback the shadow scanner holds; this throws if startScan registered
        // none.
        return scanner.getScanCallbacks().iterator().next();
    }

    private void scan(ScanCallback callback, String address, byte[] record) {
        // Wraps the raw record in a scan result with an RSSI of -50 and hands it to BleNative's
        // callback as if the stack had found it.
        callback.onScanResult(1, new ScanResult(adapter.getRemoteDevice(address), 1, 1, 0, 255, 127, -50, 0,
                ScanRecord.parseFromBytes(record), 0L));
    }

    private static BluetoothGattService service(UUID uuid) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        // A write-and-notify characteristic with a configuration descriptor, which the peripheral
        // tests also expect BleNative to offer.
        characteristic.addDescriptor(new BluetoothGattDescriptor(DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        return service;
    }

    /** Scans the address, connects to it and lets the peripheral offer a service of that UUID. */
    private BluetoothGatt connect(String address, UUID serviceUuid) {
        // The address is scanned first because connectToPeripheral throws "device == null" for an
        // address it has not seen.
        scan(startScan(), address, serviceData("room7"));
        BleNative.connectToPeripheral(address);
        BluetoothGatt gatt = shadowOf(adapter.getRemoteDevice(address)).getBluetoothGatts().get(0);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        // The service is registered before the connected callback, so it is present whenever
        // BleNative discovers services.
        shadowGatt.addDiscoverableService(service(serviceUuid));
        // Status 0 is GATT_SUCCESS.
        shadowGatt.getGattCallback().onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_CONNECTED);
        return gatt;
    }

    @Test
    public void initializeChecksTheFeatureThePowerAndLocation() {
        assertTrue(BleNative.checkPowerOn());
        // The adapter state is read on each call, so switching it off changes the next result.
        shadowOf(adapter).setEnabled(false);
        assertFalse(BleNative.checkPowerOn());

        assertTrue(BleNative.isLocationEnabled());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        assertFalse(BleNative.isLocationEnabled());

        // With the feature gone, initialize fails and logs the condition it checked.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertFalse(BleNative.initialize("BleReceiver"));
        assertTrue(logged("!UnityPlayer.currentActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)"));
    }

    @Test
    public void advertisingReportsStartAndACodeTooLong() {
        BleNative.startAdvertising("room1");
        idle();
        // "room1" fits, so the advertising start is reported with code 0.
        assertTrue(received("6,,0,"));

        // The first advertiser is stopped so the second start is not refused for running twice.
        BleNative.stopAdvertising();
        // "fourteen bytes" is 14 UTF-8 bytes, and the test expects it to be refused with code 1.
        BleNative.startAdvertising("fourteen bytes");
        idle();
        assertTrue(received("6,,1,"));
    }

    @Test
    public void scanReportsTheCodeOrTheNameAndFailures() {
        ScanCallback callback = startScan();
        scan(callback, ADDRESS, serviceData("room7"));
        scan(callback, "AA:BB:CC:DD:EE:02", deviceName("phone"));
        // A record holding only the flags structure carries neither the service data nor a name,
        // so this device must not be reported at all.
        scan(callback, "AA:BB:CC:DD:EE:03", new byte[] {2, 0x01, 0x06});
        // A scan failure comes back as type 0 with no address and the failure code.
        callback.onScanFailed(2);

        assertTrue(received("0," + ADDRESS + ",0,room7"));
        assertTrue(received("0,AA:BB:CC:DD:EE:02,0,phone"));
        assertFalse(output.toString().contains("AA:BB:CC:DD:EE:03"));
        assertTrue(received("0,,2,"));
    }

    @Test
    public void connectReportsThePayloadSizeAMissingServiceAndAnUnscannedAddress() {
        // The shadow grants MTU 512; the payload is 3 bytes less.
        connect(ADDRESS, SERVICE_UUID);
        assertTrue(received("1," + ADDRESS + ",0,509"));

        // A random UUID means the peripheral lacks the expected service, reported with -1 and
        // "service == null".
        connect("AA:BB:CC:DD:EE:02", UUID.randomUUID());
        assertTrue(received("1,AA:BB:CC:DD:EE:02,-1,service == null"));

        assertThrows(IllegalStateException.class, () -> BleNative.connectToPeripheral("AA:BB:CC:DD:EE:09"));
        // The failure is both reported to Unity as an exception line and rethrown.
        assertTrue(lines().contains("BleReceiver.ReceiveException: java.lang.IllegalStateException: device == null"));
    }

    @Test
    public void writeReachesThePeripheralARefusedWriteFailsAndAnUnknownAddressIsOnlyLogged() {
        BluetoothGatt gatt = connect(ADDRESS, SERVICE_UUID);
        byte[] data = {1, 2, 3};
        BleNative.writeToPeripheral(ADDRESS, data);
        assertArrayEquals(data, shadowOf(gatt).getLatestWrittenBytes());
        assertTrue(received("2," + ADDRESS + ",0,"));

        // The shadow now refuses the write with a busy status, which BleNative reports as -1 with
        // the failing call's name.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        BleNative.writeToPeripheral(ADDRESS, data);
        assertTrue(received("2," + ADDRESS + ",-1,Failed: gatt.writeCharacteristic()"));

        // An address with no connection gets no message, only a log line.
        BleNative.writeToPeripheral("AA:BB:CC:DD:EE:09", data);
        assertTrue(logged("connection == null"));
    }

    @Test
    public void notificationFromThePeripheralIsReadResponse() {
        BluetoothGatt gatt = connect(ADDRESS, SERVICE_UUID);
        byte[] data = {4, 5, 6};
        BluetoothGattCharacteristic characteristic = gatt.getService(SERVICE_UUID).getCharacteristic(CHARACTERISTIC_UUID);
        // As the stack does: the value is set, then the callback runs.
        characteristic.setValue(data);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, data);
        // The payload is Base64: {4, 5, 6} prints as "BAUG".
        assertTrue(received("3," + ADDRESS + ",0," + base64(data)));
    }

    @Test
    public void disconnectFromThePeripheral() {
        BluetoothGatt gatt = connect(ADDRESS, SERVICE_UUID);
        // A disconnect coming from the stack is reported as type 4.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(received("4," + ADDRESS + ",0,"));

        gatt = connect("AA:BB:CC:DD:EE:02", SERVICE_UUID);
        BleNative.disconnectFromPeripheral("AA:BB:CC:DD:EE:02");
        // A disconnect BleNative starts itself must close the GATT client.
        assertTrue(shadowOf(gatt).isClosed());
    }

    // ---- peripheral ----

    private BluetoothGattServer startPeripheral() {
        BleNative.startPeripheral();
        Object peripheral = ReflectionHelpers.getStaticField(BleNative.class, "peripheral");
        // Reaches the server through two private fields, the static peripheral and its gattServer,
        // so renaming either breaks every peripheral test.
        return ReflectionHelpers.getField(peripheral, "gattServer");
    }

    private static BluetoothGattServerCallback callback(BluetoothGattServer server) {
        return shadowOf(server).getGattServerCallback();
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattServer server) {
        return server.getService(SERVICE_UUID).getCharacteristic(CHARACTERISTIC_UUID);
    }

    /** Connects a central to the started peripheral. */
    private BluetoothDevice connectCentral(BluetoothGattServer server) {
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        // Makes the shadow server tell BleNative's callback that the central connected.
        shadowOf(server).notifyConnection(device);
        return device;
    }

    @Test
    public void startPeripheralReportsItsService() {
        BluetoothGattServer server = startPeripheral();
        callback(server).onServiceAdded(BluetoothGatt.GATT_SUCCESS, server.getService(SERVICE_UUID));
        assertTrue(received("5,,0,"));
    }

    @Test
    public void centralEnablesNotificationsWithItsPayloadSizeAndReadsTheDescriptorBack() {
        BluetoothGattServer server = startPeripheral();
        BluetoothDevice device = connectCentral(server);
        BluetoothGattServerCallback callback = callback(server);
        BluetoothGattDescriptor descriptor = characteristic(server).getDescriptor(DESCRIPTOR_UUID);

        // An MTU of 185 leaves a 182-byte payload, sent once notifications are enabled with {1,
        // 0}.
        callback.onMtuChanged(device, 185);
        callback.onDescriptorWriteRequest(device, 1, descriptor, false, true, 0, new byte[] {1, 0});
        assertTrue(received("7," + ADDRESS + ",0,182"));

        // Cleared so the read's response is the only one at index 0.
        shadowOf(server).clearResponses();
        callback.onDescriptorReadRequest(device, 2, 0, descriptor);
        // A descriptor read returns the value the central last wrote.
        assertArrayEquals(new byte[] {1, 0}, shadowOf(server).getResponses().get(0));

        // Writing {0, 0} turns notifications off, reported with -1.
        callback.onDescriptorWriteRequest(device, 3, descriptor, false, true, 0, new byte[] {0, 0});
        assertTrue(received("7," + ADDRESS + ",-1,"));
    }

    @Test
    public void writtenByCentralShortAndLongWrites() {
        BluetoothGattServer server = startPeripheral();
        BluetoothDevice device = connectCentral(server);
        BluetoothGattServerCallback callback = callback(server);
        BluetoothGattCharacteristic characteristic = characteristic(server);
        ShadowBluetoothGattServer shadowServer = shadowOf(server);

        byte[] shortWrite = {1, 2};
        callback.onCharacteristicWriteRequest(device, 1, characteristic, false, true, 0, shortWrite);
        assertTrue(received("8," + ADDRESS + ",0," + base64(shortWrite)));
        // With a response requested, the written bytes are echoed back.
        assertArrayEquals(shortWrite, shadowServer.getResponses().get(0));

        // Prepared writes gather in a buffer until executed: {1, 2, 3} at offset 0 fills three
        // bytes.
        callback.onCharacteristicWriteRequest(device, 2, characteristic, true, true, 0, new byte[] {1, 2, 3});
        callback.onCharacteristicWriteRequest(device, 3, characteristic, true, true, 1, new byte[] {9});
        // Response 2 answers the write at offset 1, which the test expects to be refused with an
        // empty value and kept out of the buffer.
        assertEquals(0, shadowServer.getResponses().get(2).length);
        // Offset 3 continues at the buffer's end, so executing yields {1, 2, 3, 4, 5}.
        callback.onCharacteristicWriteRequest(device, 4, characteristic, true, true, 3, new byte[] {4, 5});
        callback.onExecuteWrite(device, 5, true);
        assertTrue(received("8," + ADDRESS + ",0," + base64(new byte[] {1, 2, 3, 4, 5})));

        callback.onCharacteristicWriteRequest(device, 6, characteristic, true, true, 0, new byte[] {7});
        // Executing with false drops the buffered {7}, so the next prepared write starts empty and
        // delivers only {8}.
        callback.onExecuteWrite(device, 7, false);
        callback.onCharacteristicWriteRequest(device, 8, characteristic, true, true, 0, new byte[] {8});
        callback.onExecuteWrite(device, 9, true);
        assertFalse(received("8," + ADDRESS + ",0," + base64(new byte[] {7})));
        assertTrue(received("8," + ADDRESS + ",0," + base64(new byte[] {8})));
    }

    @Test
    public void notifyCentralSendsTheDataAndReportsMissingParts() {
        byte[] data = {3, 1, 4};
        // With no peripheral started the notify fails with -1.
        BleNative.notifyCentral(ADDRESS, data);
        assertTrue(received("9," + ADDRESS + ",-1,"));

        BluetoothGattServer server = startPeripheral();
        BleNative.notifyCentral(ADDRESS, data);
        // With a peripheral but no connected central it fails with -2.
        assertTrue(received("9," + ADDRESS + ",-2,"));

        BluetoothDevice device = connectCentral(server);
        BleNative.notifyCentral(ADDRESS, data);
        // The data is placed on the characteristic before sending; success is reported only once
        // onNotificationSent arrives.
        assertArrayEquals(data, characteristic(server).getValue());
        callback(server).onNotificationSent(device, BluetoothGatt.GATT_SUCCESS);
        assertTrue(received("9," + ADDRESS + ",0,"));
    }

    @Test
    public void centralDisconnects() {
        BluetoothGattServer server = startPeripheral();
        shadowOf(server).notifyDisconnection(connectCentral(server));
        // A central leaving the server is reported as type 10.
        assertTrue(received("10," + ADDRESS + ",0,"));
    }

    // ---- the message format and the teardown ----

    @Test
    public void errorCodeZeroIsSentAsMinusOneAndANullAddressAsNull() {
        BleNative.sendErrorMessage(BleNative.MessageType.WRITE_RESPONSE, null, 0);
        // Code 0 goes out as -1, and a null address is printed as the text "null".
        assertTrue(received("2,null,-1,"));
    }

    @Test
    public void peripheralAndAdvertiserStartAgainAfterDispose() {
        BleNative.startPeripheral();
        BleNative.startAdvertising("room1");
        idle();
        BleNative.dispose();
        // Cleared so only the second round's lines are checked.
        output.reset();

        BleNative.startPeripheral();
        // The log line shows the peripheral really starts again instead of being taken for still
        // running.
        assertTrue(logged("startPeripheral;"));
        BleNative.startAdvertising("room2");
        idle();
        assertTrue(received("6,,0,"));

        BleNative.dispose();
        BleNative.stopPeripheral();
        BleNative.stopAdvertising();
        // Calling dispose twice and stopping after dispose must not throw.
        BleNative.dispose();
    }

    @Test
    public void bluetoothTurnOffIsReportedUntilDispose() {
        Intent off = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
        activity.sendBroadcast(off);
        idle();
        // Exactly one line is expected, so a state receiver registered twice would fail this.
        assertEquals(1, lines().stream().filter("BleReceiver.ReceiveMessage: 11,,0,"::equals).count());

        BleNative.dispose();
        output.reset();
        activity.sendBroadcast(off);
        idle();
        // After dispose the receiver is gone and a turn-off goes unreported.
        assertFalse(received("11,,0,"));
    }
}
