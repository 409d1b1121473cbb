/*
 * Represents a named event and checks its name against a pattern; names that start with "pp_" are
 * kept for internal events made through the package-private constructor. getID derives a numeric
 * ID by running CRC32 over a fixed key and then the name.
 */
package com.baidu.pass.gid.utils;

import com.baidu.pass.ndid.base.utils.LogUtil;

import java.util.zip.CRC32;

public class Event {

    public static final String TAG = "Event";
    private static byte[] KEY_BYTES = "iL6wQeyYPPW7MhQSwpVnMcDNx6jgvUVx".getBytes();
    boolean internal = false;
    String name;

    public Event(String name) {
        this(name, false);
    }

    /**
     * Validation only logs a warning, and the name is stored even when it fails.
     */
    Event(String name, boolean internal) {
        isValidEventName(name, internal);
        this.name = name;
        this.internal = internal;
    }


    /**
     * A name passes when it starts with a letter, has at least five characters that are all
     * letters, digits or underscores, and starts with "pp_" exactly when internal is true. For
     * example, "pp_sync" passes only as internal, "login" passes only as public, and "log" fails
     * both because it is too short.
     */
    private static boolean isValidEventName(String name, boolean internal) {
        boolean validatePass;

        if (name != null && name.matches("^[a-zA-Z][a-zA-Z0-9_]{4,}$")) {
            if (internal) {
                validatePass = name.startsWith("pp_");
            } else {
                validatePass = !name.startsWith("pp_");
            }
        } else {
            validatePass = false;
        }

        if (!validatePass) {
            if (internal) {
                LogUtil.warn(TAG, String.format("event name \" %s \" not validate, " +
                        "It shoulds contains only numbers、letters、underlines and begins with \"pp\" and minimum length is five, please rename it", name));
            } else {
                LogUtil.warn(TAG, String.format("event name \" %s \"not validate, " +
                        "It shoulds contains only numbers、letters、underlines and begins with letters without " +
                        "\"pp\" and minimum length is five , please rename it", name));
            }
        }

        LogUtil.warn(TAG, "name:" + validatePass);

        return validatePass;
    }

    public static boolean validate(String name) {
        return isValidEventName(name, false);
    }

    /**
     * The result fits in 32 bits and is the same for equal names. A null name throws
     * NullPointerException here.
     */
    public long getID() {
        CRC32 checksum = new CRC32();
        checksum.update(KEY_BYTES);
        checksum.update(name.getBytes());
        return checksum.getValue();
    }

    public String getName() {
        return name;
    }

}
