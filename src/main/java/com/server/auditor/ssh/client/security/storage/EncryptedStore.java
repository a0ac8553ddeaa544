/*
 * Encrypts byte values with AES-GCM and keeps them as Base64 strings in one preferences file,
 * while the single 256-bit AES key is kept Base64-encoded under "key" in a second file. getBytes
 * and putBytes both get their Cipher from cipher, which creates and saves the key on first use.
 * Each stored value is the 12-byte IV followed by the ciphertext and its 128-bit tag.
 */
package com.server.auditor.ssh.client.security.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Secrets, AES-GCM encrypted under a key of their own, stored by the key names given. */
public class EncryptedStore {
    private final SharedPreferences values;
    private final SharedPreferences keys;

    public EncryptedStore(Context context) {
        values = context.getSharedPreferences("encrypted_store", Context.MODE_PRIVATE);
        keys = context.getSharedPreferences("encrypted_store_key", Context.MODE_PRIVATE);
    }

    public byte[] getBytes(String key, byte[] defaultValue) {
        String stored = values.getString(key, null);
        if (stored == null) {
            return defaultValue;
        }
        try {
            ByteBuffer in = ByteBuffer.wrap(Base64.decode(stored, Base64.NO_WRAP));
            byte[] iv = new byte[12];
            in.get(iv);
            byte[] data = new byte[in.remaining()];
            in.get(data);
            return cipher(Cipher.DECRYPT_MODE, iv).doFinal(data);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return defaultValue;
        }
    }

    public void putBytes(String key, byte[] value) {
        try {
            byte[] iv = new byte[12];
            // A fresh random IV for every write, because GCM must not reuse an IV under the same
            // key.
            new SecureRandom().nextBytes(iv);
            byte[] data = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(value);
            // E.g. a 5-byte value encrypts to 5 + 16 tag bytes, so out is 12 + 21 = 33 bytes.
            byte[] out = ByteBuffer.allocate(12 + data.length).put(iv).put(data).array();
            values.edit().putString(key, Base64.encodeToString(out, Base64.NO_WRAP)).apply();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        String secret = keys.getString("key", null);
        if (secret == null) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            secret = Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP);
            // commit writes the new key to disk before it is used, so no value is encrypted under
            // a key that was never saved.
            keys.edit().putString("key", secret).commit();
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(Base64.decode(secret, Base64.NO_WRAP), "AES"),
                new GCMParameterSpec(128, iv));
        return cipher;
    }
}
