/*
 * Shows each Group as a row with its logo, title, file count and size, and routes taps on the row
 * and on its clean button to that group. Binding a row registers a size listener on the group,
 * which refreshes the labels while the holder still shows that position.
 */
package space.cleaner.junk.cleaner.favouriteTools.whatsappCleaner;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import space.cleaner.junk.cleaner.R;
import space.cleaner.junk.cleaner.utils.Utils;

class GroupAdapter extends RecyclerView.Adapter<GroupAdapterViewHolder>
{
	private final List<Group> groupsList = new ArrayList<>();
	private final Context context;
	
	GroupAdapter(Context context)
	{
		this.context = context;
	}
	
	/**
	 * Groups are appended, not replaced, so calling this twice lists each group twice.
	 */
	void setItems(Collection<Group> groups)
	{
		groupsList.addAll(groups);
		notifyDataSetChanged();
	}
	
	@NonNull
	@Override
	public GroupAdapterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
	{
		return new GroupAdapterViewHolder(LayoutInflater.from(parent.getContext())
				.inflate(R.layout.whatsapp_group_view, parent, false));
	}
	
	@Override
	public void onBindViewHolder(@NonNull GroupAdapterViewHolder holder, int position)
	{
		final int elementPosition = holder.getAdapterPosition();
		final Group group = groupsList.get(elementPosition);
		
		// setOnSizeChanged overwrites the group's single listener, so only the most recent bind of
		// this group receives size events.
		group.setOnSizeChanged((oldSize, newSize) ->
		{
			// A holder since bound to another group no longer shows this one.
			if(holder.getAdapterPosition() != elementPosition)
			{
				return;
			}
			holder.elementsCountTitle.setText(context.getString(R.string.whatsAppCleanerFilesTitle, group.getElementsCount()));
			holder.elementsSizeTitle.setText(context.getString(R.string.whatsAppCleanerFilesSizeTitle, Utils.convertHumanReadableBytes(group.getSize()).toString()));
			// notifyItemChanged rebinds this position, which registers the listener again and
			// rewrites the labels from the group's current values.
			notifyItemChanged(elementPosition);
		});
		
		holder.groupLogo.setImageResource(group.getLogoID());
		holder.groupTitle.setText(group.getTitle());
		
		holder.elementsCountTitle.setText(context.getString(R.string.whatsAppCleanerFilesTitle, group.getElementsCount()));
		holder.elementsSizeTitle.setText(context.getString(R.string.whatsAppCleanerFilesSizeTitle, Utils.convertHumanReadableBytes(group.getSize()).toString()));
		
		holder.cleanButton.setOnClickListener(v ->
		{
			// onCleaningStart must run before clean so that the group forwards its later
			// completion.
			group.onCleaningStart();
			group.clean();
		});
		
		holder.itemView.setOnClickListener(v -> group.onElementClicked());
	}
	
	@Override
	public int getItemCount()
	{
		return groupsList.size();
	}
}
