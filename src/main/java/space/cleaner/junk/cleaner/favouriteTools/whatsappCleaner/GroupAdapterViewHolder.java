/*
 * Looks up the logo, title, count label, size label and clean button of a whatsapp_group_view row
 * once, when the holder is created, so that GroupAdapter can set them directly on every bind
 * without searching the view tree again.
 */
package space.cleaner.junk.cleaner.favouriteTools.whatsappCleaner;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import space.cleaner.junk.cleaner.R;

class GroupAdapterViewHolder extends RecyclerView.ViewHolder
{
	ImageView groupLogo;
	TextView groupTitle;
	TextView elementsCountTitle;
	TextView elementsSizeTitle;
	ImageButton cleanButton;
	
	GroupAdapterViewHolder(@NonNull View itemView)
	{
		super(itemView);
		
		groupLogo = itemView.findViewById(R.id.groupLogo);
		groupTitle = itemView.findViewById(R.id.groupTitle);
		elementsCountTitle = itemView.findViewById(R.id.groupFilesCountLabel);
		elementsSizeTitle = itemView.findViewById(R.id.groupFilesSizeLabel);
		cleanButton = itemView.findViewById(R.id.groupCleanButton);
	}
}
