/*
 * Fills a full-screen layout from argument extras: an icon resource under ViewIconExtra and four
 * optional texts, each hidden when its extra is absent. The close button pops the screen, and an
 * ad banner is shown in the adBanner view.
 */
package space.cleaner.junk.cleaner.fragmentWrapper;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import space.cleaner.junk.cleaner.R;

/**
 * Full screen shown over a tool once it has cleaned: the icon and texts given by the tool.
 */
public class CompletionFragment extends FragmentWrapperCompletion {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.completion_fragment_view, container, false);
        // Bundle.getInt gives 0 when ViewIconExtra is missing.
        Bundle arguments = getArguments();

        ((ImageView) view.findViewById(R.id.completionIcon)).setImageResource(arguments.getInt("ViewIconExtra"));
        setText(view, R.id.completionTitle, arguments.getString("ViewTitleExtra"));
        setText(view, R.id.completionLargeTitle, arguments.getString("ViewLargeTitleExtra"));
        setText(view, R.id.completionMessage, arguments.getString("ViewMessageExtra"));
        setText(view, R.id.completionComment, arguments.getString("ViewCommentExtra"));
        view.findViewById(R.id.closeButton).setOnClickListener(v -> popBack());
        showADBanner(inflater, view.findViewById(R.id.adBanner));

        return view;
    }

    private static void setText(View view, int id, @Nullable String text) {
        TextView textView = view.findViewById(id);
        textView.setText(text);
        // Uses GONE rather than INVISIBLE, so a missing text takes no room; an empty but present
        // string stays visible.
        textView.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }
}
