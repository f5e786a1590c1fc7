// Stand-in for Minecraft's CameraType (first person, third person behind, third person in front).
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON,
    THIRD_PERSON_BACK,
    THIRD_PERSON_FRONT;

    public boolean isFirstPerson() { return this == FIRST_PERSON; }

    /** Whether the view looks back at the player's face. */
    public boolean isMirrored() { return this == THIRD_PERSON_FRONT; }
}
