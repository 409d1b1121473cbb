/*
 * Builds the runtime permission list that Bluetooth needs on the running Android version and
 * reports which permissions in a given list are not yet granted. getBluetoothPermissions picks the
 * set, getDeniedPermissions checks each entry in order, and isAllPermissionGranted turns that into
 * a single yes or no.
 */
package com.baidu.blemeshota.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import androidx.core.content.PermissionChecker;

import com.baidu.dueros.tob.core.LocalDisplay;

import java.util.ArrayList;
import java.util.List;

/**
 * 注意：系统版本低于 31 时，只需申请定位权限。
 */
public class PermissionUtil {

    public PermissionUtil() {
    }

    /**
     * 注意：Android 12之前，需要定位权限才能使用蓝牙功能。
     */
    public static String[] getBluetoothPermissions() {
        // Defaults to the set without the advertise permission.
        return getBluetoothPermissions(false);
    }

    public static String[] getBluetoothPermissions(boolean hasBroadcast) {
        // Below Android 12 (API 31, S) the set is fine location only; from 12 on, the Bluetooth
        // scan and connect permissions are added, and fine location is still included.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S){
            return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        } else {
            // The advertise permission is added only when the caller will broadcast, which gives
            // four entries instead of three.
            if (hasBroadcast){
                return new String[]{
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_ADVERTISE,
                        Manifest.permission.ACCESS_FINE_LOCATION
                };
            } else {
                return new String[]{
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.ACCESS_FINE_LOCATION
                };
            }
        }
    }

    public static String[] getDeniedPermissions(Context context, String[] permissions) {
        List<String> deniedList = new ArrayList();
        for (String permission : permissions) {
            boolean isGranted;
            // Fine location on API 23 and up is checked with checkSelfPermission, on the given
            // context or, when that is null, on the LocalDisplay context.
            if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (context != null) {
                    isGranted = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
                } else {
                    isGranted = LocalDisplay.getContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
                }
            } else {
                // Every other permission goes through PermissionChecker with this process's pid,
                // uid and the context's package name, so the context must not be null here.
                isGranted = PermissionChecker.checkPermission(context, permission, Process.myPid(), Process.myUid(), context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
            }
            if (!isGranted) {
                deniedList.add(permission);
            }
        }
        // Denied entries keep their input order, and an empty input gives an empty array.
        return deniedList.toArray(new String[deniedList.size()]);
    }

    public static boolean isAllPermissionGranted(Context context, String[] permissions) {
        // True when nothing is denied, which includes an empty input array.
        return getDeniedPermissions(context, permissions).length == 0;
    }

}
