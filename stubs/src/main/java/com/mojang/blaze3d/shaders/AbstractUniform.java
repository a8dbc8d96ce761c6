// Stand-in for Blaze3D's AbstractUniform: a shader uniform; setting it does nothing.
package com.mojang.blaze3d.shaders;

public class AbstractUniform {
    public void set(float x) {
    }

    public void set(float x, float y) {
    }

    public void set(float x, float y, float z) {
    }

    public void set(float x, float y, float z, float w) {
    }

    public void set(int x) {
    }
}
