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
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.moveTo
import kotlin.io.path.readBytes
import kotlin.io.path.writeBytes

/**
 * Seals secrets for storage: on the Windows Data Protection API where it is in use, and on
 * AES-256-GCM with a key file otherwise.
 */
object SecretStore {

    private const val PREFIX = "sealed:"
    private const val DPAPI = "dpapi:"
    private const val AES = "aes:"

    private const val KEY_FILE = "secret.key"
    private const val KEY_BYTES = 32
    private const val IV_BYTES = 12
    private const val TAG_BITS = 128
    private const val CIPHER = "AES/GCM/NoPadding"
    /**
     * The ciphertext is bound to this label, so changing it makes every stored AES value fail to
     * open.
     */
    private val AAD = "delicate-secret-v1".toByteArray()

    private val random = SecureRandom()
    private var key: ByteArray? = null

    /** Where the key file lives. Repointing it drops the cached key. */
    internal var keyDir: Path = defaultKeyDir()
        set(value) {
            field = value
            key = null
        }

    /** Whether sealing uses the Windows Data Protection API. */
    internal var useDpapi = isWindows()

    /** A non-empty stored value that is not sealed. */
    fun isPlain(stored: String): Boolean = stored.isNotEmpty() && !stored.startsWith(PREFIX)

    /** Seals [plain] for storage. Returns [plain] unchanged when no sealing works. */
    fun seal(plain: String): String {
        if (plain.isEmpty()) return ""
        val bytes = plain.toByteArray()
        if (useDpapi) {
            // runCatching is inline, so this return leaves seal on success; only a failure falls
            // through to the key-file cipher.
            runCatching { return PREFIX + DPAPI + encode(Dpapi.seal(bytes)) }
                .onFailure { DelicateMod.logger.warn("Windows data protection failed, sealing with a key file instead: {}", it.toString()) }
        }
        return runCatching { PREFIX + AES + encode(aesSeal(bytes)) }
            .getOrElse {
                DelicateMod.logger.error("Could not seal a saved secret; it stays in the clear until sealing works", it)
                plain
            }
    }

    /**
     * Opens a sealed value. A value that is not sealed is returned unchanged; a sealed value that
     * cannot be opened gives null. Never throws.
     */
    fun open(stored: String): String? {
        if (!stored.startsWith(PREFIX)) return stored
        val body = stored.substring(PREFIX.length)
        val bytes = runCatching {
            when {
                // DPAPI values open only on Windows, whatever useDpapi says; elsewhere they give
                // null.
                body.startsWith(DPAPI) -> if (isWindows()) Dpapi.open(decode(body.substring(DPAPI.length))) else null
                body.startsWith(AES) -> aesOpen(decode(body.substring(AES.length)))
                else -> null
            }
        }.getOrNull()
        // Uses the same default charset as toByteArray in seal.
        return bytes?.let { String(it) }
    }

    /** Seals with AES-GCM under the key file. A fresh IV per value, so equal secrets do not share a ciphertext. */
    private fun aesSeal(plain: ByteArray): ByteArray {
        val iv = ByteArray(IV_BYTES).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance(CIPHER)
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key(create = true)!!, "AES"), GCMParameterSpec(TAG_BITS, iv))
        cipher.updateAAD(AAD)
        // Layout is IV, then ciphertext with the 16-byte tag appended. A 5-byte secret gives 12 +
        // 5 + 16 = 33 bytes, which is 44 Base64 characters.
        return iv + cipher.doFinal(plain)
    }

    /**
     * Opens a value sealed by [aesSeal]. Returns null when there is no usable key file or the value
     * is too short to hold an IV.
     */
    private fun aesOpen(sealed: ByteArray): ByteArray? {
        val key = key(create = false) ?: return null
        // A body longer than the IV but shorter than the tag still throws in doFinal, which open
        // turns into null.
        if (sealed.size <= IV_BYTES) return null
        val cipher = Cipher.getInstance(CIPHER)
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, sealed, 0, IV_BYTES))
        cipher.updateAAD(AAD)
        return cipher.doFinal(sealed, IV_BYTES, sealed.size - IV_BYTES)
    }

    /**
     * The 256-bit key, read from [keyDir] or, when [create], generated there. Without [create] a
     * missing or malformed key file gives null.
     */
    @Synchronized
    private fun key(create: Boolean): ByteArray? {
        // Synchronized, so concurrent first calls cannot each generate and write a different key.
        key?.let { return it }
        val file = keyDir.resolve(KEY_FILE)
        if (file.exists()) {
            val bytes = file.readBytes()
            // A key file of any other length is ignored. With create, a fresh key then replaces
            // it, and values sealed under the old key no longer open.
            if (bytes.size == KEY_BYTES) return bytes.also { key = it }
        }
        if (!create) return null

        val fresh = ByteArray(KEY_BYTES).also { random.nextBytes(it) }
        keyDir.createDirectories()
        val tmp = Files.createTempFile(keyDir, "secret", ".tmp")
        tmp.restrict()
        tmp.writeBytes(fresh)
        // Writing to a temp file and moving it atomically means a reader never sees a half-written
        // key. Restricting the temp file before writing keeps the key bytes from ever sitting
        // under wider permissions.
        tmp.moveTo(file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        file.restrict()
        key = fresh
        return fresh
    }

    /** Owner read-write only; ignored where the file system has no POSIX permissions. */
    private fun Path.restrict() {
        runCatching { Files.setPosixFilePermissions(this, PosixFilePermissions.fromString("rw-------")) }
    }

    private fun encode(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    private fun decode(text: String): ByteArray = Base64.getDecoder().decode(text)

    private fun isWindows(): Boolean = System.getProperty("os.name").orEmpty().startsWith("Windows")

    /** Where the key file sits: a per-user data directory for the current OS. */
    private fun defaultKeyDir(): Path {
        val home = Paths.get(System.getProperty("user.home"))
        val os = System.getProperty("os.name").orEmpty().lowercase()
        return when {
            isWindows() -> System.getenv("APPDATA")?.let { Paths.get(it, "Delicate") } ?: home.resolve(".delicate")
            os.contains("mac") -> home.resolve("Library").resolve("Application Support").resolve("Delicate")
            else -> (System.getenv("XDG_CONFIG_HOME")?.let { Paths.get(it) } ?: home.resolve(".config")).resolve("delicate")
        }
    }
}
