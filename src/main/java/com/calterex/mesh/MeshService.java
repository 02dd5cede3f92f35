/*
 * Connects the Android Bluetooth stack to the mesh layers. onCreate starts MASP, MCP and MTL on
 * the main thread with mMeshHandler, which forwards their messages to the client handler. Incoming
 * packets reach MTL by two paths: adverts passed to processMeshAdvert, and notifications from the
 * bridge's mesh characteristic. Outgoing packets leave through LeBearer. connectBridge detaches
 * LeBearer, and the GATT callback chain attaches it again only after the RSSI read. Messages
 * produced while no client handler is set are dropped.
 */
package com.calterex.mesh;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.Arrays;
import java.util.UUID;

/**
 * Bound service that runs the mesh stack over Bluetooth LE. The bridge is reached over GATT:
 * MTL packets (message, 8-byte HMAC, 0xFF) are written to the mesh characteristic of the mesh
 * service (0xFEF1) and come back as notifications of it. Mesh packets heard in adverts travel as
 * service data of the same service. The client handler gets message 0 when the bridge is ready,
 * then the MASP/MCP messages (100 device discovered, 101/102 association, 217 progress, 2xx MCP).
 */
public class MeshService extends Service {

    private static final String TAG = "Mesh:MeshService";
    /**
     * The 16-bit mesh service number FEF1 expanded with the Bluetooth base UUID; the advert parser
     * matches the same number as the bytes F1 FE.
     */
    static final UUID MESH_SERVICE_UUID = UUID.fromString("0000fef1-0000-1000-8000-00805f9b34fb");
    static final UUID MESH_DATA_UUID = UUID.fromString("de378573-3b8c-4d90-aeda-25e9192c7ae2");
    /**
     * Standard Client Characteristic Configuration descriptor, written to switch notifications on
     * at the bridge.
     */
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int MTU = 64;
    /**
     * Bluetooth AD type for service data with a 16-bit UUID.
     */
    private static final int AD_TYPE_SERVICE_DATA = 0x16;
    private static final int MESSAGE_BRIDGE_CONNECTED = 0;
    private static final int MESSAGE_DEVICE_DISCOVERED = 100;

    private final IBinder mBinder = new LocalBinder();
    private Handler mClientHandler;
    private BluetoothAdapter.LeScanCallback mScanCallback;
    private BluetoothGatt mGatt;
    /**
     * Volatile because the client sets it while mMeshHandler reads it on the main looper.
     */
    private volatile boolean mDiscoveryEnabled = false;
    /**
     * Read once during the connection steps, then stamped on every packet the bridge notifies
     * after that.
     */
    private volatile int mBridgeRssi;
    /**
     * Byte counter carried as the MSN of each inquiry; it wraps from 127 to -128.
     */
    private byte mInquirySequence = 0;

    public class LocalBinder extends Binder {
        public MeshService getService() {
            return MeshService.this;
        }
    }

    /**
     * Passes the layers' messages on to the client; discovered devices only while discovery is on.
     */
    private final Handler mMeshHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Discovery reports are filtered here, so turning discovery off also suppresses
            // reports already queued.
            if (mClientHandler == null || (msg.what == MESSAGE_DEVICE_DISCOVERED && !mDiscoveryEnabled)) {
                return;
            }
            // Message.obtain(msg) copies what, arguments, object and data, so the original stays
            // with the layer's handler while the copy goes to the client.
            Message toClient = Message.obtain(msg);
            toClient.setTarget(mClientHandler);
            toClient.sendToTarget();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The layers bind their handlers to the Looper of the thread that first uses them: this one.
        MASP.getInstance().start(mMeshHandler);
        MCP.getInstance().start(mMeshHandler);
        MTL.getInstance().start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Stops any scan started through setLeScanCallback.
        setLeScanCallback(null);
        // Detaching the bearer first keeps queued packets from being written to the connection
        // about to close.
        LeBearer.getInstance().setBridge(null, null);
        if (mGatt != null) {
            mGatt.close();
            mGatt = null;
        }
        super.onDestroy();
    }

    public void setNetworkPassPhrase(String passPhrase) {
        // The network key is stored as NETKEY in MeshSecurity, always derived with this salt.
        MeshSecurity.storeHmacKey("NETKEY", passPhrase, "\0MCP");
    }

    public void setHandler(Handler handler) {
        mClientHandler = handler;
    }

    /**
     * Scans for LE adverts with callback (which is expected to pass them to processMeshAdvert).
     */
    public void setLeScanCallback(BluetoothAdapter.LeScanCallback callback) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return;
        }
        // Only one scan runs at a time: the previous callback's scan stops before the new one
        // starts, and passing null only stops scanning.
        if (mScanCallback != null) {
            adapter.stopLeScan(mScanCallback);
        }
        mScanCallback = callback;
        if (callback != null) {
            adapter.startLeScan(callback);
        }
    }

    /**
     * Queues the mesh packet an advert carries (service data of the mesh service) for MTL.
     *
     * @return true if the advert carried a mesh packet.
     */
    public boolean processMeshAdvert(byte[] scanRecord, int rssi) {
        // AD structures: length, type, data; service data starts with the 16-bit UUID F1 FE.
        for (int i = 0; i < scanRecord.length && scanRecord[i] != 0; i += (scanRecord[i] & 0xFF) + 1) {
            // Each AD structure is a length byte followed by that many bytes; a zero length ends
            // the record early.
            int length = scanRecord[i] & 0xFF;
            // The structure ends at index i + length, so that index must be inside the record.
            // Example: 07 16 F1 FE a b c d at i = 0 has length 7, and copyOfRange(4, 8) yields a b
            // c d.
            if (length > 3 && i + length < scanRecord.length && scanRecord[i + 1] == AD_TYPE_SERVICE_DATA
                    && scanRecord[i + 2] == (byte) 0xF1 && scanRecord[i + 3] == (byte) 0xFE) {
                // Queued without a protocol id, carrying the advert's RSSI.
                MTL.getInstance().queuePacket(new Packet(null, Arrays.copyOfRange(scanRecord, i + 4, i + length + 1), rssi));
                // Only the first mesh service data structure in a record is used.
                return true;
            }
        }
        return false;
    }

    public void connectBridge(BluetoothDevice device) {
        // The bearer is detached before the old connection closes, so no write goes to a closed
        // GATT; it is attached again at the end of the callback chain.
        LeBearer.getInstance().setBridge(null, null);
        if (mGatt != null) {
            mGatt.close();
        }
        // autoConnect false makes a direct connection attempt; every later setup step runs in
        // mGattCallback.
        mGatt = device.connectGatt(this, false, mGattCallback);
    }

    /**
     * While enabled, devices not yet associated are reported (message 100); enabling asks them,
     * through the bridge, to say who they are (MASP device inquiry).
     */
    public void setDeviceDiscoveryFilterEnabled(boolean enabled) {
        mDiscoveryEnabled = enabled;
        if (enabled) {
            // Length is one past the MSN offset, so the MSN is the packet's last byte.
            Packet inquiry = new Packet(Packet.ProtocolId.MASP, MASP.DEVICE_INQUIRY.OFFSET_MSN + 1);
            inquiry.putField(MASP.DEVICE_INQUIRY.OPCODE, MASP.HEADER_SPECIAL.OFFSET_OPCODE);
            // Post-increment, so the first inquiry carries 0.
            inquiry.putField(mInquirySequence++, MASP.DEVICE_INQUIRY.OFFSET_MSN);
            MTL.getInstance().transmitPacket(inquiry);
        }
    }

    /**
     * Connection steps: discover services, enable notifications, raise the MTU to fit a whole
     * packet, read the bridge's RSSI (given to the packets it relays), then report message 0.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Connecting starts service discovery. Disconnecting detaches the bearer, so later
            // packets are dropped instead of written.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                LeBearer.getInstance().setBridge(null, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattCharacteristic data = meshCharacteristic(gatt);
            // Without the characteristic the chain stops here, and the client never receives
            // message 0.
            if (data == null) {
                Log.e(TAG, "The bridge has no mesh service.");
                return;
            }
            // Notifications are enabled locally and then on the device through its descriptor;
            // with no descriptor the MTU step follows at once.
            gatt.setCharacteristicNotification(data, true);
            BluetoothGattDescriptor config = data.getDescriptor(CLIENT_CONFIG_UUID);
            if (config != null) {
                config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(config);
            } else {
                gatt.requestMtu(MTU);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Runs whatever the status, so the chain continues even after a failed descriptor
            // write.
            gatt.requestMtu(MTU);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // Also ignores the status, so the chain goes on even if the MTU stayed unchanged.
            gatt.readRemoteRssi();
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            mBridgeRssi = rssi;
            // Ends the chain: the bearer is attached and message 0 sent only on the first read of
            // a connection, since later reads find the bearer connected.
            if (!LeBearer.getInstance().isConnected()) {
                LeBearer.getInstance().setBridge(gatt, meshCharacteristic(gatt));
                if (mClientHandler != null) {
                    mClientHandler.sendEmptyMessage(MESSAGE_BRIDGE_CONNECTED);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Every write completion, failed or not, releases LeBearer's next queued packet.
            LeBearer.getInstance().writeComplete();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Cloned so the queued packet does not share the characteristic's value array.
            MTL.getInstance().queuePacket(new Packet(null, characteristic.getValue().clone(), mBridgeRssi));
        }
    };

    private static BluetoothGattCharacteristic meshCharacteristic(BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(MESH_SERVICE_UUID);
        return service == null ? null : service.getCharacteristic(MESH_DATA_UUID);
    }
}
