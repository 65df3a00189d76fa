/*
 * Shows a list of lateral strings as a single-choice list, each row with a radio button, and keeps
 * the chosen row's position and text so the caller can read the selection through getLateral.
 * Selection state lives in the adapter, not in the views: binding checks only the row at
 * mSelectedItem, and a click stores the new position and rebinds every row.
 */
package com.zenvinex.taxista.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvinex.taxista.R;

import java.util.ArrayList;
import java.util.List;

public class AdapterRefrendados extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<String> refrendadosResults;
    private Context mContext;
    /**
     * -1 means no row is chosen; otherwise this holds the adapter position of the last clicked
     * row.
     */
    public int mSelectedItem = -1; // RadioButton validate
    /**
     * Text of the last clicked row; empty until a row is chosen and again after clear.
     */
    public String lateral = ""; // RadioButton validate

    public AdapterRefrendados(Context context) {
        this.mContext = context;
        this.refrendadosResults = new ArrayList<>();
    }

    public List<String> getJobs() {
        return refrendadosResults;
    }

    /**
     * Replaces the backing list without notifying the RecyclerView, so the caller must trigger a
     * refresh.
     */
    public void setJobs(List<String> refrendadosResults) {
        this.refrendadosResults = refrendadosResults;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lateral_refrendado, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        String lateral = refrendadosResults.get(position);

        ((MyViewHolder) holder).tv_lateral.setText(lateral);
        ((MyViewHolder) holder).rb_opcion.setTag(position); // RadioButton validate
        ((MyViewHolder) holder).rb_opcion.setChecked(position == mSelectedItem); // RadioButton validate
    }

    @Override
    public int getItemCount() {
        return refrendadosResults == null ? 0 : refrendadosResults.size();
    }

    /*
   Helpers
   _________________________________________________________________________________________________
    */
    public void add(String r) {
        refrendadosResults.add(r);
        notifyItemInserted(refrendadosResults.size() - 1);
    }

    public void addAll(List<String> refrendadosResultList) {
        if (refrendadosResultList != null) {
            for (String refrendado : refrendadosResultList) {
                add(refrendado);
            }
        } else {
            Toast.makeText(mContext, "There are no more events!", Toast.LENGTH_SHORT).show();
        }
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    public String getLateral() {
        return lateral;
    }

    public void clear() {
        // The selection is reset along with the data, so a stale position cannot check a row in
        // the next list.
        mSelectedItem = -1;
        lateral = "";

        // The size is read before clearing because notifyItemRangeRemoved needs the count of rows
        // that existed.
        int size = refrendadosResults.size();
        refrendadosResults.clear();
        notifyItemRangeRemoved(0, size);
    }

    public String getItem(int position) {
        return refrendadosResults.get(position);
    }


    /*
   View Holders
   _________________________________________________________________________________________________
    */

    /**
     * Main list's content ViewHolder
     */
    protected class MyViewHolder extends RecyclerView.ViewHolder {

        TextView tv_lateral;
        RadioButton rb_opcion;

        private MyViewHolder(View itemView) {
            super(itemView);
            tv_lateral = itemView.findViewById(R.id.tv_lateral);
            rb_opcion = itemView.findViewById(R.id.rb_opcion);

            // Selecting a row marks it as the only checked one and remembers its lateral
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Records the clicked position, then rebinds all rows so the previously
                    // checked radio button is unchecked and only this one shows as checked.
                    mSelectedItem = getAdapterPosition();
                    notifyDataSetChanged();
                    // Reads the text from this row's own view, which holds the lateral bound at
                    // this position.
                    lateral = tv_lateral.getText().toString();
                }
            };

            itemView.setOnClickListener(clickListener);
            // The same listener is on the row and the radio button, so tapping either one selects
            // the row.
            rb_opcion.setOnClickListener(clickListener);
        }
    }
}
