/*
 * Builds a dialog where the user picks a gender and one constellation from a grid, then reports
 * the choice through a listener. The constructor reads two parallel string arrays of names and
 * dates, picks the column count from screen width, and builds the dialog only when both arrays
 * load. select() presets the gender and highlighted cell before show(). The grid cells and gender
 * views update the shared fields gender, selectedPositions and selectedIndex, and the confirm
 * button checks them before calling the listener and dismissing.
 */
package com.ralsalia.calendar.constellat;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralsalia.base.biz.Gender;
import com.ralsalia.base.util.DialogUtils;
import com.ralsalia.base.util.ResourceUtils;
import com.ralsalia.base.util.ToastUtil;
import com.ralsalia.base.widget.GridSpacingItemDecoration;
import com.ralsalia.calendar.R;

public class ConstellChooser {
    private final String[] names;
    private final String[] dates;
    /**
     * Must be final before buildDialog runs, because setupViews uses it for both the grid layout
     * manager and the spacing decoration.
     */
    private int spanCount = 4;
    private Gender gender;
    private AlertDialog dialog;
    private View contentView;
    private View male;
    private View female;
    private ConstellAdapter adapter;
    private ConstellSelectListener selectListener;

    /**
     * Holds the highlight state the grid binds from; select() and the cell click handler keep one
     * true entry, matching selectedIndex.
     */
    private SparseBooleanArray selectedPositions = new SparseBooleanArray();
    /**
     * A negative value means nothing is chosen yet, and confirm refuses to finish while it stays
     * negative.
     */
    private int selectedIndex = -1;

    public ConstellChooser(Context context) {
        Resources res = context.getResources();
        names = res.getStringArray(R.array.constells);
        dates = res.getStringArray(R.array.constell_dates);
        if (names != null && dates != null) {
            // A 320dp-wide screen gets 3 columns, while a 360dp-wide screen keeps the default 4.
            if (ResourceUtils.screenWidthDp(context) < 350) {
                spanCount = 3;
            }
            buildDialog(context);
        }
    }

    private void buildDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.constell_choose);
        // Screens shorter than 570dp get dialog_constell_choose, and taller ones get the _510
        // variant.
        int dlgLayout = ResourceUtils.screenHeightDp(context) < 570 ? R.layout.dialog_constell_choose : R.layout.dialog_constell_choose_510;
        ViewGroup contentView = (ViewGroup) LayoutInflater.from(context).inflate(dlgLayout, null);
        setupViews(context, contentView);
        builder.setView(contentView);
        // The back key can close the dialog without the listener being called.
        builder.setCancelable(true);
        dialog = builder.create();
    }

    public void show() {
        DialogUtils.showDialog(dialog);
    }

    public void dismiss() {
        DialogUtils.dismissDialog(dialog);
        contentView = null;
    }

    public void setSelectListener(ConstellSelectListener listener) {
        selectListener = listener;
    }

    /**
     * Needs the dialog to be built, because it touches the adapter and gender views. A negative
     * constell leaves no cell marked and keeps selectedIndex negative, so confirm still asks for a
     * choice.
     */
    public void select(Gender gender, int constell) {
        setGender(gender);
        selectedPositions.clear();
        if (constell >= 0) {
            selectedPositions.put(constell, true);
            adapter.notifyDataSetChanged();
        }
        selectedIndex = constell;
    }

    private void setupViews(final Context context, ViewGroup contentView) {
        RecyclerView list = (RecyclerView) contentView.findViewById(R.id.constell_layout);
        adapter = new ConstellAdapter(context);
        list.setLayoutManager(new GridLayoutManager(context,spanCount));
        list.addItemDecoration(new GridSpacingItemDecoration(spanCount, ResourceUtils.dpToPx(context, 10.0F), false));
        list.setAdapter(adapter);

        contentView.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Gender is checked before constellation, and each failure shows a toast and
                // leaves the dialog open.
                if (gender == null || gender == Gender.unknown) {
                    ToastUtil.showRes(context,R.string.tips_choose_gender);
                } else if (selectedIndex < 0) {
                    ToastUtil.showRes(context,R.string.tips_choose_constell);
                } else {
                    if (selectListener != null) {
                        // The listener gets the zero-based grid index and the name at that index
                        // of the constells array.
                        selectListener.onSelected(gender, selectedIndex, names[selectedIndex]);
                    }
                    dismiss();
                }
            }
        });

        female = contentView.findViewById(R.id.female);
        female.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the gender that is already selected does nothing. Otherwise setGender
                // flips both views, so only one shows as selected.
                if (!view.isSelected()) {
                    setGender(Gender.female);
                }
            }
        });
        male = contentView.findViewById(R.id.male);
        male.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!view.isSelected()) {
                    setGender(Gender.male);
                }
            }
        });

    }

    /**
     * For null or unknown, both views keep their state but the field still changes, so confirm
     * will reject it.
     */
    private void setGender(Gender g) {
        if (g == Gender.female) {
            female.setSelected(true);
            male.setSelected(false);
        } else if (g == Gender.male) {
            female.setSelected(false);
            male.setSelected(true);
        }
        gender = g;
    }

    /**
     * The item count comes from names alone, so dates must be at least as long, since bind indexes
     * both arrays by position.
     */
    class ConstellAdapter extends RecyclerView.Adapter<ConstellHolder>{

        private Context context;

        public ConstellAdapter(Context context) {
            this.context = context;
        }

        @Override
        public ConstellHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_constell,null);
            return new ConstellHolder(view);
        }

        @Override
        public void onBindViewHolder(ConstellHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            return names != null ? names.length : 0;
        }
    }

    class ConstellHolder extends RecyclerView.ViewHolder{

        private TextView nameView;
        private TextView dateView;
        private View itemView;

        public ConstellHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            nameView = (TextView) itemView.findViewById(R.id.constell_name);
            dateView = (TextView) itemView.findViewById(R.id.constell_date);
        }

        public void bind(final int position) {
            nameView.setText(names[position]);
            dateView.setText(dates[position]);
            // Highlight comes from selectedPositions rather than view state, so recycled holders
            // redraw correctly after notifyDataSetChanged.
            itemView.setSelected(selectedPositions.get(position));
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only an unselected cell reacts. For example, with 2 selected, tapping 5
                    // marks 5 true and 2 false, rebinds every cell and sets selectedIndex to 5. On
                    // the first pick the false entry goes under key -1, which no cell reads.
                    if (!itemView.isSelected()) {
                        selectedPositions.put(position,true);
                        selectedPositions.put(selectedIndex,false);
                        adapter.notifyDataSetChanged();
                        selectedIndex = position;
                    }
                }
            });
        }

    }

    /**
     * Called only from the confirm button, after both gender and constellation have passed
     * validation.
     */
    interface ConstellSelectListener{
        void onSelected(Gender gender, int index, String name);
    }
}
