package cz.pelvonix;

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

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the measuring device, a BLE peripheral with a BRSP serial port, on Robolectric's
 * Bluetooth shadows. It shows itself to the app's LE scan, offers its serial port when the app
 * connects, keeps each line that the app writes and answers it on the main looper: "$ME=?" with
 * its type, "$DT=&" with its version, "$VE=&" with the measurement in two notifications.
 * connect() and send() return when the exchange that they start is over.
 */
public class MeasuringDevice {

	public final List<String> received = new ArrayList<String>();
	public String measurement;
	public BluetoothGatt gatt;

	private final BluetoothDevice _device;
	private final String _type;
	private final String _version;
	private final BluetoothGattCharacteristic _notify = new BluetoothGattCharacteristic(new UUID(0x4d424b, 2),
			BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
	private final BluetoothGattCharacteristic _write = new BluetoothGattCharacteristic(new UUID(0x4d424b, 3),
			BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
	private BluetoothGattCallback _app;

	public MeasuringDevice(BluetoothAdapter adapter, String address, String type, String version) {
		_device = adapter.getRemoteDevice(address);
		shadowOf(_device).setName(type);
		_type = type;
		_version = version;
	}

	/** Shows the device to each LE scan that the app has started. */
	public void advertise(BluetoothAdapter adapter) {
		for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
			callback.onLeScan(_device, -50, new byte[0]);
		}
	}

	/** Accepts the connection that the app asked for with connectGatt. */
	public void connect() {
		List<BluetoothGatt> gatts = shadowOf(_device).getBluetoothGatts();
		gatt = gatts.get(gatts.size() - 1);
		ShadowBluetoothGatt shadow = shadowOf(gatt);
		BluetoothGattService service = new BluetoothGattService(new UUID(0x4d424b, 1), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		_notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
				BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(_notify);
		service.addCharacteristic(_write);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(_notify);
		_app = shadow.getGattCallback();
		shadow.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
				_app.onConnectionStateChange(gatt, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status) {
				_app.onServicesDiscovered(gatt, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
				_app.onDescriptorWrite(gatt, descriptor, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
				for (String line : new String(characteristic.getValue()).split("\r")) {
					received.add(line);
					answer(line);
				}
				_app.onCharacteristicWrite(gatt, characteristic, status);
			}
		});
		shadow.notifyConnection(_device.getAddress());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void answer(String line) {
		if (line.equals("$ME=?")) {
			post("$DT=" + _type + "!");
		} else if (line.equals("$DT=&")) {
			post("$VE=" + _version + "!");
		} else if (line.equals("$VE=&")) {
			int half = measurement.length() / 2;
			post("$ME=" + measurement.substring(0, half));
			post(measurement.substring(half) + "!");
		}
	}

	/** Notifies the app of one line. */
	public void send(String line) {
		post(line);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void post(String line) {
		final byte[] bytes = (line + "\r").getBytes();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				_notify.setValue(bytes);
				_app.onCharacteristicChanged(gatt, _notify, bytes);
			}
		});
	}
}
