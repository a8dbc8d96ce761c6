// Stand-in for Minecraft's Tutorial: the current tutorial step.
package net.minecraft.client.tutorial;

public class Tutorial {
    private TutorialSteps step = TutorialSteps.MOVEMENT;

    public void setStep(TutorialSteps step) {
        this.step = step;
    }

    public TutorialSteps getStep() {
        return step;
    }
}
