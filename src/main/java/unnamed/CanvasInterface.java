package unnamed;

/**
 * Marks the game's canvas for the SDK. Nothing calls a member through it, so it declares none.
 */
public interface CanvasInterface {
}
