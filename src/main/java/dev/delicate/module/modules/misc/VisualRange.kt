/*
 * Watches the other players in the client's world, announces arrivals and departures in chat and
 * on the event bus, and remembers where players vanished as logout spots. Each pass of
 * updateTrackedPlayers compares the current player list with trackedPlayers. It calls
 * announceEntry for each newcomer and announceLeave for each player no longer present.
 * announceLeave uses isLogout to tell a logout from a player moving out of sight, and stores a
 * LogoutSpot for logouts. Spots expire through pruneSpots, are dropped when the same player
 * reappears, and are drawn by four render handlers as boxes, posed player models, tracers and HUD
 * labels.
 */
package dev.delicate.module.modules.misc

import com.mojang.math.Axis
import dev.delicate.command.CommandManager
import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.HudRenderEvent
import dev.delicate.event.events.MinecraftStopEvent
import dev.delicate.event.events.PlayerConnectionEvent
import dev.delicate.event.events.WorldRenderEvent
import dev.delicate.friend.EnemyRegistry
import dev.delicate.friend.FriendRegistry
import dev.delicate.gui.font.drawGuiText
import dev.delicate.gui.font.getTextWidth
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.ColorSetting
import dev.delicate.module.setting.IntSetting
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.OptionSetting
import dev.delicate.module.setting.visibleIf
import dev.delicate.render.BoxRenderer
import dev.delicate.render.FrustumHolder
import dev.delicate.render.RenderPhase
import dev.delicate.render.ViewState
import dev.delicate.render.submit
import dev.delicate.render.submitLines
import dev.delicate.util.entity.PlayerHitTracker
import net.minecraft.client.model.geom.ModelLayers
import net.minecraft.client.model.player.PlayerModel
import net.minecraft.client.player.LocalPlayer
import net.minecraft.client.renderer.rendertype.RenderTypes
import net.minecraft.client.renderer.texture.OverlayTexture
import net.minecraft.resources.Identifier
import net.minecraft.sounds.SoundEvents
import net.minecraft.world.entity.player.Player
import net.minecraft.world.entity.player.PlayerModelType
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import org.joml.Vector3f
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.UUID
import kotlin.math.atan2
import kotlin.math.roundToInt
import kotlin.math.sqrt

class VisualRange :
    Module(
        name = "VisualRange",
        description = "Alerts when players enter or leave render distance and marks where they logged out",
        category = ModuleCategory.MISC
    ) {
    val alertEnter: BooleanSetting = boolSetting(
        "Alert Enter",
        "Announce players entering render distance",
        true
    )
    val alertLeave: BooleanSetting = boolSetting(
        "Alert Leave",
        "Announce players leaving render distance",
        true
    )
    val alertFriends: BooleanSetting = boolSetting("Alert Friends", "Also announce friends", false)
    val onlyEnemies: BooleanSetting = boolSetting(
        "Only Enemies",
        "Announce only players on your enemy list. Enemies are always tagged, and ring a bell as they come in",
        false
    )
    val sound: BooleanSetting = boolSetting(
        "Sound",
        "Play a sound when a player comes into range, and a lower one when one logs out nearby",
        true
    )
    /**
     * Seconds; the 0–120 range is turned into milliseconds in shouldAnnounce, and 0 lets every
     * alert through.
     */
    val cooldown: IntSetting = intSetting(
        "Cooldown",
        "Seconds before the same player alerts again",
        10,
        0,
        120
    )
    val logoutSpots: BooleanSetting = boolSetting(
        "Logout Spots",
        "Record where players disappeared while still nearby",
        true
    )
    /**
     * Minutes; pruneSpots multiplies by 60,000, so the default 30 keeps a spot for 1,800,000 ms,
     * and 0 disables pruning entirely.
     */
    val spotTimeout: IntSetting = intSetting(
        "Spot Timeout",
        "Minutes a logout spot survives (0 = forever)",
        30,
        0,
        240
    )
    val renderSpots: BooleanSetting = boolSetting("Render Spots", "Draw logout spots in the world", true)
    /**
     * Default index 2 selects STYLE_BOTH, so boxes and models are both drawn until changed.
     */
    val spotStyle: OptionSetting = enumSetting(
        "Spot Style",
        listOf(STYLE_BOX, STYLE_MODEL, STYLE_BOTH),
        2,
        "Box outlines where they stood; Model draws a see-through copy of them, in their skin, facing the way they were"
    ).visibleIf { renderSpots.value }
    val spotTracers: BooleanSetting = boolSetting(
        "Spot Tracers",
        "Draw a line from your crosshair to each logout spot",
        false
    ).visibleIf { renderSpots.value }
    /**
     * Labels still need Render Spots on as well, because renderNames checks both settings.
     */
    val spotNames: BooleanSetting = boolSetting(
        "Spot Names",
        "Draw the player name above a logout spot",
        true
    )
    val spotInfo: BooleanSetting = boolSetting(
        "Spot Info",
        "Add their health, totem pops and how long ago they left to the name",
        true
    ).visibleIf { spotNames.value }
    /**
     * The alpha of 140 sets both the box opacity (about 0.55 after dividing by 255) and the model
     * tint's transparency.
     */
    val spotColor: ColorSetting = colorSetting(
        "Spot Color",
        color = ModColor(255, 210, 60, 140)
    )
    /**
     * Blocks; every renderer compares it squared against squared distance, so 256 becomes 65,536.
     */
    val spotRange: IntSetting = intSetting(
        "Spot Range",
        "Max distance to draw a spot",
        256,
        32,
        2048
    )

    /**
     * Players seen on the previous pass, keyed by UUID; an entry that is missing from the next
     * pass triggers announceLeave.
     */
    private val trackedPlayers = HashMap<UUID, TrackedPlayer>()
    /**
     * Insertion-ordered, so listings and rendering follow the order the spots were stored; a
     * returning player's entry is removed in announceEntry, so a later logout is appended at the
     * end again.
     */
    private val spots = LinkedHashMap<UUID, LogoutSpot>()
    /**
     * Time of the last chat alert per player, shared by enter and leave alerts, so one cooldown
     * covers both.
     */
    private val lastAlerts = HashMap<UUID, Long>()
    /**
     * Scratch set rebuilt on each pass; it holds only the UUIDs present in the current level.
     */
    private val seenPlayers = HashSet<UUID>()
    /**
     * Reused output buffer for ViewState.project: screen x at index 0, y at index 1.
     */
    private val textPos = FloatArray(2)
    /**
     * Reused by renderTracers so each frame avoids allocating a vector.
     */
    private val tmpVector = Vector3f()
    /**
     * Counts passes of updateTrackedPlayers since the last reset and is compared against
     * WARMUP_TICKS.
     */
    private var tick = 0
    /**
     * Baked lazily by getPlayerModel and shared by every wide-skinned spot.
     */
    private var playerModel: PlayerModel? = null
    private var slimModel: PlayerModel? = null

    /** How many logout spots are currently stored. */
    val spotCount: Int get() = spots.size

    /**
     * Empties only the stored spots; tracking and alert cooldowns are left as they are.
     */
    fun clearSpots() = spots.clear()

    fun spotCount(): Int = spots.size

    /**
     * Fills [out] with the positions of every stored spot that doesn't belong to a friend. The
     * caller owns and reuses [out]; it is cleared first.
     */
    fun fillSpotPositions(out: MutableList<Vec3>) {
        // Cleared before the enabled check, so a disabled module or disabled logout spots hand
        // back an empty list.
        out.clear()
        if (!isEnabled || !logoutSpots.value) return
        for ((uuid, spot) in spots) {
            if (FriendRegistry.containsFriend(uuid)) continue
            out.add(Vec3(spot.x, spot.y, spot.z))
        }
    }

    /** One line per stored spot - who it was and where. */
    fun describeSpots(): List<String> = spots.values.map { spot ->
        "§f${spot.name}§7 at §f${spot.x.roundToInt()}§7, §f${spot.y.roundToInt()}§7, §f${spot.z.roundToInt()}"
    }

    /**
     * Registers one tracking handler and four render handlers; the three world-render handlers
     * each pick their own RenderPhase and ignore the rest.
     */
    override fun onEnable() {
        tick = 0
        onEvent<MinecraftStopEvent>(priority = 0) { event -> updateTrackedPlayers(event) }
        onEvent<WorldRenderEvent>(priority = 0) { event -> renderBoxes(event) }
        onEvent<WorldRenderEvent>(priority = 0) { event -> renderModels(event) }
        onEvent<WorldRenderEvent>(priority = 0) { event -> renderTracers(event) }
        onEvent<HudRenderEvent>(priority = 0) { event -> renderNames(event) }
    }

    /**
     * Spots are deliberately not cleared here, so they are still stored after the module is
     * enabled again.
     */
    override fun onDisable() {
        trackedPlayers.clear()
        seenPlayers.clear()
        lastAlerts.clear()
        tick = 0
    }

    /**
     * Resets everything so that players who are already loaded count as new and fall inside the
     * warmup window instead of being announced.
     */
    override fun handleEvent(event: GameEventType) {
        trackedPlayers.clear()
        seenPlayers.clear()
        lastAlerts.clear()
        tick = 0
        // Spots are only kept across a respawn.
        if (event != GameEventType.RESPAWN) spots.clear()
    }

    /**
     * Runs once per MinecraftStopEvent; it needs both a level and a local player and does nothing
     * until both exist.
     */
    private fun updateTrackedPlayers(event: MinecraftStopEvent) {
        val level = event.client.level ?: return
        val player = event.client.player ?: return

        tick++
        seenPlayers.clear()

        for (other in level.players()) {
            // Skips the local player, matching either the same object or the same UUID.
            if (other === player || other.uuid == player.uuid) continue

            seenPlayers += other.uuid

            val tracked = trackedPlayers[other.uuid]
            if (tracked == null) {
                val skin = other.skin
                // Skin and model type are captured only on first sight, while position, health and
                // body yaw are refreshed on every pass, so a spot gets the last values seen.
                trackedPlayers[other.uuid] = TrackedPlayer(
                    other.name.string, other.x, other.y, other.z,
                    other.health + other.absorptionAmount, other.yBodyRot,
                    skin.body().texturePath(), skin.model() == PlayerModelType.SLIM
                )
                // Called even during warmup, where it only drops a stale spot; the player is still
                // tracked, so they are not announced later either.
                announceEntry(player, other)
            } else {
                tracked.x = other.x
                tracked.y = other.y
                tracked.z = other.z
                // Absorption is added, so a player with 20 health and 4 absorption is stored as
                // 24.
                tracked.health = other.health + other.absorptionAmount
                tracked.yBody = other.yBodyRot
            }
        }

        // An explicit iterator is needed to remove entries while walking the map; announceLeave
        // does not touch trackedPlayers, so the loop stays valid.
        val iter = trackedPlayers.entries.iterator()
        while (iter.hasNext()) {
            val (uuid, tracked) = iter.next()
            if (uuid !in seenPlayers) {
                iter.remove()
                announceLeave(player, uuid, tracked)
            }
        }

        // Runs after leaves are processed, so a spot stored on this pass is already subject to the
        // timeout.
        pruneSpots()
    }

    private fun announceEntry(player: LocalPlayer, other: Player) {
        // The spot is removed before the warmup check, so a player who reappears during warmup
        // still loses their spot.
        val comingBack = spots.remove(other.uuid) != null
        // Returns before posting the event or playing a sound, so nothing about players loaded
        // with the world is reported.
        if (tick < WARMUP_TICKS) return

        // Posted regardless of the alert settings, friend and enemy lists, and cooldown, which
        // only gate the chat line and sound below.
        EventBus.post(
            PlayerConnectionEvent(
                other.uuid,
                other.name.string,
                if (comingBack) PlayerConnectionEvent.ConnectionAction.RETURN else PlayerConnectionEvent.ConnectionAction.ENTER,
                sqrt(player.distanceToSqr(other)).roundToInt(),
                compassDirection(player, other.x, other.z)
            )
        )

        if (!alertEnter.value) return
        // This also stamps the cooldown, so a leave alert for the same player within the cooldown
        // is suppressed.
        if (!shouldAnnounce(other.uuid)) return

        val distance = sqrt(player.distanceToSqr(other))
        val verb = if (comingBack) "logged back in" else "entered visual range"
        val isEnemy = EnemyRegistry.containsEnemy(other.uuid)
        CommandManager.sendChatMessage(
            "${if (isEnemy) ENEMY_PREFIX else ""}§c${other.name.string}§7 $verb §8· §f${distance.roundToInt()}m §7${compassDirection(player, other.x, other.z)}"
        )

        // The sound is played only after a chat alert passes every filter above.
        if (sound.value) {
            // Enemies get a bell, everyone else a softer pickup sound.
            if (isEnemy) {
                player.playSound(SoundEvents.NOTE_BLOCK_BELL.value(), 1F, BELL_PITCH)
            } else {
                player.playSound(SoundEvents.EXPERIENCE_ORB_PICKUP, 1F, 1.6f)
            }
        }
    }

    /**
     * Records a player leaving range and decides whether they logged out or only went out of
     * sight.
     */
    private fun announceLeave(player: LocalPlayer, uuid: UUID, tracked: TrackedPlayer) {
        // During warmup, nothing is posted, no sound plays and no spot is recorded.
        if (tick < WARMUP_TICKS) return

        val logout = isLogout(uuid, player, tracked)

        EventBus.post(
            PlayerConnectionEvent(
                uuid,
                tracked.name,
                if (logout) PlayerConnectionEvent.ConnectionAction.LOGOUT else PlayerConnectionEvent.ConnectionAction.LEAVE,
                sqrt(player.distanceToSqr(tracked.x, tracked.y, tracked.z)).roundToInt(),
                compassDirection(player, tracked.x, tracked.z)
            )
        )

        // Friends only make a sound when friend alerts are on.
        if (logout && sound.value && (alertFriends.value || !FriendRegistry.containsFriend(uuid))) {
            player.playSound(SoundEvents.NOTE_BLOCK_PLING.value(), 1F, PLING_PITCH)
        }

        // A spot is stored for any logout, friends included; fillSpotPositions filters friends out
        // later.
        if (logout && logoutSpots.value) {
            // Replaces any earlier spot under the same UUID; the pop count is read at this moment
            // from PlayerHitTracker.
            spots[uuid] = LogoutSpot(
                tracked.name, tracked.x, tracked.y, tracked.z,
                System.currentTimeMillis(), tracked.health,
                PlayerHitTracker.getPopCount(uuid), tracked.yBody, tracked.skin, tracked.slim
            )
        }

        if (!alertLeave.value) return
        if (!shouldAnnounce(uuid)) return

        val distance = sqrt(player.distanceToSqr(tracked.x, tracked.y, tracked.z))
        val verb = if (logout) "§elogged out" else "§7left visual range"
        val tag = if (EnemyRegistry.containsEnemy(uuid)) ENEMY_PREFIX else ""
        CommandManager.sendChatMessage("$tag§f${tracked.name}§7 $verb §8· §f${distance.roundToInt()}m §7${compassDirection(player, tracked.x, tracked.z)}")
    }

    private fun isLogout(uuid: UUID, player: LocalPlayer, tracked: TrackedPlayer): Boolean {
        val network = mc.connection
        // With a usable player list, a logout is a player missing from it.
        if (network != null && network.onlinePlayers.size > 1) return (network.getPlayerInfo(uuid) == null)

        // Otherwise count it as a logout only if they vanished well inside render distance.
        val distance = sqrt(player.distanceToSqr(tracked.x, tracked.y, tracked.z))
        // Three quarters of the render distance in blocks: at 12 chunks the horizon is 12 × 16 ×
        // 0.75 = 144, so a player lost at 100 blocks counts as a logout and one lost at 150 does
        // not.
        val horizon = mc.options.renderDistance().get() * 16.0 * 0.75

        return (distance < horizon)
    }

    /** Name label with health, totem pops, age and distance. */
    private fun describeSpot(player: LocalPlayer, spot: LogoutSpot): String {
        // Whole minutes by integer division: 150,000 ms gives 2 and becomes "2m ago", while
        // anything under 60,000 ms reads "now".
        val mins = (System.currentTimeMillis() - spot.time) / 60_000
        val age = if (mins < 1) "now" else "${mins}m ago"
        // Shown only when positive, for example "Name 24hp -3 2m ago 45m".
        val pops = if (spot.pops > 0) " -${spot.pops}" else ""
        return "${spot.name} ${spot.health.roundToInt()}hp$pops $age ${distanceToSpot(player, spot).roundToInt()}m"
    }

    /**
     * Each variant is baked once on first use and then reused; both are shared mutable models, so
     * callers reset the pose before drawing.
     */
    private fun getPlayerModel(slim: Boolean): PlayerModel {
        return if (slim) {
            slimModel ?: PlayerModel(mc.entityModels.bakeLayer(ModelLayers.PLAYER_SLIM), true).also { slimModel = it }
        } else {
            playerModel ?: PlayerModel(mc.entityModels.bakeLayer(ModelLayers.PLAYER), false).also { playerModel = it }
        }
    }

    /**
     * Friend and enemy filters are checked first, and only a player who passes both consumes the
     * cooldown.
     */
    private fun shouldAnnounce(uuid: UUID): Boolean {
        if (!alertFriends.value && FriendRegistry.containsFriend(uuid)) return false
        if (onlyEnemies.value && !EnemyRegistry.containsEnemy(uuid)) return false

        val now = System.currentTimeMillis()
        // A player with no entry counts as last alerted at 0, so their first alert always passes;
        // with a 10 s cooldown, a second alert 9,000 ms later is dropped.
        if (now - (lastAlerts[uuid] ?: 0L) < cooldown.value * 1000L) return false
        lastAlerts[uuid] = now
        return true
    }

    private fun pruneSpots() {
        // A timeout of 0 keeps spots forever.
        if (spotTimeout.value == 0 || spots.isEmpty()) return
        val deadline = spotTimeout.value * 60_000L
        val now = System.currentTimeMillis()
        spots.entries.removeIf { now - it.value.time > deadline }
    }

    private fun distanceToSpot(player: LocalPlayer, spot: LogoutSpot) =
        sqrt(player.distanceToSqr(spot.x, spot.y, spot.z))

    private fun compassDirection(player: LocalPlayer, x: Double, z: Double): String {
        // The angle is measured from +X toward +Z, and shifting it by −90° puts 0° at +Z, which is
        // south in Minecraft.
        val angle = atan2(z - player.z, x - player.x)
        // The double modulo keeps the result in 0–360; due east gives atan2 = 0°, which becomes
        // −90°, which becomes 270°.
        val degrees = ((Math.toDegrees(angle) - 90.0) % 360.0 + 360.0) % 360.0
        // Adding 22.5 centres each 45° sector: 270° gives (292.5 / 45) = 6, which is "E"; due
        // south gives 0° → 0 → "S".
        return COMPASS_DIRECTIONS[(((degrees + 22.5) % 360.0) / 45).toInt() and 7]
    }

    private fun renderBoxes(event: WorldRenderEvent) {
        // Drawn after entities, skipping only the Model-only style, and culled by range and the
        // view frustum.
        if (event.pipeline != RenderPhase.AFTER_ENTITIES) return
        if (!renderSpots.value || spotStyle.mode == STYLE_MODEL || spots.isEmpty()) return
        val player = mc.player ?: return
        val rangeSq = spotRange.value.toDouble() * spotRange.value
        val color = spotColor.color
        event.context.submit { batch ->
            for (spot in spots.values) {
                if (player.distanceToSqr(spot.x, spot.y, spot.z) > rangeSq) continue
                // Body-sized box: 0.8 wide, centred on the stored position, reaching from the feet
                // up 1.8 blocks.
                val box = AABB(spot.x - 0.4, spot.y, spot.z - 0.4, spot.x + 0.4, spot.y + 1.8, spot.z + 0.4)
                if (FrustumHolder.isBoxVisible(box)) {
                    BoxRenderer.renderBox(batch, box, color.rgb, color.alpha / 255F)
                }
            }
        }
    }

    private fun renderModels(event: WorldRenderEvent) {
        // Drawn in END_MAIN, skipping only the Box-only style, with the same range and frustum
        // culling as the boxes.
        if (event.pipeline != RenderPhase.END_MAIN) return
        if (!renderSpots.value || spotStyle.mode == STYLE_BOX || spots.isEmpty()) return
        val player = mc.player ?: return
        val rangeSq = spotRange.value.toDouble() * spotRange.value
        val poseStack = event.context.poseStack()
        val collector = event.context.submitNodeCollector()
        val camPos = event.context.gameRenderer().mainCamera().position()
        val argb = spotColor.color.argb
        for (spot in spots.values) {
            if (player.distanceToSqr(spot.x, spot.y, spot.z) > rangeSq) continue
            val box = AABB(spot.x - 0.4, spot.y, spot.z - 0.4, spot.x + 0.4, spot.y + 1.8, spot.z + 0.4)
            if (!FrustumHolder.isBoxVisible(box)) continue
            val model = getPlayerModel(spot.slim)
            // Each spot's transforms are pushed and popped so that translation and rotation don't
            // build up across spots.
            poseStack.pushPose()
            // The pose stack is camera-relative, so the world position is offset by the camera
            // position.
            poseStack.translate(spot.x - camPos.x, spot.y - camPos.y + MODEL_Y_OFFSET, spot.z - camPos.z)
            poseStack.scale(1f, -1f, -1f)
            // With the stored yaw of 90, the model turns 90°; HALF_TURN compensates for the
            // flipped axes.
            poseStack.rotateAround(Axis.YP.rotationDegrees(HALF_TURN - spot.yaw), 0f, 0f, 0f)
            // Clears any pose left on the shared model before it is drawn for this spot.
            model.resetPose()
            // A translucent type and the colour's alpha make a tinted, see-through copy;
            // FULL_BRIGHT keeps world lighting from darkening it, and a spot without a skin falls
            // back to DEFAULT_SKIN.
            collector.order(0).submitModelPart(
                model.root(),
                poseStack,
                RenderTypes.entityTranslucentCull(spot.skin ?: DEFAULT_SKIN),
                FULL_BRIGHT,
                OverlayTexture.NO_OVERLAY,
                null,
                argb
            )
            poseStack.popPose()
        }
    }

    private fun renderTracers(event: WorldRenderEvent) {
        if (event.pipeline != RenderPhase.END_MAIN) return
        if (!renderSpots.value || !spotTracers.value || spots.isEmpty()) return
        val player = mc.player ?: return
        val camera = event.context.gameRenderer().mainCamera()
        val camPos = camera.position()
        val rangeSq = spotRange.value.toDouble() * spotRange.value
        val color = spotColor.color
        // Tracers start just in front of the camera, along the view direction.
        val look = camera.rotation().transform(tmpVector.set(0f, 0f, -LOOK_OFFSET))
        val startX = camPos.x + look.x
        val startY = camPos.y + look.y
        val startZ = camPos.z + look.z
        event.context.submitLines { batch ->
            for (spot in spots.values) {
                // Tracers use only the range check, not frustum culling, so spots behind the
                // camera still get a line.
                if (player.distanceToSqr(spot.x, spot.y, spot.z) > rangeSq) continue
                batch.line(startX, startY, startZ, spot.x, spot.y + LABEL_HEIGHT, spot.z, color, LABEL_WIDTH)
            }
        }
    }

    /**
     * Runs on the HUD each frame and needs ViewState to have camera data before it can project.
     */
    private fun renderNames(event: HudRenderEvent) {
        if (!renderSpots.value || !spotNames.value || spots.isEmpty()) return
        if (!ViewState.isReady) return
        val player = mc.player ?: return
        val font = mc.font
        val camPos = ViewState.cameraPos
        val width = mc.window.guiScaledWidth
        val height = mc.window.guiScaledHeight
        val rangeSq = spotRange.value.toDouble() * spotRange.value
        val argb = spotColor.color.argb
        for (spot in spots.values) {
            if (player.distanceToSqr(spot.x, spot.y, spot.z) > rangeSq) continue
            val x = (spot.x - camPos.x).toFloat()
            // 2.1 blocks above the feet puts the label just over the 1.8 block box.
            val y = (spot.y - camPos.y).toFloat() + 2.1f
            val z = (spot.z - camPos.z).toFloat()
            // Skips spots that ViewState cannot project onto the screen; on success, textPos holds
            // the screen coordinates.
            if (!ViewState.project(x, y, z, width, height, textPos)) continue
            val text = if (spotInfo.value) describeSpot(player, spot)
            else "${spot.name} ${distanceToSpot(player, spot).roundToInt()}m"
            val textWidth = getTextWidth(font, text)
            // Subtracting half the text width centres the label horizontally on the projected
            // point.
            drawGuiText(event.graphics, font, text, (textPos[0] - textWidth / 2f).toInt(), textPos[1].toInt(), argb)
        }
    }

    /** Everything about a player that has to survive them leaving the world. */
    private class LogoutSpot(
        val name: String,
        val x: Double, val y: Double, val z: Double,
        val time: Long,
        val health: Float,
        val pops: Int,
        // Facing and skin model, used to pose the drawn copy.
        val yaw: Float,
        val skin: Identifier?,
        val slim: Boolean
    )

    /**
     * Live state for a player in view; mutable fields are overwritten on each pass and copied into
     * a LogoutSpot on logout.
     */
    private class TrackedPlayer(
        val name: String,
        var x: Double,
        var y: Double,
        var z: Double,
        var health: Float,
        var yBody: Float,
        val skin: Identifier?,
        val slim: Boolean
    )

    private companion object {
        // Ticks after a (re)start before anything is announced.
        private const val WARMUP_TICKS = 40

        private const val STYLE_BOX = "Box"
        private const val STYLE_MODEL = "Model"
        private const val STYLE_BOTH = "Both"

        /**
         * Vertical offset that puts the flipped model's feet on the ground.
         */
        private const val MODEL_Y_OFFSET = 1.501

        /**
         * Rotate the model 180 degrees (since we flipped Y and Z scale).
         */
        private const val HALF_TURN = 180.0f

        /**
         * Light value passed to submitModelPart for every model copy.
         */
        private const val FULL_BRIGHT = 0xF000F0

        /** How far in front of the camera tracers start. */
        private const val LOOK_OFFSET = 0.1f

        /** Tracer line width. */
        private const val LABEL_WIDTH = 1.5f

        /** Tracers aim at the torso rather than the feet. */
        private const val LABEL_HEIGHT = 0.9

        private const val PLING_PITCH = 0.6f
        private const val BELL_PITCH = 1.2f

        private const val ENEMY_PREFIX = "§4[Enemy] "

        /**
         * Used when a tracked player had no skin texture path.
         */
        private val DEFAULT_SKIN: Identifier =
            Identifier.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png")

        /**
         * Ordered clockwise from south in 45° steps to match the index computed in
         * compassDirection.
         */
        private val COMPASS_DIRECTIONS = arrayOf("S", "SW", "W", "NW", "N", "NE", "E", "SE")
    }
}
