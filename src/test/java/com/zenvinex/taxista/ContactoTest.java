/*
 * Checks the contact section hosted in MainActivity through MainActivityTest's helpers. Both phone
 * rows start ACTION_DIAL with their own number. The write row shows a toast until a package named
 * com.whatsapp is installed in Robolectric's package manager, then it starts SENDTO to that
 * package.
 */
package com.zenvinex.taxista;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ContactoTest extends ConServidor {

    @Test
    public void losTelefonosAbrenElMarcadorYEscribeAbreWhatsApp() {
        MainActivity activity = MainActivityTest.abrirMain();
        View contacto = MainActivityTest.seccion(activity, R.id.menu_contacto).getView();

        contacto.findViewById(R.id.tv_llamada).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals("tel:0360000000", intent.getDataString());
        contacto.findViewById(R.id.tv_reporta).performClick();
        // The report row dials a different number from the call row.
        assertEquals("tel:3000000000", shadowOf(activity).getNextStartedActivity().getDataString());

        contacto.findViewById(R.id.tv_escribe).performClick();
        // No such package installed yet, so only a toast appears and no activity is queued.
        assertEquals("WhatsApp no instalado!", ShadowToast.getTextOfLatestToast());

        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // Registering a bare PackageInfo under that name is enough for the row to find the app.
        shadowOf(activity.getPackageManager()).installPackage(whatsapp);
        contacto.findViewById(R.id.tv_escribe).performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("com.whatsapp", intent.getPackage());
        assertEquals("smsto:3000000000", intent.getDataString());
    }
}
