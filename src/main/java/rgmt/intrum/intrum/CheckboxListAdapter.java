/*
 * RecyclerView adapter that shows one checkbox per string and tracks which ones are checked by
 * name. Tapping a row toggles its box, updates checkedItems and reports the change to the
 * listener. Binding sets each box from checkedItems, so recycled views show the right state.
 * getSelectedCheckboxes returns the checked names in list order.
 */
package rgmt.intrum.intrum;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;

public class CheckboxListAdapter extends RecyclerView.Adapter<CheckboxListAdapter.MyViewHolder> {
    int itemLayout;
    String[] checkboxesList;
    // Names of the checked items: a recycled row takes its state from here, not from its last item
    HashSet<String> checkedItems = new HashSet<>();

    private OnItemCheckListener onItemCheckListener;

    interface OnItemCheckListener {
        void onItemCheck(String item);
        void onItemUncheck(String item);
    }

    public CheckboxListAdapter(int layoutId, String[] checkboxesList, OnItemCheckListener onItemCheckListener) {
        super();

        this.itemLayout = layoutId;
        this.checkboxesList = checkboxesList;
        this.onItemCheckListener = onItemCheckListener;

        Log.d("TEST", "checkboxesList length is " + this.checkboxesList.length);
    }

    /**
     * Checked names survive a list swap: a name that reappears comes back checked, and names
     * missing from the new list are left out of getSelectedCheckboxes.
     */
    public void setCheckboxesList(String[] checkboxesList) {
        this.checkboxesList = checkboxesList;

        notifyDataSetChanged();
    }

    /**
     * Walks the current list rather than the set, so results follow display order and drop names
     * that are no longer listed. A name listed twice appears twice.
     */
    public String[] getSelectedCheckboxes() {
        ArrayList<String> selectedItems = new ArrayList<>();

        for (int i = 0; i < checkboxesList.length; i++) {
            if (checkedItems.contains(checkboxesList[i])) selectedItems.add(checkboxesList[i]);
        }

        return selectedItems.toArray(new String[0]);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(itemLayout, parent, false);

        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int index) {
        String checkboxName = checkboxesList[index];

        holder.checkBox.setText(checkboxName);
        holder.checkBox.setChecked(checkedItems.contains(checkboxName));

        // The listener is replaced on each bind, so it always refers to the name currently bound
        // to this holder.
        holder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The box itself is not clickable, so the whole row toggles it here before the new
                // state is read.
                holder.checkBox.setChecked(!holder.checkBox.isChecked());

                if (holder.checkBox.isChecked()) {
                    checkedItems.add(checkboxName);
                    onItemCheckListener.onItemCheck(checkboxName);
                } else {
                    checkedItems.remove(checkboxName);
                    onItemCheckListener.onItemUncheck(checkboxName);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        Log.d("TEST", "checkboxesList length is " + checkboxesList.length);

        return checkboxesList.length;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;
        View itemView;

        public MyViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;

            checkBox = itemView.findViewById(R.id.checkBox);
            // With the box unclickable, taps on it reach the row's listener instead of being
            // consumed by the checkbox.
            checkBox.setClickable(false);
        }

        public void setOnClickListener(View.OnClickListener listener) {
            itemView.setOnClickListener(listener);
        }
    }
}
