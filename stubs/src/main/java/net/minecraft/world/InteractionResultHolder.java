// Stand-in for Minecraft's net.minecraft.world.InteractionResultHolder: a result with the stack it leaves.
package net.minecraft.world;

/**
 * Unlike Minecraft's class, has no getter for the held object.
 */
public class InteractionResultHolder<T> {
    private final InteractionResult result;
    private final T object;

    public InteractionResultHolder(InteractionResult result, T object) {
        this.result = result;
        this.object = object;
    }

    public static <T> InteractionResultHolder<T> pass(T object) {
        return new InteractionResultHolder<>(InteractionResult.PASS, object);
    }

    public static <T> InteractionResultHolder<T> consume(T object) {
        return new InteractionResultHolder<>(InteractionResult.CONSUME, object);
    }

    /** getResult */
    public InteractionResult m_19089_() {
        return result;
    }
}
