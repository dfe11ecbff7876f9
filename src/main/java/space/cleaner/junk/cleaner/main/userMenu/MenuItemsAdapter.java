/*
 * Keeps its own list of MenuItems.MenuItem, which setItems replaces whole. Each item is bound to a
 * row inflated from menu_item_view, showing the icon and title and making the whole row the click
 * target.
 */
package space.cleaner.junk.cleaner.main.userMenu;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import space.cleaner.junk.cleaner.R;

/**
 * Shows the user menu as rows; a tap on a row runs its item's clickListener.
 */
public class MenuItemsAdapter extends RecyclerView.Adapter<MenuItemsAdapter.MenuItemViewHolder> {
    /**
     * A private copy, so later changes to the collection passed to setItems do not reach the
     * adapter.
     */
    private final List<MenuItems.MenuItem> items = new ArrayList<>();

    public void setItems(Collection<MenuItems.MenuItem> items) {
        this.items.clear();
        this.items.addAll(items);
        // Redraws every row, as the whole list may have changed.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public MenuItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MenuItemViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.menu_item_view, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MenuItemViewHolder holder, int position) {
        MenuItems.MenuItem item = items.get(position);
        holder.iconView.setImageResource(item.iconID);
        holder.titleView.setText(item.title);
        // Set on each bind, since a recycled row still holds the listener of the item it showed
        // before.
        holder.itemView.setOnClickListener(item.clickListener);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class MenuItemViewHolder extends RecyclerView.ViewHolder {
        private final ImageView iconView;
        private final TextView titleView;

        MenuItemViewHolder(@NonNull View itemView) {
            super(itemView);
            // Looked up once per holder, not on each bind.
            iconView = itemView.findViewById(R.id.menuItemIcon);
            titleView = itemView.findViewById(R.id.menuItemTitle);
        }
    }
}
