/*
 * Stores secrets as strings of the form "sealed:" plus a scheme prefix plus Base64, and turns them
 * back into plain text. seal tries DpapiCipher when windows is set, and otherwise, or if that
 * throws, uses AES-GCM under a 32-byte key kept in a file in directory. unseal picks the scheme
 * from the prefix, returns unprefixed values unchanged and returns null when a value cannot be
 * opened. The key is cached after its first load, and setting directory clears that cache.
 */
package dev.delicate.account

import dev.delicate.DelicateMod
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Seals saved secrets such as proxy passwords: with Windows data protection
 * where enabled, otherwise with AES-GCM and a per-user key file.
 */
object SecretSealer {

    private const val SEALED_PREFIX = "sealed:"
    private const val DPAPI_PREFIX = "dpapi:"
    private const val AES_PREFIX = "aes:"
    private const val KEY_FILE_NAME = "secret.key"
    private const val KEY_LENGTH = 32
    private const val IV_LENGTH = 12
    private const val TAG_BITS = 128
    private const val CIPHER_TRANSFORM = "AES/GCM/NoPadding"
    /**
     * Both encrypt and decrypt feed this as associated data, so a ciphertext only verifies with
     * the same value; changing it makes every stored aes value unreadable.
     */
    private val aad = "delicate-secret-v1".toByteArray(Charsets.UTF_8)
    private val random = SecureRandom()

    /** Where the key file lives; changing it drops the cached key. */
    var directory: Path = defaultDirectory()
        set(value) {
            field = value
            // Clearing the cache makes the next loadOrCreateKey read or create the key under the
            // new directory.
            cachedKey = null
        }

    /** Whether sealing tries Windows data protection first; defaults from os.name. */
    var windows: Boolean = isWindowsOs()

    /**
     * Set by the first successful loadOrCreateKey and reused by every later encrypt and decrypt.
     */
    private var cachedKey: ByteArray? = null

    /** Whether the value is stored in the clear and should be sealed. */
    fun needsSealing(value: String): Boolean =
        value.isNotEmpty() && !value.startsWith(SEALED_PREFIX)

    /** Seals a value for storage. If sealing fails, the value stays in the clear. */
    fun seal(value: String): String {
        // Empty stays empty, so no prefix is ever written for an absent secret.
        if (value.isEmpty()) return ""
        val plain = value.toByteArray(Charsets.UTF_8)
        if (windows) {
            // onSuccess returns from seal itself; on failure the warning is logged and sealing
            // falls through to the key file.
            runCatching { "$SEALED_PREFIX$DPAPI_PREFIX${encodeBase64(DpapiCipher.protect(plain))}" }
                .onSuccess { return it }
                .onFailure { DelicateMod.logger.warn("Windows data protection failed, sealing with a key file instead: {}", it.toString()) }
        }
        // The Base64 part holds the 12-byte IV, then the ciphertext, then the 16-byte tag; a
        // 5-byte password gives 12 + 5 + 16 = 33 bytes, or 44 Base64 characters.
        return runCatching { "$SEALED_PREFIX$AES_PREFIX${encodeBase64(encrypt(plain))}" }
            .getOrElse {
                // The value is kept in the clear rather than lost.
                DelicateMod.logger.error("Could not seal a saved secret; it stays in the clear until sealing works", it)
                value
            }
    }

    /** Opens a stored value, null means this computer cannot read it — sealed elsewhere or damaged. */
    fun unseal(value: String): String? {
        // Values without the prefix are returned as they are, so passwords saved in the clear
        // still load.
        if (!value.startsWith(SEALED_PREFIX)) return value
        val body = value.substring(SEALED_PREFIX.length)
        // Bad Base64, a missing key or a failed tag check all throw here and end up as null, like
        // an unknown scheme.
        val plain = runCatching {
            when {
                body.startsWith(DPAPI_PREFIX) ->
                    if (isWindowsOs()) DpapiCipher.unprotect(decodeBase64(body.substring(DPAPI_PREFIX.length))) else null
                body.startsWith(AES_PREFIX) -> decrypt(decodeBase64(body.substring(AES_PREFIX.length)))
                else -> null
            }
        }.getOrNull() ?: return null
        return String(plain, Charsets.UTF_8)
    }

    private fun encrypt(plain: ByteArray): ByteArray {
        val iv = ByteArray(IV_LENGTH).also(random::nextBytes)
        val cipher = Cipher.getInstance(CIPHER_TRANSFORM)
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(loadOrCreateKey(true), "AES"), GCMParameterSpec(TAG_BITS, iv))
        cipher.updateAAD(aad)
        // The IV goes in front so decrypt can read it back from the first 12 bytes.
        return iv + cipher.doFinal(plain)
    }

    private fun decrypt(sealed: ByteArray): ByteArray? {
        // Reading never creates a key, since a new key could not open values sealed under an old
        // one.
        val key = loadOrCreateKey(create = false) ?: return null
        // Input of only an IV, or less, is rejected before the cipher sees it.
        if (sealed.size <= IV_LENGTH) return null
        val cipher = Cipher.getInstance(CIPHER_TRANSFORM)
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, sealed, 0, IV_LENGTH))
        cipher.updateAAD(aad)
        return cipher.doFinal(sealed, IV_LENGTH, sealed.size - IV_LENGTH)
    }

    /**
     * Synchronized so that two threads cannot each create and write a different key.
     */
    @Synchronized
    private fun loadOrCreateKey(create: Boolean): ByteArray? {
        cachedKey?.let { return it }
        val path = directory.resolve(KEY_FILE_NAME)
        if (Files.exists(path)) {
            val stored = Files.readAllBytes(path)
            // A file of any other length is not used; when create is true, it gets replaced by a
            // new key.
            if (stored.size == KEY_LENGTH) return stored.also { cachedKey = it }
        }
        if (!create) return null
        val key = ByteArray(KEY_LENGTH).also(random::nextBytes)
        Files.createDirectories(directory)
        // The key is written to a temp file with owner-only permissions, then moved atomically, so
        // the key file never holds a partial key.
        val temp = Files.createTempFile(directory, "secret", ".tmp")
        restrictPermissions(temp)
        Files.write(temp, key)
        Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        restrictPermissions(path)
        return key.also { cachedKey = it }
    }

    private fun restrictPermissions(path: Path) {
        // Failures, for example on file systems without POSIX permissions, are ignored.
        runCatching { Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rw-------")) }
    }

    private fun encodeBase64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
    private fun decodeBase64(text: String): ByteArray = Base64.getDecoder().decode(text)

    private fun isWindowsOs(): Boolean =
        (System.getProperty("os.name") ?: "").startsWith("Windows")

    /**
     * On Windows, APPDATA/Delicate; on macOS, Library/Application Support/Delicate; on other
     * systems, delicate under XDG_CONFIG_HOME or ~/.config.
     */
    private fun defaultDirectory(): Path {
        val home = Paths.get(System.getProperty("user.home"))
        val os = (System.getProperty("os.name") ?: "").lowercase()
        if (isWindowsOs()) {
            val appData = System.getenv("APPDATA")
            return if (appData != null) Paths.get(appData, "Delicate") ?: home.resolve(".delicate") else home.resolve(".delicate")
        }
        if (os.contains("mac")) {
            return home.resolve("Library").resolve("Application Support").resolve("Delicate")
        }
        val xdg = System.getenv("XDG_CONFIG_HOME")
        val base = if (xdg != null) Paths.get(xdg) ?: home.resolve(".config") else home.resolve(".config")
        return base.resolve("delicate")
    }
}
