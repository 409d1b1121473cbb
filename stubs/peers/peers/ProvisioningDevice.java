package peers;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.baidu.dipb.common.codec.Ecc;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * A BLE provisioning speaker as the phone sees it through Robolectric's Bluetooth shadows.
 * <p>Advert: once {@link #advertise()} is called it advertises its name, the provisioning service
 * (16-bit UUID 0x1111) and its protocol version every second to every scan the phone runs.
 * <p>GATT: it accepts the phone's connections. Its provisioning service has a characteristic for the
 * config channel (0x1112) and one for the status channel (0x1113), which the phone writes and which
 * notify once the phone subscribes. Frames are an 8-byte header (magic 88 99, total length, version,
 * type, encryption, checksum) and tag/length/value elements. On the config channel it answers the
 * version request (1) with its version 5, ids, random and ECC public key (2); the keys (3) with 0 when
 * the device key is the one its cloud derives from its secret and random, else 1 (4); the network and
 * account (5) with 0 for a network it sees (6), after which it joins the network and reports on the
 * status channel (7: 101 joined, 102 wrong password). On the status channel it answers the Wi-Fi list
 * request (9) with its networks (10) and the OAuth result (11) with an acknowledgement (12).
 */
public class ProvisioningDevice {
    private static final String TAG = "ProvisioningDevice";
    /** Protocol version carried in the advert's manufacturer data and the version reply. */
    public static final byte VERSION = 5;
    private static final UUID SERVICE = UUID.fromString("00001111-0000-1000-8000-00805f9b34fb");
    private static final UUID CONFIG_CHANNEL = UUID.fromString("00001112-0000-1000-8000-00805f9b34fb");
    private static final UUID STATUS_CHANNEL = UUID.fromString("00001113-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long ADVERT_INTERVAL_MS = 1000;
    /** The device answers a frame one BLE connection interval after its last piece was written. */
    private static final long CONNECTION_INTERVAL_MS = 15;
    private static final int PIECE_LENGTH = 20;

    public final String name;
    public final String address;
    private String deviceId;
    private String clientId;
    private String secret;
    /** Its networks, SSID to password ("" for an open one). */
    private final Map<String, String> networks = new LinkedHashMap<>();
    /** What the phone gave it: the account's BDUSS, the network, the OAuth result. */
    public volatile String bduss;
    public volatile String ssid;
    public volatile String oauthResult;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable advert = new Runnable() {
        @Override
        public void run() {
            sendAdvert();
            handler.postDelayed(this, ADVERT_INTERVAL_MS);
        }
    };
    private final Handler deviceHandler;
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private BluetoothGattService service;
    private volatile boolean connected;
    private final Set<UUID> subscribed = ConcurrentHashMap.newKeySet();
    private final Map<UUID, byte[]> incoming = new HashMap<>();
    /** Frame types whose writes it fails with a GATT error. */
    private final Set<Integer> refused = ConcurrentHashMap.newKeySet();
    private byte[] sharedKey;
    private byte[] controlKey;
    private String random;
    private String joined;
    private int responseId;

    /** Gives the phone a BLE radio that is switched on. */
    public static void bluetoothOn(Context context) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
    }

    /** A device with its advertised name and its address ("AA:BB:CC:DD:EE:FF"), taking GATT connections. */
    public ProvisioningDevice(String name, String address) {
        this.name = name;
        this.address = address;
        HandlerThread thread = new HandlerThread(TAG + "-" + address);
        thread.start();
        deviceHandler = new Handler(thread.getLooper());
        shadowOf(device()).setName(name);
        shadowOf(device()).setGattConnectionInterceptor(gatt -> deviceHandler.post(() -> accept(gatt)));
    }

    /** Its ids and the factory secret it shares with its cloud; a null deviceId is left out of the version reply. */
    public ProvisioningDevice identity(String deviceId, String clientId, String secret) {
        this.deviceId = deviceId;
        this.clientId = clientId;
        this.secret = secret;
        return this;
    }

    /** A network it sees; a null or empty password makes it open. */
    public ProvisioningDevice network(String ssid, String password) {
        networks.put(ssid, password == null ? "" : password);
        return this;
    }

    /** Fails the phone's writes of frames of this type (a GATT error on their first piece), taking none of them. */
    public ProvisioningDevice refuseWrites(int type) {
        refused.add(type);
        return this;
    }

    /** The phone's view of this device, as the phone's adapter hands it out for the address. */
    public BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    public boolean isConnected() {
        return connected;
    }

    public void advertise() {
        handler.removeCallbacks(advert);
        advert.run();
    }

    /** Reports a status (101-110) and a reason on the status channel, as after joining a network. */
    public void reportStatus(int status, int reason) {
        deviceHandler.post(() -> send(STATUS_CHANNEL, frame(7, 46, new byte[]{(byte) status}, 47,
                new byte[]{(byte) reason}, 51, le(++responseId))));
    }

    /** Hands the advert to every running scan whose filters it passes (no filter passes all). */
    private void sendAdvert() {
        ScanResult result = new ScanResult(device(), ScanRecord.parseFromBytes(advertData()), -50,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
            ScanCallback callback = scan.scanCallback();
            boolean passes = scan.scanFilters().isEmpty();
            for (ScanFilter filter : scan.scanFilters()) {
                passes |= filter.matches(result);
            }
            if (callback != null && passes) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /** Flags, the 16-bit service UUID list, the complete local name and the manufacturer data. */
    private byte[] advertData() {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{2, 0x01, 0x06});
        out.writeBytes(new byte[]{3, 0x03, 0x11, 0x11});
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.writeBytes(nameBytes);
        out.writeBytes(new byte[]{5, (byte) 0xFF, 0x1C, 0x01, 0x00, VERSION});
        return out.toByteArray();
    }

    /** Offers the provisioning service on a new connection from the phone, and completes the connection. */
    private void accept(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        gatt = newGatt;
        phone = shadow.getGattCallback();
        subscribed.clear();
        incoming.clear();
        service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : new UUID[]{CONFIG_CHANNEL, STATUS_CHANNEL}) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
            shadow.allowCharacteristicNotification(characteristic);
        }
        shadow.addDiscoverableService(service);
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                connected = newState == BluetoothProfile.STATE_CONNECTED;
                phone.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                phone.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    subscribed.add(descriptor.getCharacteristic().getUuid());
                }
                phone.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                byte[] piece = characteristic.getValue().clone();
                UUID channel = characteristic.getUuid();
                boolean refuse = piece.length > 5 && piece[0] == (byte) 0x88 && piece[1] == (byte) 0x99
                        && refused.contains((int) piece[5]);
                if (!refuse) {
                    deviceHandler.post(() -> receive(channel, piece));
                }
                phone.onCharacteristicWrite(g, characteristic, refuse ? BluetoothGatt.GATT_FAILURE : status);
            }
        });
        shadow.notifyConnection(address);
    }

    /** Joins the pieces written on a channel into frames, and answers each frame whose checksum holds. */
    private void receive(UUID channel, byte[] piece) {
        byte[] data = incoming.getOrDefault(channel, new byte[0]);
        data = Arrays.copyOf(data, data.length + piece.length);
        System.arraycopy(piece, 0, data, data.length - piece.length, piece.length);
        while (data.length >= 8 && data.length >= length(data)) {
            int length = Math.max(length(data), 8);
            byte[] frame = Arrays.copyOf(data, length);
            data = Arrays.copyOfRange(data, length, data.length);
            byte checksum = frame[7];
            frame[7] = 0;
            if (sum(frame) == checksum) {
                try {
                    Thread.sleep(CONNECTION_INTERVAL_MS);
                    answer(channel, frame[5], elements(frame));
                } catch (Exception e) {
                    Log.e(TAG, "frame not understood", e);
                }
            }
        }
        incoming.put(channel, data);
    }

    private void answer(UUID channel, int type, Map<Integer, byte[]> in) throws Exception {
        if (channel.equals(CONFIG_CHANNEL) && type == 1) {
            Ecc ecc = Ecc.generateKeys();
            sharedKey = Arrays.copyOf(ecc.ecdhExchange(in.get(36)), 32);
            byte[] randomBytes = new byte[8];
            new SecureRandom().nextBytes(randomBytes);
            random = hex(randomBytes);
            String extra = new JSONObject().put("db", false).toString();
            send(CONFIG_CHANNEL, frame(2, 1, new byte[]{VERSION}, 34, bytes(deviceId), 35, bytes(clientId), 31,
                    bytes(random), 32, bytes(ProvisioningCloud.key(secret, "random", random)), 33, ecc.publicKey,
                    54, bytes(extra)));
        } else if (channel.equals(CONFIG_CHANNEL) && type == 3) {
            String deviceKey = decrypt(in.get(37), sharedKey);
            boolean accepted = deviceKey != null && deviceKey.equals(ProvisioningCloud.key(secret, "deviceKey", random));
            controlKey = accepted ? MessageDigest.getInstance("SHA-256").digest(bytes(deviceKey)) : null;
            send(CONFIG_CHANNEL, frame(4, 41, new byte[]{(byte) (accepted ? 0 : 1)}));
        } else if (channel.equals(CONFIG_CHANNEL) && type == 5) {
            String network = decrypt(in.get(43), controlKey);
            boolean known = network != null && networks.containsKey(network);
            send(CONFIG_CHANNEL, frame(6, 45, new byte[]{(byte) (known ? 0 : 1)}));
            if (known) {
                bduss = decrypt(in.get(42), controlKey);
                ssid = network;
                String password = decrypt(in.get(44), controlKey);
                joined = networks.get(network).equals(password == null ? "" : password) ? network : null;
                reportStatus(joined != null ? 101 : 102, joined != null ? 0 : 1);
            }
        } else if (channel.equals(STATUS_CHANNEL) && type == 9) {
            JSONArray all = new JSONArray();
            JSONArray open = new JSONArray();
            for (Map.Entry<String, String> network : networks.entrySet()) {
                all.put(base64(network.getKey()));
                if (network.getValue().isEmpty()) {
                    open.put(base64(network.getKey()));
                }
            }
            String list = new JSONObject().put("wifi-list", all).put("open-wifi-list", open).toString();
            String connectedList = joined == null ? null : new JSONArray().put(new JSONObject().put("ssid", base64(joined))).toString();
            send(STATUS_CHANNEL, frame(10, 49, bytes(list), 51, in.get(51), 56, bytes(connectedList)));
        } else if (channel.equals(STATUS_CHANNEL) && type == 11) {
            oauthResult = in.containsKey(48) ? new String(in.get(48), StandardCharsets.UTF_8) : null;
            send(STATUS_CHANNEL, frame(12, 51, in.get(51)));
        }
    }

    /** Notifies the frame on the channel in pieces, if the phone is connected and subscribed to it. */
    private void send(UUID channel, byte[] frame) {
        if (!connected || !subscribed.contains(channel)) {
            Log.i(TAG, "not sent: the phone doesn't listen on " + channel);
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(channel);
        for (int pos = 0; pos < frame.length; pos += PIECE_LENGTH) {
            byte[] piece = Arrays.copyOfRange(frame, pos, Math.min(pos + PIECE_LENGTH, frame.length));
            characteristic.setValue(piece);
            phone.onCharacteristicChanged(gatt, characteristic, piece);
        }
    }

    /** A plain (unencrypted) frame of the type with the given tag, value pairs; null values are left out. */
    private static byte[] frame(int type, Object... tagsAndValues) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < tagsAndValues.length; i += 2) {
            int tag = (Integer) tagsAndValues[i];
            byte[] value = (byte[]) tagsAndValues[i + 1];
            if (value != null) {
                body.write(tag);
                body.write(value.length);
                if (tag == 0x31 || tag == 0x37) {
                    body.write(value.length >> 8);
                }
                body.writeBytes(value);
            }
        }
        byte[] frame = ByteBuffer.allocate(8 + body.size()).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 0x9988)
                .putShort((short) (8 + body.size())).put(VERSION).put((byte) type).put((byte) 0).put((byte) 0)
                .put(body.toByteArray()).array();
        frame[7] = sum(frame);
        return frame;
    }

    private static Map<Integer, byte[]> elements(byte[] frame) {
        Map<Integer, byte[]> elements = new HashMap<>();
        int pos = 8;
        while (pos + 2 <= frame.length) {
            int tag = frame[pos] & 0xFF;
            boolean wide = tag == 0x31 || tag == 0x37;
            int length = (frame[pos + 1] & 0xFF) | (wide ? (frame[pos + 2] & 0xFF) << 8 : 0);
            int start = pos + (wide ? 3 : 2);
            elements.put(tag, Arrays.copyOfRange(frame, start, Math.min(start + length, frame.length)));
            pos = start + length;
        }
        return elements;
    }

    private static int length(byte[] data) {
        return (data[2] & 0xFF) | (data[3] & 0xFF) << 8;
    }

    private static byte sum(byte[] bytes) {
        int sum = 0;
        for (byte b : bytes) {
            sum += b;
        }
        return (byte) sum;
    }

    /** AES-CBC with the key and the key's last 16 bytes as IV; null for no value, no key or a bad one. */
    private static String decrypt(byte[] value, byte[] key) {
        if (value == null || key == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(key, key.length - 16, key.length)));
            return new String(cipher.doFinal(value), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] le(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    private static byte[] bytes(String text) {
        return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(bytes(text));
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
