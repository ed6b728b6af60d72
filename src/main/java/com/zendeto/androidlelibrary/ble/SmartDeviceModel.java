package com.zendeto.androidlelibrary.ble;

/**
 * Type of the last parameter of ScannerCallback.onDeviceFound. Everything the scanner decodes from
 * an advertisement is in the SmartDevice, so BluetoothLeScanner passes null here.
 */
public class SmartDeviceModel {
}
