// Stand-in for Minecraft's AdvancementType: task, goal or challenge frame.
package net.minecraft.advancements;

public enum AdvancementType {
    TASK, CHALLENGE, GOAL
}
