// Stand-in for the provisioning codec SDK's Ecc (com.baidu.dipb.common.codec), over JCA: a P-256 key
// pair and ECDH.
package com.baidu.dipb.common.codec;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;

public class Ecc {
    /** The public key as an uncompressed point: 0x04, X (32 bytes), Y (32 bytes). */
    public byte[] publicKey;
    private KeyPair keyPair;

    public static Ecc generateKeys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            Ecc ecc = new Ecc();
            ecc.keyPair = generator.generateKeyPair();
            ECPoint w = ((ECPublicKey) ecc.keyPair.getPublic()).getW();
            ecc.publicKey = new byte[65];
            ecc.publicKey[0] = 4;
            System.arraycopy(unsigned32(w.getAffineX()), 0, ecc.publicKey, 1, 32);
            System.arraycopy(unsigned32(w.getAffineY()), 0, ecc.publicKey, 33, 32);
            return ecc;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The ECDH secret (32 bytes) of this key pair and the peer's public key (an uncompressed point). */
    public byte[] ecdhExchange(byte[] peerPublicKey) {
        try {
            ECPoint point = new ECPoint(new BigInteger(1, Arrays.copyOfRange(peerPublicKey, 1, 33)),
                    new BigInteger(1, Arrays.copyOfRange(peerPublicKey, 33, 65)));
            ECPublicKeySpec spec = new ECPublicKeySpec(point, ((ECPublicKey) keyPair.getPublic()).getParams());
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(keyPair.getPrivate());
            agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(spec), true);
            return agreement.generateSecret();
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static byte[] unsigned32(BigInteger value) {
        byte[] bytes = value.toByteArray();
        byte[] out = new byte[32];
        int length = Math.min(bytes.length, 32);
        System.arraycopy(bytes, bytes.length - length, out, 32 - length, length);
        return out;
    }
}
