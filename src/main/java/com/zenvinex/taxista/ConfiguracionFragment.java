/*
 * Settings fragment that inflates its layout and opens ContrasenaActivity when the password-change
 * text is tapped.
 */
package com.zenvinex.taxista;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class ConfiguracionFragment extends Fragment {

    @Override
    public void onViewCreated(View view,  Bundle savedInstanceState) {
        // onViewCreated runs after onCreateView has returned the inflated layout, so this lookup
        // finds the view.
        TextView tvCambioPassword = view.findViewById(R.id.tv_cambio_password);

        tvCambioPassword.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(getContext(), ContrasenaActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        return inflater.inflate(R.layout.fragment_configuracion, container, false);
    }
}
