/*
 * Holds a byte count already scaled to a unit, with the scaled number and its unit name; toString
 * prints the number with two decimals, followed by the unit.
 */
package space.cleaner.junk.cleaner.utils;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class HumanReadableSize {

    public double size;

    public String measure;

    HumanReadableSize(double size, String measure) {
        this.size = size;
        this.measure = measure;
    }

    @NotNull
    @Override
    public String toString() {
        return String.format(Locale.US, "%.2f %s", size, measure);
    }
}
