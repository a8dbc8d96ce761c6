// Stand-in for Minecraft's GameTest annotation: marks a game test method.
package net.minecraft.gametest.framework;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
@java.lang.annotation.Target(java.lang.annotation.ElementType.METHOD)
public @interface GameTest {
    String template() default "";
    String batch() default "defaultBatch";
    int timeoutTicks() default 100;
}
