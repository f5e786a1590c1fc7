/*
 * Checks SecretSealer's values, which are a prefix naming the scheme followed by the sealed
 * payload in Base64. The key file goes to a temporary folder, and the Windows scheme is switched
 * off so that AES is used. unseal gives null for anything it cannot open and returns text without
 * a seal prefix unchanged.
 */
package dev.delicate.account

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.util.Base64

/** Sealing rules: AES-GCM with a key file off Windows, clear text passed through, foreign seals refused. */
class SecretSealerTest {
    init {
        SecretSealer.directory = Files.createTempDirectory("delicate-sealer")
        SecretSealer.windows = false
    }

    @Test
    fun `a sealed value opens with the same key and nowhere else`() {
        val first = SecretSealer.seal("hunter2")
        val second = SecretSealer.seal("hunter2")
        assertTrue(first.startsWith("sealed:aes:"))
        assertNotEquals(first, second) // a fresh IV each time
        assertEquals("hunter2", SecretSealer.unseal(first))
        assertFalse(SecretSealer.needsSealing(first))

        SecretSealer.directory = Files.createTempDirectory("delicate-other-key")
        // A new folder means a new key, so the old value no longer opens.
        assertNull(SecretSealer.unseal(first))
    }

    @Test
    fun `tampered, foreign and clear values`() {
        val sealed = SecretSealer.seal("token")
        val bytes = Base64.getDecoder().decode(sealed.removePrefix("sealed:aes:"))
        // Flipping one bit of the last byte must fail the AES-GCM integrity check.
        bytes[bytes.size - 1] = (bytes[bytes.size - 1].toInt() xor 1).toByte()
        assertNull(SecretSealer.unseal("sealed:aes:" + Base64.getEncoder().encodeToString(bytes)))
        assertNull(SecretSealer.unseal("sealed:dpapi:AAAA")) // Windows data protection opens only on Windows
        assertNull(SecretSealer.unseal("sealed:rot13:abc"))
        assertEquals("plain", SecretSealer.unseal("plain"))
        assertTrue(SecretSealer.needsSealing("plain"))
        // An empty value is returned as it is.
        assertEquals("", SecretSealer.seal(""))
    }
}
