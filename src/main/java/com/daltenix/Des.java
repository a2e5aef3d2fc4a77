/*
 * Encrypts a byte array with single DES in ECB mode and no padding, creating a new Cipher on every
 * call and returning the provider's output as is.
 */
package com.daltenix;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

// 单 DES, ECB, 不填充; 8 字节密钥
public class Des {

    public static byte[] Encrypt(byte[] Data, byte[] Key) throws InvalidKeyException,
            NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException,
            BadPaddingException {
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Key, "DES"));
        // With NoPadding the data length must be a multiple of 8 bytes, otherwise doFinal throws
        // IllegalBlockSizeException; the output is as long as the input.
        return cipher.doFinal(Data);
    }
}
