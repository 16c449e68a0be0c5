/*
 * Shows the image at the URL given in the imageUrl extra at its original size. The image loads
 * asynchronously into the layout's ImageView, and a placeholder drawable is shown until it
 * arrives. The screen keeps no other state and returns no result.
 */
package br.com.alratec.octopus;

import android.os.Bundle;
import android.widget.ImageView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import org.holoeverywhere.app.Activity;

/**
 * @description Mostra uma imagem no tamanho original, da URL no extra "imageUrl"
 */
public class ImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_viewer);
        UrlImageViewHelper.setUrlDrawable((ImageView) findViewById(R.id.image),
                getIntent().getStringExtra("imageUrl"), R.drawable.photo_placeholder);
    }
}
