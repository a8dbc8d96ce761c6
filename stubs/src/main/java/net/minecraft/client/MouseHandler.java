// Stand-in for Minecraft's MouseHandler: the cursor position and the mouse buttons' pressed state.
package net.minecraft.client;

public class MouseHandler {
    private boolean leftPressed;
    private double xpos;
    private double ypos;

    public boolean isLeftPressed() {
        return leftPressed;
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public void setLeftPressed(boolean pressed) {
        this.leftPressed = pressed;
    }

    public void setPosition(double x, double y) {
        this.xpos = x;
        this.ypos = y;
    }
}
