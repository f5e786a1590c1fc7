package dev.delicate.account

import com.sun.jna.platform.win32.Crypt32Util

/**
 * DPAPI via JNA Platform's [Crypt32Util].  The optional entropy is a
 * fixed "defense in depth" seed; DPAPI's primary security comes from
 * the user's login credentials, not from this seed.
 */
internal object DpapiCipher {

  /**
   * protect and unprotect must pass the same entropy, or stored data no longer decrypts.
   */
  private val entropy = "delicate-secret".toByteArray(Charsets.UTF_8)

  // Flag 1: CRYPTPROTECT_UI_FORBIDDEN.
  fun protect(data: ByteArray): ByteArray =
    Crypt32Util.cryptProtectData(data, entropy, 1, "Delicate", null)

  fun unprotect(data: ByteArray): ByteArray =
    Crypt32Util.cryptUnprotectData(data, entropy, 1, null)
}
