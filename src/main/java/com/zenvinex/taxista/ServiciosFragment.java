/*
 * Shows and switches a taxi's availability between "Libre" and "Ocupado" with two buttons, stores
 * it under "estado" in the "wsLogin" preferences, and reports each remote change to the server
 * through the CambiarEstadoMovil task. A local broadcast receiver handles "PUSH" messages carrying
 * a JSON service: while free, a "Nuevo servicio" is spoken aloud and added to the list, and a
 * "Servicio Asignado" opens ServicioAsignadoActivity. "SERVICIO INTERNET" broadcasts show or hide
 * the technical-problems panel. When a server call returns null, the task reverts the screen to
 * the opposite state without a new request. The receiver is created in onViewCreated and only
 * listens between onResume and onPause.
 */
package com.zenvinex.taxista;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.zenvinex.taxista.adapter.AdapterServicios;
import com.zenvinex.taxista.handler.RequestHandler;
import com.zenvinex.taxista.model.Servicios;

import java.util.Locale;

import org.json.JSONObject;

public class ServiciosFragment extends Fragment implements TextToSpeech.OnInitListener {

    private static final String TAG = "ServiciosFragment";
    /**
     * Created in onViewCreated with this fragment as init listener and released in onDestroy.
     */
    TextToSpeech tts;
    private LinearLayout lyProblemasTecnicos;
    private TextView tvTextEstado;
    private RecyclerView listServicios;
    private Button btnOcupar;
    private Button btnLiberar;
    private Drawable taxi;
    private Drawable taxi_ocupado;
    /**
     * Gates PUSH handling (services are ignored unless "Libre") and mirrors the value written to
     * preferences by setLibre and setOcupado.
     */
    private String estado = "Libre";
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    private AdapterServicios mAdapter;
    /**
     * Last value received in a "SERVICIO INTERNET" broadcast; a missing extra counts as false.
     */
    private boolean hayInternet = true;

    /**
     * Both come from the fragment arguments and default to "None" when the key is absent; lateral
     * identifies the taxi in every state request.
     */
    private String lateral;
    private String usuario;

    /**
     * Assigned in onViewCreated before the saved state is applied; setLibre and setOcupado write
     * through it.
     */
    private SharedPreferences wsLoginSettings;


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //obtenemos los argumentos pasados desde el activity
        Bundle  args = getArguments();
        // Without arguments lateral and usuario stay null and are still passed to the adapter and
        // to the state requests.
        if (args != null) {
            lateral = getArguments().getString("lateral", "None");
            usuario = getArguments().getString("usuario", "None");
        } else {
            Toast.makeText(getContext(),"Error getArguments is null, por lo que no se puede acceder al lateral y usuario", Toast.LENGTH_LONG).show();
        }

        // The engine starts asynchronously; onInit is called once it is ready or has failed.
        tts = new TextToSpeech(getContext(), this);

        btnLiberar = view.findViewById(R.id.btn_liberar);
        btnOcupar = view.findViewById(R.id.btn_ocupar);
        tvTextEstado = view.findViewById(R.id.tv_text_estado);
        listServicios = view.findViewById(R.id.list_servicios);
        lyProblemasTecnicos = view.findViewById(R.id.ly_problemas_tecnicos);

        // Converts 40 dp to pixels, e.g. density 2.0 gives 80 px square bounds;
        // setCompoundDrawables draws nothing for a drawable without bounds.
        float scale = getResources().getDisplayMetrics().density;

        taxi = getResources().getDrawable(R.drawable.pedir_taxi_grande);
        taxi_ocupado = getResources().getDrawable(R.drawable.a_bordo_de_taxi);
        float dpWidthInPx  = 40 * scale;
        taxi.setBounds(0, 0, Math.round(dpWidthInPx), Math.round(dpWidthInPx));
        taxi_ocupado.setBounds(0, 0, Math.round(dpWidthInPx), Math.round(dpWidthInPx));

        btnLiberar.setCompoundDrawables(taxi,null,null,null);

        listServicios.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        listServicios.setLayoutManager(llm);

        // The adapter receives this fragment and the taxi and user identifiers.
        mAdapter = new AdapterServicios(getContext(), this, lateral, usuario);

        listServicios.setAdapter(mAdapter);

        // This vertical manager replaces the one set above.
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(getContext(),LinearLayout.VERTICAL,false);
        listServicios.setLayoutManager(mLinearLayoutManager);
        listServicios.setItemAnimator(new DefaultItemAnimator());

        listServicios.setAdapter(mAdapter);

        btnLiberar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLibre(true);
            }
        });

        btnOcupar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setOcupado(true);
            }
        });



        //Cargamos el estado desde las preferencias


        try {

            wsLoginSettings = getActivity().getSharedPreferences("wsLogin", Context.MODE_PRIVATE);

            String estadoTaxi = wsLoginSettings.getString("estado", "None");

            System.out.println("estadoTaxi:" + estadoTaxi);

            // A missing key ("None") or "Desconectado" only asks the server for "Libre" without
            // updating the buttons, while the estado field already defaults to "Libre". A stored
            // "Libre" or "Ocupado" is reapplied and re-sent, and any other value is left as is.
            switch (estadoTaxi) {
                case "None":
                case "Desconectado":
                    //cambiamos por defecto de estado a libre
                    new CambiarEstadoMovil("Libre", lateral).execute();
                    break;
                case "Libre":
                    setLibre(true);
                    break;
                case "Ocupado":
                    setOcupado(true);
                    break;
            }

        } catch (Exception e) {
            Log.e(TAG, "Error: " + e.getMessage());
        }

        // Created here but registered only in onResume, so broadcasts sent before then do not
        // reach it.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction() != null && intent.getAction().equals("PUSH")) {
                    // While "Ocupado" every PUSH is dropped, neither spoken nor stored.
                    if (estado.equals("Libre")) {
                        String jsonServicio = intent.getStringExtra("dataMessage");
                        Gson gson = new Gson();
                        Servicios servicio = gson.fromJson(jsonServicio, Servicios.class);

                        String barrio = servicio.getBarrio();
                        String inMessage = "Nuevo servicio: barrio " + barrio;

                        // Any type other than these two strings is ignored.
                        if (servicio.getTipo().equals("Nuevo servicio")) {
                            //hablar
                            tts.speak(inMessage, TextToSpeech.QUEUE_ADD, null);
                            //agregarlo al list de servicios
                            mAdapter.add(servicio);
                        } else if (servicio.getTipo().equals("Servicio Asignado")) {
                            Intent myIntent = new Intent(getContext(), ServicioAsignadoActivity.class);
                            myIntent.putExtra("jsonServicio", jsonServicio);
                            // Required because the activity may be started from a context that is
                            // not an activity.
                            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getContext().startActivity(myIntent);
                        }
                    }
                } else  if (intent.getAction() != null && intent.getAction().equals("SERVICIO INTERNET")) {
                    hayInternet = intent.getBooleanExtra("hayInternet", false);

                    // The problem panel and the list swap visibility; with internet back the list
                    // reappears only when free.
                    if (hayInternet) {
                        lyProblemasTecnicos.setVisibility(View.GONE);
                        // The list stays hidden while "Ocupado", as setOcupado left it.
                        listServicios.setVisibility(estado.equals("Libre") ? View.VISIBLE : View.GONE);
                    } else {
                        lyProblemasTecnicos.setVisibility(View.VISIBLE);
                        listServicios.setVisibility(View.GONE);
                    }
                }
            }
        };
    }

    /**
     * remoto true sends the change to the server; false is used by CambiarEstadoMovil when
     * reverting a failed request, so a revert never starts another request.
     */
    private void setLibre(Boolean remoto) {
        if (remoto) {
            new CambiarEstadoMovil("Libre", lateral).execute();
        }

        estado = "Libre";
        // Gives Liberar weight 7 and Ocupar weight 3.
        changeButton(false);
        btnLiberar.setText(R.string.txt_libre);
        btnOcupar.setTextSize(16);
        btnLiberar.setTextSize(26);
        btnOcupar.setText(R.string.txt_ocupar);
        btnOcupar.setBackgroundColor(getResources().getColor(R.color.yellow_enable));
        btnLiberar.setCompoundDrawables(taxi,null,null,null);
        btnOcupar.setCompoundDrawables(null,null,null,null);

        listServicios.setVisibility(View.VISIBLE);
        tvTextEstado.setVisibility(View.GONE);
        // The active button is disabled so the same state cannot be requested twice in a row.
        btnLiberar.setEnabled(false);
        btnOcupar.setEnabled(true);

        SharedPreferences.Editor editor = wsLoginSettings.edit();
        editor.putString("estado", "Libre");
        editor.apply();
    }

    private void setOcupado(Boolean remoto) {
        // Pending services are discarded before switching, so the list is empty when the driver is
        // free again.
        mAdapter.clear();
        if (remoto) {
            new CambiarEstadoMovil("Ocupado", lateral).execute();
        }

        estado = "Ocupado";
        changeButton(true);
        btnOcupar.setText(R.string.txt_ocupado);
        btnLiberar.setTextSize(16);
        btnOcupar.setTextSize(26);
        btnLiberar.setText(R.string.txt_liberar);
        btnOcupar.setBackgroundColor(getResources().getColor(R.color.red));
        btnLiberar.setCompoundDrawables(null,null,null,null);
        btnOcupar.setCompoundDrawables(taxi_ocupado,null,null,null);

        listServicios.setVisibility(View.GONE);
        tvTextEstado.setVisibility(View.VISIBLE);
        btnLiberar.setEnabled(true);
        btnOcupar.setEnabled(false);

        SharedPreferences.Editor editor = wsLoginSettings.edit();
        editor.putString("estado", "Ocupado");
        editor.apply();
    }

    /**
     * The button for the current state gets weight 7 and the other weight 3, e.g. ocupar true
     * gives Ocupar 7 and Liberar 3. Setting the params again makes the layout pick up the new
     * weights.
     */
    private void changeButton(boolean ocupar) {
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) btnOcupar.getLayoutParams();

        if (ocupar) {
            p.weight = 7.0f;
        } else {
            p.weight = 3.0f;
        }

        btnOcupar.setLayoutParams(p);

        p = (LinearLayout.LayoutParams) btnLiberar.getLayoutParams();

        if (ocupar) {
            p.weight = 3.0f;
        } else {
            p.weight = 7.0f;
        }

        btnLiberar.setLayoutParams(p);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_servicios, container,false);
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            // Speaks in the device's default language; an unsupported language is only logged.
            int result = tts.setLanguage(Locale.getDefault());
            if (result == TextToSpeech.LANG_MISSING_DATA
                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e("tts", "Language is not available.");
            }
        } else {
            Log.e("tts", "Could not initialize TextToSpeech.");
        }

        try {
            // A "status" of false marks a notification saved earlier but not yet delivered; the
            // default true means nothing is pending.
            SharedPreferences notificationData = getActivity().getSharedPreferences("NotificationData",Context.MODE_PRIVATE);
            boolean estatus = notificationData.getBoolean("status",true);

            if (!estatus) {
                String mensaje = notificationData.getString("message","None");
                System.out.println("estatus: " + status +" mensaje: "+mensaje);

                if (!mensaje.equals("None")) {
                    // The saved message is replayed as a PUSH broadcast so the receiver handles it
                    // like a live one.
                    Intent registrationComplete = new Intent("PUSH");
                    registrationComplete.putExtra("dataMessage", mensaje);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(registrationComplete);
                    // Resetting message and status afterwards makes each saved notification replay
                    // at most once.
                    SharedPreferences.Editor editor = notificationData.edit();
                    editor.putString("message", "None");
                    editor.putBoolean("status",true);
                    editor.apply();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error: " + e.getMessage());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The same receiver is registered once per action, so it gets both "PUSH" and "SERVICIO
        // INTERNET".
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("PUSH"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("SERVICIO INTERNET"));
    }

    @Override
    public void onPause() {
        // A single unregister call removes the receiver for both actions.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mRegistrationBroadcastReceiver);
        // Releases the speech engine created in onViewCreated.
        tts.shutdown();
        super.onDestroy();
    }

    /**
     * Returns the current state, "Libre" or "Ocupado".
     */
    public String getEstado() {
        return estado;
    }

    /**
     * Any exception from building or showing the toast is ignored.
     */
    private void showMessage(String m) {
        try {
            Toast.makeText(getContext(), m, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
        }
    }

    /**
     * Inner task that can call the fragment's setLibre and setOcupado; its estado and lateral
     * fields shadow the fragment's and hold the requested state and the taxi identifier.
     */
    class CambiarEstadoMovil extends AsyncTask<String, Float, String> {

        String estado;
        String lateral;

        CambiarEstadoMovil(String estado, String lateral) {
            this.estado = estado;
            this.lateral = lateral;
            Log.e(TAG,"estado: "+this.estado+" lateral: "+this.lateral);
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                JSONObject o = new JSONObject();
                o.put("lateral",this.lateral);
                o.put("estado", this.estado);

                // Posts {"lateral", "estado"} to "movilapp/cambiarEstadoV2". An exception becomes
                // a non-null "Exception: ..." string, so only a null reply counts as a failure in
                // onPostExecute.
                return new RequestHandler().sendPost("movilapp/cambiarEstadoV2",o);
            }catch (Exception e) {
                return "Exception: " + e.getMessage();
            }
        }

        @Override
        protected void onProgressUpdate(Float... values) {
        }

        @Override
        protected void onPostExecute(String s) {

            Log.e(TAG,"Respuesta cambiar estado: \""+s+"\"");

            try {
                Intent service_down = new Intent("SERVICIO INTERNET");

                // On a null reply the screen is set to the opposite state without a request:
                // asking for "Libre" ends in setOcupado(false), so the buttons show "Ocupado" and
                // the preference stores "Ocupado".
                if (s == null) {
                    service_down.putExtra("hayInternet", false);

                    if (this.estado.equals("Libre")) {
                        setOcupado(false);
                    } else if (this.estado.equals("Ocupado")) {
                        setLibre(false);
                    }
                } else {
                    service_down.putExtra("hayInternet", true);
                }

                // Reaches this fragment's own receiver when it is registered, which shows the
                // problem panel on failure and hides it on any reply.
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(service_down);
            } catch (Exception e) {
                Log.e(TAG,"CambiarEstadoMovil error: "+e.getMessage());
            }
        }
    }
}
