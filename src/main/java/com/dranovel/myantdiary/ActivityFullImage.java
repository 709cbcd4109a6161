package com.dranovel.myantdiary;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

/**
 * Muestra a pantalla completa la imagen de la URL recibida (extra "URL").
 * Tocar la imagen o volver atrás cierra la pantalla.
 */
public class ActivityFullImage extends AppCompatActivity {

    private ImageView ivImagen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_image);

        ivImagen = findViewById(R.id.full_image);
        ivImagen.setOnClickListener(v -> finish());

        cargarImagen();
    }

    // Con FLAG_ACTIVITY_REORDER_TO_FRONT otra imagen puede llegar a esta misma instancia
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        cargarImagen();
    }

    private void cargarImagen() {
        String url = getIntent().getStringExtra("URL");
        Glide.with(this)
                .load(url)
                .placeholder(R.drawable.placeholder_image)
                .into(ivImagen);
    }
}
