// Stand-in for Minecraft's client main: the example host that starts the mod as Fabric Loader would.
package net.minecraft.client.main;

/*
 * The example host. It does the host's part and no more:
 *   1. makes the stand-in client (game folder ./run),
 *   2. reads every fabric.mod.json on the classpath and calls its "client" entrypoints as Fabric
 *      Loader would (adapter "kotlin": the object's INSTANCE; otherwise a new instance),
 *   3. joins a level with a player and fires Fabric API's JOIN event,
 *   4. ticks the client 20 times a second (START/END_CLIENT_TICK) and draws a frame between ticks,
 *   5. hands each line typed on standard input to the chat path as the chat screen would:
 *      "/cmd" goes to connection.sendCommand("cmd"), anything else to connection.sendChat(line);
 *      there Fabric API's ALLOW_COMMAND / ALLOW_CHAT run first, and what is sent is printed
 *      ("[sent chat] hello"). Chat shown to the player is printed as plain text.
 *   6. at the end of input fires CLIENT_STOPPING, as on quit, and returns.
 *
 * Host API (tests use the same calls):
 *   Minecraft mc = Main.startForTests();   // once per JVM: createClient(./run) + startMods + join;
 *                                          // later calls return that client, made getInstance() again
 *   Main.createClient(File gameDir)        // new client, no level yet; becomes Minecraft.getInstance()
 *   Main.startMods(mc)                     // runs the client entrypoints of every fabric.mod.json
 *   Main.join(mc)                          // level + LocalPlayer "Player" at 0,64,0 + connection; JOIN event
 *   Main.chat(mc, line)                    // the chat screen's path for one typed line
 *   mc.tick()                              // one client tick (queued tasks, START/END tick events); throws
 *                                          // what a listener throws unless mc.failureHandler is set
 *   mc.renderFrame()                       // one frame through GameRenderer.render (the level, then the hands, the HUD and the open screen)
 *   Main.reportFailuresOnce(mc)            // as the host does: print each distinct failure once, go on
 *   Main.stop(mc)                          // CLIENT_STOPPING event, as on quit
 *   mc.getConnection().sentChat / sentCommands / sentPackets   // what was sent
 *   mc.gui.hud.chat.getShownLines()        // chat shown to the player, plain text, newest first
 */

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;

public final class Main {
    /** How often the loop looks at the clock, and how many ticks it runs at most each time (as the game does). */
    private static final long FRAME_MILLIS = 5;
    private static final int MAX_TICKS_PER_FRAME = 10;
    private static Minecraft testClient;

    private Main() {}

    public static void main(String[] args) throws Exception {
        // As Fabric Loader does, the game's and the mod's classes are loaded through Mixin.
        if (net.fabricmc.loader.launch.MixinHost.relaunch(Main.class, args)) return;
        Minecraft mc = createClient(new File("run"));
        startMods(mc);
        join(mc);
        reportFailuresOnce(mc);

        AtomicBoolean running = new AtomicBoolean(true);
        Thread input = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    String typed = line;
                    mc.execute(() -> chat(mc, typed));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Queued after the last line, so every typed line is handled before quitting.
            mc.execute(() -> running.set(false));
        }, "Input");
        input.setDaemon(true);
        input.start();

        // The client's clock says how many ticks are due, each as long as the client's tick length.
        mc.getDeltaTracker().advanceTime(System.currentTimeMillis());
        while (running.get()) {
            int due = mc.getDeltaTracker().advanceTime(System.currentTimeMillis());
            for (int i = 0; i < Math.min(due, MAX_TICKS_PER_FRAME); i++) mc.tick();
            mc.renderFrame();
            Thread.sleep(FRAME_MILLIS);
        }
        stop(mc);
    }

    /**
     * A failure in a tick or a typed line is printed once (by type, message and place) and the client
     * keeps running, so one failing part does not stop the others.
     */
    public static void reportFailuresOnce(Minecraft mc) {
        java.util.Set<String> seen = new java.util.HashSet<>();
        mc.failureHandler = e -> {
            StackTraceElement[] trace = e.getStackTrace();
            String key = e + (trace.length > 0 ? " at " + trace[0] : "");
            if (seen.add(key)) {
                System.err.println("[host] stopped by " + key + " (further identical failures are not shown)");
            }
        };
    }

    /** The stand-in client with its game folder; no level yet. */
    public static Minecraft createClient(File gameDirectory) {
        // The mod's update check and DNS-over-HTTPS resolver ask this machine, where nothing answers, unless pointed elsewhere.
        if (System.getProperty("delicate.update.url") == null) System.setProperty("delicate.update.url", "http://127.0.0.1:1/version.txt");
        if (System.getProperty("delicate.doh.ip") == null) System.setProperty("delicate.doh.ip", "127.0.0.1");
        File dir = gameDirectory.getAbsoluteFile();
        dir.mkdirs();
        String name = "Player";
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return new Minecraft(dir, new User(name, id));
    }

    /** Calls the "client" entrypoints of every fabric.mod.json on the classpath, as Fabric Loader does. */
    public static void startMods(Minecraft mc) throws Exception {
        Enumeration<URL> files = Main.class.getClassLoader().getResources("fabric.mod.json");
        while (files.hasMoreElements()) {
            URL url = files.nextElement();
            JsonObject mod;
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                mod = JsonParser.parseReader(reader).getAsJsonObject();
            }
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has("client")) continue;
            for (JsonElement entry : entrypoints.getAsJsonArray("client")) {
                String adapter = "default";
                String value;
                if (entry.isJsonObject()) {
                    JsonObject o = entry.getAsJsonObject();
                    if (o.has("adapter")) adapter = o.get("adapter").getAsString();
                    value = o.get("value").getAsString();
                } else {
                    value = entry.getAsString();
                }
                ClientModInitializer init = (ClientModInitializer) instantiate(adapter, value);
                init.onInitializeClient();
            }
        }
        // The client has finished starting, its renderer is up: Fabric API's CLIENT_STARTED event.
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(mc);
    }

    private static Object instantiate(String adapter, String className) throws Exception {
        // Unlike Fabric Loader's default adapter, a "Class::member" value is not resolved here, so
        // only a plain class name loads.
        Class<?> type = Class.forName(className, true, Main.class.getClassLoader());
        if (adapter.equals("kotlin")) {
            // A Kotlin object is its static INSTANCE; a Kotlin class is made new.
            try {
                return type.getField("INSTANCE").get(null);
            } catch (NoSuchFieldException notAnObject) {
                // falls through
            }
        } else if (!adapter.equals("default")) {
            throw new IllegalStateException("No language adapter '" + adapter + "' for " + className);
        }
        return type.getDeclaredConstructor().newInstance();
    }

    /** Joins a level: a connection, a level holding the player at 0,64,0, then Fabric API's JOIN event. */
    public static void join(Minecraft mc) {
        ClientPacketListener connection = new ClientPacketListener();
        ClientLevel level = new ClientLevel();
        GameProfile profile = new GameProfile(mc.getUser().getProfileId(), mc.getUser().getName());
        LocalPlayer player = new LocalPlayer(level, profile, connection);
        player.input = new net.minecraft.client.player.KeyboardInput(mc.options);
        player.snapTo(0.5, 64, 0.5, 0f, 0f);
        player.setOnGround(true);
        level.addEntity(player);
        connection.addPlayerInfo(new PlayerInfo(profile, 0));

        mc.setConnection(connection);
        mc.level = level;
        mc.player = player;
        mc.gameMode = new MultiPlayerGameMode();
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, connection::send, mc);
    }

    /** One line typed into the open chat screen, then Enter: trimmed; "/" lines are commands, the rest chat. */
    public static void chat(Minecraft mc, String line) {
        mc.gui.setScreen(new ChatScreen(""));
        try {
            String text = line.trim();
            ClientPacketListener connection = mc.getConnection();
            if (text.isEmpty() || connection == null) return;
            if (text.startsWith("/")) connection.sendCommand(text.substring(1));
            else connection.sendChat(text);
        } finally {
            // The chat screen closes itself; a screen a command opened stays.
            if (mc.gui.screen() instanceof ChatScreen) mc.gui.setScreen(null);
        }
    }

    /** The client quits: Fabric API's CLIENT_STOPPING event. */
    public static void stop(Minecraft mc) {
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(mc);
    }

    /** For tests: one client per JVM, mods started and joined, game folder ./run. */
    public static synchronized Minecraft startForTests() throws Exception {
        if (testClient == null) {
            if (!net.fabricmc.loader.launch.MixinHost.applied(Main.class)) {
                throw new IllegalStateException("Mixins are not applied: start the JVM with -javaagent:target/mixin-agent.jar");
            }
            Minecraft mc = createClient(new File("run"));
            startMods(mc);
            join(mc);
            testClient = mc;
        }
        testClient.makeCurrent();
        return testClient;
    }
}
