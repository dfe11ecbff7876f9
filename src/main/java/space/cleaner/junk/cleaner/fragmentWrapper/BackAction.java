package space.cleaner.junk.cleaner.fragmentWrapper;

/**
 * Where a screen goes back to: the screen under it, or the main screen.
 */
public enum BackAction {
    POP_BACK,
    POP_MAIN
}
