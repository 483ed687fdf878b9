package com.welrilia;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;
import java.util.UUID;

/**
 * Stand-in for the BRSP serial-port library of the device's BLE module, which no registry serves:
 * a small replacement over Android's Bluetooth LE with only the members that the app calls.
 * The serial port is the characteristic that notifies (device to phone) and the one that can be
 * written (phone to device).
 */
public class Brsp {

	private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/** The status that came with the last connection change. */
	public int Status;

	private final BrspCallback _callback;
	private BluetoothGatt _gatt;
	private BluetoothGattCharacteristic _tx;
	private int _connectionState = BluetoothProfile.STATE_DISCONNECTED;
	private int _brspState = 0;
	private final ByteArrayOutputStream _input = new ByteArrayOutputStream();
	private final LinkedList<byte[]> _output = new LinkedList<byte[]>();
	private boolean _writing;

	public Brsp(BrspCallback callback) {
		_callback = callback;
	}

	public void connect(Context context, BluetoothDevice device) {
		_gatt = device.connectGatt(context, false, _gattCallback);
	}

	public void disconnect() {
		_gatt.disconnect();
	}

	public BluetoothGatt getGatt() {
		return _gatt;
	}

	public int getConnectionState() {
		return _connectionState;
	}

	/** 0 not ready, 1 ready. */
	public int getBrspState() {
		return _brspState;
	}

	/** The bytes that arrived since the last read, null when none. */
	public synchronized byte[] readBytes() {
		if (_input.size() == 0) {
			return null;
		}
		byte[] bytes = _input.toByteArray();
		_input.reset();
		return bytes;
	}

	/** Queues the bytes: BLE takes one write at a time. */
	public synchronized void writeBytes(byte[] bytes) {
		_output.add(bytes);
		writeNext();
	}

	private synchronized void writeNext() {
		if (_writing || _tx == null || _output.isEmpty()) {
			return;
		}
		_writing = true;
		_tx.setValue(_output.poll());
		if (!_gatt.writeCharacteristic(_tx)) {
			_writing = false;
		}
	}

	private void setBrspState(int state) {
		_brspState = state;
		_callback.onBrspStateChanged(this);
	}

	private final BluetoothGattCallback _gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			_gatt = gatt;
			Status = status;
			_connectionState = newState;
			_callback.onConnectionStateChanged(Brsp.this);
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				_tx = null;
				_writing = false;
				setBrspState(0);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothGattCharacteristic rx = null;
			for (BluetoothGattService service : gatt.getServices()) {
				for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
					int properties = ch.getProperties();
					if (rx == null && (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
						rx = ch;
					}
					if (_tx == null && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
							| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
						_tx = ch;
					}
				}
			}
			BluetoothGattDescriptor config = rx == null ? null : rx.getDescriptor(CLIENT_CONFIG);
			if (config == null || _tx == null) {
				_callback.onError(Brsp.this, new IllegalStateException("no BRSP serial port on " + gatt.getDevice().getAddress()));
				return;
			}
			gatt.setCharacteristicNotification(rx, true);
			config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(config);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			if (CLIENT_CONFIG.equals(descriptor.getUuid())) {
				setBrspState(1);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			_writing = false;
			writeNext();
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			byte[] value = characteristic.getValue();
			synchronized (Brsp.this) {
				_input.write(value, 0, value.length);
			}
			_callback.onDataReceived(Brsp.this);
		}
	};
}
