// Stand-in for Minecraft's TutorialSteps: the steps of the new-player tutorial.
package net.minecraft.client.tutorial;

public enum TutorialSteps {
    NONE
}
