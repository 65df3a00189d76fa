/*
 * Lists pending service requests as coloured cards and lets the user accept one of them. Each bind
 * schedules that card's removal after 20 seconds and wires a toggle for its button row. Accepting
 * empties the list, cancels that card's timer and runs CambiarEstadoServicio, which posts the new
 * state to the server while a waiting dialog is shown. An "ok" status opens
 * ServicioAsignadoActivity with the service as JSON. An "error" status shows a cancelled dialog
 * for five seconds. When no exception occurs, a local broadcast then reports whether any response
 * arrived.
 */
package com.zenvinex.taxista.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.zenvinex.taxista.R;
import com.zenvinex.taxista.ServicioAsignadoActivity;
import com.zenvinex.taxista.handler.RequestHandler;
import com.zenvinex.taxista.model.Servicios;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AdapterServicios extends  RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private Context mContext;
    private List<Servicios> serviciosResults;
    private Fragment serviciosFragment;
    /**
     * One pair of dialogs serves every row. The most recent bind replaces them, so the task always
     * shows and dismisses whatever these fields hold at that moment.
     */
    private AlertDialog dialogAtenderServicio, dialogCancelado;
    /**
     * Passed through unchanged into every state-change request body built in doInBackground.
     */
    private String lateral, usuario;
    private static final String TAG = "AdapterServicios";

    /**
     * The list always starts empty, and rows arrive only through add.
     */
    public AdapterServicios(Context mContext,  Fragment serviciosFragment, String lateral, String usuario) {
        this.mContext = mContext;
        this.serviciosFragment = serviciosFragment;
        this.serviciosResults = new ArrayList<>();
        this.lateral = lateral;
        this.usuario = usuario;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself, while the parent
        // still supplies layout params.
        View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_servicio, parent, false);
        return new MyViewHolder(v1);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Servicios servicio = serviciosResults.get(position);
        // Every bind posts a new 20-second removal for this item. Only the accept button of this
        // same bind cancels it. When the timer fires after the item is already gone, remove finds
        // index -1 and does nothing.
        final Handler handler = new Handler();
        final Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                remove(servicio);
            }
        };

        handler.postDelayed(myRunnable, 20000);

        final MyViewHolder myHolder = (MyViewHolder)holder;
        // Holders are recycled, so every bind starts with the buttons collapsed and the arrow to
        // match.
        myHolder.lyButtons.setVisibility(View.GONE);
        myHolder.imgbVerOcultar.setImageResource(R.drawable.desplegar);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        LayoutInflater inflaterSDK = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The inflate parent is null because the dialog, not the row, will host this view.
        View viewInflater = inflaterSDK.inflate(R.layout.dialog_atender_servicio, null);
        alertDialog.setView(viewInflater);

        // Every bind replaces the shared dialog fields, except a dialog while it is shown, so that
        // the running task and its timer close the one they showed.
        if (dialogAtenderServicio == null || !dialogAtenderServicio.isShowing()) {
            dialogAtenderServicio = alertDialog.create();
            dialogAtenderServicio.setCancelable(false);
            dialogAtenderServicio.setCanceledOnTouchOutside(false);
        }

        alertDialog = new AlertDialog.Builder(mContext);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_atender_servicio_cancelado, null);
        Button btnContinuarModal = layout.findViewById(R.id.btn_continuar_modal);
        alertDialog.setView(layout);

        if (dialogCancelado == null || !dialogCancelado.isShowing()) {
            dialogCancelado = alertDialog.create();
        }

        // getReferencia and getDireccionDestino must not be null, since equals is called on them
        // directly.
        myHolder.tvDireccion.setText(servicio.getDireccion());
        // For example, sector "Pereira", barrio "Centro" and an empty referencia give "PEREIRA /
        // CENTRO" after the toUpperCase below. A referencia of "Parque" would add " / PARQUE" to
        // the end.
        String complemento = servicio.getSector()+" / "+servicio.getBarrio();

        if(!servicio.getReferencia().equals("")){
            complemento += " / "+servicio.getReferencia();
        }

        myHolder.tvComplemento.setText(complemento.toUpperCase());

        // Destination fields are not filled in here, so only the visibility of the whole block
        // depends on the item.
        if(servicio.getDireccionDestino().equals("")){
            myHolder.lyDestino.setVisibility(View.GONE);
        }else{
            myHolder.lyDestino.setVisibility(View.VISIBLE);
        }

        // Matching ignores case and surrounding spaces, so " dosquebradas " selects the second
        // case. Any other sector, including an empty one, falls to the default colours. Text is
        // black only on the first colour.
        switch (servicio.getSector().toUpperCase().trim()){
            case "PEREIRA":
                myHolder.lyDireccion.setBackgroundColor(mContext.getResources().getColor(R.color.servicios_pereira));
                myHolder.lyDetalleServicio.setBackgroundColor(mContext.getResources().getColor(R.color.servicios_pereira));
                myHolder.tvDireccion.setTextColor(mContext.getResources().getColor(R.color.black_text));
                myHolder.tvComplemento.setTextColor(mContext.getResources().getColor(R.color.black_text));
                break;
            case "DOSQUEBRADAS":
                myHolder.lyDireccion.setBackgroundColor(mContext.getResources().getColor(R.color.servicios_dosquebradas));
                myHolder.lyDetalleServicio.setBackgroundColor(mContext.getResources().getColor(R.color.servicios_dosquebradas));
                myHolder.tvDireccion.setTextColor(mContext.getResources().getColor(R.color.white));
                myHolder.tvComplemento.setTextColor(mContext.getResources().getColor(R.color.white));
                break;
            default:
                myHolder.lyDireccion.setBackgroundColor(mContext.getResources().getColor(R.color.servicios_cuba));
                myHolder.lyDetalleServicio.setBackgroundColor(mContext.getResources().getColor(R.color.servicios_cuba));
                myHolder.tvDireccion.setTextColor(mContext.getResources().getColor(R.color.white));
                myHolder.tvComplemento.setTextColor(mContext.getResources().getColor(R.color.white));
        }

        // The address row and the arrow button toggle the same state from the current visibility,
        // so the two listeners must stay identical or they will fall out of step.
        myHolder.lyDireccion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(myHolder.lyButtons.getVisibility() == View.GONE){
                    myHolder.imgbVerOcultar.setImageResource(R.drawable.contraer);
                    myHolder.lyButtons.setVisibility(View.VISIBLE);
                }else{
                    myHolder.imgbVerOcultar.setImageResource(R.drawable.desplegar);
                    myHolder.lyButtons.setVisibility(View.GONE);
                }
            }
        });

        myHolder.imgbVerOcultar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(myHolder.lyButtons.getVisibility() == View.GONE){
                    myHolder.imgbVerOcultar.setImageResource(R.drawable.contraer);
                    myHolder.lyButtons.setVisibility(View.VISIBLE);
                }else{
                    myHolder.imgbVerOcultar.setImageResource(R.drawable.desplegar);
                    myHolder.lyButtons.setVisibility(View.GONE);
                }
            }
        });

        // The whole list is emptied before the request, so every other card disappears too. Their
        // still-pending timers then find nothing to remove.
        myHolder.btnAtender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serviciosResults.clear();
                notifyDataSetChanged();
                handler.removeCallbacks(myRunnable);

                Log.e(TAG, "Servicio seleccionado: "+servicio.getId());
                // The state is "Confirmado", so onPreExecute shows the waiting dialog before the
                // request starts.
                new CambiarEstadoServicio("Confirmado",servicio.getId(), "Taxista", servicio).execute();
            }
        });

        // This button belongs to the layout inflated in this bind, so it only closes the cancelled
        // dialog when that dialog was created from this layout.
        btnContinuarModal.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    if (dialogCancelado != null && dialogCancelado.isShowing()) {
                        dialogCancelado.dismiss();
                    }
                }catch (Exception e){}
            }
        });
    }

    @Override
    public int getItemCount() {
        // Also returns 0 if the list is null, although the constructor always creates one.
        return serviciosResults == null ? 0 : serviciosResults.size();
    }

    /**
     * Only the new last position is notified. For example, growing from 2 to 3 items notifies
     * position 2.
     */
    public void add(Servicios r) {
        serviciosResults.add(r);
        notifyItemInserted(serviciosResults.size() - 1);
    }

    /**
     * The lookup uses Servicios.equals, and only the first match is removed.
     */
    private void remove(Servicios r) {
        int position = serviciosResults.indexOf(r);
        if (position > -1) {
            serviciosResults.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Any exception from show, for example when the window behind mContext has gone away, is
     * silently dropped.
     */
    private void showAlertDialog(){
        try{
            if(dialogAtenderServicio != null){
                dialogAtenderServicio.show();
            }
        }catch (Exception e){}
    }

    private void dismissAlertDialog(){
        try{
            if(dialogAtenderServicio != null && dialogAtenderServicio.isShowing()){
                dialogAtenderServicio.dismiss();
            }
        }catch (Exception e){}
    }

    /**
     * The size is read before clearing so that the notified range covers every removed row. On an
     * empty list the range has size 0.
     */
    public void clear() {
        int size = serviciosResults.size();
        serviciosResults.clear();
        notifyItemRangeRemoved(0, size);
    }

    /**
     * Caches each row's view lookups once per inflated view, so that binding only sets values.
     */
    protected class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tvDireccion, tvComplemento, tvDistancia, tvTiempo, tvPrecio, tvDireccionDestino, tvCiudadDestino, tvBarrioDestino, tvReferenciaDestino;
        LinearLayout tv_direccion, lyDireccion, lyDestino, lyButtons, lyDetalleServicio;
        Button btnAtender;
        ImageButton imgbVerOcultar;

        private MyViewHolder(View view) {
            super(view);
            tvDireccion = view.findViewById(R.id.tv_direccion);
            tvComplemento = view.findViewById(R.id.tv_complemento);
            tvDistancia = view.findViewById(R.id.tv_distancia);
            tvTiempo = view.findViewById(R.id.tv_tiempo);
            tvPrecio = view.findViewById(R.id.tv_precio);
            tvDireccionDestino = view.findViewById(R.id.tv_direccion_destino);
            tvCiudadDestino = view.findViewById(R.id.tv_ciudad_destino);
            tvBarrioDestino = view.findViewById(R.id.tv_barrio_destino);
            tvReferenciaDestino = view.findViewById(R.id.tv_referencia_destino);
            lyDireccion = view.findViewById(R.id.ly_direccion);
            lyDestino = view.findViewById(R.id.ly_destino);
            lyButtons = view.findViewById(R.id.ly_buttons);
            lyDetalleServicio = view.findViewById(R.id.ly_detalle_servicio);
            btnAtender = view.findViewById(R.id.btn_atender);
            imgbVerOcultar = view.findViewById(R.id.imgb_ver_ocultar);
        }
    }

    /**
     * Sends a state change for one service and reacts to the server reply on the main thread. The
     * varargs parameters are not read, and all input comes from the constructor.
     */
    class CambiarEstadoServicio extends AsyncTask<String, Float, String> {
        String estado;
        String idServicio;
        String quienCancela;
        Servicios servicio;

        CambiarEstadoServicio(String estado, String idServicio, String quienCancela, Servicios servicio) {
            Log.e(TAG, "Estado: "+estado+" , idServicio: "+idServicio+", quienCancela: "+quienCancela);
            this.estado = estado;
            this.idServicio = idServicio;
            this.quienCancela = quienCancela;
            this.servicio = servicio;
        }

        @Override
        public void onPreExecute(){
            // Only the "Confirmado" state shows the waiting dialog. Other states run without one.
            if(estado.equals("Confirmado")){
                showAlertDialog();
            }
        }

        @Override
        protected String doInBackground(String... params){
            String retorno;
            try{
                JSONObject json = new JSONObject();
                json.put("idServicio", this.idServicio);
                json.put("lateral", lateral);
                json.put("usuario", usuario);
                json.put("estado", estado);
                json.put("quienCancela", quienCancela);

                RequestHandler httpPost = new RequestHandler();

                System.out.println("Datos aceptar servicio:  "+idServicio+" "+lateral+" "+usuario+" "+estado+" "+quienCancela);
                retorno = httpPost.sendPost("serviciosapp/cambiarEstadoV2",json);
            }catch (Exception e){
                retorno = "Exception: "+e.getMessage();
            }

            return retorno;
        }

        @Override
        protected void onProgressUpdate(Float... values){

        }

        @Override
        protected void onPostExecute(String result) {
            try{
                System.out.println("CambiarEstadoServicio aceptar servicio"+result);
                Intent i = new Intent("SERVICIO INTERNET");
                if(result == null){
                    dismissAlertDialog();
                    i.putExtra("hayInternet", false);
                    Toast.makeText(mContext, "No se pudo confirmar el servicio.", Toast.LENGTH_LONG).show();
                }else{
                    i.putExtra("hayInternet", true);
                    dismissAlertDialog();
                    // A reply without a "status" key makes getString throw and is handled by the
                    // catch below. A status other than "error" or "ok" only triggers the
                    // broadcast.
                    JSONObject jsonObject = new JSONObject(result);
                    Log.e(TAG, "El estado despues de confirmar servicio : "+jsonObject.getString("status"));
                    if(jsonObject.getString("status").equals("error")){
                        dialogCancelado.show();
                        // The cancelled dialog closes itself after 5000 ms unless
                        // btnContinuarModal dismissed it first. Errors from dismissing are
                        // ignored.
                        Handler handler = new Handler();
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    dialogCancelado.dismiss();
                                } catch (Exception e) {
                                }
                            }
                        };
                        handler.postDelayed(runnable, 5000);
                    }else if(jsonObject.getString("status").equals("ok")){
                        // The list is emptied again before the assigned-service screen opens, so
                        // no pending cards remain in it.
                        clear();
                        Gson gson = new Gson();
                        // The full Servicios object is sent as a JSON string extra, and the
                        // receiving activity has to deserialize it with the same field names.
                        String jsonServicio = gson.toJson(servicio);
                        Intent intent = new Intent(mContext, ServicioAsignadoActivity.class);
                        intent.putExtra("jsonServicio", jsonServicio);
                        mContext.startActivity(intent);
                    }
                }
                // This runs on both the null and non-null paths, but it is skipped whenever
                // something earlier in the try block throws.
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
            }catch (Exception e){
                dismissAlertDialog();
                Log.e(TAG, "Error 1"+e.getMessage());
            }catch (Throwable t) {
                dismissAlertDialog();
                Log.e(TAG, "Could not parse malformed JSON: \"" + result + "\"");
            }
        }
    }

}
