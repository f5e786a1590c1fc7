package dev.delicate.account

import com.sun.jna.platform.win32.Crypt32Util
import com.sun.jna.platform.win32.WinCrypt

/**
 * Data protected by Windows DPAPI for the logged-on account: what it seals, only that account can
 * open. No prompt is ever shown.
 */
internal object Dpapi {

    /** Extra entropy that both sealing and opening pass. */
    private val ENTROPY = "delicate-secret".toByteArray(Charsets.UTF_8)

    fun seal(data: ByteArray): ByteArray =
        Crypt32Util.cryptProtectData(data, ENTROPY, WinCrypt.CRYPTPROTECT_UI_FORBIDDEN, "Delicate", null)

    /**
     * Opening needs the same ENTROPY as sealing; changing it leaves everything sealed before
     * unopenable.
     */
    fun open(data: ByteArray): ByteArray =
        Crypt32Util.cryptUnprotectData(data, ENTROPY, WinCrypt.CRYPTPROTECT_UI_FORBIDDEN, null)
}
