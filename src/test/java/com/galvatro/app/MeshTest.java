/*
 * Drives the Bluetooth configure screen and the mesh security helpers under Robolectric. The scan
 * tests bind a real MeshService through the shadow application so the activity's bindService
 * reaches it. They have a MeshLight advertise, then advance the main looper so the scan result and
 * the later bridge report reach the list adapter. The crypto tests call MeshSecurity and AesCtrMcp
 * directly, and each step needs state set by an earlier call: storeHmacKey comes before
 * calcPacketHmac or getHmacKey, and generateDhKeys comes before generateDhSecret and the public
 * coordinate getters.
 */
package com.galvatro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.calterex.mesh.AesCtrMcp;
import com.calterex.mesh.MeshSecurity;
import com.calterex.mesh.MeshService;
import com.tellelia.app.bean.MYBluetoothDevice;

import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;

import standin.MeshLight;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MeshTest {
	/**
	 * The Robolectric application, used to build intents and to reach its shadow for the bind and
	 * start checks.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Sets the shadow adapter's enabled state before the activity is built, so the activity sees
	 * Bluetooth on or off from its first lifecycle step; setup() runs it through create, start and
	 * resume.
	 */
	private A_Bluetooth_Configure start(boolean bluetoothOn) {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
		return Robolectric.buildActivity(A_Bluetooth_Configure.class, new Intent(app, A_Bluetooth_Configure.class)).setup().get();
	}

	/**
	 * Linear search by the address field; the cast assumes every item is a MYBluetoothDevice, and
	 * a null result means no such row yet, which the polling loop below treats as keep waiting.
	 */
	private static MYBluetoothDevice find(ListAdapter list, String address) {
		for (int i = 0; i < list.getCount(); i++) {
			MYBluetoothDevice d = (MYBluetoothDevice) list.getItem(i);
			if (d.address.equals(address)) return d;
		}
		return null;
	}

	@Test
	public void scanListsLightAndBridgeReportsItsUuid() throws Exception {
		MeshLight light = new MeshLight("00:11:22:33:44:55", "MeshLight", UUID.fromString("6f1c2a40-1d2e-4c3b-9a8f-0123456789ab"), -57);
		MeshService service = Robolectric.setupService(MeshService.class);
		// Registers this service's binder for the component, so the activity's bindService
		// connects to the same MeshService instance set up on the line above.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MeshService.class), service.onBind(null));
		A_Bluetooth_Configure a = start(true);
		ListAdapter list = ((ListView) a.findViewById(R.id.lv_list)).getAdapter();

		light.advertise();
		// idle() runs only the tasks already due on the main looper, which is enough for the
		// advertisement's scan result to land in the list.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(-57, find(list, "00:11:22:33:44:55").rssi);

		// After the 5 s scan the bridge is connected and the mesh reports the light (message 100).
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		String uuid = light.uuid.toString();
		// The bridge report arrives from another thread, so the loop sleeps 10 ms and drains the
		// looper up to 300 times, about 3 s in all, stopping as soon as a row keyed by the UUID
		// string appears.
		for (int i = 0; i < 300 && find(list, uuid) == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		MYBluetoothDevice reported = find(list, uuid);
		assertNotNull("message 100 with the light's UUID", reported);
		// The reported row carries the same RSSI the light advertised with, -57.
		assertEquals(-57, reported.rssi);
	}

	@Test
	public void leavingDuringTheScanConnectsNoBridge() {
		MeshLight light = new MeshLight("00:11:22:33:44:66", "MeshLight", UUID.randomUUID(), -60);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MeshService.class), Robolectric.setupService(MeshService.class).onBind(null));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		ActivityController<A_Bluetooth_Configure> screen = Robolectric.buildActivity(A_Bluetooth_Configure.class).setup();
		light.advertise();
		// The screen is torn down before the 5 s scan window ends, so any delayed connect step
		// runs only after destroy.
		screen.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// No service connection may still be bound once the activity is gone and the scan time has
		// passed.
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void bluetoothOffAsksToTurnItOn() {
		A_Bluetooth_Configure a = start(false);
		// With the adapter off, the activity must have started the system enable request for a
		// result.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void checkValueRefusesChangedByte() {
		MeshSecurity.storeHmacKey("TESTKEY", "123456", "\0MCP");
		byte[] packet = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
		byte[] check = MeshSecurity.calcPacketHmac("TESTKEY", packet);
		assertEquals(8, check.length);
		// Flips bit 0x40 of each byte in turn and checks that the 8-byte check value changes, then
		// restores the byte so each pass alters exactly one position; the assert after the loop
		// proves the restores left the packet unchanged.
		for (int i = 0; i < packet.length; i++) {
			packet[i] ^= 0x40;
			assertFalse("byte " + i, Arrays.equals(check, MeshSecurity.calcPacketHmac("TESTKEY", packet)));
			packet[i] ^= 0x40;
		}
		assertArrayEquals(check, MeshSecurity.calcPacketHmac("TESTKEY", packet));
	}

	@Test
	public void ctrRoundTrip() throws Exception {
		MeshSecurity.storeHmacKey("TESTKEY", "123456", "\0MCP");
		byte[] key = MeshSecurity.getHmacKey("TESTKEY");
		// SQN 3 | SRC 2 | DST 2 | opcode | params
		byte[] plain = {1, 0, 0, 0, (byte) 0x80, 5, (byte) 0x80, 12, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18};
		byte[] sealed = AesCtrMcp.encryptMCP(plain, key);
		// The first five bytes, 3 of SQN and 2 of source, must pass through unencrypted, while
		// everything from byte 5 on must differ from the plaintext.
		assertArrayEquals("SQN and source stay clear", Arrays.copyOf(plain, 5), Arrays.copyOf(sealed, 5));
		assertFalse(Arrays.equals(Arrays.copyOfRange(plain, 5, plain.length), Arrays.copyOfRange(sealed, 5, sealed.length)));
		assertArrayEquals(plain, AesCtrMcp.decryptMCP(sealed, key));
		// Changing only the first SQN byte from 1 to 2 must give different ciphertext for the same
		// payload, which shows the SQN feeds the key stream.
		plain[0] = 2;
		assertFalse("each SQN its own key stream", Arrays.equals(Arrays.copyOfRange(sealed, 5, sealed.length),
				Arrays.copyOfRange(AesCtrMcp.encryptMCP(plain, key), 5, sealed.length)));
	}

	@Test
	public void associationKeyAgreementGivesBothSidesOneKey() throws Exception {
		MeshSecurity.generateDhKeys();
		// The light side is a plain Bouncy Castle ECDH key pair on secp192r1, so its coordinates
		// and the shared secret are each 24 bytes (192 bits).
		X9ECParameters p192 = SECNamedCurves.getByName("secp192r1");
		ECDomainParameters domain = new ECDomainParameters(p192.getCurve(), p192.getG(), p192.getN(), p192.getH());
		ECKeyPairGenerator generator = new ECKeyPairGenerator();
		generator.init(new ECKeyGenerationParameters(domain, new SecureRandom()));
		AsymmetricCipherKeyPair light = generator.generateKeyPair();
		ECPoint lightPublic = ((ECPublicKeyParameters) light.getPublic()).getQ().normalize();

		// asUnsignedByteArray(24, …) left-pads each coordinate to 24 bytes, so a value with a
		// leading zero byte still goes in as a full-width array.
		byte[] appSecret = MeshSecurity.generateDhSecret(BigIntegers.asUnsignedByteArray(24, lightPublic.getAffineXCoord().toBigInteger()),
				BigIntegers.asUnsignedByteArray(24, lightPublic.getAffineYCoord().toBigInteger()));
		ECDHBasicAgreement agreement = new ECDHBasicAgreement();
		agreement.init(light.getPrivate());
		// new BigInteger(1, …) reads the app's coordinates as unsigned, and createPoint rebuilds
		// the app's public point so the light side can run its own agreement.
		ECPoint appPublic = domain.getCurve().createPoint(new BigInteger(1, MeshSecurity.getDhkPublicX()), new BigInteger(1, MeshSecurity.getDhkPublicY()));
		byte[] lightSecret = BigIntegers.asUnsignedByteArray(24, agreement.calculateAgreement(new ECPublicKeyParameters(appPublic, domain)));
		assertArrayEquals(lightSecret, appSecret);

		// The network key the app sends under its secret is read back with the light's.
		byte[] netKey = "0123456789abcdef".getBytes();
		// A second generateEncrypted under the light's secret must return the original 16 bytes;
		// this holds only if both secrets are equal and the operation undoes itself.
		assertArrayEquals(netKey, MeshSecurity.generateEncrypted(MeshSecurity.generateEncrypted(netKey, appSecret, "NetworkKey"), lightSecret, "NetworkKey"));
	}
}
