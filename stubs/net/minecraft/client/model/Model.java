// Stand-in for Minecraft's Model (an entity model posed from a render state; nothing is drawn here).
package net.minecraft.client.model;

public abstract class Model<S> {
}
