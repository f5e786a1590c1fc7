/*
 * Drives each misc module through the same client the game uses, by posting events to EventBus,
 * calling mc.tick() or calling module methods directly, and then checks chat lines, sent packets,
 * commands, sounds or options. Modules, settings, the friend list, rotation state and screens are
 * shared by all tests, so cleanUp undoes what each test switched on or changed. The changed list
 * and the Module.set helper work together: set records every module it touches so its defaults can
 * be restored afterwards.
 */
package dev.delicate.module.modules.misc

import com.mojang.authlib.GameProfile
import dev.delicate.config.ConfigManager
import dev.delicate.event.EventBus
import dev.delicate.event.events.CancellableEntityEvent
import dev.delicate.event.events.LivingEntityEvent
import dev.delicate.event.events.PacketReceiveEvent
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.friend.FriendRegistry
import dev.delicate.module.Module
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.setting.OptionSetting
import dev.delicate.module.setting.Setting
import dev.delicate.config.SettingsJsonCodec
import dev.delicate.util.combat.LastAttacker
import dev.delicate.util.rotation.RotationManager
import dev.delicate.event.GameEventType
import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.fabric.api.client.screen.v1.Screens
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen
import net.minecraft.client.gui.screens.inventory.ContainerScreen
import net.minecraft.world.SimpleContainer
import net.minecraft.world.inventory.ChestMenu
import net.minecraft.client.main.Main
import net.minecraft.client.player.AbstractClientPlayer
import net.minecraft.client.resources.sounds.SimpleSoundInstance
import net.minecraft.core.BlockPos
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket
import net.minecraft.network.protocol.game.ClientboundOpenSignEditorPacket
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket
import net.minecraft.network.protocol.game.ServerboundEditBookPacket
import net.minecraft.network.protocol.game.ServerboundSignUpdatePacket
import net.minecraft.sounds.SoundEvent
import net.minecraft.sounds.SoundEvents
import net.minecraft.sounds.SoundSource
import net.minecraft.util.RandomSource
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.monster.Monster
import net.minecraft.world.entity.player.PlayerModelPart
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.resources.Identifier
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.time.Duration
import java.time.LocalDate
import java.util.UUID

/** The misc modules, each switched on in the stand-in client and driven by its events and ticks. */
class MiscModulesTest {
    /**
     * JUnit 5 makes a new instance for each test by default, so these fields are read again before
     * every test.
     */
    private val mc = Main.startForTests()
    private val player = mc.player!!
    private val connection get() = mc.connection!!
    /**
     * Modules whose settings a test altered. A module can appear more than once, and then
     * resetSettings runs once for each entry.
     */
    private val changed = mutableListOf<Module>()
    /**
     * Taken when the instance is built, before the test body runs, so cleanUp can tell modules a
     * test switched on apart from those already on.
     */
    private val initiallyOn = ModuleRegistry.modules.filter { it.isEnabled }.toSet()

    /**
     * Looks up the registered instance by class, and fails with a NullPointerException if no
     * module of that class is registered.
     */
    private inline fun <reified T : Module> module(): T = ModuleRegistry.findModuleByClass(T::class.java)!!

    /**
     * Uses the first setting whose name matches exactly, and throws NoSuchElementException if
     * there is none. The cast is unchecked, so a value of the wrong type is not caught at this
     * point.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> Module.set(name: String, value: T) {
        (settings.first { it.name == name } as Setting<T>).set(value)
        changed += this
    }

    private fun tick(n: Int = 1) = repeat(n) { mc.tick() }

    /**
     * Joins the shown chat lines and strips each § together with the character after it, so
     * assertions match plain text.
     */
    private fun chat() = mc.gui.hud.chat.shownLines.joinToString("\n").replace(Regex("§."), "")

    /**
     * Builds a player named Bob with a fresh random UUID, three blocks east of the origin column.
     * It is not added to the level; tests that need it there add it themselves.
     */
    private fun bob() = AbstractClientPlayer(mc.level!!, GameProfile(UUID.randomUUID(), "Bob")).apply { setPos(3.5, 64.0, 0.5) }

    companion object {
        /** An Ogg file in the sounds folder before the client starts, as one left there before a restart. */
        @JvmStatic
        @BeforeAll
        fun addSoundFile() {
            // The file holds only the four bytes OggS, which is the Ogg page marker. deleteOnExit
            // removes it when the JVM ends.
            File("run/config/delicate/sounds/beep.ogg").apply { parentFile.mkdirs(); writeText("OggS"); deleteOnExit() }
        }
    }

    @AfterEach
    fun cleanUp() {
        // Only modules that were off when the instance was built are switched off here, so modules
        // that started enabled stay on.
        ModuleRegistry.modules.filter { it.isEnabled && it !in initiallyOn }.forEach { it.disable() }
        changed.forEach { it.resetSettings() }
        // The config is written as it was found, so later test classes start from the same state.
        ConfigManager.saveIfDirty()
        // Sends the rotation manager a DISCONNECT, so spoofed rotations set by a test such as
        // AntiAim are handled as on leaving the game.
        RotationManager.onEvent(GameEventType.DISCONNECT)
        // Closes any screen a test left open, such as the chest screen from ChestSearch.
        mc.gui.setScreen(null)
    }

    @Test
    fun `Announcer tells the player how far they walked`() {
        module<Announcer>().apply { set("Client Side", true); set("Delay", 5) }.enable()
        // A hundred steps of 0.5 move the player 50 blocks east in all, with one tick after each
        // step.
        repeat(100) { player.setPos(player.x + 0.5, 64.0, 0.5); tick() }
        // The position is put back before the assertion, so later tests start at the usual spot
        // even if the chat check fails.
        player.setPos(0.5, 64.0, 0.5)
        assertTrue(chat().contains("I just walked 49 blocks"))
    }

    @Test
    fun `AutoReply answers a whisper once per cooldown and ignores plain chat`() {
        module<AutoReply>().enable()
        // Plain chat from Bob comes first and must not trigger a reply. The two whispers after it
        // must give one reply between them, because the second falls inside the cooldown.
        EventBus.post(PacketReceiveEvent(ClientboundSystemChatPacket(Component.literal("<Bob> hi"), false)))
        repeat(2) { EventBus.post(PacketReceiveEvent(ClientboundSystemChatPacket(Component.literal("Bob whispers: hi"), false))) }
        assertEquals(listOf("msg Bob I'm AFK right now, I'll get back to you."), connection.sentCommands.filter { it.startsWith("msg Bob") })
    }

    @Test
    fun `AutoSign fills a sign the server opens and keeps the editor shut`() {
        module<AutoSign>().enable()
        // post hands back the event it was given. A cancelled event here is what keeps the sign
        // editor from opening.
        val event = EventBus.post(PacketReceiveEvent(ClientboundOpenSignEditorPacket(BlockPos(1, 64, 1), true)))
        assertTrue(event.cancelled)
        val update = connection.sentPackets.last() as ServerboundSignUpdatePacket
        // The second line is today's date in ISO yyyy-MM-dd form, the form LocalDate.toString
        // uses.
        assertEquals(listOf("Player was here", LocalDate.now().toString(), "", "Delicate"), update.lines())
    }

    @Test
    fun `BetterChat adds the suffix and holds coordinates until they are sent twice`() {
        module<BetterChatModule>().apply { set("Suffix", true); set("Coord Protect", true) }.enable()
        Main.chat(mc, "hello")
        assertEquals("hello | delicate", connection.sentChat.last())
        // The first message with coordinates must not go out in its suffixed form. Sending the
        // same text a second time lets it through with the suffix.
        Main.chat(mc, "base at 100 64 -200")
        assertNotEquals("base at 100 64 -200 | delicate", connection.sentChat.last())
        Main.chat(mc, "base at 100 64 -200")
        assertEquals("base at 100 64 -200 | delicate", connection.sentChat.last())
    }

    @Test
    fun `BookBot writes the text file into a blank book and quill and signs it`() {
        // The module reads its text files from delicate/books under the Fabric config folder.
        val folder = FabricLoader.getInstance().configDir.resolve("delicate/books").toFile().apply { mkdirs() }
        File(folder, "book.txt").writeText("Hello book")
        player.inventory.setItem(0, ItemStack(Items.WRITABLE_BOOK))
        try {
            module<BookBotModule>().enable()
            tick()
        } finally {
            // The hotbar slot is emptied even if the tick throws, so the book does not leak into
            // later tests.
            player.inventory.setItem(0, ItemStack.EMPTY)
        }
        val edit = connection.sentPackets.filterIsInstance<ServerboundEditBookPacket>().last()
        assertEquals(listOf("Hello book"), edit.pages())
        assertEquals("Delicate #1", edit.title().get())
    }

    @Test
    fun `ChatFilter hides adverts and LagReducer drops particles`() {
        module<ChatFilter>().enable()
        // A message with a discord.gg invite is cancelled, while ordinary chat passes through.
        assertTrue(EventBus.post(PacketReceiveEvent(ClientboundSystemChatPacket(Component.literal("join discord.gg/abc now"), false))).cancelled)
        assertFalse(EventBus.post(PacketReceiveEvent(ClientboundSystemChatPacket(Component.literal("good game"), false))).cancelled)

        // With Only When Lagging off, particles are dropped whether or not the game lags. One tick
        // runs before the packet is posted.
        module<LagReducerModule>().apply { set("Only When Lagging", false) }.enable()
        tick()
        assertTrue(EventBus.post(PacketReceiveEvent(ClientboundLevelParticlesPacket(0.0, 64.0, 0.0, 10))).cancelled)
    }

    @Test
    fun `CustomSounds keeps a chosen Ogg file over a restart, plays it on a hit and replaces the game's hit sound nearby`() {
        val sounds = module<CustomSoundsModule>()
        val hit = sounds.settings.first { it.name == "Hit Sound" } as OptionSetting
        // applyText returning null is taken to mean the file name was accepted.
        assertNull(hit.applyText("beep.ogg"))
        changed += sounds
        // Writing the setting to JSON and reading it into a fresh CustomSoundsModule acts out a
        // restart. readSetting must report success, and the new instance must hold beep.ogg.
        val saved = JsonObject().also { SettingsJsonCodec.writeSetting(it, hit) }
        val restarted = CustomSoundsModule().settings.first { it.name == "Hit Sound" } as OptionSetting
        assertTrue(SettingsJsonCodec.readSetting(restarted, SettingsJsonCodec.findElement(saved, restarted)!!, true))
        assertEquals("beep.ogg", restarted.selected)

        sounds.enable()
        EventBus.post(CancellableEntityEvent(player, Monster(mc.level!!).apply { setPos(1.5, 64.0, 0.5) }))
        // The sound played for the hit is named from the file without its .ogg ending, under
        // custom/.
        assertEquals("custom/beep", mc.soundManager.played.last().identifier.path)
        val attack = SoundEvent(Identifier.withDefaultNamespace("entity.player.attack.strong"))
        // The same attack sound is replaced at x 1.0, next to the player near x 0.5, but not at x
        // 40.0, about 39.5 blocks away.
        assertTrue(sounds.shouldReplaceSound(SimpleSoundInstance(attack, SoundSource.PLAYERS, 1f, 1f, RandomSource.create(), 1.0, 64.0, 0.5)))
        assertFalse(sounds.shouldReplaceSound(SimpleSoundInstance(attack, SoundSource.PLAYERS, 1f, 1f, RandomSource.create(), 40.0, 64.0, 0.5)))
    }

    @Test
    fun `MidClick friends the player under the crosshair`() {
        val bob = bob()
        module<MidClickModule>().enable()
        mc.crosshairPickEntity = bob
        mc.mouseHandler.middlePressed = true
        // The middle button and the crosshair target are reset in finally, so no later update sees
        // a click.
        try { EventBus.post(MinecraftUpdateEvent(mc)) } finally { mc.mouseHandler.middlePressed = false; mc.crosshairPickEntity = null }
        assertTrue(FriendRegistry.containsFriend(bob.uuid))
        // FriendRegistry is shared, so Bob is taken out again.
        FriendRegistry.removeFriend(bob.uuid)
    }

    @Test
    fun `PMSound plays for a whisper and SoundBlocker mutes the listed sounds`() {
        val pm = module<PmSoundModule>().apply { enable() }
        val before = mc.soundManager.played.size
        pm.onMessage(Component.literal("<Bob> hi"))
        pm.onMessage(Component.literal("Bob whispers: hi"))
        // Of the two messages, only the whisper may play a sound, so the count rises by exactly
        // one.
        assertEquals(before + 1, mc.soundManager.played.size)

        val blocker = module<SoundBlocker>()
        val thunder = SimpleSoundInstance.forUI(SoundEvents.LIGHTNING_BOLT_THUNDER, 1f, 1f)
        // Thunder is checked with the module off and then on, to show that muting depends on the
        // module being enabled. Glass breaking stays audible because it is not in the list.
        assertFalse(blocker.shouldMute(thunder))
        blocker.enable()
        assertTrue(blocker.shouldMute(thunder))
        assertFalse(blocker.shouldMute(SimpleSoundInstance.forUI(SoundEvents.GLASS_BREAK, 1f, 1f)))
    }

    @Test
    fun `SkinBlink flips the skin layers, sends them, and puts them back`() {
        val blink = module<SkinBlink>().apply { set("Delay", 2); enable() }
        val sent = mc.options.broadcasts
        // With Delay set to 2, two ticks reach the first flip, which turns the jacket layer off
        // and broadcasts the options once.
        tick(2)
        assertFalse(mc.options.isModelPartEnabled(PlayerModelPart.JACKET))
        assertEquals(sent + 1, mc.options.broadcasts)
        blink.disable()
        // Switching the module off must turn the layer back on.
        assertTrue(mc.options.isModelPartEnabled(PlayerModelPart.JACKET))
    }

    @Test
    fun `UnfocusedFPS caps the frame rate while the window is in the background`() {
        module<UnfocusedFPS>().enable()
        mc.windowActive = false
        // The window is marked active again in finally. One tick in the background sets a limit of
        // 15, and the next tick in focus sets 120.
        try { tick() } finally { mc.windowActive = true }
        assertEquals(15, mc.options.framerateLimit().get())
        tick()
        assertEquals(120, mc.options.framerateLimit().get())
    }

    @Test
    fun `VisualRange tells when a player comes into range`() {
        module<VisualRange>().enable()
        tick(41)
        val bob = bob()
        mc.level!!.addEntity(bob)
        // Bob is in the level for exactly one tick and is removed in finally, even if the tick
        // throws.
        try { tick() } finally { mc.level!!.removeEntity(bob.id) }
        assertTrue(chat().contains("Bob entered visual range"))
    }

    /**
     * Reads one frame. The frame has an 8-byte little-endian header whose second int, at byte
     * offset 4, is the body length, followed by that many bytes of JSON. Each loop runs until its
     * buffer is full, and check throws IllegalStateException if the peer closes first.
     */
    private fun SocketChannel.readFrame(): JsonObject {
        val header = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
        while (header.hasRemaining()) check(read(header) >= 0)
        val body = ByteBuffer.allocate(header.getInt(4))
        while (body.hasRemaining()) check(read(body) >= 0)
        // The body is decoded with the platform default charset.
        return JsonParser.parseString(String(body.array())).asJsonObject
    }

    @Test
    fun `DiscordRPC sends the game presence to Discord's local socket`() {
        val dir = Files.createTempDirectory("ipc")
        // A Unix domain socket named discord-ipc-0 in a fresh temporary folder takes the client's
        // connection. The system property points the module at that folder.
        val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(dir.resolve("discord-ipc-0")))
        System.setProperty("delicate.discord.ipc.dir", dir.toString())
        module<DiscordRpcModule>().enable()
        tick()
        // The whole exchange is cut off after 10 seconds, so a client that never connects fails
        // the test instead of hanging it.
        assertTimeoutPreemptively(Duration.ofSeconds(10)) {
            server.accept().use { client ->
                client.readFrame()
                val ready = "{\"cmd\":\"DISPATCH\",\"evt\":\"READY\",\"data\":{\"user\":{\"username\":\"a\"}}}".toByteArray()
                // The READY reply uses the same header layout as readFrame: the int 1, then the
                // body length. flip makes write send from the start of the buffer.
                client.write(ByteBuffer.allocate(8 + ready.size).order(ByteOrder.LITTLE_ENDIAN).putInt(1).putInt(ready.size).put(ready).flip())
                // The next frame must carry the presence under args.activity.
                val activity = client.readFrame().getAsJsonObject("args").getAsJsonObject("activity")
                assertEquals("Playing on a server", activity["details"].asString)
            }
        }
        server.close()
    }

    @Test
    fun `FakePlayer spawns a dummy that takes hits and leaves with the module`() {
        val fakePlayer = module<FakePlayerModule>().apply { enable() }
        tick()
        // The dummy is found by its profile name, and it must stand at x 3.5.
        val dummy = mc.level!!.players().first { it.gameProfile.name() == "Delicate Client" }
        assertEquals(3.5, dummy.x)
        fakePlayer.onPlayerAttack(player, dummy)
        // Players start with 20 health, so any hit passed through onPlayerAttack must lower it.
        assertTrue(dummy.health < 20f)
        fakePlayer.disable()
        assertFalse(mc.level!!.players().contains(dummy))
    }

    @Test
    fun `ChestSearch skips the creative inventory and reaches into a chest screen`() {
        module<ChestSearchModule>().enable()
        val creative = CreativeModeInventoryScreen(player)
        mc.gui.setScreen(creative)
        // The creative inventory must get no search box.
        assertTrue(Screens.getWidgets(creative).none { it is EditBox })
        // The search box is placed from the container's position, read through an accessor.
        val chest = ContainerScreen(ChestMenu(1, player.inventory, SimpleContainer(), 3), player.inventory, Component.literal("Chest"))
        mc.gui.setScreen(chest)
        assertTrue(Screens.getWidgets(chest).any { it is EditBox })
    }

    @Test
    fun `AutoChatGames answers a maths race after its delay`() {
        // Both delays are 0, so the answer goes out on the next tick; 12 + 30 gives 42.
        module<AutoChatGames>().apply { set("Delay", 0); set("Random Delay", 0) }.enable()
        EventBus.post(PacketReceiveEvent(ClientboundSystemChatPacket(Component.literal("Solve 12 + 30 first to win!"), false)))
        tick()
        assertEquals("42", connection.sentChat.last())
    }

    @Test
    fun `ArmorAlert warns once when the player's armour is nearly broken`() {
        module<ArmorAlert>().enable()
        // With 100 as the maximum and 95 damage taken, 5 points remain, which is 5%. The slot is
        // emptied in finally.
        player.setItemSlot(EquipmentSlot.HEAD, ItemStack(Items.NETHERITE_HELMET).apply { maxDamage = 100; damageValue = 95 })
        try { tick(20) } finally { player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY) }
        // Twenty ticks pass with the helmet worn, yet exactly one warning line may appear.
        assertEquals(1, mc.gui.hud.chat.shownLines.count { it.contains("is at 5%") })
    }

    @Test
    fun `AutoEZ says GG when a player it fought dies`() {
        module<AutoEZ>().apply { set("Client Side", true); set("Messages", "GG {name}") }.enable()
        val bob = bob()
        // Bob is recorded as the last attacker and a tick runs before the death event. The {name}
        // in the message template becomes Bob.
        LastAttacker.recordAttacker(bob)
        tick()
        EventBus.post(LivingEntityEvent(bob))
        assertTrue(chat().contains("GG Bob"))
    }

    @Test
    fun `AntiAim turns the rotation the server sees, not the camera`() {
        module<AntiAim>().apply { set("Yaw", 2) }.enable()
        EventBus.post(MinecraftUpdateEvent(mc))
        // The player's own rotation is fed back as the spoofed yaw and pitch after the module has
        // run. Aim must still end at a yaw of magnitude 180 and a pitch of 90, while the camera
        // yaw stays 0. abs is used because -180 and 180 face the same way.
        RotationManager.setSpoofYaw(player.yRot)
        RotationManager.setSpoofPitch(player.xRot)
        assertEquals(180f, kotlin.math.abs(RotationManager.aimX))
        assertEquals(90f, RotationManager.aimY)
        assertEquals(0f, player.yRot)
    }

    @Test
    fun `AntiAfk acts once its interval has passed and not again before the next`() {
        // Only the Message action is on, with no random spread and an interval of 2. The 2.1
        // second sleep below is what lets that interval pass.
        module<AntiAfk>().apply { set("Only When Idle", false); set("Swing", false); set("Sneak", false); set("Message", true); set("Random", 0); set("Interval", 2) }.enable()
        val before = connection.sentCommands.size
        EventBus.post(MinecraftUpdateEvent(mc))
        Thread.sleep(2100)
        // The first update falls before the interval. Of the two after the sleep, only one may
        // act, so exactly one ping command is sent.
        repeat(2) { EventBus.post(MinecraftUpdateEvent(mc)) }
        assertEquals(listOf("ping"), connection.sentCommands.drop(before))
    }

    @Test
    fun `ExtraScreenshot picks up a new screenshot once it is written and says why it was not copied`() {
        module<ExtraScreenshotModule>().enable()
        val shot = FabricLoader.getInstance().gameDir.resolve("screenshots/broken.png").toFile()
        shot.parentFile.mkdirs()
        // The file has a .png name but holds text, so copying it must fail with a not-an-image
        // message.
        shot.writeText("not a picture")
        try {
            // After the wait and ten ticks, up to 40 more rounds, 25 ms apart, tick again until
            // the message shows. That allows about one more second.
            Thread.sleep(450)
            tick(10)
            repeat(40) { if (!chat().contains("Could not copy broken.png: not an image")) { Thread.sleep(25); tick() } }
        } finally {
            // The file is deleted even when the wait ends without the message.
            shot.delete()
        }
        assertTrue(chat().contains("Could not copy broken.png: not an image"))
    }
}
