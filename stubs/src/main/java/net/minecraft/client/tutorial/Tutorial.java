// Stand-in for Minecraft's Tutorial: the new-player tutorial, which the stand-in never shows.
package net.minecraft.client.tutorial;

public class Tutorial {
    public void setStep(TutorialSteps step) {
    }
}
