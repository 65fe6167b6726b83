/* Stand-in for Minecraft's tab-list entry: its profile, and the default skin until a mod overrides it. */
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_640 {
    private final GameProfile field_3741;

    public class_640(GameProfile profile) {
        this.field_3741 = profile;
    }

    public class_8685 getSkinTextures() {
        return class_8685.DEFAULT;
    }
}
