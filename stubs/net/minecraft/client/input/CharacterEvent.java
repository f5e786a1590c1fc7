// Stand-in for Minecraft's CharacterEvent: one typed character (a Unicode code point).
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {
    public CharacterEvent(int codepoint) {
        this(codepoint, 0);
    }

    public String codepointAsString() {
        return Character.toString(codepoint);
    }

    /** Chat takes any character but the section sign and control characters. */
    public boolean isAllowedChatCharacter() {
        return codepoint != 0xA7 && codepoint >= 32 && codepoint != 127;
    }
}
