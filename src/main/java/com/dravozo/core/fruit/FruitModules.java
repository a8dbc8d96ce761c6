package com.dravozo.core.fruit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Collects the added fruit modules in registration order. Modules must be added before the
 * fruit registry freezes.
 */
public final class FruitModules {

    private static final List<FruitModule> MODULES = new ArrayList<>();

    /**
     * Adds a module during mod construction and runs its registration, failing if the module
     * did not register the fruit it declares.
     */
    public static synchronized void add(FruitModule module, FruitModuleContext ctx) {
        if (FruitRegistry.isFrozen()) {
            throw new IllegalStateException("Fruit modules must be added during mod construction: " + module.id());
        }
        // The module is listed before register runs, so it stays in the list even if register
        // throws or the check below fails.
        MODULES.add(module);
        module.register(ctx);
        // The check looks up module.id(), so registering a fruit under any other id fails here.
        if (FruitRegistry.get(module.id()) == null) {
            throw new IllegalStateException("Fruit module " + module.id() + " did not register its fruit");
        }
    }

    public static List<FruitModule> all() {
        return Collections.unmodifiableList(MODULES);
    }

    private FruitModules() {}
}
