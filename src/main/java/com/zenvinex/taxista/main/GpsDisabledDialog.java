/*
 * Framework DialogFragment whose single button starts the system location settings screen, where
 * the driver can switch the GPS on.
 */
package com.zenvinex.taxista.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Tells the driver that the GPS is off; its button opens the location settings.
 */
public class GpsDisabledDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("GPS desactivado")
                .setMessage("El taxímetro requiere el GPS, por favor actívelo.")
                .setPositiveButton("Activar GPS", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The intent names only a settings action, so the system picks the
                        // settings screen that opens.
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .create();
    }
}
