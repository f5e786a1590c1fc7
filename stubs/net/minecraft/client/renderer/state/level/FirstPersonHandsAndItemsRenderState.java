// Stand-in for Minecraft's FirstPersonHandsAndItemsRenderState: the first-person hands and held items of one frame.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

public class FirstPersonHandsAndItemsRenderState {
    /** How far the hands trail the view, in degrees of pitch and yaw. */
    public float xSway;
    public float ySway;
    /** The swinging hand and how far through its swing it is, 0 to 1. */
    public InteractionHand swingingHand = InteractionHand.MAIN_HAND;
    public float attackAnim;
    /** How far each hand's item is lowered while it is switched in, 0 (in view) to 1. */
    public float mainHandEquip;
    public float offHandEquip;
    public ItemStack mainHandItem = ItemStack.EMPTY;
    public ItemStack offHandItem = ItemStack.EMPTY;
    /** The projection the hands are drawn with. */
    public final org.joml.Matrix4f projectionMatrix = new org.joml.Matrix4f();
}
