/*
 * Unlike BluetoothGattCallback, whose callbacks do nothing, each override here hands its arguments
 * unchanged to the wrapped callback. A subclass that overrides one must call super, or the app
 * never sees that event.
 */
package stubs.device;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Part of the device stand-ins: passes every GATT event on to the app's callback, so that a
 * stand-in can extend it and see the app's writes as they happen.
 */
class ForwardingGattCallback extends BluetoothGattCallback {
    private final BluetoothGattCallback app;

    ForwardingGattCallback(BluetoothGattCallback app) {
        this.app = app;
    }

    @Override public void onPhyUpdate(BluetoothGatt g, int tx, int rx, int s) { app.onPhyUpdate(g, tx, rx, s); }
    @Override public void onPhyRead(BluetoothGatt g, int tx, int rx, int s) { app.onPhyRead(g, tx, rx, s); }
    @Override public void onConnectionStateChange(BluetoothGatt g, int s, int n) { app.onConnectionStateChange(g, s, n); }
    @Override public void onServicesDiscovered(BluetoothGatt g, int s) { app.onServicesDiscovered(g, s); }
    @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int s) { app.onCharacteristicRead(g, c, s); }
    @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v, int s) { app.onCharacteristicRead(g, c, v, s); }
    @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int s) { app.onCharacteristicWrite(g, c, s); }
    @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) { app.onCharacteristicChanged(g, c); }
    @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v) { app.onCharacteristicChanged(g, c, v); }
    @Override public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int s) { app.onDescriptorRead(g, d, s); }
    @Override public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int s, byte[] v) { app.onDescriptorRead(g, d, s, v); }
    @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int s) { app.onDescriptorWrite(g, d, s); }
    @Override public void onReliableWriteCompleted(BluetoothGatt g, int s) { app.onReliableWriteCompleted(g, s); }
    @Override public void onReadRemoteRssi(BluetoothGatt g, int r, int s) { app.onReadRemoteRssi(g, r, s); }
    @Override public void onMtuChanged(BluetoothGatt g, int m, int s) { app.onMtuChanged(g, m, s); }
    @Override public void onServiceChanged(BluetoothGatt g) { app.onServiceChanged(g); }
}
