/*
 * Lists scope options as rows and checks the row whose code matches the last clicked one. The
 * selected value starts at 0, which the scope dialog's codes 1 to 3 never use, so no row is
 * checked until a click, and no setter exists to change that. A click records the code, rebinds
 * the rows so the check moves, then passes the option to the listener.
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

public class ScopeOptionAdapter extends BaseListAdapter<ScopeOption> {

    private int selectedValue = 0;
    private OnScopeSelectedListener listener;

    public ScopeOptionAdapter(Context ctx) {
        super(ctx);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ScopeOption item = getItem(position);
        ScopeViewHolder viewHolder;
        // A new row view gets a holder stored in its tag, and a recycled one reuses that holder,
        // rebound to this position's option.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_reminder_check_layout,
                    parent, false);
            viewHolder = new ScopeViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ScopeViewHolder) convertView.getTag();
        }
        viewHolder.bind(item);
        return convertView;
    }

    public void setOnScopeSelectedListener(OnScopeSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnScopeSelectedListener {

        void onScopeSelected(ScopeOption option);
    }

    class ScopeViewHolder implements View.OnClickListener{

        TextView title;
        ImageView check;
        ScopeOption item;

        public ScopeViewHolder(View itemView) {
            title = (TextView) itemView.findViewById(R.id.tv_content);
            check = (ImageView) itemView.findViewById(R.id.iv_check);
            itemView.setOnClickListener(this);
        }

        public void bind(ScopeOption option) {
            if (option != null) {
                item = option;
                title.setText(option.getLabel());
                // Every row compares its code against the one shared selectedValue, so a click
                // unchecks the row that was checked before.
                check.setVisibility(option.getValue() == selectedValue ? View.VISIBLE : View.INVISIBLE);
            }
        }

        @Override
        public void onClick(View v) {
            // The state change and refresh come before the listener, so the dialog's dismiss runs
            // last.
            selectedValue = item.getValue();
            notifyDataSetChanged();
            if (listener != null) {
                listener.onScopeSelected(item);
            }
        }
    }
}
