// Stand-in for Brigadier's Message: text shown for an error or suggestion tooltip.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
