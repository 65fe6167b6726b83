/*
 * Carries a player's UUID and username as a payload keyed by "palermo:skin_update", with a codec
 * that writes and reads the two fields in one fixed order.
 */
package ua.ralmetia.skins.client.network;

import java.util.UUID;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public record SkinUpdatePayload(UUID playerUuid, String username) implements class_8710 {
    public static final class_8710.class_9154<SkinUpdatePayload> ID = new class_8710.class_9154<>(
        class_2960.method_60655("palermo", "skin_update"));
    
    /**
     * The codec pairs write and read, so any field added to one must be added to the other in the
     * same position.
     */
    public static final class_9139<class_2540, SkinUpdatePayload> CODEC = class_9139.method_56438(
        SkinUpdatePayload::write,
        SkinUpdatePayload::read
    );
    
    public static SkinUpdatePayload read(class_2540 buf) {
        // The UUID comes first because write puts it first, and swapping the order would misread
        // the bytes.
        UUID uuid = buf.method_10790();
        String username = buf.method_19772();
        return new SkinUpdatePayload(uuid, username);
    }
    
    public void write(class_2540 buf) {
        buf.method_10797(playerUuid);
        buf.method_10814(username);
    }
    
    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        // Every instance returns the same static ID.
        return ID;
    }
}
