package com.zenvinex.taxista;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

/**
 * Main screen after login: shows the cab and the driver and hosts the four sections, switched from
 * the toolbar's menu. Servicios is shown first.
 */
public class MainActivity extends AppCompatActivity {

    private String lateral;
    private String usuario;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Extras come only from LoginActivity's lateral dialog. They are kept in "wsLogin", where
        // LoginActivity reads "autenticado" and ServicioAsignadoActivity reads lateral and usuario,
        // and every start without extras reads them back.
        SharedPreferences wsLoginSettings = getSharedPreferences("wsLogin", Context.MODE_PRIVATE);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            SharedPreferences.Editor editor = wsLoginSettings.edit();
            editor.putString("lateral", bundle.getString("lateral"));
            editor.putString("usuario", bundle.getString("usuario"));
            editor.putString("nombreConductor", bundle.getString("nombreConductor"));
            editor.putBoolean("autenticado", bundle.getBoolean("autenticado"));
            editor.apply();
        }
        lateral = wsLoginSettings.getString("lateral", "None");
        usuario = wsLoginSettings.getString("usuario", "None");

        Toolbar toolbar = findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("H" + lateral);
        getSupportActionBar().setSubtitle(wsLoginSettings.getString("nombreConductor", ""));

        if (savedInstanceState == null) {
            mostrarFragment(new ServiciosFragment());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_servicios:
                mostrarFragment(new ServiciosFragment());
                return true;
            case R.id.menu_historial:
                mostrarFragment(new HistorialFragment());
                return true;
            case R.id.menu_configuracion:
                mostrarFragment(new ConfiguracionFragment());
                return true;
            case R.id.menu_contacto:
                mostrarFragment(new ContactoFragment());
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Every section gets the lateral and the user as arguments.
     */
    private void mostrarFragment(Fragment fragment) {
        Bundle args = new Bundle();
        args.putString("lateral", lateral);
        args.putString("usuario", usuario);
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.contenedor, fragment).commit();
    }
}
