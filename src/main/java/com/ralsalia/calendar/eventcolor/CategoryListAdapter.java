/*
 * Shows event categories as rows with a name, a colour icon and an edit button, and reports taps
 * on that button to one OnCategoryClickListener. getView reuses recycled rows through a holder
 * kept in the view's tag. bind records the row's current category so the button's click handler
 * can pass it on.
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

public class CategoryListAdapter extends BaseListAdapter<EventCategory> {
    public CategoryListAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EventCategory category = getItem(position);
        CategoryListViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.item_event_category_list, parent, false);
            holder = new CategoryListViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (CategoryListViewHolder) convertView.getTag();
        }
        holder.bind(category);
        return convertView;
    }

    class CategoryListViewHolder implements View.OnClickListener {
        TextView nameView;
        ImageView colorView;
        ImageView editButton;

        /**
         * Set by bind and read in onClick. It is null until a non-null category is bound, and it
         * follows the latest item when the row is recycled.
         */
        EventCategory category;

        public CategoryListViewHolder(View itemView) {
            nameView = (TextView) itemView.findViewById(R.id.category_name);
            colorView = (ImageView) itemView.findViewById(R.id.category_color);
            editButton = (ImageView) itemView.findViewById(R.id.edit);
            // The holder itself is the click handler, so one listener object serves the row for
            // every item it shows.
            editButton.setOnClickListener(this);
        }

        public void bind(EventCategory category) {
            if (category != null) {
                this.category = category;
                nameView.setText(category.getName());
                int iconRes = EventColors.getCategoryIconRes(category.getColor());
                colorView.setImageResource(iconRes);
            }
        }

        @Override
        public void onClick(View v) {
            // The adapter's listener field is read at click time, so a listener set after rows
            // were created still receives clicks. With none set, the tap is ignored.
            if (listener != null) {
                listener.onCategoryClick(category);
            }
        }
    }

    private OnCategoryClickListener listener;

    /**
     * Passing null clears the listener.
     */
    public void setOnCategoryClickListener(OnCategoryClickListener listener) {
        this.listener = listener;
    }

    public interface OnCategoryClickListener {
        void onCategoryClick(EventCategory category);
    }
}
