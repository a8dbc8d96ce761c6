/*
 * Keeps bypass providers in registration order. check asks each one in turn and returns the first
 * non-null Result, or null if none applies. The copy-on-write list lets a provider register while
 * a check is iterating, and that check then sees the earlier snapshot.
 */
package com.dravozo.core.logia;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

public final class LogiaBypass {
   private static final List<LogiaBypass.Provider> PROVIDERS = new CopyOnWriteArrayList<>();

   public static void register(LogiaBypass.Provider provider) {
      PROVIDERS.add(provider);
   }

   @Nullable
   public static LogiaBypass.Result check(ServerPlayer victim, DamageSource source) {
      for (LogiaBypass.Provider provider : PROVIDERS) {
         LogiaBypass.Result result = provider.check(victim, source);
         if (result != null) {
            return result;
         }
      }
      return null;
   }

   private LogiaBypass() {
   }

   @FunctionalInterface
   public interface Provider {
      @Nullable
      LogiaBypass.Result check(ServerPlayer victim, DamageSource source);
   }

   public record Result(LogiaBypassSource source, float fraction) {
   }
}
