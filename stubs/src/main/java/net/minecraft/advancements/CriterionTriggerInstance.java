// Stand-in for Minecraft's CriterionTriggerInstance: the configured condition of a trigger.
package net.minecraft.advancements;

public interface CriterionTriggerInstance {
}
