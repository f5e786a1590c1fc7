package dev.delicate.module.modules.world

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import dev.delicate.DelicateMod
import dev.delicate.event.EventBus
import dev.delicate.event.ResetReason
import dev.delicate.event.events.ChunkLoadEvent
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.IntSetting
import dev.delicate.util.ServerQueue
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
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Scores every chunk the moment it is (re)loaded and reports the ones that look
 * like someone has been there: chests, shulkers, hoppers all arranged in one
 * area.
 *
 * It accumulates a score rather than reacting to any single container, so a lone
 * chest in the corner of a village never qualifies, while a dozen storage
 * blocks in one chunk easily does.
 *
 * Stashes are tagged with `ServerStorage.key()` of the server they were found on.
 */
class StashFinder : Module(
	name = "StashFinder",
	description = "Scores loaded chunks for storage density and logs likely stashes",
	category = Category.WORLD,
	0,
) {
	private val minScore = int("Min Score", "Weighted score a chunk must reach before it counts as a stash", 12, 1, 200)
	private val mergeDistance = int("Merge Distance", "Hits within this many blocks of a known stash are folded into it. Chunk scores accumulate, so this does not need to be large", 64, 16, 2048)
	private val notify = bool("Chat Notify", "Announce new stashes in chat", true)
	private val alertSound = bool("Alert Sound", "Play a ping when a new stash is found", true)
	private val exportXaero = bool("Xaero Export", "Also write Xaero's Minimap waypoint files, one per dimension", true)

	private val shulkerWeight = int("Shulker Weight", "Score per shulker box", 6, 0, 20)
	private val chestWeight = int("Chest Weight", "Score per chest, trapped chest or barrel", 2, 0, 20)
	private val hopperWeight = int("Hopper Weight", "Score per hopper, dispenser or dropper. Sorting means a real base", 3, 0, 20)
	private val furnaceWeight = int("Furnace Weight", "Score per furnace, smoker or blast furnace", 1, 0, 20)
	private val specialWeight = int("Special Weight", "Score per beacon, brewing stand, crafter or ender chest. Rare outside a lived-in base", 4, 0, 20)

	/** Accumulates the distinct chunk hits making up one stash, so a region can grow past a single chunk. */
	@Suppress("MemberVisibilityCanBePrivate")
	class Stash(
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
		/** How many distinct chunks fed this stash. Blended centroid weighting depends on it. */
		var chunks: Int = 1,
		var firstSeen: Long = 0L,
		var lastSeen: Long = 0L,
		var server: String = "",
	) {
		/** Chunk keys already credited, so repeated chunk-loads never double count. */
		var seenChunks: MutableSet<Long> = HashSet()

		// Horizontal distance only; y plays no part in merging.
		fun distanceTo(ox: Int, oz: Int): Double {
			val dx = (x - ox).toDouble()
			val dz = (z - oz).toDouble()
			return sqrt(dx * dx + dz * dz)
		}
	}

	private val stashes = ArrayList<Stash>()
	private val lock = Any()
	private val saveLock = Any()

	/** Marked from [record], written later by the autosave thread. */
	@Volatile
	private var dirty = false

	private var saver: ScheduledExecutorService? = null

	override fun onEnable() {
		// Runs before subscribing because load clears the list, which would wipe any stash
		// recorded in between.
		load()
		startSaver()
		EventBus.subscribe(this, ChunkLoadEvent::class, 0) { onChunk(it.chunk) }
	}

	override fun onDisable() {
		stopSaver()
		if (dirty) save()
	}

	override fun onReset(reason: ResetReason) {
		// Flush pending changes when the session resets.
		if (dirty) save()
	}

	private fun startSaver() {
		// Stops any earlier executor first, so enabling twice never leaves two savers running.
		stopSaver()
		// A daemon thread, so a pending autosave never keeps the game process alive.
		val executor = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "delicate-stashfinder-save").apply { isDaemon = true } }
		executor.scheduleWithFixedDelay({
			// runCatching keeps a thrown exception from cancelling all later runs of this
			// fixed-delay task.
			if (dirty) runCatching { save() }
		}, 5, 5, TimeUnit.SECONDS)
		saver = executor
	}

	private fun stopSaver() {
		val executor = saver ?: return
		saver = null
		executor.shutdown()
		// Waits up to 2 seconds for an autosave already in progress before onDisable does its own
		// final save.
		runCatching { executor.awaitTermination(2, TimeUnit.SECONDS) }
	}

	private fun onChunk(chunk: LevelChunk) {
		// Chunks loaded while waiting in a server queue are skipped.
		if (ServerQueue.inQueue) return

		// Identifiers look like minecraft:overworld, the form the Xaero mappings match on.
		val dimension = chunk.level.dimension().identifier().toString()
		var chests = 0
		var shulkers = 0
		var hoppers = 0
		var furnaces = 0
		var special = 0
		var sumX = 0L
		var sumY = 0L
		var sumZ = 0L
		var counted = 0

		for ((pos, entity) in chunk.blockEntities) {
			when (entity) {
				is ShulkerBoxBlockEntity -> shulkers++
				is ChestBlockEntity, is BarrelBlockEntity -> chests++
				is HopperBlockEntity, is DispenserBlockEntity -> hoppers++
				is AbstractFurnaceBlockEntity -> furnaces++
				is BeaconBlockEntity, is BrewingStandBlockEntity, is CrafterBlockEntity, is EnderChestBlockEntity -> special++
				else -> continue
			}
			// Only block entities matched above reach this point, so the centroid ignores signs,
			// beds and the like.
			sumX += pos.x
			sumY += pos.y
			sumZ += pos.z
			counted++
		}

		// Also guards the averages below against dividing by zero.
		if (counted == 0) return

		// With the default weights, 2 shulkers and 3 chests give 12 + 6 = 18, which passes the
		// default minimum of 12.
		val score = shulkers * shulkerWeight.value +
			chests * chestWeight.value +
			hoppers * hopperWeight.value +
			furnaces * furnaceWeight.value +
			special * specialWeight.value
		// A chunk below the threshold is dropped entirely, even when it lies inside an existing
		// stash.
		if (score < minScore.value) return

		record(
			server = ServerStorage.key(),
			dimension = dimension,
			chunkKey = ChunkPos.pack(chunk.pos.x, chunk.pos.z),
			x = (sumX / counted).toInt(),
			y = (sumY / counted).toInt(),
			z = (sumZ / counted).toInt(),
			score = score,
			chests = chests,
			shulkers = shulkers,
			hoppers = hoppers,
			furnaces = furnaces,
			special = special,
		)
	}

	private fun record(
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
		val now = System.currentTimeMillis()
		val candidate = synchronized(lock) {
			// Takes the first match in list order, not the nearest. The test uses the current
			// centroid, which moves as chunks are folded in.
			val existing = stashes.firstOrNull {
				it.server == server && it.dimension == dimension &&
					it.distanceTo(x, z) <= mergeDistance.value
			}

			if (existing != null) {
				// This is also set on repeat loads, so every revisit marks the data for saving.
				existing.lastSeen = now
				// A repeat load of a chunk already credited only refreshes lastSeen.
				dirty = true
				// This return leaves record itself, because synchronized is inline, so a merge
				// never reaches onFound and only brand-new stashes are announced.
				if (!existing.seenChunks.add(chunkKey)) return

				// Fold the chunk's centroid into the region rather than replacing
				// it, so a stash spanning several chunks settles on their middle
				// instead of wherever the most recent one happened to land.
				val n = existing.chunks
				// Running mean over chunks, done in Long so the product cannot overflow Int. With
				// x=100 from 2 chunks and a new chunk at 160, this gives (200+160)/3 = 120.
				existing.x = ((existing.x.toLong() * n + x) / (n + 1)).toInt()
				existing.y = ((existing.y.toLong() * n + y) / (n + 1)).toInt()
				existing.z = ((existing.z.toLong() * n + z) / (n + 1)).toInt()
				existing.chunks = n + 1

				existing.chests += chests
				existing.shulkers += shulkers
				existing.hoppers += hoppers
				existing.furnaces += furnaces
				existing.special += special
				existing.score += score
				return
			}

			val created = Stash(
				dimension = dimension, x = x, y = y, z = z, score = score,
				chests = chests, shulkers = shulkers, hoppers = hoppers,
				furnaces = furnaces, special = special, chunks = 1,
				firstSeen = now, lastSeen = now, server = server,
			).also {
				it.seenChunks.add(chunkKey)
				stashes.add(it)
			}
			dirty = true
			created
		}
		// Chat and sound run outside the lock.
		onFound(candidate)
	}

	private fun onFound(stash: Stash) {
		if (notify.value) {
			val parts = ArrayList<String>(5)
			if (stash.chests > 0) parts += "${stash.chests} chests"
			if (stash.shulkers > 0) parts += "${stash.shulkers} shulkers"
			if (stash.hoppers > 0) parts += "${stash.hoppers} hoppers"
			if (stash.furnaces > 0) parts += "${stash.furnaces} furnaces"
			if (stash.special > 0) parts += "${stash.special} special"
			announce("Stash at ${stash.x}, ${stash.y}, ${stash.z} \u2014 score ${stash.score} (${parts.joinToString(", ")})")
		}
		if (alertSound.value) {
			// With no player in a world, nothing plays.
			mc.player?.playSound(SoundEvents.NOTE_BLOCK_PLING.value(), 0.7f, 1.4f)
		}
	}

	// ---- queries -----------------------------------------------------------

	/** The sort is a new list already, so handing it out needs no copy of its own. */
	fun snapshot(): List<Stash> {
		val server = ServerStorage.key()
		return synchronized(lock) { stashes.filter { it.belongs(server) }.sortedByDescending { it.score } }
	}

	/**
	 * Builds the whole filtered, sorted list just to count it.
	 */
	fun count(): Int = snapshot().size

	fun clearAll(): Int {
		val server = ServerStorage.key()
		val removed = synchronized(lock) {
			val before = stashes.size
			stashes.removeIf { it.belongs(server) }
			dirty = true
			before - stashes.size
		}
		// Written immediately rather than waiting for the autosave.
		save()
		return removed
	}

	/**
	 * A stash with an empty server tag matches every server, so it is listed everywhere and any
	 * clearAll removes it.
	 */
	private fun Stash.belongs(server: String): Boolean =
		this.server == server || this.server.isEmpty()

	// ---- persistence ------------------------------------------------------

	private fun folder(): File =
		FabricLoader.getInstance().configDir.resolve("delicate").resolve("stashes").toFile().apply { mkdirs() }

	/** Reads every saved stash, whichever server it came from. */
	private fun load() {
		// A missing file leaves the in-memory list as it is.
		val input = File(folder(), "stashes.json").takeIf { it.exists() } ?: return
		runCatching {
			// The anonymous TypeToken subclass keeps the element type that erasure would otherwise
			// lose, so Gson builds Stash objects.
			val type = object : TypeToken<List<Stash>>() {}.type
			val loaded = GSON.fromJson<List<Stash>>(input.readText(), type)
			synchronized(lock) {
				stashes.clear()
				// Gson returns null for an empty file, which leaves the list empty.
				loaded?.forEach { stash ->
					if (stash.seenChunks == null) stash.seenChunks = HashSet()
					// Gson may still set this to null from the file despite the
					// non-nullable type.
					@Suppress("SENSELESS_COMPARISON") if (stash.server == null) stash.server = ""
					stashes.add(stash)
				}
			}
		}.onFailure { error ->
			// Move the unreadable file aside so the next save does not
			// overwrite it.
			val broken = File(folder(), "stashes.json.broken")
			val kept = runCatching {
				// File.renameTo can fail when the target already exists, so the older broken copy
				// is deleted first and only the latest one is kept.
				broken.delete()
				input.renameTo(broken)
			}.getOrDefault(false)
			DelicateMod.logger.warn("[StashFinder] could not read stashes.json: ${error.message}" +
				if (kept) "; kept it as ${broken.name}" else "")
		}
	}

	/**
	 * Called from the autosave thread and from the module itself; [saveLock]
	 * keeps their writes from overlapping.
	 */
	private fun save() {
		synchronized(saveLock) {
			// Cleared before the write, not after: a modification landing
			// while it runs must be written by the next pass rather than
			// lost behind this one.
			dirty = false
			// Copied under the lock so GSON walks a list that [record] is not
			// adding to.
			val snapshot = synchronized(lock) { ArrayList(stashes) }
			runCatching {
				ServerStorage.writeAtomically(File(folder(), "stashes.json")) { out ->
					out.write(GSON.toJson(snapshot).toByteArray())
				}
			}.onFailure {
				// Marking dirty again makes the next autosave pass retry the write.
				dirty = true
				DelicateMod.logger.warn("[StashFinder] could not write stashes.json: ${it.message}")
			}
			// The export runs even when the JSON write failed.
			if (exportXaero.value) writeXaero(snapshot)
		}
	}

	// ---- Xaero's Minimap export -------------------------------------------

	/** Xaero's file name suffix for a dimension, e.g. `minecraft:the_nether` -> `dim%-1`. */
	private fun xaeroSuffix(dimension: String): String = when (dimension) {
		"minecraft:overworld" -> "dim%0"
		"minecraft:the_nether" -> "dim%-1"
		"minecraft:the_end" -> "dim%1"
		// Modded dimensions get a sanitised identifier rather than a guess.
		else -> dimension.substringAfter(':').replace(Regex("[^A-Za-z0-9_-]"), "_")
	}

	/** Xaero's `#dimension:` header value. */
	private fun xaeroDimensionId(dimension: String): Int = when (dimension) {
		"minecraft:overworld" -> 0
		"minecraft:the_nether" -> -1
		"minecraft:the_end" -> 1
		else -> 0
	}

	/** Xaero colour index for a stash score. */
	private fun colorFor(score: Int): Int = when {
		score >= 200 -> 4
		score >= 100 -> 6
		score >= 50 -> 14
		score >= 25 -> 11
		else -> 7
	}

	/** Writes one Xaero's Minimap waypoint file per server and dimension. */
	private fun writeXaero(snapshot: List<Stash>) {
		runCatching {
			// Stashes with no server are not exported, since there is no server folder to put them
			// in.
			val byPlace = snapshot.filter { it.server.isNotEmpty() }.groupBy { it.server to it.dimension }
			val written = HashSet<File>()
			for ((place, entries) in byPlace) {
				val (server, dimension) = place
				// Each save rewrites the whole file for that server and dimension.
				val file = File(ServerStorage.folder("stashes", server), "xaero-${xaeroSuffix(dimension)}.txt")
				written += file.absoluteFile
				file.writeText(buildString {
					appendLine("#StashFinder waypoints for $dimension on $server")
					appendLine("#dimension:${xaeroDimensionId(dimension)}")
					for (stash in entries.sortedByDescending { it.score }) {
						val name = "Stash-${stash.score}"
						// One waypoint line: name, initials, position, colour, then fixed fields.
						append("waypoint:")
						append(name).append(':')
						append('S').append(':')
						append(stash.x).append(':')
						append(stash.y).append(':')
						append(stash.z).append(':')
						append(colorFor(stash.score)).append(':')
						append(false).append(':')
						append(0).append(':')
						append("gui.xaero_default").append(':')
						append(false).append(':')
						append(0).append(':')
						append(false).append(':')
						append(false).append('\n')
					}
				})
			}
			// Files for a server and dimension with no stash left are removed.
			val servers = byPlace.keys.map { it.first }.toSet() + ServerStorage.key()
			for (server in servers.filter { it.isNotEmpty() }) {
				ServerStorage.folder("stashes", server).listFiles()
					?.filter { it.name.startsWith("xaero-") && it.name.endsWith(".txt") && it.absoluteFile !in written }
					?.forEach { it.delete() }
			}
		}.onFailure {
			DelicateMod.logger.warn("[StashFinder] could not write Xaero waypoints: ${it.message}")
		}
	}

	private fun announce(message: String) {
		mc.player?.sendSystemMessage(Component.literal("\u00a78[\u00a75StashFinder\u00a78] \u00a7r$message"))
	}

	fun describe(stash: Stash): String {
		// Hours since first seen. For example, 5,400,000 ms is 1.5 h, shown as 2h.
		val age = (System.currentTimeMillis() - stash.firstSeen) / 1000.0 / 3600.0
		val dim = stash.dimension.substringAfter(':')
		val note = if (stash.server.isEmpty()) " \u00a78server not recorded" else ""
		return "\u00a7f${stash.x}, ${stash.y}, ${stash.z} \u00a77[$dim] \u00a7rscore \u00a7f${stash.score}" +
			"\u00a7r over \u00a7f${stash.chunks}\u00a7r chunk" +
			(if (stash.chunks == 1) "" else "s") + " \u00a78(${age.roundToInt()}h ago)$note"
	}

	companion object {
		private val GSON: Gson = GsonBuilder().setPrettyPrinting().create()
	}
}
