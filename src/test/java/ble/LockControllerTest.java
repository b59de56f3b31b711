/*
 * Drives LockController against Robolectric's Bluetooth shadows: connect creates a shadow GATT, a
 * service with the write and notify characteristics is offered for discovery, then the controller
 * is closed and asked to write. A dynamic proxy records the name of each BleListener method
 * called, so the final assertion shows that onReady was the only callback and the write after
 * close produced none.
 */
package ble;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The embedded SDK's GATT controller: a closed connection takes no more writes. */
@RunWith(RobolectricTestRunner.class)
public class LockControllerTest {

    @Test
    public void writesNothingOnceClosed() {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothDevice device = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE))
                .getAdapter().getRemoteDevice("C4:1E:00:00:00:01");
        List<String> heard = new ArrayList<>();
        // The handler returns null for every call, which suits only listener methods returning
        // void or an object.
        LockController controller = LockController.create((BleListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {BleListener.class}, (proxy, method, args) -> {
                    heard.add(method.getName());
                    return null;
                }));
        controller.connect(context, device);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(BleUuids.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BleUuids.writeCharacteristicUuid, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        service.addCharacteristic(new BluetoothGattCharacteristic(BleUuids.notifyCharacteristicUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
        shadowOf(gatt).addDiscoverableService(service);
        controller.discoverServices();

        // Closing after discovery means onReady has already been heard; the write that follows
        // must add nothing to the list.
        controller.close();
        controller.writeData(new byte[] {1});
        assertEquals(Arrays.asList("onReady"), heard);
    }
}
