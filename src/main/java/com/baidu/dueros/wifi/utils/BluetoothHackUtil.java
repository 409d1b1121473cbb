/*
 * Uses reflection on hidden Android Bluetooth internals. One path reads the LE scanner's private
 * client map to check whether a given ScanCallback is still registered. The other fetches the
 * default adapter's hidden manager and GATT objects, unregisters client ids 0 through 64, and then
 * calls an unregister-all method. The helper methods look up a declared field or method on a
 * class, or on an object's runtime class, and make it accessible. Both public methods catch every
 * reflective failure and turn it into a boolean result.
 */
package com.baidu.dueros.wifi.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BluetoothHackUtil {

    /**
     * Finds only fields declared on exactly this class, not inherited ones, and throws
     * NoSuchFieldException when the name is absent.
     */
    private static Field getDeclaredField(Class<?> cls, String fieldName) throws NoSuchFieldException {
        Field declaredField = cls.getDeclaredField(fieldName);
        declaredField.setAccessible(true);
        return declaredField;
    }

    private static Field getDeclaredField(Object obj, String fieldName) throws NoSuchFieldException {
        Field declaredField = obj.getClass().getDeclaredField(fieldName);
        declaredField.setAccessible(true);
        return declaredField;
    }

    private static Method getDeclaredMethod(Class<?> cls, String methodName, Class<?>... parameterTypes) throws NoSuchMethodException {
        Method declaredMethod = cls.getDeclaredMethod(methodName, parameterTypes);
        declaredMethod.setAccessible(true);
        return declaredMethod;
    }

    /**
     * Same lookup against the object's runtime class, so a method declared only in a superclass of
     * that class is not found.
     */
    private static Method getDeclaredMethod(Object obj, String methodName, Class<?>... parameterTypes) throws NoSuchMethodException {
        Method declaredMethod = obj.getClass().getDeclaredMethod(methodName, parameterTypes);
        declaredMethod.setAccessible(true);
        return declaredMethod;
    }

    @SuppressLint("PrivateApi")
    private static Object getIBluetoothGatt(Object bluetoothManager) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Invokes the no-argument getBluetoothGatt on the manager object; the result may be null,
        // which the caller checks.
        return getDeclaredMethod(bluetoothManager, "getBluetoothGatt").invoke(bluetoothManager);
    }

    @SuppressLint("PrivateApi")
    private static Object getIBluetoothManager(BluetoothAdapter bluetoothAdapter) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Looks the method up on BluetoothAdapter itself and invokes it on the given adapter
        // instance.
        return getDeclaredMethod(BluetoothAdapter.class, "getBluetoothManager").invoke(bluetoothAdapter);
    }

    /**
     * 判断ScanCallback是否还在mLeScanClients中
     */
    @TargetApi(21)
    public static boolean isScanClientInitialize(ScanCallback scanCallback) {
        try {
            // A null default adapter or null scanner makes this line throw, so the catch runs and
            // the method ends by returning true.
            HashMap hashMap = (HashMap) getDeclaredField(BluetoothLeScanner.class, "mLeScanClients").get(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());

            int mapLength;
            if (hashMap != null) {
                mapLength = hashMap.size();
            } else {
                mapLength = 0;
            }

            // A missing or empty map means nothing is registered: false for a non-null callback. A
            // null callback falls through to true. Entries that do not hold the callback give false.
            if (mapLength > 0) {
                for (Map.Entry it : (Set<Map.Entry>) hashMap.entrySet()) {
                    Object key = it.getKey();
                    Object value = it.getValue();
                    if (value != null && key != null) {
                        // Compares by identity, so only the very callback instance passed in
                        // matches, not an equal one.
                        if (key == scanCallback) {
                            // Reads the entry's private client id only to print it; if that field
                            // is missing, the exception still leads to a true result.
                            int clientIf = getDeclaredField(value, "mClientIf").getInt(value);
                            System.out.println("mClientIf=" + clientIf);
                            return true;
                        }
                    }
                }
                return false;
            } else if (scanCallback != null) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when an empty map meets a null callback, or after an exception. Both return true.
        return true;
    }

    /**
     * 主动释放所有存放于BluetoothGatt中的Client
     */
    public static boolean releaseAllScanClient() {
        try {
            Object iBluetoothManager = getIBluetoothManager(BluetoothAdapter.getDefaultAdapter());
            if (iBluetoothManager == null) {
                return false;
            }
            Object bluetoothGatt = getIBluetoothGatt(iBluetoothManager);
            if (bluetoothGatt == null) {
                return false;
            }

            // If unregisterClient(int) is absent, the lookup throws into the outer catch and the
            // method returns false before any id is touched.
            Method unregisterClientMethod = getDeclaredMethod(bluetoothGatt, "unregisterClient", int.class);
            int j = 0;
            // Tries ids 0 through 64, which is 65 calls; each failing id is swallowed, so the loop
            // always runs to the end.
            int clients = 65;
            while (j < clients) {
                try {
                    unregisterClientMethod.invoke(bluetoothGatt, j);
                } catch (Exception ignored) {
                }
                j++;
            }
            unregisterClientMethod.setAccessible(false);
            // Runs after the per-id loop; if unregAll is missing or throws, the method returns
            // false even though the loop has already run.
            getDeclaredMethod(bluetoothGatt, "unregAll").invoke(bluetoothGatt);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
