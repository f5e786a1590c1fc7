// Stand-in for the Minecraft client (the host program): plain state that the example host or a test fills.
package net.minecraft.client;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.platform.Window;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft {
    /** The id of the vanilla font set. */
    public static final net.minecraft.resources.Identifier DEFAULT_FONT = net.minecraft.resources.Identifier.withDefaultNamespace("default");
    private static Minecraft instance;

    public static Minecraft getInstance() {
        return instance;
    }

    public final File gameDirectory;
    /** The network proxy the game was started with (none here). */
    public final java.net.Proxy proxy = java.net.Proxy.NO_PROXY;
    public final Options options = new Options();
    public final Gui gui = new Gui();
    public final Font font = new Font();
    public final net.minecraft.client.renderer.GameRenderer gameRenderer = new net.minecraft.client.renderer.GameRenderer(854, 480);
    public final net.minecraft.client.renderer.LevelRenderer levelRenderer = new net.minecraft.client.renderer.LevelRenderer();
    public final net.minecraft.client.renderer.entity.EntityRenderDispatcher entityRenderDispatcher = new net.minecraft.client.renderer.entity.EntityRenderDispatcher();
    private final net.minecraft.client.renderer.texture.TextureManager textureManager = new net.minecraft.client.renderer.texture.TextureManager();
    private final net.minecraft.server.packs.resources.ResourceManager resourceManager = new net.minecraft.server.packs.resources.ResourceManager();

    private final net.minecraft.client.gui.font.FontManager fontManager = new net.minecraft.client.gui.font.FontManager();

    public net.minecraft.client.renderer.texture.TextureManager getTextureManager() { return textureManager; }

    private final net.minecraft.client.model.geom.EntityModelSet entityModels = new net.minecraft.client.model.geom.EntityModelSet();

    public net.minecraft.client.model.geom.EntityModelSet getEntityModels() { return entityModels; }

    public net.minecraft.server.packs.resources.ResourceManager getResourceManager() { return resourceManager; }
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final net.minecraft.client.resources.model.ModelManager modelManager = new net.minecraft.client.resources.model.ModelManager();
    public final net.minecraft.client.resources.model.AtlasManager atlasManager = new net.minecraft.client.resources.model.AtlasManager();
    public final net.minecraft.client.renderer.MapRenderer mapRenderer = new net.minecraft.client.renderer.MapRenderer();
    public final net.minecraft.client.particle.ParticleEngine particleEngine = new net.minecraft.client.particle.ParticleEngine();
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    /** The entity the camera sees from (the player unless spectating another). */
    public net.minecraft.world.entity.Entity cameraEntity;
    /** What the crosshair points at (block, entity or miss), or null. */
    public net.minecraft.world.phys.HitResult hitResult;
    /** The entity under the crosshair, or null. */
    public net.minecraft.world.entity.Entity crosshairPickEntity;

    private final User user;
    /** The signed-in account's services, chat keys and chat reporting (offline here). */
    private final com.mojang.authlib.minecraft.UserApiService userApiService = com.mojang.authlib.minecraft.UserApiService.OFFLINE;
    private final net.minecraft.client.multiplayer.ProfileKeyPairManager profileKeyPairManager = net.minecraft.client.multiplayer.ProfileKeyPairManager.EMPTY_KEY_MANAGER;
    private net.minecraft.client.multiplayer.chat.report.ReportingContext reportingContext;
    private final Window window = new Window(854, 480);
    private final DeltaTracker deltaTracker = new DeltaTracker(this::getTickTargetMillis);
    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ClientPacketListener connection;
    private ServerData currentServer;
    /**
     * Fixed at 60; Minecraft's counts the frames drawn each second.
     */
    private int fps = 60;
    /**
     * Only ever set to 0 here, so continueAttack never waits; Minecraft's sets it to 10 after a
     * swing at air in survival and counts it down each tick.
     */
    private int missTime;
    /** Ticks until the use key may use again (read and set through an accessor). */
    private int rightClickDelay;

    /** Makes the client; the thread that makes it is the client thread. It becomes getInstance(). */
    public Minecraft(File gameDirectory, User user) {
        this.gameDirectory = gameDirectory;
        this.user = user;
        instance = this;
        net.minecraft.client.gui.screens.LoadingOverlay.registerTextures(textureManager);
    }

    /** Makes this client getInstance() again (a test may have made another one). */
    public void makeCurrent() {
        instance = this;
    }

    public final net.minecraft.client.sounds.SoundManager soundManager = new net.minecraft.client.sounds.SoundManager();
    private volatile boolean running = true;

    /** Shows the screen (null: none, or the title screen while no world is open). */
    public void setScreen(net.minecraft.client.gui.screens.Screen screen) { gui.setScreen(screen); }

    public void setScreenAndShow(net.minecraft.client.gui.screens.Screen screen) { gui.setScreen(screen); }

    /** Asks the game to quit at the end of this frame. */
    public void stop() { running = false; }

    public boolean isRunning() { return running; }

    public ClientPacketListener getConnection() { return connection; }

    public void setConnection(ClientPacketListener connection) { this.connection = connection; }

    public ServerData getCurrentServer() { return currentServer; }

    public void setCurrentServer(ServerData currentServer) { this.currentServer = currentServer; }

    private net.minecraft.client.server.IntegratedServer singleplayerServer;

    /** The server inside the client while playing singleplayer, else null. */
    public net.minecraft.client.server.IntegratedServer getSingleplayerServer() { return singleplayerServer; }

    public void setSingleplayerServer(net.minecraft.client.server.IntegratedServer server) { this.singleplayerServer = server; }

    public boolean hasSingleplayerServer() { return singleplayerServer != null; }

    /** Leaves the world: Fabric API's DISCONNECT event, then no connection, level or player. */
    public void disconnectFromWorld(net.minecraft.network.chat.Component reason) {
        if (connection != null) net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, this);
        connection = null;
        level = null;
        player = null;
        singleplayerServer = null;
        currentServer = null;
    }

    public Window getWindow() { return window; }

    private final com.mojang.blaze3d.platform.TextInputManager textInputManager = new com.mojang.blaze3d.platform.TextInputManager();

    public com.mojang.blaze3d.platform.TextInputManager textInputManager() { return textInputManager; }

    /** Whether the game window has focus; a test sets windowActive. */
    public boolean windowActive = true;

    public boolean isWindowActive() { return windowActive; }

    public User getUser() { return user; }

    public DeltaTracker getDeltaTracker() { return deltaTracker; }

    public int getFps() { return fps; }

    public boolean isSameThread() { return Thread.currentThread() == thread; }

    /** On the client thread the task runs now; from another thread it waits for the next tick. */
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    /**
     * The attack key: attacks the entity under the crosshair, or starts breaking the block there, or
     * punches the air, and swings; true when an entity was attacked.
     */
    private boolean startAttack() {
        if (player == null || gameMode == null || hitResult == null) return false;
        boolean attacked = false;
        if (hitResult instanceof net.minecraft.world.phys.EntityHitResult hit) {
            gameMode.attack(player, hit.getEntity());
            attacked = true;
        } else if (hitResult instanceof net.minecraft.world.phys.BlockHitResult hit && hit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
            gameMode.startDestroyBlock(hit.getBlockPos(), hit.getDirection());
        } else {
            player.connection.send(net.minecraft.network.protocol.game.ServerboundPunchPacket.INSTANCE);
        }
        player.swing(net.minecraft.world.InteractionHand.MAIN_HAND, player.getMainHandItem().getAttackAnimation(), true);
        return attacked;
    }

    /**
     * The use key, unless a block is being dug: each hand in turn uses its item on the entity or the
     * block under the crosshair, or by itself, until one acts.
     */
    private void startUseItem() {
        if (player == null || gameMode == null || gameMode.isDestroying()) return;
        rightClickDelay = 4;
        for (net.minecraft.world.InteractionHand hand : net.minecraft.world.InteractionHand.values()) {
            if (hitResult instanceof net.minecraft.world.phys.EntityHitResult hit
                    && gameMode.interact(player, hit.getEntity(), hit, hand).consumesAction()) return;
            if (hitResult instanceof net.minecraft.world.phys.BlockHitResult hit && hit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK
                    && gameMode.useItemOn(player, hand, hit).consumesAction()) return;
            if (gameMode.useItem(player, hand).consumesAction()) return;
        }
    }

    /**
     * The held attack key keeps digging the block under the crosshair; without it (or while an item
     * is in use) a dig in progress is given up.
     */
    private void continueAttack(boolean leftClick) {
        if (!leftClick) missTime = 0;
        if (missTime > 0 || player.isUsingItem()) return;
        if (leftClick && hitResult instanceof net.minecraft.world.phys.BlockHitResult hit && hit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK
                && !level.getBlockState(hit.getBlockPos()).isAir()) {
            if (gameMode.continueDestroyBlock(hit.getBlockPos(), hit.getDirection())) {
                player.swing(net.minecraft.world.InteractionHand.MAIN_HAND, player.getMainHandItem().getAttackAnimation(), true);
            }
        } else {
            gameMode.stopDestroyBlock();
        }
    }

    /** How long a tick lasts in milliseconds: [defaultMillis], or longer when the level's tick rate is slower. */
    private float getTickTargetMillis(float defaultMillis) {
        if (level == null) return defaultMillis;
        // Unlike Minecraft's, this uses the level's rate even while ticking is frozen.
        return Math.max(defaultMillis, level.tickRateManager().millisecondsPerTick());
    }

    /** Runs the tasks other threads handed in. */
    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) runGuarded(task);
    }

    /**
     * Null (the default): a failure in a tick or a task is thrown to the caller. The example host sets
     * one that reports it and keeps going.
     */
    public java.util.function.Consumer<RuntimeException> failureHandler;

    private void runGuarded(Runnable part) {
        if (failureHandler == null) {
            part.run();
            return;
        }
        try {
            part.run();
        } catch (RuntimeException e) {
            failureHandler.accept(e);
        }
    }

    /** One frame drawn through the game renderer (which draws nothing); a failure goes where a tick's goes. */
    public void renderFrame() {
        runGuarded(() -> gameRenderer.render(deltaTracker, true));
    }

    /**
     * One client tick: queued tasks, then the start-of-tick listeners, the HUD, the held attack key,
     * the player's own step, the end-of-tick listeners.
     */
    public void tick() {
        runAllTasks();
        runGuarded(() -> ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this));
        gui.tick();
        gameRenderer.tick();
        if (player != null && gameMode != null && level != null) continueAttack(gui.screen() == null && options.keyAttack.isDown());
        if (level != null) level.tickTime();
        if (player != null) {
            player.tickCount++;
            player.getCooldowns().tick();
            player.tickEffects();
            player.aiStep();
        }
        runGuarded(() -> ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this));
    }
}
