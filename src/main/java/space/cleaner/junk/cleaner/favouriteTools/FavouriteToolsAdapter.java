/*
 * Shows FavouriteTool entries as rows with an icon, a title and a description. Tapping anywhere on
 * a row runs the tool's clickListener, which runs its action and records the time of use.
 */
package space.cleaner.junk.cleaner.favouriteTools;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import space.cleaner.junk.cleaner.R;

public class FavouriteToolsAdapter extends RecyclerView.Adapter<FavouriteToolsAdapter.FavouriteToolViewHolder> {
    /**
     * Starts empty; rows appear only after setItems.
     */
    private List<FavouriteTool> toolsList = new ArrayList<>();

    @NonNull
    @Override
    public FavouriteToolViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new FavouriteToolViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.favourite_tool_view, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull FavouriteToolViewHolder holder, int position) {
        holder.iconView.setImageResource(toolsList.get(position).iconID);
        holder.title.setText(toolsList.get(position).title);
        holder.description.setText(toolsList.get(position).description);

        // The listener goes on the whole row view, and the button found in the holder gets none
        // here.
        holder.itemView.setOnClickListener(toolsList.get(position).clickListener);
    }

    @Override
    public int getItemCount() {
        return toolsList.size();
    }

    /**
     * Appends to the items already shown instead of replacing them, then redraws every row.
     */
    public void setItems(Collection<FavouriteTool> items) {
        toolsList.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Caches the row's subviews, looked up once when the row is created.
     */
    class FavouriteToolViewHolder extends RecyclerView.ViewHolder {
        private final ImageView iconView;
        private final TextView title;
        private final TextView description;
        private final ImageButton button;

        FavouriteToolViewHolder(@NonNull View itemView) {
            super(itemView);

            iconView = itemView.findViewById(R.id.toolIcon);
            title = itemView.findViewById(R.id.toolTitle);
            description = itemView.findViewById(R.id.toolDescription);
            button = itemView.findViewById(R.id.toolButton);
        }
    }
}
