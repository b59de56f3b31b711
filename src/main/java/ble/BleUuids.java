package ble;

import java.util.UUID;

/**
 * UUIDs of the service, characteristics and descriptor used for the BLE connection.
 */
abstract class BleUuids {

    static final UUID writeCharacteristicUuid = UUID.fromString("713D0003-503E-4C75-BA94-3148F18D941E");
    static final UUID notifyCharacteristicUuid = UUID.fromString("713D0002-503E-4C75-BA94-3148F18D941E");
    /**
     * This is the standard Client Characteristic Configuration descriptor. setNotificationEnabled
     * writes the enable or disable value into it.
     */
    static final UUID descriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * The notify and write characteristics must both exist under this service, or
     * onServicesNotFound fires.
     */
    static final UUID serviceUuid = UUID.fromString("713D0000-503E-4C75-BA94-3148F18D941E");

    // UART service UUIDs, not used by LockController
    static final UUID uartServiceUuid = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID uartRxUuid = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID uartTxUuid = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
}
