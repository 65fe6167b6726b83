/*
 * Applies the same override to player list entries, reading the profile from the shadowed field
 * field_3741. Both mixins read and fill the same UUID-keyed map in PalermoSkinManager, so a skin
 * loaded through either one also shows up in the other.
 */
package ua.ralmetia.skins.client.mixin;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.class_640;
import net.minecraft.class_8685;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ua.ralmetia.skins.client.PalermoSkinManager;

@Mixin(class_640.class)
public abstract class PlayerListEntryMixin {
    
    @Shadow @Final private GameProfile field_3741;

    @Inject(method = "getSkinTextures", at = @At("RETURN"), cancellable = true)
    private void palermo$overrideSkin(CallbackInfoReturnable<class_8685> cir) {
        // Without a profile the entry has no UUID, so the original skin is left unchanged.
        if (field_3741 == null) {
            return;
        }

        UUID uuid = field_3741.getId();
        class_8685 customSkin = PalermoSkinManager.getSkin(uuid);

        if (customSkin != null) {
            // Если кастомный скин загружен, возвращаем его
            cir.setReturnValue(customSkin);
        } else {
            // Иначе запускаем асинхронную загрузку и ждем прихода обновления
            PalermoSkinManager.loadSkinAsync(uuid, field_3741.getName(), false);
        }
    }
}
