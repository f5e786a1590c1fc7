package dev.delicate

import dev.delicate.account.AccountManager
import dev.delicate.account.ProxyManager
import dev.delicate.command.CommandManager
import dev.delicate.config.ConfigManager
import dev.delicate.event.ClientEvents
import dev.delicate.event.LifecycleTracker
import dev.delicate.friend.EnemyRegistry
import dev.delicate.friend.FriendRegistry
import dev.delicate.gui.MenuHintToast
import dev.delicate.kit.KitManager
import dev.delicate.module.ModuleRegistry
import dev.delicate.render.ElytraPoseTracker
import dev.delicate.render.RenderHooks
import dev.delicate.render.ViewState
import dev.delicate.ui.menu.MainMenuScreen
import dev.delicate.util.ActionScheduler
import dev.delicate.util.TpsTracker
import dev.delicate.util.TwoB2tChatGuard
import dev.delicate.util.TwoB2tQueueTracker
import dev.delicate.util.UpdateChecker
import dev.delicate.util.anticheat.MiningTracker
import dev.delicate.util.anticheat.PacketStateTracker
import dev.delicate.util.combat.CombatLatencyTracker
import dev.delicate.util.combat.CombatTracker
import dev.delicate.util.combat.ExplosionCalculator
import dev.delicate.util.combat.LastAttacker
import dev.delicate.util.combat.crystal.CrystalTracker2
import dev.delicate.util.entity.BotDetector
import dev.delicate.util.entity.MotionPredictor
import dev.delicate.util.entity.PlayerHitTracker
import dev.delicate.util.entity.ProjectileSync
import dev.delicate.util.player.BlockPlacer
import dev.delicate.util.player.HotbarSwitcher
import dev.delicate.util.player.InventoryGuard
import dev.delicate.util.player.ItemUseTracker
import dev.delicate.util.player.OffhandTotemSwapper
import dev.delicate.util.rotation.RotationManager
import net.fabricmc.api.ClientModInitializer
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.TitleScreen
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/** The client entrypoint that fabric.mod.json names; holds the client, the log and the version. */
object DelicateMod : ClientModInitializer {
    /**
     * Logged both when startup begins and when it ends.
     */
    const val VERSION = "1.0.0"

    val logger: Logger = LoggerFactory.getLogger("Delicate")

    /**
     * Read through Minecraft.getInstance() on every use rather than held in a field.
     */
    val mc: Minecraft
        get() = Minecraft.getInstance()

    override fun onInitializeClient() {
        logger.info("Starting Delicate $VERSION")

        // Trackers reset on world change, respawn and disconnect, and listen on the event bus.
        LifecycleTracker.registerListeners(
            ActionScheduler, TpsTracker, TwoB2tQueueTracker, CombatLatencyTracker, CombatTracker,
            ExplosionCalculator, LastAttacker, CrystalTracker2, MotionPredictor, HotbarSwitcher,
            InventoryGuard, OffhandTotemSwapper, ElytraPoseTracker, ViewState, RotationManager, BlockPlacer,
            PacketStateTracker, MiningTracker, PlayerHitTracker, BotDetector, TwoB2tChatGuard,
        )
        // Each tracker subscribes its own game and packet handlers here; ItemUseTracker and
        // ProjectileSync get no lifecycle resets above.
        TpsTracker.registerListeners()
        TwoB2tQueueTracker.registerListeners()
        CombatLatencyTracker.register()
        CombatTracker.registerListeners()
        ExplosionCalculator.registerListeners()
        CrystalTracker2.registerListeners()
        ItemUseTracker.register()
        BlockPlacer.registerListeners()
        RotationManager.registerListeners()
        PacketStateTracker.registerListeners()
        MiningTracker.registerListeners()
        PlayerHitTracker.registerListeners()
        ProjectileSync.init()

        // Modules before the config, which applies its saved values to them.
        ModuleRegistry.loadModules()
        logger.info("Registered ${ModuleRegistry.modules.size} modules")
        CommandManager.registerAll()
        logger.info("Registered ${CommandManager.getCommands().size} commands")

        // friends.json is rebuilt from the config profiles' old friend lists when it is missing.
        FriendRegistry.reload { ConfigManager.loadAllFriends().filterNotNull() }
        // Enemies have no fallback source, so a missing file leaves the list as reload builds it.
        EnemyRegistry.reload()
        logger.info("Loaded ${FriendRegistry.getFriends().size} friends, ${EnemyRegistry.getEnemies().size} enemies")
        // Saved accounts, proxies and kits; the active proxy routes connections from the start.
        AccountManager.load()
        ProxyManager.load()
        KitManager.load()

        // A false load sends the client down the first-start path: defaults, plus the
        // enabled-by-default modules switched on.
        val config = ConfigManager.getCurrentConfig()
        if (ConfigManager.load(config)) logger.info("Loaded config '$config'")
        else {
            logger.info("No config '$config' to load; using defaults")
            // A first start: the modules meant to be on from the beginning (HUD, notifications) come on.
            ModuleRegistry.modules.filter { it.enabledByDefault }.forEach { it.enable() }
        }
        // Asks the update server off the client thread; nothing is asked while the notice is off.
        UpdateChecker.checkForUpdates()

        // Render and input hooks are installed only once modules hold their loaded state.
        ClientEvents.registerHooks()
        RenderHooks.init()
        MenuHintToast.registerListeners()
        // Delicate's main menu shows in place of the game's title screen.
        ScreenEvents.AFTER_INIT.register { client, screen, _, _ -> if (screen is TitleScreen) client.setScreen(MainMenuScreen()) }
        logger.info("Delicate $VERSION started")
    }
}
