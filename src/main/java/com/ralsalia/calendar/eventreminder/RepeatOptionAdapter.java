/*
 * Shows repeat options as rows, with a check mark on the row whose code equals the adapter's
 * selected value. Each row's holder keeps the option it last bound. A click makes that code the
 * selected one, rebinds the rows so the check moves, then tells the listener.
 */
package com.ralsalia.calendar.eventreminder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsalia.base.util.BaseListAdapter;
import com.ralsalia.calendar.R;

public class RepeatOptionAdapter extends BaseListAdapter<RepeatOption> {

    /**
     * Code of the checked row; it starts at 0, which no option uses, until setSelectedValue or a
     * click changes it.
     */
    private int selectedValue;
    private OnRepeatSelectedListener listener;

    public RepeatOptionAdapter(Context ctx) {
        super(ctx);
    }

    public void setSelectedValue(int repetition) {
        selectedValue = repetition;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RepeatOption option = getItem(position);
        RepeatViewHolder viewHolder;
        // Row views are recycled: a new view gets a holder stored in its tag, and a reused view's
        // holder is taken from the tag and rebound to this position's option.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_reminder_check_layout,
                    parent, false);
            viewHolder = new RepeatViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (RepeatViewHolder) convertView.getTag();
        }
        viewHolder.bind(option);
        return convertView;
    }

    public void setOnRepeatSelectedListener(OnRepeatSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnRepeatSelectedListener {

        void onRepeatSelected(RepeatOption option);
    }

    class RepeatViewHolder implements View.OnClickListener {

        TextView title;
        ImageView check;
        RepeatOption item;

        public RepeatViewHolder(View itemView) {
            title = (TextView) itemView.findViewById(R.id.tv_content);
            check = (ImageView) itemView.findViewById(R.id.iv_check);
            itemView.setOnClickListener(this);
        }

        public void bind(RepeatOption option) {
            // A null option leaves the row showing its previous content.
            if (option != null) {
                item = option;
                title.setText(option.getLabel());
                // INVISIBLE rather than GONE keeps the row's layout the same whether it is checked
                // or not.
                check.setVisibility(option.getValue() == selectedValue ? View.VISIBLE
                        : View.INVISIBLE);
            }
        }

        @Override
        public void onClick(View v) {
            // The selection is updated and the rows refreshed before the listener runs, so a
            // listener that dismisses the dialog does so last.
            selectedValue = item.getValue();
            notifyDataSetChanged();
            if (listener != null) {
                listener.onRepeatSelected(item);
            }
        }
    }
}
