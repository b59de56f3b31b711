package com.alrivo.smartlockmodule.bluetoothsdk.lockvendors.haefele;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.UUID;

// forwards legacy LE scan results whose scan record lists the service UUID
class ServiceUuidLeScanCallback implements BluetoothAdapter.LeScanCallback {

	UUID serviceUuid;
	HaefeleLockAPIImpl owner;

	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		// owner and serviceUuid must be set before scanning. Devices without the UUID are dropped
		// silently.
		if (HaefeleLockAPIImpl.hasServiceUuid(owner, serviceUuid, scanRecord))
		{
			HaefeleLockAPIImpl.onDeviceFound(owner, device, rssi);
		}

	}
}
