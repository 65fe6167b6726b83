/*
 * Replaces the skin that the client player entity returns from getSkinTextures. After the original
 * method returns, a skin that PalermoSkinManager holds for the profile UUID overrides the result;
 * otherwise a non-forced load is started so that a later call can find the skin.
 */
package ua.ralmetia.skins.client.mixin;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.class_742;
import net.minecraft.class_8685;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ua.ralmetia.skins.client.PalermoSkinManager;

@Mixin(class_742.class)
public abstract class AbstractClientPlayerEntityMixin {
    
    /**
     * Injecting at RETURN keeps the original computation, and cancellable is what allows
     * setReturnValue to replace its result.
     */
    @Inject(method = "getSkinTextures", at = @At("RETURN"), cancellable = true)
    private void palermo$overrideSkin(CallbackInfoReturnable<class_8685> cir) {
        class_742 self = (class_742) (Object) this;
        GameProfile profile = self.method_7334();
        // Without a profile there is no UUID to look up, so the original result stands.
        if (profile == null) {
            return;
        }

        UUID uuid = profile.getId();
        class_8685 customSkin = PalermoSkinManager.getSkin(uuid);

        if (customSkin != null) {
            // Если кастомный скин найден в памяти, возвращаем его
            cir.setReturnValue(customSkin);
        } else {
            // Иначе асинхронно запрашиваем загрузку скина
            PalermoSkinManager.loadSkinAsync(uuid, profile.getName(), false);
        }
    }
}
