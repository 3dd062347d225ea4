/*
 * Renders each EventCategory in the adapter's list as a row with its name and a colour icon from
 * EventColors. getView inflates a row only when no recycled view is offered, keeps a
 * CategoryViewHolder in the view's tag, and reuses that holder later so a recycled row skips the
 * view lookups.
 */
package com.ralsalia.calendar.eventcolor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsalia.base.util.BaseListAdapter;
import com.ralsalia.calendar.R;

public class CategoryAdapter extends BaseListAdapter<EventCategory> {
    public CategoryAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EventCategory category = getItem(position);
        CategoryViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.item_event_category, parent, false);
            holder = new CategoryViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            // The tag was set when this view was inflated in the branch above, so the cast holds
            // for views this adapter created.
            holder = (CategoryViewHolder) convertView.getTag();
        }
        holder.bind(category);
        return convertView;
    }

    class CategoryViewHolder {
        TextView nameView;
        ImageView colorView;

        public CategoryViewHolder(View itemView) {
            nameView = (TextView) itemView.findViewById(R.id.category_name);
            colorView = (ImageView) itemView.findViewById(R.id.category_color);
        }

        public void bind(EventCategory category) {
            // A null item leaves the views unchanged, so a recycled row keeps its previous text
            // and icon.
            if (category != null) {
                nameView.setText(category.getName());
                // The colour value is the key passed to EventColors; a value outside 1 to 7 gets
                // the same icon as key 1.
                int iconRes = EventColors.getCategoryIconRes(category.getColor());
                colorView.setImageResource(iconRes);
            }
        }
    }
}
