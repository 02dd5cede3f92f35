// Stand-in for a Bluetooth LE mesh light that also serves as the mesh bridge (the BLE device that
// A_Bluetooth_Configure and MeshService talk to). It is played through Robolectric's Bluetooth
// shadows: its advert reaches the running LE scans, it accepts the GATT connection with the mesh
// service and characteristic, and it answers a MASP device inquiry written to it with its
// DEVICE_ID packet, signed with the stack's own MeshSecurity.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.calterex.mesh.MeshSecurity;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * Construct it before the app scans or connects: the constructor registers the device and hooks
 * its GATT connections, and advertise() then reaches the scans.
 */
public class MeshLight {
	/**
	 * The 16-bit UUID FEF1 in the Bluetooth base UUID form; the advert carries the same value as
	 * the bytes F1 FE.
	 */
	static final UUID MESH_SERVICE = UUID.fromString("0000fef1-0000-1000-8000-00805f9b34fb");
	static final UUID MESH_DATA = UUID.fromString("de378573-3b8c-4d90-aeda-25e9192c7ae2");
	/**
	 * 0x2902 is the standard Client Characteristic Configuration descriptor, which the app writes
	 * to turn on notifications.
	 */
	static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/**
	 * A packet is message, then this many check bytes, then one trailing byte.
	 */
	static final int CHECK_SIZE = 8;

	public final BluetoothDevice device;
	public final UUID uuid;
	public final int rssi;
	private final String name;
	/**
	 * Replies are posted to the main looper so they arrive after the call that caused them
	 * returns, as they would over the air.
	 */
	private final Handler radio = new Handler(Looper.getMainLooper());
	/**
	 * Being a byte, the sequence number wraps from 127 to -128.
	 */
	private byte msn = 0;

	public MeshLight(String address, String name, UUID uuid, int rssi) {
		this.name = name;
		this.uuid = uuid;
		this.rssi = rssi;
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
		// Every connectGatt to this address ends up in accept.
		shadowOf(device).setGattConnectionInterceptor(this::accept);
	}

	/** Sends one advert to every running LE scan: flags, the 16-bit service UUID FEF1, the name. */
	public void advertise() {
		byte[] n = name.getBytes(StandardCharsets.UTF_8);
		// 31 bytes is the legacy advert limit: 7 fixed bytes plus 2 for the name header leave 22,
		// so a longer UTF-8 name throws BufferOverflowException.
		ByteBuffer record = ByteBuffer.allocate(31);
		// Flags 0x06 (LE General Discoverable, no BR/EDR), then the complete 16-bit UUID list with
		// FEF1 low byte first.
		record.put(new byte[] {2, 0x01, 0x06, 3, 0x03, (byte) 0xF1, (byte) 0xFE});
		// The length byte counts the type byte 0x09 as well; the unused tail of the 31 bytes stays
		// zero.
		record.put((byte) (n.length + 1)).put((byte) 0x09).put(n);
		// Iterates over a copy, so a scan that stops itself inside onLeScan does not change the
		// list being walked.
		for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
			scan.onLeScan(device, rssi, record.array());
		}
	}

	private void accept(BluetoothGatt gatt) {
		ShadowBluetoothGatt side = shadowOf(gatt);
		BluetoothGattService service = new BluetoothGattService(MESH_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(MESH_DATA,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		data.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(data);
		side.addDiscoverableService(service);
		side.allowCharacteristicNotification(data);
		side.setRssi(rssi);
		// The app's callback is taken before it is replaced, so every event can still be forwarded
		// to it.
		BluetoothGattCallback app = side.getGattCallback();
		// The light hears each write; everything else goes on to the app's callback unchanged.
		side.setGattCallback(new BluetoothGattCallback() {
			@Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) { app.onConnectionStateChange(g, status, state); }
			@Override public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, status); }
			@Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { app.onDescriptorWrite(g, d, status); }
			@Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) { app.onMtuChanged(g, mtu, status); }
			@Override public void onReadRemoteRssi(BluetoothGatt g, int r, int status) { app.onReadRemoteRssi(g, r, status); }
			@Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v) { app.onCharacteristicChanged(g, c, v); }
			@Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				// Copied before the app's callback runs, because the app may put its next packet
				// into the same characteristic.
				byte[] written = c.getValue().clone();
				app.onCharacteristicWrite(g, c, status);
				radio.post(() -> received(g, c, app, written));
			}
		});
		// Posted so connectGatt has returned the gatt to the app before the connection is
		// reported.
		radio.post(() -> side.notifyConnection(device.getAddress()));
	}

	/** Answers a MASP device inquiry (opcode 0) whose check value is right with DEVICE_ID. */
	private void received(BluetoothGatt gatt, BluetoothGattCharacteristic data, BluetoothGattCallback app, byte[] packet) {
		// The last byte is dropped with the check: an 11-byte packet gives a 2-byte message and
		// check bytes 2 to 9. A packet under 9 bytes makes a negative length, and copyOf throws.
		byte[] message = Arrays.copyOf(packet, packet.length - CHECK_SIZE - 1);
		byte[] check = Arrays.copyOfRange(packet, message.length, message.length + CHECK_SIZE);
		// Only opcode 0 is answered, and only when the HMAC of the message under "MASPKEY" equals
		// the check bytes; anything else gets no reply.
		if (message.length < 2 || message[0] != 0 || !Arrays.equals(check, MeshSecurity.calcPacketHmac("MASPKEY", message))) {
			return;
		}
		// DEVICE_ID: opcode 1, the UUID least significant byte first, a message sequence number.
		byte[] id = new byte[18];
		// The UUID big-endian; the loop below reverses it into bytes 1 to 16.
		byte[] be = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
		id[0] = 1;
		for (int i = 0; i < 16; i++) {
			id[1 + i] = be[15 - i];
		}
		id[17] = msn++;
		// 18 + 8 + 1 = 27 bytes, with 0xFF in the trailing position that incoming packets also
		// carry.
		byte[] answer = ByteBuffer.allocate(id.length + CHECK_SIZE + 1).put(id).put(MeshSecurity.calcPacketHmac("MASPKEY", id)).put((byte) 0xFF).array();
		data.setValue(answer);
		// Handed straight to the app's callback, not through the shadow gatt; it runs on the main
		// looper because it comes from a radio post.
		app.onCharacteristicChanged(gatt, data, answer);
	}
}
