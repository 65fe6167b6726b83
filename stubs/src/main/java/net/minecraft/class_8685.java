/* Stand-in for Minecraft's skin textures: the skin id and its model, slim (field_41122) or wide (field_41123). */
package net.minecraft;

public record class_8685(class_2960 texture, String textureUrl, class_2960 capeTexture, class_2960 elytraTexture,
                         class_7920 model, boolean secure) {
    static final class_8685 DEFAULT = new class_8685(
        class_2960.method_60655("minecraft", "textures/entity/player/wide/steve.png"), null, null, null, class_7920.field_41123, true);

    public enum class_7920 { field_41122, field_41123 }
}
