/*
 * Shows the user screen: a layout with an avatar, a name field and a vertical list of menu items.
 * The items come from MenuItems, which receives the child fragment manager so the screens they
 * open are placed inside this fragment.
 */
package space.cleaner.junk.cleaner.main;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import space.cleaner.junk.cleaner.R;
import space.cleaner.junk.cleaner.main.userMenu.MenuItems;
import space.cleaner.junk.cleaner.main.userMenu.MenuItemsAdapter;

public class UserFragment extends Fragment
{
    private ImageView avatarView;
    private TextView userNameView;

    private RecyclerView menuItemsView;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them after a
     * configuration change or process restart.
     */
    public UserFragment()
    {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        final View root = inflater.inflate(R.layout.user_fragment_view, container, false);

        avatarView = root.findViewById(R.id.userAvatar);

        userNameView = root.findViewById(R.id.userName);

        MenuItemsAdapter adapter = new MenuItemsAdapter();
        // getContext() is non-null here because onCreateView runs only while the fragment is
        // attached.
        adapter.setItems(MenuItems.get(getContext(), getChildFragmentManager()));

        menuItemsView = root.findViewById(R.id.itemsView);
        menuItemsView.setLayoutManager(new LinearLayoutManager(getContext()));
        menuItemsView.setAdapter(adapter);

        return root;
    }
}
