/*
 * Feeds a RecyclerView with a driver's service history, one row per Historial, plus an optional
 * trailing row that shows a progress bar or a retry message while the next page loads. The hosting
 * fragment is also the pagination callback. It appends pages through addAll, brackets each load
 * with addLoadingFooter and removeLoadingFooter, and calls showRetry on failure, and tapping the
 * retry footer then asks it to reload. The footer is a blank Historial kept as the list's last
 * element and flagged by isLoadingAdded, so view typing, binding and removal all rely on it
 * staying at the end. Tapping a normal row opens the service detail screen with that row's values.
 */
package com.zenvinex.taxista.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinex.taxista.DetalleServicioActivity;
import com.zenvinex.taxista.R;
import com.zenvinex.taxista.model.Historial;
import com.zenvinex.taxista.utils.PaginationAdapterCallback;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AdapterHistorial extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Backing list for all rows; while the footer is shown, its last element is the blank
     * placeholder rather than a real service.
     */
    private List<Historial> historialResults;
    private Context context;
    private PaginationAdapterCallback mCallback;
    /**
     * True while the placeholder footer sits at the end of the list; getItemViewType uses it to
     * tell the footer from a real last row.
     */
    private boolean isLoadingAdded = false;
    /**
     * When true the footer binds as an error message with a retry control instead of a spinner.
     */
    private boolean retryPageLoad = false;
    private Fragment historialFragment;
    /**
     * Last non-null message passed to showRetry; while null the footer falls back to a generic
     * string resource.
     */
    private String errorMsg;
    /**
     * Passed unchanged to every detail screen opened from this list.
     */
    private String lateral;

    private static final int ITEM = 0;
    private static final int LOADING = 1;

    public AdapterHistorial(Context context, Fragment historialFragment, String lateral) {
        this.context = context;
        // The cast requires the fragment to implement PaginationAdapterCallback; any other
        // fragment throws ClassCastException here.
        this.mCallback = (PaginationAdapterCallback) historialFragment;
        this.historialFragment = historialFragment;
        this.lateral = lateral;
        this.historialResults = new ArrayList<>();
    }

    public List<Historial> getJobs() {
        return historialResults;
    }

    /**
     * Replaces the backing list itself without notifying the RecyclerView, so the caller must
     * trigger a refresh; a null list makes getItemCount report zero.
     */
    public void setJobs(List<Historial> historialResults) {
        this.historialResults = historialResults;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Each view type inflates its own layout: a service row, or the progress and retry footer.
        switch (viewType) {
            case ITEM:
                View viewItem = inflater.inflate(R.layout.item_historial, parent, false);
                viewHolder = new JobVH(viewItem);
                break;
            case LOADING:
                View viewLoading = inflater.inflate(R.layout.item_progress, parent, false);
                viewHolder = new LoadingVH(viewLoading);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Fetched before the type check, so for the footer this is the blank placeholder; only the
        // ITEM branch reads its fields.
        Historial historial = historialResults.get(position);

        int newPosition = getItemViewType(position);
        switch (newPosition) {
            case ITEM:
                JobVH jobVH = (JobVH) holder;

                final String direccion = historial.getDireccion().toUpperCase();
                final String direccionComplemento = historial.getSector() + " / " + historial.getBarrio();
                // Date and time are joined with a space to match the input pattern of
                // parseDateTime; if parsing fails the row gets null as its date text.
                final String fechaHora = parseDateTime(historial.getFecha() + " " + historial.getHora());
                jobVH.tv_direccion.setText(direccion);
                jobVH.tv_complemento.setText(direccionComplemento.toUpperCase());
                jobVH.tv_fecha_hora.setText(fechaHora);

                // Row colours depend on the service's sector
                switch (historial.getSector().toUpperCase()) {
                    // Matching ignores case because the sector is upper-cased, and each branch
                    // sets the background and all three text colours, overwriting whatever a
                    // recycled row of another sector left behind.
                    case "PEREIRA":
                        jobVH.ly_direccion.setBackgroundColor(context.getResources().getColor(R.color.servicios_pereira));
                        jobVH.tv_direccion.setTextColor(context.getResources().getColor(R.color.black_text));
                        jobVH.tv_complemento.setTextColor(context.getResources().getColor(R.color.black_text));
                        jobVH.tv_fecha_hora.setTextColor(context.getResources().getColor(R.color.black_text));
                        break;

                    case "DOSQUEBRADAS":
                        jobVH.ly_direccion.setBackgroundColor(context.getResources().getColor(R.color.servicios_dosquebradas));
                        jobVH.tv_direccion.setTextColor(context.getResources().getColor(R.color.white));
                        jobVH.tv_complemento.setTextColor(context.getResources().getColor(R.color.white));
                        jobVH.tv_fecha_hora.setTextColor(context.getResources().getColor(R.color.white));
                        break;

                    // Any sector other than the two named ones gets the default background with
                    // white text.
                    default:
                        jobVH.ly_direccion.setBackgroundColor(context.getResources().getColor(R.color.servicios_cuba));
                        jobVH.tv_direccion.setTextColor(context.getResources().getColor(R.color.white));
                        jobVH.tv_complemento.setTextColor(context.getResources().getColor(R.color.white));
                        jobVH.tv_fecha_hora.setTextColor(context.getResources().getColor(R.color.white));
                        break;
                }

                // A new listener is attached on every bind, replacing the one from the row this
                // holder showed before, so the captured values always belong to the current
                // position.
                jobVH.ly_direccion.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, DetalleServicioActivity.class);
                        // The extras carry the already formatted strings, so the detail screen
                        // gets the same upper-cased address and display date as the row.
                        intent.putExtra("lateral", lateral);
                        intent.putExtra("direccion", direccion);
                        intent.putExtra("direccionComplemento", direccionComplemento.toUpperCase());
                        intent.putExtra("sector", historial.getSector().toUpperCase());
                        intent.putExtra("fechaHora", fechaHora);
                        intent.putExtra("usuarioLat", historial.getLatitud());
                        intent.putExtra("usuarioLng", historial.getLongitud());
                        intent.putExtra("estado", historial.getEstado());

                        context.startActivity(intent);
                    }
                });

                break;
            case LOADING:
                LoadingVH loadingVH = (LoadingVH) holder;

                // The error layout and spinner are always set as an opposite pair, so a recycled
                // footer never shows both at once.
                if (retryPageLoad) {
                    loadingVH.mErrorLayout.setVisibility(View.VISIBLE);
                    loadingVH.mProgressBar.setVisibility(View.GONE);

                    loadingVH.mErrorTxt.setText(
                            errorMsg != null ?
                                    errorMsg :
                                    context.getString(R.string.error_msg_unknown));

                } else {
                    loadingVH.mErrorLayout.setVisibility(View.GONE);
                    loadingVH.mProgressBar.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    public int getItemCount() {
        return historialResults == null ? 0 : historialResults.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is always a normal row, and the footer type is returned only for the last
        // position while isLoadingAdded is set. Example: 5 entries with a footer gives ITEM for
        // positions 0 to 3 and LOADING for 4; after removeLoadingFooter leaves 4 entries, position
        // 3 is ITEM again.
        return (position == 0) ? ITEM : (position == historialResults.size() - 1 && isLoadingAdded) ? LOADING : ITEM;
    }

    /*
   Helpers
   _________________________________________________________________________________________________
    */

    public void add(Historial r) {
        historialResults.add(r);
        // Notifies at the new last index, so only the appended row is inserted and animated.
        notifyItemInserted(historialResults.size() - 1);
    }

    /**
     * Adds entries one at a time, each notifying its own insertion; a null list adds nothing and
     * shows a toast instead.
     */
    public void addAll(List<Historial> historialResultList) {
        if (historialResultList != null) {
            for (Historial historial : historialResultList) {
                add(historial);
            }
        } else {
            Toast.makeText(context, "There are no more events!", Toast.LENGTH_SHORT).show();
        }
    }

    public void remove(Historial r) {
        // indexOf compares with equals, so only the first matching entry is removed, and an absent
        // entry is ignored.
        int position = historialResults.indexOf(r);
        if (position > -1) {
            historialResults.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void clear() {
        // The flag is cleared first, so the placeholder footer, if present, is removed like any
        // other entry.
        isLoadingAdded = false;
        // Removes from the front one entry at a time, each with its own removal notification,
        // until the list is empty.
        while (getItemCount() > 0) {
            remove(getItem(0));
        }
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }


    public void addLoadingFooter() {
        // The flag is set before adding, so when the insert is bound the new last position already
        // reports the LOADING type.
        isLoadingAdded = true;
        add(new Historial());
    }

    public void removeLoadingFooter() {
        isLoadingAdded = false;

        // Assumes the footer is the last element; on an empty list getItem(-1) throws
        // IndexOutOfBoundsException.
        int position = historialResults.size() - 1;
        Historial result = getItem(position);

        // Any non-null last entry is removed whether or not it is the placeholder, so call this
        // only after addLoadingFooter.
        if (result != null) {
            historialResults.remove(position);
            notifyItemRemoved(position);
        }
    }

    public Historial getItem(int position) {
        return historialResults.get(position);
    }

    public void showRetry(boolean show, String errorMsg) {
        retryPageLoad = show;
        // Rebinds only the last position, which is the footer while it is shown, so it switches
        // between spinner and error view.
        notifyItemChanged(historialResults.size() - 1);

        // A null message keeps the previous one, so a later failure without text still shows the
        // last known error.
        if (errorMsg != null) this.errorMsg = errorMsg;
    }


    /*
   View Holders
   _________________________________________________________________________________________________
    */

    /**
     * Main list's content ViewHolder
     */
    protected class JobVH extends RecyclerView.ViewHolder {

        TextView tv_direccion;
        TextView tv_complemento;
        TextView tv_fecha_hora;
        ImageButton ibtn_detalle;
        LinearLayout ly_direccion;

        public JobVH(View itemView) {
            super(itemView);

            tv_direccion = itemView.findViewById(R.id.tv_direccion);
            tv_complemento = itemView.findViewById(R.id.tv_complemento);
            tv_fecha_hora = itemView.findViewById(R.id.tv_fecha_hora);
            ibtn_detalle = itemView.findViewById(R.id.ibtn_detalle);
            ly_direccion = itemView.findViewById(R.id.ly_direccion);
        }
    }

    /**
     * ViewHolder to display footer view for loading
     */
    protected class LoadingVH extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ProgressBar mProgressBar;
        private ImageButton mRetryBtn;
        private TextView mErrorTxt;
        private LinearLayout mErrorLayout;


        public LoadingVH(View itemView) {
            super(itemView);

            mProgressBar = itemView.findViewById(R.id.loadmore_progress);
            mRetryBtn = itemView.findViewById(R.id.loadmore_retry);
            mErrorTxt = itemView.findViewById(R.id.loadmore_errortxt);
            mErrorLayout = itemView.findViewById(R.id.loadmore_errorlayout);


            // Both the retry button and the whole error layout trigger a retry.
            mRetryBtn.setOnClickListener(this);
            mErrorLayout.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.loadmore_retry:
                case R.id.loadmore_errorlayout:

                    // The error state is hidden first, so the footer shows the spinner again while
                    // the fragment reloads the page.
                    showRetry(false, null);
                    mCallback.retryPageLoad();

                    break;
            }
        }
    }


    /**
     * Converts text in "yyyy-MM-dd HH:mm:ss" form into a short US-locale form with abbreviated
     * month, day and 12-hour time with an AM/PM marker; input that does not match prints a stack
     * trace and yields null.
     */
    private String parseDateTime(String unformattedDate) {
        String formattedDate = null;

        SimpleDateFormat initFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        SimpleDateFormat formatter = new SimpleDateFormat("MMM-dd, h:mm a", Locale.US);

        try {
            Date d = initFormat.parse(unformattedDate);
            formattedDate = formatter.format(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formattedDate;
    }
}
