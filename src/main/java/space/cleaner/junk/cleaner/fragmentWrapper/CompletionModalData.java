package space.cleaner.junk.cleaner.fragmentWrapper;

/**
 * What a completion modal shows: a title and a freed size with its measure.
 */
public class CompletionModalData {
    final String title;
    /**
     * Already scaled to the unit in measure, not a byte count.
     */
    final double size;
    final String measure;

    public CompletionModalData(String title, double size, String measure) {
        this.title = title;
        this.size = size;
        this.measure = measure;
    }
}
