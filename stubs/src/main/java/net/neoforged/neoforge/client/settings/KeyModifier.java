// Stand-in for NeoForge's KeyModifier: the modifier key a binding needs held (control, shift, alt or none).
package net.neoforged.neoforge.client.settings;

public enum KeyModifier {
    CONTROL, SHIFT, ALT, NONE
}
