/*
 * Fills a modal layout from three argument extras: a title, a freed size and its unit. A close
 * button pops the modal, and an ad banner is shown beneath.
 */
package space.cleaner.junk.cleaner.fragmentWrapper;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

import space.cleaner.junk.cleaner.R;

/**
 * Modal shown over a tool once it has deleted files: a title and the freed size.
 */
public class CompletionModal extends FragmentWrapperCompletion {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.completion_modal_view, container, false);
        // The size is written with two decimals under Locale.US, so with a point, for example 12.5
        // as 12.50. A missing size extra reads as 0.0 and shows 0.00.
        Bundle arguments = getArguments();

        ((TextView) view.findViewById(R.id.completionTitle)).setText(arguments.getString("ViewTitleExtra"));
        ((TextView) view.findViewById(R.id.completionSize)).setText(String.format(Locale.US, "%.2f", arguments.getDouble("ViewSizeExtra")));
        ((TextView) view.findViewById(R.id.completionMeasure)).setText(arguments.getString("ViewMeasureExtra"));
        view.findViewById(R.id.closeButton).setOnClickListener(v -> popBack());
        showADBanner(inflater, view.findViewById(R.id.adBanner));

        return view;
    }
}
