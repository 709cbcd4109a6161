/*
 * Shows an about screen where the toolbar back arrow closes the activity and each of five cards
 * opens a fixed web page through an ACTION_VIEW intent. Every card listener works the same way: it
 * parses a constant address and starts whatever activity can view it.
 */
package com.dranovel.myantdiary;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

public class ActivityAbout extends AppCompatActivity {

    /**
     * These card views are looked up in onCreate, and each is read only there, to attach its click
     * handler.
     */
    CardView conducta, contenido, licencias, condiciones, privacidad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.arrow_back);
        // Finishing, instead of starting a new activity, returns to whichever screen launched this
        // one, such as the settings screen.
        toolbar.setNavigationOnClickListener(v -> finish());

        privacidad = findViewById(R.id.card_view_politica_privacidad);
        condiciones = findViewById(R.id.card_view_condiciones);
        conducta = findViewById(R.id.card_view_codigo_conducta);
        contenido = findViewById(R.id.card_view_guia_contenido);
        licencias = findViewById(R.id.card_view_licenses);

        // Each handler builds a new implicit intent on every click. If no installed app can view
        // the address, startActivity throws ActivityNotFoundException, and nothing here catches
        // it.
        privacidad.setOnClickListener(v -> {
            Uri uriUrl = Uri.parse("https://colony-journal.example/privacy-policy.html");
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
            startActivity(launchBrowser);
        });

        condiciones.setOnClickListener(v -> {
            Uri uriUrl = Uri.parse("https://colony-journal.example/terms-of-use.html");
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
            startActivity(launchBrowser);
        });

        conducta.setOnClickListener(v -> {
            Uri uriUrl = Uri.parse("https://colony-journal.example/code-of-conduct.html");
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
            startActivity(launchBrowser);
        });

        contenido.setOnClickListener(v -> {
            Uri uriUrl = Uri.parse("https://colony-journal.example/content-guidelines.html");
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
            startActivity(launchBrowser);
        });

        licencias.setOnClickListener(v -> {
            Uri uriUrl = Uri.parse("https://colony-journal.example/licenses.html");
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
            startActivity(launchBrowser);
        });
    }
}
