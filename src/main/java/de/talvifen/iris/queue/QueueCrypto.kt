package de.talvifen.iris.queue

import android.content.Context
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Verschlüsselung der Warteschlange: AES/GCM, der Schlüssel (256 Bit) wird einmal zufällig
 * erzeugt und im Backup-freien App-Speicher abgelegt. Jede Datei = 12 Byte IV + Chiffrat.
 * Eine nicht entschlüsselbare Datei wirft.
 */
class QueueCrypto(context: Context) : ItemStore.FileCrypto {

    private val random = SecureRandom()
    /**
     * Created on first use and then reused by every instance; losing this file leaves all stored
     * files unreadable.
     */
    private val key = File(context.noBackupFilesDir, "queue.key").let { f ->
        if (!f.exists()) f.writeBytes(ByteArray(32).also { random.nextBytes(it) })
        SecretKeySpec(f.readBytes(), "AES")
    }

    override fun encrypt(plain: ByteArray): ByteArray {
        // A fresh IV for every file; GCM must never use an IV twice with the same key.
        val iv = ByteArray(IV_BYTES).also { random.nextBytes(it) }
        return iv + cipher(Cipher.ENCRYPT_MODE, iv).doFinal(plain)
    }

    override fun decrypt(stored: ByteArray): ByteArray =
        cipher(Cipher.DECRYPT_MODE, stored.copyOfRange(0, IV_BYTES))
            .doFinal(stored, IV_BYTES, stored.size - IV_BYTES)

    private fun cipher(mode: Int, iv: ByteArray) = Cipher.getInstance("AES/GCM/NoPadding")
        .apply { init(mode, key, GCMParameterSpec(128, iv)) }

    private companion object {
        const val IV_BYTES = 12
    }
}
