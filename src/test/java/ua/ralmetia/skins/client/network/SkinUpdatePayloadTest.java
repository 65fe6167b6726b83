/*
 * Round-trips a skin update payload through its codec in a 64-byte buffer. It checks that the UUID
 * is written before the name and that the payload id is palermo:skin_update.
 */
package ua.ralmetia.skins.client.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.util.UUID;

import net.minecraft.class_2540;

import org.junit.jupiter.api.Test;

class SkinUpdatePayloadTest {
    @Test
    void codecWritesAndReadsUuidThenName() {
        SkinUpdatePayload payload = new SkinUpdatePayload(UUID.randomUUID(), "A B");
        ByteBuffer bytes = ByteBuffer.allocate(64);
        SkinUpdatePayload.CODEC.encoder().accept(payload, new class_2540(bytes));

        // flip limits reading to the bytes just written; the later rewind keeps that limit so the
        // whole payload can be decoded again from the start.
        class_2540 written = new class_2540(bytes.flip());
        assertEquals(payload.playerUuid(), written.method_10790());
        assertEquals("A B", written.method_19772());
        assertEquals(payload, SkinUpdatePayload.CODEC.decoder().apply(new class_2540(bytes.rewind())));
        assertEquals("palermo:skin_update", payload.method_56479().id().toString());
    }
}
