/*
 * Collects sent and received packets into a queue from event handlers and writes them to a log
 * file on each game tick. onEnable resets the counters, opens the file with a header, and
 * registers its three handlers only once a writer exists; if the file cannot be opened, it
 * disables itself instead. enqueue filters and formats each line, drain writes and flushes the
 * queue every tick, and close writes out what remains, releases the writer and empties the queue.
 * The queue is shared between the packet handlers and the tick handler, while written, ticks and
 * startedAt stamp and cap each line.
 */
package dev.delicate.module.modules.client

import dev.delicate.event.GameEventType
import dev.delicate.event.events.PacketReceiveEvent
import dev.delicate.event.events.PacketReplaceEvent
import dev.delicate.event.events.MinecraftTickEvent
import dev.delicate.module.ModuleCategory
import dev.delicate.module.Module
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.IntSetting
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.time.Instant
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentLinkedQueue
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.Packet
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket
import net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket
import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket

/**
 * Streams packet traffic to a timestamped `delicate-packets-*.log` in the game
 * directory, one line per packet, so movement checks can be looked at offline.
 *
 * Each line holds the milliseconds since enabling, the tick count, the
 * direction, the packet class and a short detail. With "Movement Only" set,
 * only movement, teleport, velocity, ability, command and disconnect packets
 * are kept. Logging stops once "Max Lines" thousand lines are reached.
 */
class PacketLogger : Module(
	name = "PacketLogger",
	description = "Logs packets to delicate-packets.log for offline analysis",
	category = ModuleCategory.CLIENT,
	0,
) {
	val logC2S: BooleanSetting = boolSetting("Log C2S", "Log packets you send", true)
	val logS2C: BooleanSetting = boolSetting("Log S2C", "Log packets the server sends", true)
	val movementOnly: BooleanSetting = boolSetting(
		"Movement Only", "Only log packets relevant to movement checks", true,
	)
	val maxLines: IntSetting = intSetting("Max Lines", "Stop logging after this many lines (thousands)", 200, 1, 2000)

	/** Lines waiting to be written on the next tick. */
	private val queue = ConcurrentLinkedQueue<String>()
	/**
	 * Null while disabled or after close, and drain and drainQuietly return early when it is null.
	 */
	private var writer: BufferedWriter? = null
	/**
	 * Incremented only in drain, not in drainQuietly.
	 */
	private var written = 0
	private var ticks = 0L
	private var startedAt = 0L

	override fun onEnable() {
		// Resetting before the file opens makes each enable count ticks and elapsed time from zero
		// and drops lines left from an earlier session.
		written = 0
		ticks = 0
		startedAt = System.currentTimeMillis()
		queue.clear()

		// The file name changes every second, so each enable gets its own file unless two enables
		// fall in the same second, when FileOutputStream truncates the earlier one.
		val stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
		val file = File(mc.gameDirectory, "delicate-packets-$stamp.log")
		// Any failure to open the file or write the header becomes a null writer plus a chat
		// message.
		writer = runCatching {
			BufferedWriter(
				OutputStreamWriter(FileOutputStream(file), Charsets.UTF_8),
				8192,
			).also {
				it.write("# Delicate packet log — started ${Instant.now()}\n")
				it.write("# ms tick dir packet detail\n")
			}
		}.getOrElse {
			mc.player?.sendSystemMessage(Component.literal("PacketLogger: could not open ${file.path}"))
			null
		}
		// Returning here happens before any handler is registered, so no packet is queued without
		// a writer.
		if (writer == null) {
			disable()
			return
		}
		mc.player?.sendSystemMessage(Component.literal("PacketLogger: writing to ${file.path}"))

		// Sent lines come from PacketReplaceEvent and received lines from PacketReceiveEvent, and
		// each direction toggle is read per packet, so changing it takes effect at once.
		onEvent<PacketReplaceEvent>(priority = 0) { event -> if (logC2S.value) enqueue("C2S", event.packet) }
		onEvent<PacketReceiveEvent>(priority = 0) { event -> if (logS2C.value) enqueue("S2C", event.packet) }
		onEvent<MinecraftTickEvent>(priority = 0) {
			ticks++
			drain()
			// With HEARTBEAT_TICKS at 100, the overlay shows the count on ticks 100, 200 and so
			// on, right after drain has run.
			if (ticks % HEARTBEAT_TICKS == 0L) {
				mc.player?.sendOverlayMessage(Component.literal("PacketLogger: $written lines"))
			}
		}
	}

	private fun enqueue(direction: String, packet: Packet<*>) {
		if (movementOnly.value && !isMovementRelated(packet)) return
		// Queued lines count toward the cap as well as written ones, so at the default of 200,
		// packets are dropped once written plus queued reaches 200000.
		if (written + queue.size >= maxLines.value * 1000) return

		// Elapsed time and tick are taken when the packet arrives, not when it is written.
		val elapsed = System.currentTimeMillis() - startedAt
		queue += "$elapsed $ticks $direction ${packet.javaClass.simpleName} ${detail(packet)}"
	}

	private fun isMovementRelated(packet: Packet<*>): Boolean = when (packet) {
		is ServerboundMovePlayerPacket,
		is ServerboundMoveVehiclePacket,
		is ServerboundPlayerCommandPacket,
		is ClientboundPlayerPositionPacket,
		is ClientboundSetEntityMotionPacket,
		is ClientboundPlayerAbilitiesPacket,
		is ClientboundDisconnectPacket,
		-> true
		else -> false
	}

	/**
	 * Only five packet types get a detail; the others, including vehicle moves and abilities, end
	 * their line with an empty detail.
	 */
	private fun detail(packet: Packet<*>): String = when (packet) {
		is ServerboundMovePlayerPacket -> buildString {
			if (packet.hasPosition()) {
				// The 0.0 argument is the value used when the packet has no position, which the
				// surrounding check rules out.
				append("x=").append(fmt(packet.getX(0.0)))
				append(" y=").append(fmt(packet.getY(0.0)))
				append(" z=").append(fmt(packet.getZ(0.0)))
				append(" ground=").append(packet.isOnGround)
				append(" coll=").append(packet.horizontalCollision())
				append(" look=").append(packet.hasRotation())
			} else {
				// Packets without a position, whether they carry a rotation or only the ground
				// flag, are all written as lookOnly.
				append("lookOnly ground=").append(packet.isOnGround)
			}
		}
		is ClientboundPlayerPositionPacket -> with(packet.change()) {
			"id=${packet.id} to=${fmt(position.x)},${fmt(position.y)},${fmt(position.z)} " +
				"vel=${fmt(deltaMovement.x)},${fmt(deltaMovement.y)},${fmt(deltaMovement.z)} " +
				"relatives=${packet.relatives.size}"
		}
		is ClientboundSetEntityMotionPacket -> with(packet.movement()) {
			"entity=${packet.id} vel=${fmt(x)},${fmt(y)},${fmt(z)}"
		}
		is ServerboundPlayerCommandPacket -> "mode=${packet.action}"
		is ClientboundDisconnectPacket -> "reason=${packet.reason().string}"
		else -> ""
	}

	/**
	 * Three decimals, so 1.23456 becomes 1.235; format uses the default locale, so the separator
	 * may be a comma.
	 */
	private fun fmt(value: Double): String = "%.3f".format(value)

	private fun drain() {
		val out = writer ?: return
		// Taking the first line before runCatching lets an empty queue return without a flush.
		var line = queue.poll() ?: return
		// Any write or flush failure calls close, after which drain returns at its first line.
		runCatching {
			while (true) {
				out.write(line)
				out.write("\n")
				written++
				line = queue.poll() ?: break
			}
			out.flush()
		}.onFailure { close() }
	}

	private fun close() {
		// Queued lines are written before the writer closes, and errors there are swallowed so
		// closing still proceeds.
		drainQuietly()
		runCatching { writer?.close() }
		writer = null
		queue.clear()
	}

	private fun drainQuietly() {
		val out = writer ?: return
		runCatching {
			var line: String? = queue.poll()
			while (line != null) {
				out.write(line)
				out.write("\n")
				line = queue.poll()
			}
			out.flush()
		}
	}

	override fun onDisable() {
		close()
		mc.player?.sendSystemMessage(Component.literal("PacketLogger: wrote $written lines"))
	}

	/**
	 * Every GameEventType passed here closes the writer.
	 */
	override fun handleEvent(event: GameEventType) = close()

	private companion object {
		const val HEARTBEAT_TICKS = 100L
	}
}
