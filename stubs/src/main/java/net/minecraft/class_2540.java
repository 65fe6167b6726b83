/* Stand-in for Minecraft's packet buffer: UUIDs as two longs, strings as length-prefixed UTF-8. */
package net.minecraft;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class class_2540 {
    private final ByteBuffer buffer;

    public class_2540(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public class_2540 method_10797(UUID uuid) {
        buffer.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        return this;
    }

    public UUID method_10790() {
        return new UUID(buffer.getLong(), buffer.getLong());
    }

    public class_2540 method_10814(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // The length is written as a four-byte int here, while the game's buffer writes a VarInt
        // and caps the length.
        buffer.putInt(bytes.length).put(bytes);
        return this;
    }

    public String method_19772() {
        byte[] bytes = new byte[buffer.getInt()];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
