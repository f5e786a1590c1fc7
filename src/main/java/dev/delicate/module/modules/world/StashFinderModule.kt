/*
 * Counts storage block entities in each chunk as it loads, weights them into a score and keeps a
 * per-server list of stash records built from the chunks that pass. A chunk load runs scanChunk,
 * which passes a score and centroid to recordHit; recordHit either merges the hit into a nearby
 * record or creates one, which announceStash then reports. The list is shared by the event thread
 * and a background save thread, guarded by listLock, while saveLock serialises writes and the
 * volatile dirty flag decides when a write is needed. Enabling loads the file first, then starts
 * the save schedule and listens for chunk loads.
 */
package dev.delicate.module.modules.world

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import dev.delicate.DelicateMod
import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.ChunkLoadEvent
import dev.delicate.event.events.StashFoundEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.util.TwoB2tQueueTracker
import dev.delicate.util.world.ServerStorage
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.network.chat.Component
import net.minecraft.sounds.SoundEvents
import net.minecraft.world.level.ChunkPos
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity
import net.minecraft.world.level.block.entity.BarrelBlockEntity
import net.minecraft.world.level.block.entity.BeaconBlockEntity
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity
import net.minecraft.world.level.block.entity.ChestBlockEntity
import net.minecraft.world.level.block.entity.CrafterBlockEntity
import net.minecraft.world.level.block.entity.DispenserBlockEntity
import net.minecraft.world.level.block.entity.EnderChestBlockEntity
import net.minecraft.world.level.block.entity.HopperBlockEntity
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity
import net.minecraft.world.level.chunk.LevelChunk
import java.io.File
import java.io.OutputStream
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Scores each loaded chunk by the storage block entities in it and clusters chunks that
 * reach the minimum score into stashes. Stashes are saved to a JSON file and can also be
 * exported as Xaero's Minimap waypoint files.
 */
class StashFinderModule :
    Module("StashFinder", "Scores loaded chunks for storage density and logs likely stashes", ModuleCategory.WORLD, 0) {

    // -- scoring ------------------------------------------------------------------------

    private val minScore =
        intSetting("Min Score", "Weighted score a chunk must reach before it counts as a stash", 12, 1, 200)

    /**
     * Measured on x and z only, from the stash's current centroid. A stash at (0, 0) and a hit at
     * (40, 50) are sqrt(1600 + 2500) ≈ 64.03 blocks apart, so with the default of 64 the hit
     * starts a new stash.
     */
    private val mergeDistance = intSetting(
        "Merge Distance",
        "Hits within this many blocks of a known stash are folded into it. Chunk scores accumulate, so this does not need to be large",
        64,
        16,
        2048,
    )

    private val chatNotify = boolSetting("Chat Notify", "Announce new stashes in chat", true)

    private val alertSound = boolSetting("Alert Sound", "Play a ping when a new stash is found", true)

    private val xaeroExport =
        boolSetting("Xaero Export", "Also write Xaero's Minimap waypoint files, one per dimension", true)

    /**
     * A weight of 0 removes a type from the score, but its blocks still count toward the centroid,
     * because scanChunk adds every matched block entity to it.
     */
    private val shulkerWeight = intSetting("Shulker Weight", "Score per shulker box", 6, 0, 20)

    private val chestWeight = intSetting("Chest Weight", "Score per chest, trapped chest or barrel", 2, 0, 20)

    private val hopperWeight =
        intSetting("Hopper Weight", "Score per hopper, dispenser or dropper. Sorting means a real base", 3, 0, 20)

    /**
     * Any AbstractFurnaceBlockEntity subclass counts here.
     */
    private val furnaceWeight = intSetting("Furnace Weight", "Score per furnace, smoker or blast furnace", 1, 0, 20)

    private val specialWeight = intSetting(
        "Special Weight",
        "Score per beacon, brewing stand, crafter or ender chest. Rare outside a lived-in base",
        4,
        0,
        20,
    )

    // -- state --------------------------------------------------------------------------

    private val stashes = ArrayList<StashRecord>()
    /**
     * Guards the stashes list and the merge of a hit into a record, so the save thread's snapshot
     * never sees a half-added stash.
     */
    private val listLock = Any()
    /**
     * Held for the whole of a save, so the JSON and Xaero files are never written by two threads
     * at once.
     */
    private val saveLock = Any()

    /**
     * Set on the game thread and read by the save thread. It is set whenever the list changes and
     * cleared at the start of each save.
     */
    @Volatile
    private var dirty = false

    /**
     * Null while the module is disabled or after stopSaveThread.
     */
    private var saveExecutor: ScheduledExecutorService? = null

    override fun onEnable() {
        // Loads before the chunk listener is registered, because loadStashes clears the list and
        // would drop any hits already recorded.
        loadStashes()
        startSaveThread()
        EventBus.register(this, ChunkLoadEvent::class, 0) { scanChunk(it.chunk) }
    }

    override fun onDisable() {
        // Stops the scheduler first, then writes whatever changed since its last run.
        stopSaveThread()
        if (dirty) saveStashes()
    }

    /**
     * Any game event is a chance to flush pending changes.
     */
    override fun handleEvent(event: GameEventType) {
        // The dirty flag keeps this from rewriting an unchanged list.
        if (dirty) saveStashes()
    }

    // -- persistence schedule -----------------------------------------------------------

    private fun startSaveThread() {
        // Stops any earlier scheduler, so enabling twice never leaves two save threads running.
        stopSaveThread()
        val executor = Executors.newSingleThreadScheduledExecutor(::newSaveThread)
        // With a fixed delay, each run starts five seconds after the previous one ends, so slow
        // writes never overlap or pile up.
        executor.scheduleWithFixedDelay({ saveIfDirty() }, 5, 5, TimeUnit.SECONDS)
        saveExecutor = executor
    }

    private fun stopSaveThread() {
        val executor = saveExecutor ?: return
        saveExecutor = null
        // shutdown lets a save already in progress finish. awaitTermination waits up to two
        // seconds, and runCatching absorbs an interrupt.
        executor.shutdown()
        runCatching { executor.awaitTermination(2, TimeUnit.SECONDS) }
    }

    private fun saveIfDirty() {
        // An exception escaping a scheduled task would cancel all later runs, so failures are
        // caught here.
        if (dirty) runCatching { saveStashes() }
    }

    // -- scanning -----------------------------------------------------------------------

    private fun scanChunk(chunk: LevelChunk) {
        // Chunks seen while the queue tracker reports being in the queue are ignored.
        if (TwoB2tQueueTracker.inQueue) return

        // The full identifier string, such as "minecraft:overworld", later matched by
        // dimensionFileTag and dimensionId.
        val dimension = chunk.level.dimension().identifier().toString()
        var chests = 0
        var shulkers = 0
        var hoppers = 0
        var furnaces = 0
        var special = 0

        // The whereabouts of the hit is the centroid of what was counted, so a stash in a
        // corner of the chunk is reported near the corner rather than the chunk centre.
        var sx = 0L
        var sy = 0L
        var sz = 0L
        // Number of block entities that matched a storage type, used as the divisor for the
        // centroid.
        var counted = 0

        for ((pos, blockEntity) in chunk.blockEntities) {
            when (blockEntity) {
                is ShulkerBoxBlockEntity -> shulkers++
                is ChestBlockEntity, is BarrelBlockEntity -> chests++
                is HopperBlockEntity, is DispenserBlockEntity -> hoppers++
                is AbstractFurnaceBlockEntity -> furnaces++
                is BeaconBlockEntity,
                is BrewingStandBlockEntity,
                is CrafterBlockEntity,
                is EnderChestBlockEntity,
                -> special++

                else -> continue
            }
            // Only matched types get here; any other block entity leaves the loop through
            // continue, so it never moves the centroid.
            sx += pos.x
            sy += pos.y
            sz += pos.z
            counted++
        }

        // A chunk with no storage stops here, which also keeps the division below from running
        // with a zero divisor.
        if (counted == 0) return

        // With the default weights, 2 shulkers, 5 chests and 1 hopper give 12 + 10 + 3 = 25, which
        // passes the default minimum of 12.
        val score = shulkers * shulkerWeight.value +
            chests * chestWeight.value +
            hoppers * hopperWeight.value +
            furnaces * furnaceWeight.value +
            special * specialWeight.value
        if (score < minScore.value) return

        // The packed chunk position is the key recordHit uses to count each chunk once. Integer
        // division truncates toward zero, so sx = -3 over 2 entities gives x = -1.
        recordHit(
            server = ServerStorage.currentServerKey(),
            dimension = dimension,
            chunkKey = ChunkPos.pack(chunk.pos.x(), chunk.pos.z()),
            x = (sx / counted).toInt(),
            y = (sy / counted).toInt(),
            z = (sz / counted).toInt(),
            score = score,
            chests = chests,
            shulkers = shulkers,
            hoppers = hoppers,
            furnaces = furnaces,
            special = special,
        )
    }

    /**
     * Merges a scored chunk into a stash on the same server and dimension, or creates one. Only a
     * newly created stash is announced.
     */
    private fun recordHit(
        server: String,
        dimension: String,
        chunkKey: Long,
        x: Int,
        y: Int,
        z: Int,
        score: Int,
        chests: Int,
        shulkers: Int,
        hoppers: Int,
        furnaces: Int,
        special: Int,
    ) {
        // The same timestamp serves as both firstSeen and lastSeen for a new record.
        val now = System.currentTimeMillis()
        // The returns inside this block leave recordHit entirely, so the announcement below runs
        // only when a new record is created.
        val created = synchronized(listLock) {
            // Fold the hit into the first known stash on the same server and dimension
            // that lies within the merge distance.
            val existing = stashes.firstOrNull {
                // Picks the first match in list order, not the nearest one.
                it.server == server && it.dimension == dimension && it.distanceTo(x, z) <= mergeDistance.value
            }

            if (existing != null) {
                // Refreshed and marked dirty even when the chunk was already counted.
                existing.lastSeen = now
                dirty = true

                // Count each chunk once, so reloading a chunk does not raise the stash's score.
                if (!existing.seenChunks.add(chunkKey)) return

                // Running centroid so the marker drifts towards where the real storage is.
                val n = existing.chunks
                // Each chunk has equal weight, whatever its score. A stash at x = 100 over one
                // chunk, plus a hit at x = 120, moves to (100·1 + 120) / 2 = 110. Long arithmetic
                // keeps x·n from overflowing.
                existing.x = ((existing.x.toLong() * n + x) / (n + 1)).toInt()
                existing.y = ((existing.y.toLong() * n + y) / (n + 1)).toInt()
                existing.z = ((existing.z.toLong() * n + z) / (n + 1)).toInt()
                existing.chunks = n + 1
                existing.chests += chests
                existing.shulkers += shulkers
                existing.hoppers += hoppers
                existing.furnaces += furnaces
                existing.special += special
                // A stash's score is the sum of its distinct chunks' scores, so it can exceed the
                // Min Score maximum of 200.
                existing.score += score
                return
            }

            // chunks starts at its default of 1, matching the single key added to seenChunks.
            val created = StashRecord(
                dimension = dimension, x = x, y = y, z = z,
                score = score,
                chests = chests, shulkers = shulkers, hoppers = hoppers,
                furnaces = furnaces, special = special,
                firstSeen = now, lastSeen = now,
                server = server,
            ).also { it.seenChunks += chunkKey }
            stashes += created
            dirty = true
            created
        }
        // Runs after the lock is released, so chat, event listeners and sound never run while
        // holding listLock.
        announceStash(created)
    }

    private fun announceStash(stash: StashRecord) {
        // Types with a zero count are left out, giving for example "5 chests, 2 shulkers".
        val contents = buildList {
            if (stash.chests > 0) add("${stash.chests} chests")
            if (stash.shulkers > 0) add("${stash.shulkers} shulkers")
            if (stash.hoppers > 0) add("${stash.hoppers} hoppers")
            if (stash.furnaces > 0) add("${stash.furnaces} furnaces")
            if (stash.special > 0) add("${stash.special} special")
        }.joinToString(", ")
        if (chatNotify.value) {
            sendChatMessage("Stash at ${stash.x}, ${stash.y}, ${stash.z} — score ${stash.score} ($contents)")
        }
        // Posted whether or not chat notification is on.
        EventBus.post(StashFoundEvent(stash.x, stash.y, stash.z, stash.dimension, stash.score, contents))
        if (alertSound.value) {
            // Volume 0.7 and pitch 1.4. Nothing plays when there is no player.
            mc.player?.playSound(SoundEvents.NOTE_BLOCK_PLING.value(), 0.7f, 1.4f)
        }
    }

    // -- public API ---------------------------------------------------------------------

    /** Stashes recorded on the server you are on right now, most likely first. */
    fun stashesHere(): List<StashRecord> {
        val server = ServerStorage.currentServerKey()
        synchronized(listLock) {
            // Returns a new sorted list, but the records in it are the live ones that later hits
            // keep changing.
            return stashes
                .filter { matchesServer(it, server) }
                .sortedByDescending { it.score }
        }
    }

    /** Number of stashes recorded on the current server. */
    fun stashCount(): Int = stashesHere().size

    /** Forget every stash recorded on this server. Returns how many were removed. */
    fun removeStashesHere(): Int {
        val server = ServerStorage.currentServerKey()
        val removed = synchronized(listLock) {
            val before = stashes.size
            // Records with no server recorded are removed too, since matchesServer treats them as
            // belonging to the current server.
            stashes.removeIf { matchesServer(it, server) }
            dirty = true
            before - stashes.size
        }
        // Saved at once, not on the next scheduled run.
        saveStashes()
        return removed
    }

    /** Stashes with no server recorded match whatever server is current. */
    private fun matchesServer(stash: StashRecord, server: String): Boolean =
        stash.server == server || stash.server.isEmpty()

    // -- persistence --------------------------------------------------------------------

    private fun getSaveDirectory(): File =
        FabricLoader
            .getInstance()
            .configDir
            .resolve("delicate")
            .resolve("stashes")
            .toFile()
            .also { it.mkdirs() }

    private fun loadStashes() {
        val file = File(getSaveDirectory(), "stashes.json")
        if (!file.exists()) return
        runCatching {
            // A TypeToken carries the generic element type that Gson needs to build StashRecord
            // objects.
            val type = object : TypeToken<List<StashRecord>>() {}.type
            // Gson returns null for an empty file, which leaves the list empty.
            val loaded: List<StashRecord>? = gson.fromJson(file.readText(), type)
            synchronized(listLock) {
                // Replaces the in-memory list rather than appending to it.
                stashes.clear()
                loaded?.forEach {
                    // A null in the file overrides these defaults when Gson reads it.
                    if (it.seenChunks == null) it.seenChunks = HashSet()
                    if (it.server == null) it.server = ""
                    stashes += it
                }
            }
        }.onFailure { failure ->
            // Move a damaged file aside rather than let the next save replace it.
            val broken = File(getSaveDirectory(), "stashes.json.broken")
            // Any earlier broken copy is deleted first, so the rename has a free target. kept is
            // false if either step fails.
            val kept = runCatching {
                broken.delete()
                file.renameTo(broken)
            }.getOrDefault(false)
            DelicateMod
                .logger
                .warn("[StashFinder] could not read stashes.json: ${failure.message}${if (kept) "; kept it as ${broken.name}" else ""}")
        }
    }

    private fun saveStashes() {
        // saveLock serialises saves from the scheduler, events and explicit calls.
        synchronized(saveLock) {
            // Cleared before writing; a failed write sets it again.
            dirty = false
            // A shallow copy, so the file is written without holding listLock while recordHit
            // keeps adding stashes.
            val snapshot = synchronized(listLock) { ArrayList(stashes) }
            runCatching {
                ServerStorage.writeFileAtomically(File(getSaveDirectory(), "stashes.json")) {
                    writeJson(snapshot, it)
                }
            }.onFailure { failure ->
                dirty = true
                DelicateMod
                    .logger
                    .warn("[StashFinder] could not write stashes.json: ${failure.message}")
            }

            // The Xaero export runs even when the JSON write failed.
            if (xaeroExport.value) writeXaeroWaypoints(snapshot)
        }
    }

    private fun writeJson(stashes: List<StashRecord>, stream: OutputStream) {
        // Encoded explicitly as UTF-8, independent of the platform default charset.
        stream.write(gson.toJson(stashes).toByteArray(Charsets.UTF_8))
    }

    /**
     * Writes one Xaero waypoint file per server and dimension. Stashes with no server
     * recorded are skipped.
     */
    private fun writeXaeroWaypoints(stashes: List<StashRecord>) {
        runCatching {
            // Stashes without a server are dropped, and the rest are grouped by (server,
            // dimension), one file per group.
            val byPlace = stashes.filter { it.server.isNotEmpty() }.groupBy { it.server to it.dimension }
            // Absolute paths of files written in this pass, so the cleanup below can leave them
            // alone.
            val written = HashSet<File>()
            for ((key, group) in byPlace) {
                val (server, dimension) = key
                val file =
                    File(
                        ServerStorage.getStorageDirectory("stashes", server),
                        "xaero-${dimensionFileTag(dimension)}.txt",
                    )
                written += file.absoluteFile
                val out = StringBuilder()
                out.appendLine("#StashFinder waypoints for $dimension on $server")
                out.appendLine("#dimension:${dimensionId(dimension)}")
                for (stash in group.sortedByDescending { it.score }) {
                    // With default weights, a score of 30 at (100, 64, -200) produces
                    // "waypoint:Stash-30:S:100:64:-200:11:false:0:gui.xaero_default:false:0:false:false".
                    val name = "Stash-${stash.score}"
                    out.append("waypoint:")
                    out.append(name).append(':')
                    out.append('S').append(':')
                    out.append(stash.x).append(':')
                    out.append(stash.y).append(':')
                    out.append(stash.z).append(':')
                    out.append(scoreColor(stash.score)).append(':')
                    out.append("false").append(':')
                    out.append('0').append(':')
                    out.append("gui.xaero_default").append(':')
                    out.append("false").append(':')
                    out.append('0').append(':')
                    out.append("false").append(':')
                    out.appendLine("false")
                }
                // Overwrites the whole file on every save.
                file.writeText(out.toString())
            }
            // Files for a server and dimension with no stash left are removed.
            val servers = byPlace.keys.map { it.first }.toSet() + ServerStorage.currentServerKey()
            for (server in servers.filter { it.isNotEmpty() }) {
                ServerStorage.getStorageDirectory("stashes", server).listFiles()
                    ?.filter { it.name.startsWith("xaero-") && it.name.endsWith(".txt") && it.absoluteFile !in written }
                    ?.forEach { it.delete() }
            }
        }.onFailure { failure ->
            DelicateMod.logger.warn("[StashFinder] could not write Xaero waypoints: ${failure.message}")
        }
    }

    /** File tag for a dimension; other dimensions use their path with unsafe characters replaced. */
    private fun dimensionFileTag(dimension: String): String = when (dimension) {
        "minecraft:the_nether" -> "dim%-1"
        "minecraft:the_end" -> "dim%1"
        "minecraft:overworld" -> "dim%0"
        else -> dimension.substringAfter(':').replace(Regex("[^A-Za-z0-9_-]"), "_")
    }

    /**
     * Any dimension other than the nether and the end maps to 0.
     */
    private fun dimensionId(dimension: String): Int = when (dimension) {
        "minecraft:the_nether" -> -1
        "minecraft:the_end" -> 1
        else -> 0
    }

    /** Waypoint colour id for a stash score. */
    private fun scoreColor(score: Int): Int = when {
        // Thresholds are checked from highest to lowest, so a score of 60 falls through to the 50
        // branch and gets 14.
        score >= 200 -> 4
        score >= 100 -> 6
        score >= 50 -> 14
        score >= 25 -> 11
        else -> 7
    }

    private fun sendChatMessage(message: String) {
        // A prefix in Minecraft formatting codes, reset with §r before the message text.
        mc.player?.sendSystemMessage(Component.literal("§8[§5StashFinder§8] §r$message"))
    }

    // -- model --------------------------------------------------------------------------

    class StashRecord(
        var dimension: String = "",
        var x: Int = 0,
        var y: Int = 0,
        var z: Int = 0,
        var score: Int = 0,
        var chests: Int = 0,
        var shulkers: Int = 0,
        var hoppers: Int = 0,
        var furnaces: Int = 0,
        var special: Int = 0,
        var chunks: Int = 1,
        var firstSeen: Long = 0L,
        var lastSeen: Long = 0L,
        var server: String = "",
    ) {
        /**
         * Holds packed chunk keys. It is saved in the JSON with the record, so a reloaded chunk
         * stays uncounted after a restart too.
         */
        var seenChunks: MutableSet<Long> = HashSet()

        /**
         * Horizontal distance only; the y coordinate is ignored.
         */
        fun distanceTo(x: Int, z: Int): Double {
            val dx = this.x - x
            val dz = this.z - z
            return sqrt(dx.toDouble() * dx + dz.toDouble() * dz)
        }
    }

    fun describeStash(stash: StashRecord): String {
        // Hours since first seen. 90 minutes gives 1.5, which roundToInt shows as 2h.
        val age = (System.currentTimeMillis() - stash.firstSeen) / 1000.0 / 3600.0
        val dim = stash.dimension.substringAfter(':')
        val tag = if (stash.server.isEmpty()) " §8server not recorded" else ""
        // A singular "chunk" is used only when the count is exactly 1.
        return "§f${stash.x}, ${stash.y}, ${stash.z} §7[$dim] §rscore §f${stash.score}§r over §f${stash.chunks}§r chunk${if (stash.chunks == 1) "" else "s"} §8(${age.roundToInt()}h ago)$tag"
    }

    companion object {
        /**
         * Shared by loading and saving; pretty printing keeps stashes.json readable by hand.
         */
        private val gson = GsonBuilder().setPrettyPrinting().create()

        /**
         * A daemon thread, so a pending save never keeps the JVM from exiting.
         */
        private fun newSaveThread(runnable: Runnable): Thread =
            Thread(runnable, "delicate-stashfinder-save").apply { isDaemon = true }
    }
}
