/*
 * Shows one taxi job received as JSON, runs a simple taximeter, and lets the driver finish or
 * cancel the job through a server request. onCreate parses the job, fills the views and sets up
 * listeners and text-to-speech. Each onResume checks GPS location and binds CounterService if it
 * is not already bound. Binding starts the seconds timer, and the service sends distance
 * increments back through a PendingIntent that arrive in onActivityResult. The finish and cancel
 * dialogs start CambiarEstadoServicio, whose onPostExecute returns to MainActivity only when the
 * server answers with status "ok".
 */
package com.zenvinex.taxista;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.google.gson.Gson;
import com.zenvinex.taxista.handler.RequestHandler;
import com.zenvinex.taxista.main.GpsDisabledDialog;
import com.zenvinex.taxista.model.Servicios;
import com.zenvinex.taxista.service.CounterService;
import com.zenvinex.taxista.utils.TaximeterUtils;

import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ServicioAsignadoActivity extends AppCompatActivity implements TextToSpeech.OnInitListener {

    /**
     * Log tag shared by this activity and by CambiarEstadoServicio.
     */
    public static final String TAG = "ServicioAsignado";

    //Intent constants
    public static final int PARAM_CODE_DISTANCE = 333;
    /**
     * Extra key for a distance increment read in onActivityResult; updateInfo divides the running
     * sum by 1000 to show km, so the sum is displayed as if it were metres.
     */
    public static final String DISTANCE = "distance";
    /**
     * Extra key for the GPS status flag; an absent extra is read as false.
     */
    public static final String PARAM_STATUS_GPS = "gps_status";
    /**
     * Extra key under which initCounterService hands its PendingIntent to CounterService.
     */
    public static final String PARAM_INTENT = "pendingIntent";

    /**
     * Created near the end of onCreate with this activity as the init listener, and shut down in
     * onDestroy.
     */
    private TextToSpeech tts;

    /**
     * Set from the "jsonServicio" extra; onCreate returns early when it is null, so the listeners
     * and dialogs below assume a non-null value.
     */
    private Servicios servicio;
    private TextView tvPrecioTaximetro,tvDistanciaTaximetro,tvTiempoTaximetro;
    private Button btnABordo,btnCancelar,btnTerminar,btnPararTaximetro;
    private LinearLayout lyDatosServicio,lyDireccion,lyDestino;
    private CardView cardTaximetro;
    private ImageButton imgbVerOcultar;

    /**
     * Defaults to "-1" when the preference is missing; it is shown with an "H" prefix and sent in
     * every state-change request.
     */
    private String lateral = "-1";
    /**
     * Read from the same preferences with the default "None" and sent as "usuario" in each
     * request.
     */
    private String usuario = null;
    private String idServicio = "";
    /**
     * Each dialog is rebuilt every time it opens; the field keeps the latest one so that
     * onPostExecute can dismiss it.
     */
    private AlertDialog dialogTerminarServicio ,dialog_cancel_service;

    /**
     * Set to fixed values in onCreate; prefTarif is the amount that updateInfo and calculatePrice
     * add to price.
     */
    private double prefTarifEnter,prefTarif,prefMinTarif ;
    private ImageView imgGPS;

    /**
     * Elapsed ticks of startTimer, one per second.
     */
    private int count;
    /**
     * Created by startTimer when the service connects and cancelled by the stop button.
     */
    private Timer timer;
    /**
     * Running fare. It grows by prefTarif on every displayed distance report and is reset to 0
     * after the stop button shows the final value.
     */
    private double price = 0;
    /**
     * Running sum of the increments from onActivityResult; the stop button resets it to 0.
     */
    private double distance = 0;
    /**
     * Set true on connection and false by the stop button. While it is false, reports still add to
     * distance but the display is not updated.
     */
    private boolean isProcessActive;

    private double[] latlonPrevious = new double[2];
    /**
     * Last GPS status reported with a distance result.
     */
    private boolean isGPSActive;

    /**
     * Armed for two seconds by onBackPressed and cleared again on every resume.
     */
    private boolean doubleBackToExitPressedOnce = false;

    /*Services*/
    private CounterService counterService;
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast only succeeds for the LocalBinder returned by CounterService in this
            // process.
            CounterService.LocalBinder binder = (CounterService.LocalBinder) iBinder;
            counterService = binder.getService();
            isServiceBound = true;
            // The meter and the elapsed time start once the counter is connected.
            isProcessActive = true;
            // A new Timer is created on every connection, while count is not reset, so the time
            // shown continues from its earlier value.
            startTimer();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag changes: counterService keeps its reference and the timer keeps
            // ticking.
            isServiceBound = false;
        }
    };
    private boolean isServiceBound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_servicio_asignado);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        // Keeps the display on while this window is visible, for as long as the meter runs.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);    // keep screen on

        toolbar.setNavigationIcon(R.drawable.volver);
        // The toolbar arrow goes through onBackPressed, so it follows the same double-press rule
        // as the device back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        tvPrecioTaximetro = findViewById(R.id.tv_precio_taximetro);
        tvDistanciaTaximetro = findViewById(R.id.tv_distancia_taximetro);
        tvTiempoTaximetro = findViewById(R.id.tv_tiempo_taximetro);
        TextView tvDireccion = findViewById(R.id.tv_direccion);
        TextView tvComplemento = findViewById(R.id.tv_complemento);
        TextView tvCodigo = findViewById(R.id.tv_codigo);
        TextView valueCodigo = findViewById(R.id.value_codigo);
        TextView tv_direccion_destino = findViewById(R.id.tv_direccion_destino);
        TextView tv_complemento_destino = findViewById(R.id.tv_complemento_destino);
        TextView tv_distancia = findViewById(R.id.tv_distancia);
        TextView tv_tiempo = findViewById(R.id.tv_tiempo);
        TextView tv_precio = findViewById(R.id.tv_precio);
        TextView tvLateral = findViewById(R.id.tv_lateral);
        btnABordo = findViewById(R.id.btn_a_bordo);
        btnTerminar = findViewById(R.id.btn_terminar);
        btnCancelar = findViewById(R.id.btn_cancelar);
        btnPararTaximetro = findViewById(R.id.btn_parar_taximetro);
        LinearLayout lyDetalleServicio = findViewById(R.id.ly_detalle_servicio);
        lyDireccion = findViewById(R.id.ly_direccion);
        lyDestino = findViewById(R.id.ly_destino);
        lyDatosServicio = findViewById(R.id.ly_datos_servicio);
        cardTaximetro = findViewById(R.id.card_taximetro);
        imgGPS = findViewById(R.id.img_gps_asigando);
        imgbVerOcultar = findViewById(R.id.imgb_ver_ocultar);

        Bundle bundle = getIntent().getExtras();
        // Without extras, or when the JSON parses to null, the screen hands over to MainActivity
        // and sets up nothing more.
        if (bundle != null) {
            String jsonServicio = bundle.getString("jsonServicio");
            Gson gson = new Gson();
            servicio = gson.fromJson(jsonServicio, Servicios.class);

            if (servicio == null) {
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
                return;
            }
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
            return;
        }


        // Driver data comes from the private "wsLogin" preferences file.
        SharedPreferences sharedPreferences = getSharedPreferences("wsLogin", Context.MODE_PRIVATE);
        lateral = sharedPreferences.getString("lateral","-1");
        usuario = sharedPreferences.getString("usuario","None");

        tvLateral.setText("H" + lateral);

        idServicio = servicio.getId();


        // Builds "SECTOR / BARRIO / referencia". For example, sector "Cuba", barrio "Centro" and
        // an empty referencia give "CUBA / CENTRO". The sector and the referencia must be
        // non-null, barrio may be null, and the referencia keeps its case.
        String sector = servicio.getSector().toUpperCase();

        if (servicio.getBarrio()!=null) {
            if (!servicio.getBarrio().equals("")) {
                sector = sector + " / " + servicio.getBarrio().toUpperCase();
            }
        }


        if (!servicio.getReferencia().equals("")) {
            sector = sector + " / " + servicio.getReferencia();
        }

        tvDireccion.setText(servicio.getDireccion());
        tvComplemento.setText(sector);
        // Shows the last four characters of the id, or the whole id when it is shorter than five.
        // For example, "1234567" gives substring(3) = "4567", "12345" gives "2345", and "123"
        // stays "123".
        valueCodigo.setText(servicio.getId().substring(servicio.getId().length() < 5 ? 0 : servicio.getId().length() - 4));

        // The destination block and the server's distance, time and price strings are filled only
        // when a destination address exists; otherwise the expand button is hidden. In this branch
        // the destination barrio and reference must be non-null, unlike the origin barrio.
        if(!servicio.getDireccionDestino().equals("")){
            lyDestino.setVisibility(View.VISIBLE);
            imgbVerOcultar.setImageResource(R.drawable.contraer);
            String complemento_destino = servicio.getSectorDestino();
            if (!servicio.getBarrioDestino().equals("")) {
                complemento_destino = complemento_destino + " / " + servicio.getBarrioDestino();
            }
            if (!servicio.getReferenciaDestino().equals("")) {
                complemento_destino = complemento_destino + " / " + servicio.getReferenciaDestino();
            }
            tv_direccion_destino.setText(servicio.getDireccionDestino());
            tv_complemento_destino.setText(complemento_destino);

            tv_distancia.setText(servicio.getDistancia());
            tv_tiempo.setText(servicio.getTiempo());
            tv_precio.setText(servicio.getValor());
        }else{
            imgbVerOcultar.setVisibility(View.GONE);
        }

        // For jobs of type "Servicio Asignado" the driver cannot open the cancel dialog.
        if(servicio.getTipo().equals("Servicio Asignado")){
            btnCancelar.setEnabled(false);
        }

        //region Cambio de colores
        switch (servicio.getSector().toUpperCase().trim()){
            case "PEREIRA":
                lyDireccion.setBackgroundColor(getResources().getColor(R.color.servicios_pereira));
                lyDetalleServicio.setBackgroundColor(getResources().getColor(R.color.servicios_pereira));
                tvDireccion.setTextColor(getResources().getColor(R.color.black_text));
                tvComplemento.setTextColor(getResources().getColor(R.color.black_text));
                tvCodigo.setTextColor(getResources().getColor(R.color.black_text));
                valueCodigo.setTextColor(getResources().getColor(R.color.black_text));
                break;
            case "DOSQUEBRADAS":
                lyDireccion.setBackgroundColor(getResources().getColor(R.color.servicios_dosquebradas));
                lyDetalleServicio.setBackgroundColor(getResources().getColor(R.color.servicios_dosquebradas));
                tvDireccion.setTextColor(getResources().getColor(R.color.white));
                tvComplemento.setTextColor(getResources().getColor(R.color.white));
                break;
            case "CUBA":
                lyDireccion.setBackgroundColor(getResources().getColor(R.color.servicios_cuba));
                lyDetalleServicio.setBackgroundColor(getResources().getColor(R.color.servicios_cuba));
                tvDireccion.setTextColor(getResources().getColor(R.color.white));
                tvComplemento.setTextColor(getResources().getColor(R.color.white));
                break;
        }
        //endregion


        prefMinTarif= 4300;
        // Of these values, prefTarif is the one that changes the fare; 110 is added per step.
        prefTarifEnter= 1250;
        prefTarif= 110;

        Log.d("Taximeter",prefMinTarif + " " + prefTarifEnter + " " + prefTarif);

        /*
            Cambiar tipografia a las etiquetas de distancia, tiempo y precio del taximetro
        */
        Typeface font = Typeface.createFromAsset(getAssets(), "digital_7.ttf");    //letrero tipo Taximetro
        // Only the price text uses the digital font.
        tvPrecioTaximetro.setTypeface(font);

        // The "a bordo" button opens the same finish dialog as btnTerminar.
        btnABordo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogoTerminarServicio();
            }
        });

        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogoCancelarServicio();
            }
        });

        // Freezes the meter: shows Terminar in place of this button, stops display updates and the
        // counter, shows the final fare, then zeroes distance and price.
        btnPararTaximetro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnTerminar.setVisibility(View.VISIBLE);
                btnPararTaximetro.setVisibility(View.GONE);
                isProcessActive = false;
                // With the GPS off the counter is not connected, so there is nothing to stop.
                if (counterService != null) {
                    counterService.stopCounter();
                }

                DecimalFormat decimalFormat = new DecimalFormat("0");
                // calculatePrice adds one more prefTarif before the value is shown. For example, a
                // price of 440 after four reports is shown as "$550".
                String sPrecio = "$"+decimalFormat.format(calculatePrice(distance));
                tvPrecioTaximetro.setText(sPrecio);
                distance = 0;
                price = 0;
                // timer stays null when the service never connected, for example with GPS off.
                if (timer != null) {
                    timer.cancel();
                }
            }
        });

        btnTerminar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogoTerminarServicio();
            }
        });

        // Tapping the origin row toggles the destination block. It can only open when a
        // destination address exists; otherwise each tap keeps it collapsed.
        lyDireccion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (lyDestino.getVisibility() == View.GONE && (!servicio.getDireccionDestino().equals(""))) {
                    imgbVerOcultar.setImageResource(R.drawable.contraer);
                    lyDestino.setVisibility(View.VISIBLE);
                }else{
                    imgbVerOcultar.setImageResource(R.drawable.desplegar);
                    lyDestino.setVisibility(View.GONE);
                }
            }
        });

        /*TTS para indicar el mensaje de que el servicio fue asignado*/
        tts = new TextToSpeech(this, this);

        /*Mostrar sobre la pantalla de bloqueo y encender la pantalla*/
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        // The wake lock is acquired with a 16000 ms timeout, so it releases itself after that
        // time. Together with the window flags above, it wakes the device and shows this screen
        // over the lock screen.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock fullWakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "com.zenvinex.taxista");
        fullWakeLock.acquire(16000);

    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onResume() {
        super.onResume();
        doubleBackToExitPressedOnce = false;
        // The GPS check runs on every resume, so the dialog can appear again each time the driver
        // returns with location off.
        if (!TaximeterUtils.isGPSLocationAvailable(getApplicationContext()))
            new GpsDisabledDialog().show(getFragmentManager(), "GpsDisabledDialog");
        else {
            // isServiceBound turns true once bindService accepts the binding. Binding is attempted
            // only while GPS location is available; otherwise the dialog is shown and binding
            // waits for a later resume.
            if (!isServiceBound) {
                initCounterService();
            }
        }
    }


    /**
     * Only logs; it runs when a distance result reports GPS as active.
     */
    private void updateGPSStatus() {
        Log.e(TAG,"Satélites encontrados");
    }


    /**
     * Adds the " km" suffix and the "$" prefix to values that the caller has already formatted.
     */
    private void updateDistanceSum(String location, String mFare) {
        String text_distance = location + " km";
        String text_precio = "$"+ mFare;
        tvDistanciaTaximetro.setText(text_distance);
        tvPrecioTaximetro.setText(text_precio);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Distance reports are recognised by the result code and not the request code. data is
        // used without a null check, so such a result must carry an Intent.
        if (resultCode == PARAM_CODE_DISTANCE) {
            isGPSActive = data.getBooleanExtra(PARAM_STATUS_GPS, false);

            if (isGPSActive)
                updateGPSStatus();

            // Distance keeps accumulating after the stop button, but it is no longer displayed.
            distance+= data.getDoubleExtra(DISTANCE, 0.0);

            if (isProcessActive)
                updateInfo(distance);

            Log.d("Taximeter", isGPSActive+ " " + distance);
        }
    }

    /**
     * Price advances by a fixed prefTarif per call, independent of the distance passed in. For
     * example, the third report gives 330. DecimalFormat("0") rounds the km, so 2600 shows as "3
     * km".
     */
    private void updateInfo(double distance) {
        price+=prefTarif;
        DecimalFormat df = new DecimalFormat("0");
        tvDistanciaTaximetro.setText(df.format(distance/1000) + " km");
        tvPrecioTaximetro.setText("$" + df.format(price));
        Log.d("Taximeter", (distance/1000) + " " + price);
    }


    /**
     * Resets both meter labels to placeholder text.
     */
    private void clearInfo() {
        tvDistanciaTaximetro.setText("0 km");
        tvPrecioTaximetro.setText("$000.000");
    }

    /**
     * The result comes from price alone: one prefTarif is added and the new total is returned, so
     * each call changes price.
     */
    private double calculatePrice(double distance) {
        price += prefTarif;

        return price;
    }

    /*
    * Count on user service
    * */

    private void initCounterService() {
        // Intent to start the background service
        PendingIntent pendingIntent = createPendingResult(PARAM_CODE_DISTANCE, new Intent(), 0);
        // The PendingIntent from createPendingResult carries request code PARAM_CODE_DISTANCE;
        // results the service sends through it arrive in onActivityResult. BIND_AUTO_CREATE
        // creates the service if needed, and the boolean result of bindService is kept as the
        // bound flag.
        Intent intent = new Intent(getApplicationContext(), CounterService.class)
                .putExtra(PARAM_INTENT, pendingIntent);

        isServiceBound = bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The TextToSpeech engine is released here; a screen closed at once in onCreate has none.
        // The service is unbound if it was bound.
        if (tts != null) {
            tts.shutdown();
        }

        if (isServiceBound) {
            unbindService(connection);
            isServiceBound = false;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /*
    * Tiempo transcurrido
    * */

    private void startTimer() {
        // The first tick comes after one second, then one each second. TimerTask runs on the
        // timer's own thread, so the label update is posted to the UI thread. Under 60 the label
        // shows seconds; after that it shows whole minutes by integer division, so count 125 shows
        // "2 min". count increases after it is shown.
        timer = new Timer();
        timer.scheduleAtFixedRate
                (new TimerTask() {
                    public void run() {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (count < 60)
                                    tvTiempoTaximetro.setText(count + " seg.");
                                else
                                    tvTiempoTaximetro.setText((count/60) + " min");
                                count++;
                            }
                        });
                    }
                }, 1000,1000);
    }

    /*
    * TTS
    * */
    @Override
    public void onInit(int status) {
        // When the language cannot be set, the failure is only logged and the phrase is still
        // spoken.
        if (status == TextToSpeech.SUCCESS) {
            int result = tts.setLanguage(Locale.getDefault());
            if (result == TextToSpeech.LANG_MISSING_DATA
                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e("tts", "Language is not available.");
            }
        } else {
            Log.e("tts", "Could not initialize TextToSpeech.");
        }

        try {
            // QUEUE_ADD places the phrase after anything already queued; exceptions, such as an
            // engine that failed to initialise, are logged and ignored.
            tts.speak("Servicio asignado", TextToSpeech.QUEUE_ADD, null);
        }catch (Exception e){
            Log.e("tts", "Error initialize TextToSpeech.");
        }
    }


    @Override
    public void onBackPressed() {
        // The activity is never closed by back, because super is not called. A second press within
        // two seconds opens the finish dialog, then re-arms the flag and shows the hint again.
        if (doubleBackToExitPressedOnce) {
            dialogoTerminarServicio();
        }

        this.doubleBackToExitPressedOnce = true;
        showMessage("Presione ATRAS de nuevo para terminar el servicio");

        // The Handler is created on the UI thread, so the flag is cleared there 2000 ms after the
        // latest press.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce=false;
            }
        }, 2000);

    }

    /**
     * Uses the application context, and any exception from the toast is ignored.
     */
    private void showMessage(String mensaje ){
        try{
            Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_LONG).show();
        }catch (Exception e){

        }

    }

    /**
     * Builds a new finish dialog on each call, and only its own buttons can close it. Jobs of type
     * "Nuevo servicio" report "Terminado" to the server and wait for the answer; every other type
     * returns to MainActivity without a request.
     */
    private void dialogoTerminarServicio(){
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(ServicioAsignadoActivity.this);
        LayoutInflater mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @SuppressLint("InflateParams") View mView = mInflater.inflate(R.layout.dialog_terminar_servicio, null);

        final Button btn_dialog_terminar = mView.findViewById(R.id.btn_dialog_terminar);
        final Button btn_dialog_cancelar = mView.findViewById(R.id.btn_dialog_cancelar);
        final ProgressBar progressBarTerminar = mView.findViewById(R.id.progressBarTerminar);
        progressBarTerminar.setVisibility(View.GONE);
        mBuilder.setView(mView) ;

        dialogTerminarServicio = mBuilder.create();
        dialogTerminarServicio.setCancelable(false);
        dialogTerminarServicio.setCanceledOnTouchOutside(false);

        btn_dialog_terminar.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {
                if(servicio.getTipo().equals("Nuevo servicio")) {
                    progressBarTerminar.setVisibility(View.VISIBLE);
                    // Both buttons stay disabled while the request is in flight, which prevents
                    // duplicate submissions; onPostExecute dismisses the dialog afterwards.
                    btn_dialog_terminar.setEnabled(false);
                    btn_dialog_cancelar.setEnabled(false);
                    CambiarEstadoServicio cambiarEstadoServicio = new CambiarEstadoServicio("Terminado", idServicio, "Taxista");
                    cambiarEstadoServicio.execute();
                }else{
                    dismissAlertDialog(dialogTerminarServicio);
                    Intent intent = new Intent(ServicioAsignadoActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }

            }
        });

        btn_dialog_cancelar.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {
                dismissAlertDialog(dialogTerminarServicio);
            }
        });

        dialogTerminarServicio.show();
    }

    /**
     * Builds the cancel dialog: each of the four reason buttons sends "Cancelado" with its own
     * fixed reason text as motivo. In this layout, the ids btn_dialog_terminar and
     * btn_dialog_cancelar are reused for the first two options.
     */
    private void dialogoCancelarServicio(){
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(ServicioAsignadoActivity.this);
        LayoutInflater mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @SuppressLint("InflateParams") View mView = mInflater.inflate(R.layout.dialog_cancelar_servicio, null);

        final ImageView ibtn_close = mView.findViewById(R.id.ibtn_close);
        final Button btn_opcion_1 = mView.findViewById(R.id.btn_dialog_terminar);
        final Button btn_opcion_2 = mView.findViewById(R.id.btn_dialog_cancelar);
        final Button btn_opcion_3 = mView.findViewById(R.id.btn_opcion_3);
        final Button btn_opcion_4 = mView.findViewById(R.id.btn_opcion_4);
        final ProgressBar progressBarCancelar = mView.findViewById(R.id.progressBarCancelar);
        progressBarCancelar.setVisibility(View.GONE);
        ibtn_close.setEnabled(true);
        mBuilder.setView(mView) ;

        dialog_cancel_service = mBuilder.create();
        dialog_cancel_service.setCancelable(false);
        dialog_cancel_service.setCanceledOnTouchOutside(false);

        ibtn_close.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {
                dismissAlertDialog(dialog_cancel_service);
            }
        });

        btn_opcion_1.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {

                // Every control, including the close icon, is disabled until the request finishes,
                // so only one cancel request is sent.
                ibtn_close.setEnabled(false);
                btn_opcion_1.setEnabled(false);
                btn_opcion_2.setEnabled(false);
                btn_opcion_3.setEnabled(false);
                btn_opcion_4.setEnabled(false);
                progressBarCancelar.setVisibility(View.VISIBLE);
                CambiarEstadoServicio cambiarEstadoServicio = new CambiarEstadoServicio("Cancelado", idServicio, "Taxista");
                cambiarEstadoServicio.execute("Accidente");

            }
        });

        btn_opcion_2.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {
                ibtn_close.setEnabled(false);
                btn_opcion_1.setEnabled(false);
                btn_opcion_2.setEnabled(false);
                btn_opcion_3.setEnabled(false);
                btn_opcion_4.setEnabled(false);
                progressBarCancelar.setVisibility(View.VISIBLE);
                CambiarEstadoServicio cambiarEstadoServicio = new CambiarEstadoServicio("Cancelado", idServicio, "Taxista");
                cambiarEstadoServicio.execute("Tráfico lento");
            }
        });

        btn_opcion_3.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {
                ibtn_close.setEnabled(false);
                btn_opcion_1.setEnabled(false);
                btn_opcion_2.setEnabled(false);
                btn_opcion_3.setEnabled(false);
                btn_opcion_4.setEnabled(false);
                progressBarCancelar.setVisibility(View.VISIBLE);
                CambiarEstadoServicio cambiarEstadoServicio = new CambiarEstadoServicio("Cancelado", idServicio, "Taxista");
                cambiarEstadoServicio.execute("Emergencia");

            }
        });

        btn_opcion_4.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {

                ibtn_close.setEnabled(false);
                btn_opcion_1.setEnabled(false);
                btn_opcion_2.setEnabled(false);
                btn_opcion_3.setEnabled(false);
                btn_opcion_4.setEnabled(false);
                progressBarCancelar.setVisibility(View.VISIBLE);
                CambiarEstadoServicio cambiarEstadoServicio = new CambiarEstadoServicio("Cancelado", idServicio, "Taxista");
                cambiarEstadoServicio.execute("Otro");

            }
        });

        dialog_cancel_service.show();
    }


    /**
     * Sends one state change for this job. The constructor fixes the state, id and requester, and
     * the optional execute argument is the cancel reason. lateral and usuario are read from the
     * activity. doInBackground runs off the UI thread, and onPostExecute runs on it.
     */
    class CambiarEstadoServicio extends AsyncTask<String, Float, String> {
        String estado;
        String idServicio;
        String quienCancela;

        CambiarEstadoServicio(String estado, String idServicio, String quienCancela) {
            this.estado = estado;
            this.idServicio = idServicio;
            this.quienCancela = quienCancela;

            Log.e(TAG,"estado: "+ estado + " , idServicio: "+ idServicio+", quienCancela: "+ quienCancela);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... datos) {

            try {
                JSONObject json = new JSONObject();

                json.put("idServicio", idServicio);
                json.put("lateral", lateral);
                json.put("estado", estado);
                json.put("usuario", usuario);
                json.put("quienCancela",quienCancela);
                // The cancel reason, when one was chosen, travels with the request.
                if (datos.length > 0) {
                    json.put("motivo", datos[0]);
                }

                RequestHandler rh = new RequestHandler();
                // The JSON body is posted to the "serviciosapp/cambiarEstadoV2" path through
                // RequestHandler, and its response string is returned as is.
                String respuesta = rh.sendPost("serviciosapp/cambiarEstadoV2", json);

                return respuesta;
            } catch (Exception e) {
                return ("Exception: " + e.getMessage());
            }

        }

        @Override
        protected void onPostExecute(String result) {

            Log.e(TAG, "Respuesta ||terminar/cancelar servicio estado: \"" + result+"\"");
            if (result != null) {
                try {

                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.getString("status");
                    if (status.equals("ok")) {
                        Intent intent = new Intent(ServicioAsignadoActivity.this, MainActivity.class);
                        // Dismisses the dialog that belongs to the state being sent;
                        // "UsuarioABordo" has none.
                        switch (estado){
                            case "Cancelado":
                                dismissAlertDialog(dialog_cancel_service);
                                break;
                            case "Terminado":
                                dismissAlertDialog(dialogTerminarServicio);
                                break;
                            case "UsuarioABordo":
                                break;
                        }
                        startActivity(intent);
                        finish();

                    } else {
                        showMessage("Error al terminar/cancelar servicio!");
                    }
                }
                catch (Exception e) {
                    Log.e(TAG, "Error " + e.getMessage());
                    mostrarAlertaError(estado);

                }
                catch (Throwable t) {
                    Log.e(TAG, "Could not parse malformed JSON: \"" + result+"\"");
                    mostrarAlertaError(estado);
                }
            }

            // Runs on every outcome, so after a failure the dialog closes and the driver can open
            // it again to retry.
            if (estado.equals("Terminado")) {
                dismissAlertDialog(dialogTerminarServicio);
            } else {
                dismissAlertDialog(dialog_cancel_service);
            }
        }

        @Override
        protected void onProgressUpdate(Float... values) {

        }

    }


    /**
     * Any state other than "Terminado" is worded as "cancelar". The single Aceptar button only
     * closes the alert, and any exception while building it is ignored.
     */
    public void mostrarAlertaError(String estado){
        try{
            String accion = estado.equals("Terminado")?"terminar":"cancelar";

            AlertDialog.Builder builder = new AlertDialog.Builder(ServicioAsignadoActivity.this);
            builder.setTitle("Atención")
                    .setMessage("No se pudo "+accion+" el servicio, por favor revise su conexión a Internet e intente nuevamente.")
                    .setCancelable(false)
                    .setPositiveButton("Aceptar",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
            AlertDialog alerta = builder.create();
            alerta.show();
        } catch (Exception e){

        }
    }
    /**
     * A null dialog or one that is not showing is ignored, and exceptions from dismiss are
     * swallowed, so this can be called more than once for the same dialog.
     */
    private void dismissAlertDialog(AlertDialog alertDialog) {
        try {
            if (alertDialog != null && alertDialog.isShowing())
                alertDialog.dismiss();

        }catch (Exception e){

        }
    }

}
