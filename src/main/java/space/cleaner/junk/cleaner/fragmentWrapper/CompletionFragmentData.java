package space.cleaner.junk.cleaner.fragmentWrapper;

/**
 * What a completion screen shows; the texts that a tool does not give stay null and are hidden.
 */
public class CompletionFragmentData {
    /**
     * Package-private and final: set once here, read within fragmentWrapper.
     */
    final int icon;
    final String title;
    final String largeTitle;
    final String message;
    final String comment;

    public CompletionFragmentData(int icon, String title, String message) {
        this(icon, title, null, message, null);
    }

    public CompletionFragmentData(int icon, String title, String largeTitle, String message, String comment) {
        this.icon = icon;
        this.title = title;
        this.largeTitle = largeTitle;
        this.message = message;
        this.comment = comment;
    }
}
