/**
 * Rendering settings: effectsEnabled lets Sprite hand its pixels to the image effect in force
 * (Display2.getEffectMode) instead of its own transform.
 */
public final class RenderConfig {
    public static boolean effectsEnabled;
}
