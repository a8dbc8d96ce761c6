// Stand-in for Minecraft's KeyboardInput: reads the movement key mappings into impulses.
package net.minecraft.client.player;

import net.minecraft.client.Options;

public class KeyboardInput extends Input {
    private final Options options;

    public KeyboardInput(Options options) {
        this.options = options;
    }

    public void tick(boolean slow, float slowFactor) {
        up = options.keyUp.isDown();
        down = options.keyDown.isDown();
        left = options.keyLeft.isDown();
        right = options.keyRight.isDown();
        forwardImpulse = up == down ? 0.0F : up ? 1.0F : -1.0F;
        leftImpulse = left == right ? 0.0F : left ? 1.0F : -1.0F;
        jumping = options.keyJump.isDown();
        shiftKeyDown = options.keyShift.isDown();
        if (slow) {
            leftImpulse *= slowFactor;
            forwardImpulse *= slowFactor;
        }
    }
}
