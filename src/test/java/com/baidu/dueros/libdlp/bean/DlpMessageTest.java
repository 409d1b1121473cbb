package com.baidu.dueros.libdlp.bean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DlpMessageTest {
    private static final byte[] KEY = "0123456789abcdef".getBytes();

    @Test
    public void headerIsLittleEndianWithMagicFirst() {
        byte[] bytes = DlpMessage.getToServerMsg("{}", DlpMessage.UNENCRYPTED).toBytes();
        assertEquals(26, bytes.length);
        assertArrayEquals(new byte[]{(byte) 0x88, (byte) 0x99, 2, 0, 26, 0, 0, 0, 1, 0, 0, 0, 1, 0},
                Arrays.copyOf(bytes, 14));
    }

    @Test
    public void encryptedBodyRoundTrips() {
        byte[] bytes = DlpMessage.getToServerMsg("{\"a\":1}", DlpMessage.AES128_CBC).toBytes(KEY);
        DlpMessage back = DlpMessage.fromBytes(bytes, KEY);
        assertEquals("{\"a\":1}", back.getBody());
        assertEquals(DlpMessage.AES128_CBC, back.getHeader().getEncryptionMode());
    }

    @Test
    public void illegalFramesAreDropped() {
        byte[] bytes = DlpMessage.getToServerMsg("{}", DlpMessage.UNENCRYPTED).toBytes();
        assertNull(DlpMessage.fromBytes(Arrays.copyOf(bytes, 25), null));
        bytes[0] = 0;
        assertNull(DlpMessage.fromBytes(bytes, null));
        byte[] enc = DlpMessage.getToServerMsg("{}", DlpMessage.AES128_CBC).toBytes(KEY);
        assertNull(DlpMessage.fromBytes(enc, "fedcba9876543210".getBytes()));
    }
}
