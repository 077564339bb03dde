/*
 * Keeps one stream key string encrypted in private SharedPreferences, using an AES-256 GCM key
 * that secretKey() fetches from the Android Keystore or creates on first use. saveStreamKey stores
 * Base64 of the IV followed by the ciphertext and tag, and getStreamKey splits that layout back
 * apart. Every decode or decryption failure makes getStreamKey return null instead of throwing.
 */
package com.selrario.app.security

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Stores the stream key encrypted with an Android Keystore AES/GCM key
 * (AES-256). The ciphertext lives in SharedPreferences; the secret key
 * stays in the Keystore.
 */
class SecureKeyStore(context: Context) {

    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * The AndroidKeyStore instance must be loaded before its entries can be read, and it takes no
     * stream or password.
     */
    private val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }

    /**
     * If the alias is missing, a fresh key is generated, and it cannot decrypt data saved under an
     * earlier key, so getStreamKey then yields null.
     */
    private fun secretKey(): SecretKey {
        (keyStore.getEntry(KEY_ALIAS, null) as? KeyStore.SecretKeyEntry)?.let {
            return it.secretKey
        }
        // With randomized encryption required, the Keystore chooses the IV during encryption,
        // which is why saveStreamKey reads cipher.iv back.
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(true)
            .build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
            .apply { init(spec) }
            .generateKey()
    }

    /** Encrypts and persists [key]. */
    fun saveStreamKey(key: String) {
        require(key.isNotBlank()) { "Stream key must not be empty" }
        val cipher = Cipher.getInstance(TRANSFORMATION).apply {
            init(Cipher.ENCRYPT_MODE, secretKey())
        }
        val ciphertext = cipher.doFinal(key.toByteArray(Charsets.UTF_8))
        val packed = cipher.iv + ciphertext // [iv(12)][ciphertext+tag]
        prefs.edit()
            .putString(PREF_STREAM_KEY, Base64.encodeToString(packed, Base64.NO_WRAP))
            .apply()
    }

    /** Returns the decrypted key, or null if absent or unreadable. */
    fun getStreamKey(): String? {
        val encoded = prefs.getString(PREF_STREAM_KEY, null) ?: return null
        val packed = try {
            Base64.decode(encoded, Base64.NO_WRAP)
        } catch (e: IllegalArgumentException) {
            return null
        }
        // Needs at least the IV plus the authentication tag.
        if (packed.size <= GCM_IV_LENGTH + GCM_TAG_LENGTH / 8) return null
        // The length check above rejects anything of 12 + 128/8 = 28 bytes or fewer.
        return try {
            val cipher = Cipher.getInstance(TRANSFORMATION).apply {
                // The tag length is given in bits, and the IV is taken from the first 12 bytes of
                // packed.
                init(
                    Cipher.DECRYPT_MODE,
                    secretKey(),
                    GCMParameterSpec(GCM_TAG_LENGTH, packed, 0, GCM_IV_LENGTH)
                )
            }
            // doFinal verifies the tag over the remaining bytes and throws on any mismatch, which
            // the catch below turns into null.
            val plain = cipher.doFinal(packed, GCM_IV_LENGTH, packed.size - GCM_IV_LENGTH)
            String(plain, Charsets.UTF_8)
        } catch (e: Exception) {
            null // invalidated key or tampered ciphertext
        }
    }

    /**
     * Only checks that a value is stored, so it can be true while getStreamKey returns null.
     */
    fun hasStreamKey(): Boolean = prefs.contains(PREF_STREAM_KEY)

    fun clearStreamKey() {
        prefs.edit().remove(PREF_STREAM_KEY).apply()
    }

    private companion object {
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val KEY_ALIAS = "selrario/stream_key"
        const val PREFS_NAME = "selrario_secure_prefs"
        const val PREF_STREAM_KEY = "stream_key"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val GCM_IV_LENGTH = 12
        /**
         * This is in bits, while GCM_IV_LENGTH is in bytes.
         */
        const val GCM_TAG_LENGTH = 128
    }
}
