/*
 * Shows one service's details from the intent extras and a fixed map centered on the user's
 * position. onCreate fills the texts, colors the panel by sector, stores the coordinates in
 * fields, and only then requests the map. onMapReady reads those fields later, so they must be set
 * before getMapAsync is called. Unknown sectors use the default colors.
 */
package com.zenvinex.taxista;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class DetalleServicioActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Set only in onMapReady; it stays null until the map has loaded.
     */
    private GoogleMap mMap;

    /**
     * Parsed from string extras in onCreate and read later by onMapReady to place the marker and
     * camera.
     */
    private double usuarioLat;
    private double usuarioLng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detalle_servicio);

        Toolbar toolbar = findViewById(R.id.toolbar_detalle_servicio);
        setSupportActionBar(toolbar);

        LinearLayout lyDetalleServicio = findViewById(R.id.ly_detalle_servicio);
        TextView tvDireccionDetalleServicio = findViewById(R.id.tv_direccion);
        TextView tvComplementoDetalleServicio = findViewById(R.id.tv_complemento);
        TextView tvValueFechaDetalleServicio = findViewById(R.id.value_fecha_servicio);
        TextView tvnumeroDetalleServicio = findViewById(R.id.tv_lateral);
        TextView tvValueEstadoDetalleServicio = findViewById(R.id.value_estado);

        // The empty-string defaults apply only when there are no extras; a missing key in a
        // present bundle yields null instead.
        String direccion = "";
        String complemento = "";
        String fechaHora = "";
        String numeroServicio = "";
        String sector = "";
        String estado = "";

        toolbar.setNavigationIcon(R.drawable.volver);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            direccion = bundle.getString("direccion");
            complemento = bundle.getString("direccionComplemento");
            fechaHora = bundle.getString("fechaHora");
            // String concatenation turns a missing "lateral" extra into "Hnull".
            numeroServicio = "H" + bundle.getString("lateral");
            sector = bundle.getString("sector");
            estado = bundle.getString("estado");
            // The fallback coordinates apply only when the key is absent; Double.parseDouble
            // throws on any non-numeric string.
            String usuariolatStr = bundle.getString("usuarioLat", "4.811891");
            String usuariolngStr = bundle.getString("usuarioLng", "-75.692668");
            usuarioLat = Double.parseDouble(usuariolatStr);
            usuarioLng= Double.parseDouble(usuariolngStr);

        } else {
            // onBackPressed does not stop onCreate, so the views below are still filled with the
            // empty defaults.
            onBackPressed();
        }

        tvDireccionDetalleServicio.setText(direccion);
        tvComplementoDetalleServicio.setText(complemento);
        tvValueFechaDetalleServicio.setText(fechaHora);
        tvnumeroDetalleServicio.setText(numeroServicio);
        tvValueEstadoDetalleServicio.setText(estado);

        // Exact, case-sensitive match on the sector: PEREIRA gets black text, while DOSQUEBRADAS
        // and every other value, including "", get white text on their own background.
        switch (sector) {
            case "PEREIRA":
                lyDetalleServicio.setBackgroundColor(getResources().getColor(R.color.servicios_pereira));
                tvDireccionDetalleServicio.setTextColor(getResources().getColor(R.color.black_text));
                tvComplementoDetalleServicio.setTextColor(getResources().getColor(R.color.black_text));
                break;
            case "DOSQUEBRADAS":
                lyDetalleServicio.setBackgroundColor(getResources().getColor(R.color.servicios_dosquebradas));
                tvDireccionDetalleServicio.setTextColor(getResources().getColor(R.color.white));
                tvComplementoDetalleServicio.setTextColor(getResources().getColor(R.color.white));
                break;
            default:
                lyDetalleServicio.setBackgroundColor(getResources().getColor(R.color.servicios_cuba));
                tvDireccionDetalleServicio.setTextColor(getResources().getColor(R.color.white));
                tvComplementoDetalleServicio.setTextColor(getResources().getColor(R.color.white));
        }

        // getMapAsync calls onMapReady later on the main thread, after onCreate has finished
        // setting the coordinates.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        System.out.println("lat: " + usuarioLat + " lng: " + usuarioLng);
        LatLng usuario = new LatLng(usuarioLat, usuarioLng);
        mMap.addMarker(new MarkerOptions()
                .position(usuario)
                .title("Usuario")
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ubicacion_usuario)));
        // moveCamera jumps to the marker at once, so the zoom-to-16 animation then runs around
        // that point.
        CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(usuarioLat, usuarioLng));
        CameraUpdate zoom = CameraUpdateFactory.zoomTo(16);

        mMap.moveCamera(center);
        mMap.animateCamera(zoom);
        mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
        // Turning off every gesture keeps the map fixed on the marker; it cannot be panned, zoomed
        // or rotated.
        mMap.getUiSettings().setAllGesturesEnabled(false);
    }
}
