/*
 * Lists categories as selectable colour rows and marks each row whose colour equals the selected
 * value with a check icon. The selection lives in the adapter, not in the items. setSelectedColor
 * or a tap on a row changes it and calls notifyDataSetChanged, which rebinds the visible rows so
 * the check follows the new value. A tap also reports the tapped category to one
 * OnColorSelectedListener.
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

public class ColorPickerAdapter extends BaseListAdapter<EventCategory> {
    /**
     * Starts at the default category id and is compared with each item's colour in bind, so an
     * item whose colour is 1 starts checked.
     */
    private int selectedColor = EventColors.DEFAULT_CATEGORY_ID;

    public ColorPickerAdapter(Context context) {
        super(context);
    }

    public void setSelectedColor(int color) {
        // Refreshes the list so the check moves to the rows matching the new colour.
        selectedColor = color;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EventCategory category = getItem(position);
        ColorViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.item_event_category_color_list, parent, false);
            holder = new ColorViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ColorViewHolder) convertView.getTag();
        }
        holder.bind(category);

        return convertView;
    }

    class ColorViewHolder implements View.OnClickListener {
        TextView nameView;
        ImageView colorView;
        ImageView checkView;

        EventCategory category;

        public ColorViewHolder(View itemView) {
            nameView = (TextView) itemView.findViewById(R.id.color_name);
            colorView = (ImageView) itemView.findViewById(R.id.color_icon);
            checkView = (ImageView) itemView.findViewById(R.id.check);
            // The whole row is clickable, not just the icon.
            itemView.setOnClickListener(this);
        }

        public void bind(EventCategory category) {
            if (category != null) {
                this.category = category;
                nameView.setText(category.getName());
                int iconRes = EventColors.getCategoryIconRes(category.getColor());
                colorView.setImageResource(iconRes);
                if (category.getColor() == selectedColor) {
                    checkView.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE keeps the check's space in the layout, so the row's size does not
                    // change when it becomes checked.
                    checkView.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public void onClick(View v) {
            // Uses the category from the last bind. The selection is updated and a redraw
            // requested before the listener runs.
            selectedColor = category.getColor();
            notifyDataSetChanged();
            if (listener != null) {
                listener.onColorSelected(category);
            }
        }
    }

    private OnColorSelectedListener listener;

    /**
     * Passing null clears the listener; taps then only move the check.
     */
    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnColorSelectedListener {
        void onColorSelected(EventCategory category);
    }
}
