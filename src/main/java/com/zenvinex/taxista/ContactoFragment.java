/*
 * Contact fragment with three tappable texts. Two of them open the phone dialer with a preset
 * number. The third opens a chat in the com.whatsapp app if that package is installed, or else
 * shows a toast. Listeners are attached in onViewCreated, after onCreateView has inflated the
 * layout.
 */
package com.zenvinex.taxista;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

public class ContactoFragment extends Fragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView tvLlamada = view.findViewById(R.id.tv_llamada);
        TextView tvEscribe = view.findViewById(R.id.tv_escribe);
        TextView tvReporta = view.findViewById(R.id.tv_reporta);

        tvLlamada.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // ACTION_DIAL only opens the dialer with the number filled in, so no call-phone
                // permission is needed and the user still has to place the call.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:0360000000"));
                startActivity(intent);
            }
        });

        tvEscribe.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // getPackageInfo throws NameNotFoundException when the package is absent, so
                // reaching the next line means it is installed.
                PackageManager pm = getActivity().getPackageManager();
                boolean appInstaladaWS = false;

                try {
                    pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
                    appInstaladaWS = true;

                } catch (PackageManager.NameNotFoundException e) {
                    appInstaladaWS = false;
                }

                if (appInstaladaWS) {

                    // The smsto URI carries the recipient, and setPackage sends the intent only to
                    // that app instead of showing a chooser; EXTRA_TEXT supplies the message text
                    // that is passed along.
                    Uri uri = Uri.parse("smsto:3000000000");
                    Intent i = new Intent(Intent.ACTION_SENDTO, uri);
                    String texto = "Buenas tardes...";
                    i.putExtra(Intent.EXTRA_TEXT, texto);
                    i.setPackage("com.whatsapp");
                    startActivity(i);
                } else {
                    Toast.makeText(getContext(), "WhatsApp no instalado!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        tvReporta.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:3000000000"));
                startActivity(intent);
            }
        });
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        return inflater.inflate(R.layout.fragment_contacto, container, false);
    }
}
