/* Stand-in for Minecraft's client player entity: its profile, and the default skin until a mod overrides it. */
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_742 {
    private final GameProfile profile;

    public class_742(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile method_7334() {
        return profile;
    }

    public class_8685 getSkinTextures() {
        return class_8685.DEFAULT;
    }
}
