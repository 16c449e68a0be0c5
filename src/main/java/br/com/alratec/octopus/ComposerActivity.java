/*
 * Lets the user write a message, optionally attach a picked image, and returns both to the caller
 * through setResult. The attach button starts a content picker. onActivityResult decodes the
 * chosen image, writes it as a JPEG file and shows a preview. The send button then returns the
 * text and, if a pick succeeded, that file's path. mImageFile is the state shared between the
 * picker result and the send button, and it stays null until a pick succeeds.
 */
package br.com.alratec.octopus;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.sonyericsson.util.ScalingUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.EditText;

/**
 * @description Editor de texto, com imagem opcional. Extras: "title", "allow_attach" (mostra o
 * botão de anexar) e "attach_image" (abre a escolha da imagem ao começar). Devolve "message" e,
 * com uma imagem anexada, "image" (o caminho de um JPEG).
 */
public class ComposerActivity extends Activity {

    /**
     * Request code that lets onActivityResult tell the image pick apart from other results.
     */
    private static final int SELECT_IMAGE = 1;

    private EditText mMessage;
    private ImageView mImage;
    private File mImageFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.composer);
        setTitle(getIntent().getStringExtra("title"));

        mMessage = (EditText) findViewById(R.id.message);
        mImage = (ImageView) findViewById(R.id.image);

        View attach = findViewById(R.id.attach);
        // Hidden unless the caller passes allow_attach; the listener is still set, so attach_image
        // can trigger it while the button is hidden.
        attach.setVisibility(getIntent().getBooleanExtra("allow_attach", false) ? View.VISIBLE : View.GONE);
        attach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // GET_CONTENT with CATEGORY_OPENABLE asks for a URI that can be opened as a
                // stream, which the content resolver reads in onActivityResult.
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(Intent.createChooser(intent, getString(R.string.create_post_with_image)), SELECT_IMAGE);
            }
        });

        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty text blocks sending even when an image is attached.
                if (mMessage.getText().length() == 0) {
                    mMessage.setError(getString(R.string.required));
                    return;
                }
                Intent data = new Intent();
                data.putExtra("message", mMessage.getText().toString());
                if (mImageFile != null) {
                    data.putExtra("image", mImageFile.getAbsolutePath());
                }
                setResult(RESULT_OK, data);
                finish();
            }
        });

        // Runs only on a fresh start, so rotating the screen does not open the picker again;
        // performClick runs the listener even when the button is GONE.
        if (savedInstanceState == null && getIntent().getBooleanExtra("attach_image", false)) {
            attach.performClick();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick changes nothing and keeps any image picked before.
        if (requestCode == SELECT_IMAGE && resultCode == RESULT_OK) {
            // The picked image goes to a JPEG of at most 640x640 in the files dir, which the
            // upload service sends as image/jpeg.
            try {
                Bitmap bitmap = ScalingUtilities.decodeUri(getContentResolver(), data.getData(), 640, 640, ScalingUtilities.ScalingLogic.FIT);
                // createTempFile gives a unique name in the private files dir, so each pick writes
                // a new file.
                File f = File.createTempFile("upload", ".jpg", getFilesDir());
                FileOutputStream out = new FileOutputStream(f);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
                // Set only after the file is written, so a failed decode or write keeps the
                // previous path and preview.
                mImageFile = f;
                mImage.setImageBitmap(bitmap);
                mImage.setVisibility(View.VISIBLE);
            } catch (IOException e) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.app_name)
                        .setMessage(e.getMessage())
                        .setPositiveButton(android.R.string.ok, null)
                        .create()
                        .show();
            }
        }
    }
}
