// Stand-in for NeoForge's RegisterGameTestsEvent: mods name the classes holding their game tests.
package net.neoforged.neoforge.event;

import java.util.LinkedHashSet;
import java.util.Set;
import net.neoforged.bus.api.Event;

public class RegisterGameTestsEvent extends Event {
    private final Set<Class<?>> testClasses = new LinkedHashSet<>();

    public void register(Class<?> testClass) {
        testClasses.add(testClass);
    }

    public Set<Class<?>> getTestClasses() {
        return testClasses;
    }
}
