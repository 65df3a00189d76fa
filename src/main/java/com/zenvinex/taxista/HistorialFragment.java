/*
 * Displays a driver's service history for a chosen date range, loaded from the server one page at
 * a time into a RecyclerView. onViewCreated reads "lateral" and "usuario" from the arguments, sets
 * both date labels to today, wires the date pickers and the search and retry buttons, and starts
 * HistorialTask for the first page. HistorialTask fetches page 1 and shows the full error view
 * when it fails. HistorialTaskNextPage is started by the scroll listener or by the adapter's retry
 * callback; it fetches currentPage, appends the rows, and shows a retry footer when it fails. Both
 * tasks send the text of the two date labels as the range, and they share the paging fields
 * currentPage, isLoading, isLastPage and TOTAL_PAGES with the listener and the buttons.
 */
package com.zenvinex.taxista;

import android.app.DatePickerDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.zenvinex.taxista.adapter.AdapterHistorial;
import com.zenvinex.taxista.handler.RequestHandler;
import com.zenvinex.taxista.model.Historial;
import com.zenvinex.taxista.model.HistorialServicios;
import com.zenvinex.taxista.utils.PaginationAdapterCallback;
import com.zenvinex.taxista.utils.PaginationScrollListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

public class HistorialFragment extends Fragment implements PaginationAdapterCallback {

    /**
     * Tag used by the Log.e calls in both tasks' catch branches.
     */
    private static String TAG = HistorialFragment.class.getSimpleName();
    private  ImageButton ibtnDateStart,ibtnDateEnd;
    private TextView tvDateStart,tvDateEnd;
    private TextView tvSinRegistros;
    Button btnBuscar;
    Button btnRetry;
    TextView txtError;
    /**
     * One calendar serves both date pickers, so each picker opens on the date last chosen in
     * either one, and both labels are formatted from it.
     */
    private Calendar myCalendar;
    /**
     * Filled from the fragment arguments, with "None" for a missing key; they stay null when there
     * are no arguments at all, and both request bodies send them as they are.
     */
    private String usuario,lateral;
    private AdapterHistorial mAdapter;
    ProgressBar progressBar;
    LinearLayout errorLayout;
    // Paginación
    private static final int PAGE_START = 1;
    private boolean isLoading = false;
    private boolean isLastPage = false;
    /**
     * Starts at 1000 and is replaced by the server's page count after each "ok" response; the
     * scroll listener reads it through getTotalPageCount.
     */
    private int TOTAL_PAGES = 1000;
    /**
     * Page numbers start at 1. They are reset to PAGE_START on search, retry and on an onStart
     * with an empty list.
     */
    private int currentPage = PAGE_START;
    /**
     * Holds the latest next-page task so a new search can cancel it before it adds rows from the
     * old range.
     */
    private HistorialTaskNextPage nextPageTask;


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_historial, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ibtnDateStart = view.findViewById(R.id.ibtn_date_start);
        ibtnDateEnd = view.findViewById(R.id.ibtn_date_end);
        tvDateStart = view.findViewById(R.id.tv_date_start);
        tvDateEnd = view.findViewById(R.id.tv_date_end);
        tvSinRegistros = view.findViewById(R.id.tv_sin_registros);
        btnBuscar = view.findViewById(R.id.btn_continuar);
        RecyclerView rv = view.findViewById(R.id.list_historial);

        progressBar = view.findViewById(R.id.main_progress);
        errorLayout =view.findViewById(R.id.error_layout);
        btnRetry = view.findViewById(R.id.error_btn_retry);
        txtError = view.findViewById(R.id.error_txt_cause);

        if (getArguments() != null) {
            this.lateral = getArguments().getString("lateral", "None");
            this.usuario = getArguments().getString("usuario", "None");
        } else {
            Toast.makeText(getContext(), "Error getArguments is null in history fragment", Toast.LENGTH_LONG).show();
        }

        // The fragment passes itself as the PaginationAdapterCallback, so a tap on the adapter's
        // retry footer reaches retryPageLoad.
        mAdapter = new AdapterHistorial(getContext(),this,this.lateral);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL, false);
        rv.setLayoutManager(linearLayoutManager);
        rv.setItemAnimator(new DefaultItemAnimator());
        rv.setAdapter(mAdapter);

        // Each scroll-triggered load increments currentPage before the task starts, so
        // HistorialTaskNextPage sends the new page number. isLoading stays true until a response
        // with status "ok" or a new search clears it, which keeps the listener from requesting
        // again meanwhile.
        rv.addOnScrollListener(new PaginationScrollListener(linearLayoutManager) {
            @Override
            protected void loadMoreItems() {
                System.out.println("entro addOnScrollListener loadMoreItems");
                isLoading = true;
                currentPage++;
                (nextPageTask = new HistorialTaskNextPage()).execute();
            }

            @Override
            public int getTotalPageCount() {
                return TOTAL_PAGES;
            }

            @Override
            public boolean isLastPage() {
                return isLastPage;
            }

            @Override
            public boolean isLoading() {
                return isLoading;
            }
        });

        // date
        myCalendar  = Calendar.getInstance();

        Calendar calendar=Calendar.getInstance();
        Date date=calendar.getTime();
        // The "y-MM-dd" pattern prints the full year with a two-digit month and day, and the tasks
        // send this text unchanged as fecha_inicial and fecha_final.
        SimpleDateFormat sdf=new SimpleDateFormat("y-MM-dd",Locale.US);
        String currentdate=sdf.format(date);

        tvDateStart.setText(currentdate);
        tvDateEnd.setText(currentdate);

        final DatePickerDialog.OnDateSetListener dateStartListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // Only year, month and day are set; the time of day kept from Calendar.getInstance
                // does not matter, because the label shows only the date.
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabelStartDate();
            }
        };

        ibtnDateStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Hide KeyBoard
                try {
                    // Hiding the keyboard is best effort: any exception, such as a missing
                    // activity, is printed, and the picker still opens.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(ibtnDateStart.getWindowToken(), 0);
                }
                catch (Exception e){System.out.println("Error: "+e.toString());}

                new DatePickerDialog(getContext(), dateStartListener, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        final DatePickerDialog.OnDateSetListener dateEndListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabelEndDate();
            }
        };

        ibtnDateEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(ibtnDateStart.getWindowToken(), 0);
                }
                catch (Exception e){System.out.println("Error: "+e.toString());}

                new DatePickerDialog(getContext(), dateEndListener, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        btnBuscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Paging state is reset and the list cleared before fetching, so the new range
                // starts at page 1. Without clearing isLastPage and isLoading, scrolling would never
                // load page 2 of the new search. A page of the old search still on its way is
                // dropped.
                if (nextPageTask != null) {
                    nextPageTask.cancel(false);
                }
                currentPage = PAGE_START;
                isLastPage = false;
                isLoading = false;
                mAdapter.clear();
                new HistorialTask().execute();
            }
        });

        // Retry resets the page and isLastPage, clears the list and fetches page 1 again; the
        // error view stays visible until a response with status "ok" hides it.
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentPage = PAGE_START;
                isLastPage = false;
                mAdapter.clear();
                new HistorialTask().execute();
            }
        });

        // Mostrar historial al entrar a la opción.
        new HistorialTask().execute();
    }

    /**
     * Any exception raised while showing the toast is swallowed, so a response that arrives after
     * the fragment has left its context does not crash here.
     */
    private void showMessage(String message) {
        try {
            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
        } catch (Exception ignored) {

        }
    }

    /**
     * currentPage is not changed here, so the page whose request failed is the one requested
     * again.
     */
    @Override
    public void retryPageLoad() {
        (nextPageTask = new HistorialTaskNextPage()).execute();
    }

    /**
     * Acts only while the layout is hidden, so after repeated failures the first message stays
     * until hideErrorView runs.
     */
    private void showErrorView(Throwable throwable) {

        if (errorLayout.getVisibility() == View.GONE) {
            System.out.println("entro a mostrar showErrorView");
            errorLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

            txtError.setText(fetchErrorMessage(throwable));
        }
    }

    /**
     * @param throwable to identify the type of error
     * @return appropriate error message
     */
    private String fetchErrorMessage(Throwable throwable) {
        // A missing network takes priority over a timeout; a null throwable on a live network gets
        // the unknown-error text.
        String errorMsg = getResources().getString(R.string.error_msg_unknown);

        if (!isNetworkConnected()) {
            errorMsg = getResources().getString(R.string.error_msg_no_internet);
        } else if (throwable instanceof TimeoutException) {
            errorMsg = getResources().getString(R.string.error_msg_timeout);
        }

        return errorMsg;
    }

    private void hideErrorView() {
        if (errorLayout.getVisibility() == View.VISIBLE) {
            errorLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true whenever any active network exists, without checking whether it is connected.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null;
    }

    class HistorialTaskNextPage extends AsyncTask<String, String, String> {


        /**
         * Builds the request from the current date labels and currentPage. Any exception becomes a
         * string starting with "Exception: ", which is not a JSON object, so Gson throws in
         * onPostExecute and the catch branch shows the retry footer.
         */
        protected String doInBackground(String... args) {
            String url="serviciosapp/historialServiciosV2";
            try {
                JSONObject params=new JSONObject();
                params.put("lateral",lateral);
                params.put("conductor",usuario);
                params.put("fecha_inicial",tvDateStart.getText());
                params.put("fecha_final",tvDateEnd.getText());
                // Sent as an int, while HistorialTask sends the string "1".
                params.put("pagina",currentPage);
                RequestHandler rh = new RequestHandler();
                String respuesta = rh.sendPost(url, params);
                return respuesta;
            } catch (Exception e) {
                return "Exception: " + e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) { // esto es lo que devuelve
            try {
                System.out.println("HistorialTaskNextPage result: " + result);
                if (result != null) {
                    Gson gson = new Gson();
                    HistorialServicios datosResponse = gson.fromJson(result, HistorialServicios.class);
                    // Only "ok" updates the list. "error" and any other status show a message and
                    // offer a retry of the page in the footer; isLoading stays true meanwhile.
                    if (datosResponse.getStatus().equals("ok")) {
                        mAdapter.removeLoadingFooter();
                        isLoading = false;
                        List<Historial> results = fetchResults(datosResponse); // obtiene el historial de servicios
                        progressBar.setVisibility(View.GONE);
                        mAdapter.addAll(results);
                        // rows must be a numeric string. A NumberFormatException is caught below,
                        // but by then this page's rows have already been added.
                        int total_registros = Integer.parseInt(datosResponse.getRows());
                        TOTAL_PAGES = datosResponse.getPages();
                        System.out.println("total_registros: "+total_registros+" TOTAL_PAGES: "+TOTAL_PAGES);
                        // Paging stops only when currentPage equals the page count. With 3 pages,
                        // page 2 adds a footer and page 3 sets isLastPage. HistorialTask uses "<"
                        // instead.
                        if (currentPage != TOTAL_PAGES) {
                            mAdapter.addLoadingFooter();
                        }else{
                            isLastPage = true;
                        }
                    } else if (datosResponse.getStatus().equals("error")) {
                        showMessage("Error al consultar historial de servicios!");
                        mAdapter.showRetry(true, "Error al consultar historial, por favor intente nuevamente.");
                    } else {
                        showMessage("Error al consultar historial!");
                        mAdapter.showRetry(true, "Error al consultar historial, por favor intente nuevamente.");
                    }
                } else {
                    // A null result only shows retry in the footer. The first-page task shows the
                    // error view instead.
                    mAdapter.showRetry(true, "Error al consultar historial, por favor intente nuevamente.");
                }
            } catch (final Exception ex) {
                // Any failure in parsing or in updating the list shows a toast and puts the retry
                // footer up with a connectivity-based message; isLoading stays true, so only
                // retryPageLoad continues.
                Toast.makeText(getContext(), "Sin conexión a Internet!",Toast.LENGTH_SHORT).show();
                mAdapter.showRetry(true, fetchErrorMessage(ex));
            } catch (final Throwable throwable) {
                Log.e(TAG, "HistorialTask Could not parse malformed JSON: \"" + result + "\"");
                Toast.makeText(getContext(), "Sin conexión a Internet!",Toast.LENGTH_SHORT).show();
                throwable.printStackTrace();
                mAdapter.showRetry(true, fetchErrorMessage(throwable));
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        System.out.println("----- onStart");
        // The page counter is reset only for a list still empty. Rows already shown keep their
        // page, so scrolling on after a return loads the next page, not page 2 again.
        if (mAdapter.getItemCount() == 0) {
            currentPage = PAGE_START;
        }
    }

    /**
     * Always requests page "1" whatever currentPage holds, and onPostExecute appends. The search
     * and retry buttons clear the adapter first, and the first call in onViewCreated uses a new,
     * empty adapter.
     */
    class HistorialTask extends AsyncTask<String, String, String> {
        protected String doInBackground(String... args) {
            String url="serviciosapp/historialServiciosV2";
            try {
                JSONObject params=new JSONObject();
                params.put("lateral",lateral);
                params.put("conductor",usuario);
                params.put("fecha_inicial",tvDateStart.getText());
                params.put("fecha_final",tvDateEnd.getText());
                params.put("pagina","1");
                RequestHandler rh = new RequestHandler();
                String respuesta = rh.sendPost(url, params);
                return respuesta;
            } catch (Exception e) {
                return "Exception: " + e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) { // esto es lo que devuelve
            try {
                System.out.println("HistorialTask result: " + result);
                if (result != null) {
                    Gson gson = new Gson();
                    HistorialServicios datosResponse = gson.fromJson(result, HistorialServicios.class);
                    if (datosResponse.getStatus().equals("ok")) {
                        // hideErrorView makes the progress bar visible again, which the next line
                        // hides.
                        hideErrorView();
                        List<Historial> results = fetchResults(datosResponse); // obtiene el historial de servicios
                        progressBar.setVisibility(View.GONE);
                        mAdapter.addAll(results);
                        int total_registros = Integer.parseInt(datosResponse.getRows());
                        TOTAL_PAGES = datosResponse.getPages();
                        System.out.println("total_registros: "+total_registros+" TOTAL_PAGES: "+TOTAL_PAGES);
                        // The empty-state label depends only on the server's row count, not on how
                        // many items the list holds.
                        if (total_registros == 0) {
                            tvSinRegistros.setVisibility(View.VISIBLE);
                        } else {
                            tvSinRegistros.setVisibility(View.GONE);
                        }
                        // With a page count of 1, or 0 for an empty range, 1 < pages is false, so
                        // no footer is added and scrolling loads nothing more.
                        if (currentPage < TOTAL_PAGES) {
                            mAdapter.addLoadingFooter();
                        }else{
                            isLastPage = true;
                        }
                    } else if (datosResponse.getStatus().equals("error")) {
                        showMessage("Error al consultar historial de servicios!");
                    } else {
                        showMessage("Error al consultar historial!");
                    }
                } else {
                    // With no throwable, the error text depends only on whether a network is
                    // active.
                    showErrorView(null);
                }
            } catch (final Exception ex) {
                showErrorView(ex);
            } catch (final Throwable throwable) {
                Log.e(TAG, "HistorialTask Could not parse malformed JSON: \"" + result + "\"");
                throwable.printStackTrace();
                showErrorView(throwable);
            }
        }
    }

    /**
     * Returns the response's list as it is; the adapter's addAll receives that list directly.
     */
    private List<Historial> fetchResults(HistorialServicios response) {
        return response.getHistorial();
    }

    /**
     * Both label updaters format the shared calendar, so the picker that fired last decides which
     * label changes.
     */
    private void updateLabelStartDate() {
        String myFormat = "y-MM-dd";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        tvDateStart.setText(sdf.format(myCalendar.getTime()));
    }

    private void updateLabelEndDate() {
        String myFormat = "y-MM-dd";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        tvDateEnd.setText(sdf.format(myCalendar.getTime()));
    }

    /**
     * Reads a "yyyy-MM-dd" string and returns it as a month abbreviation, then the day and the
     * year, in the US locale. It returns null when parsing fails, after printing the stack trace.
     */
    public String parseDate(String dateString) {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat fmtOut = new SimpleDateFormat("MMM dd yyyy", Locale.US);
        Date date = null;
        String str = null;
        try {
            date = fmt.parse(dateString);
            str = fmtOut.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return str;
    }
}
