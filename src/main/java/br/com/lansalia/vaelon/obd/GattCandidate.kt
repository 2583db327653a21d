package br.com.lansalia.vaelon.obd

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService

/**
 * Pairs the characteristic commands are written to with the one replies are notified on, within
 * one service.
 */
data class GattCandidate(
    val service: BluetoothGattService,
    val write: BluetoothGattCharacteristic,
    val notify: BluetoothGattCharacteristic
)
