/*
 * Immutable type and subtype pair whose toString gives "type: subtype", for example "notification:
 * tapped".
 */
package space.cleaner.junk.cleaner.logger;

import androidx.annotation.NonNull;

import java.util.Locale;

class EventLogAction {
    final String type;
    final String subType;

    EventLogAction(String type, String subType) {
        this.type = type;
        this.subType = subType;
    }

    @NonNull
    @Override
    public String toString() {
        return String.format(Locale.US, "%s: %s", type, subType);
    }
}
