package dev.delicate.account

import com.google.gson.JsonParser
import dev.delicate.account.Account.AccountType
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.client.Minecraft
import net.minecraft.client.main.Main
import net.minecraft.core.UUIDUtil
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files
import java.util.UUID

/** Saved accounts: accounts.json as the start reads it, with secrets sealed at rest. */
class AccountManagerTest {
    companion object {
        private val msUuid = UUID.fromString("11111111-2222-3333-4444-555555555555")
        private lateinit var file: File

        @JvmStatic
        @BeforeAll
        fun start() {
            // The sealer is pointed at a fresh temporary directory before anything is sealed or
            // unsealed.
            SecretSealer.directory = Files.createTempDirectory("delicate-sealer")
            file = FabricLoader.getInstance().configDir.resolve("delicate").resolve("accounts.json").toFile()
            file.parentFile.mkdirs()
            // One token saved in the clear by an older build, one entry of a type this build
            // cannot read, and one sealed on another computer.
            file.writeText(
                """{"accounts":[
                {"type":"MICROSOFT","name":"Alice","uuid":"$msUuid","token":"rt-secret"},
                {"type":"ALTENING","name":"Carol","uuid":"${UUID.randomUUID()}"},
                {"type":"MICROSOFT","name":"Bob","uuid":"${UUID.randomUUID()}","token":"sealed:aes:AAAA"}]}""",
            )
            // The client starts only after accounts.json is written, since the start reads it.
            Main.startForTests()
        }
    }

    @Test
    fun `accounts are added, selected and removed, sealed on disk and read back`() {
        val alice = AccountManager.accounts.first { it.name == "Alice" }
        assertEquals("rt-secret", alice.token)
        // Loading sealed the clear token in place.
        val onDisk = JsonParser.parseString(file.readText()).asJsonObject["accounts"].asJsonArray[0].asJsonObject["token"].asString
        assertFalse(file.readText().contains("rt-secret"))
        // The sealed value on disk unseals to the original token.
        assertEquals("rt-secret", SecretSealer.unseal(onDisk))

        // This returns null on success and an error message otherwise. The name is trimmed: the
        // saved UUID matches the offline one for the trimmed name.
        assertNull(AccountManager.addOfflineAccount(" Steve "))
        val steve = AccountManager.accounts.last()
        assertEquals(AccountType.OFFLINE, steve.type)
        assertEquals(UUIDUtil.createOfflinePlayerUUID("Steve"), steve.uuid)
        assertTrue(file.readText().contains("\"Steve\""))

        // Selecting sets the client's user through the session accessor the mixin adds to the client.
        assertNull(AccountManager.selectAccount(steve))
        assertEquals("Steve", Minecraft.getInstance().user.name)

        AccountManager.removeAccount(steve)
        assertFalse(file.readText().contains("\"Steve\""))
    }

    @Test
    fun `names are checked, and a login sealed elsewhere is kept but cannot be selected`() {
        assertEquals("A name is 3 to 16 letters, digits or underscores", AccountManager.addOfflineAccount("ab"))
        assertNull(AccountManager.addOfflineAccount("Alex_1"))
        // The duplicate check ignores case, and the message echoes the name as given.
        assertEquals("alex_1 is already saved", AccountManager.addOfflineAccount("alex_1"))

        val bob = AccountManager.accounts.first { it.name == "Bob" }
        // A token sealed on another computer loads as an empty string, while the entry itself is
        // kept.
        assertEquals("", bob.token)
        assertTrue(AccountManager.selectAccount(bob)!!.startsWith("Its saved token was sealed on another computer"))
        // Bob comes after the unreadable entry, and is still read. Saving from here writes the
        // other computer's sealed token back unchanged.
        assertTrue(file.readText().contains("sealed:aes:AAAA"))
    }
}
