// Stand-in for Minecraft's MouseHandler: the left mouse button's pressed state.
package net.minecraft.client;

public class MouseHandler {
    private boolean leftPressed;

    public boolean isLeftPressed() {
        return leftPressed;
    }
}
