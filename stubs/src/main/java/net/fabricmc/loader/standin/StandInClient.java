/*
 * Stand-in for the game client's main: loads the mods, reads "join <uuid> <name>", "update <uuid> <name>"
 * and "quit" from standard input, and asks each joined player's entity and tab-list entry for its skin
 * four times a second on the client thread, as rendering would, printing every change.
 */
package net.fabricmc.loader.standin;

import com.mojang.authlib.GameProfile;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.minecraft.class_310;
import net.minecraft.class_640;
import net.minecraft.class_742;
import net.minecraft.class_8685;

public final class StandInClient {
    public static void main(String[] args) throws Exception {
        ModLoader.startClient();
        class_310 client = class_310.method_1551();
        Map<String, Supplier<class_8685>> skins = new LinkedHashMap<>();
        Map<String, class_8685> shown = new HashMap<>();
        ScheduledExecutorService frames = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "Frames");
            thread.setDaemon(true);
            return thread;
        });
        frames.scheduleAtFixedRate(() -> client.execute(() -> skins.forEach((who, lookup) -> {
            class_8685 skin = lookup.get();
            if (!skin.equals(shown.put(who, skin))) {
                System.out.println(who + " " + skin.texture() + " " + (skin.model() == class_8685.class_7920.field_41122 ? "slim" : "wide"));
            }
        })), 0, 250, TimeUnit.MILLISECONDS);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            String[] words = line.trim().split("\\s+");
            try {
                if (words.length == 3 && words[0].equals("join")) {
                    GameProfile profile = new GameProfile(UUID.fromString(words[1]), words[2]);
                    class_742 entity = new class_742(profile);
                    class_640 entry = new class_640(profile);
                    client.execute(() -> {
                        skins.put(words[2] + " entity", entity::getSkinTextures);
                        skins.put(words[2] + " list", entry::getSkinTextures);
                    });
                    continue;
                } else if (words.length == 3 && words[0].equals("update")) {
                    StandInServer.sendSkinUpdate(UUID.fromString(words[1]), words[2]);
                    continue;
                }
            } catch (IllegalArgumentException badUuid) {
                // falls through to the usage line
            }
            System.out.println("Commands: join <uuid> <name>, update <uuid> <name>, quit");
        }
    }
}
