package com.dravozo;

import com.dravozo.core.fruit.FruitModuleContext;
import com.dravozo.core.fruit.FruitModules;
import com.dravozo.core.gametest.fixture.DebugLogia;
import com.dravozo.core.gametest.fixture.DebugZoan;
import com.dravozo.fruits.bomu_bomu.BomuBomu;
import com.dravozo.fruits.doru_doru.DoruDoru;
import com.dravozo.fruits.gura_gura.GuraGura;
import com.dravozo.fruits.kilo_kilo.KiloKilo;
import com.dravozo.fruits.suna_suna.SunaSuna;
import com.dravozo.fruits.supa_supa.SupaSupa;
import com.dravozo.fruits.uo_uo_seiryu.UoUoSeiryu;

import net.neoforged.fml.loading.FMLEnvironment;

/**
 * The built-in devil fruits, registered from the root {@code com.dravozo} package.
 */
final class BuiltinFruits {
    /**
     * Every fruit added here lands in FruitModules.all(), which DravoZoClient walks to run
     * each module's registerClient, so a fruit left out here also gets no client hooks.
     */
    static void register(FruitModuleContext ctx) {
        FruitModules.add(new GuraGura(), ctx);
        FruitModules.add(new UoUoSeiryu(), ctx);
        FruitModules.add(new SunaSuna(), ctx);
        FruitModules.add(new KiloKilo(), ctx);
        FruitModules.add(new BomuBomu(), ctx);
        FruitModules.add(new DoruDoru(), ctx);
        FruitModules.add(new SupaSupa(), ctx);

        // Dev-only fruits; registered only outside production.
        if (!FMLEnvironment.production) {
            FruitModules.add(new DebugZoan(), ctx);
            FruitModules.add(new DebugLogia(), ctx);
        }
    }

    private BuiltinFruits() {}
}
