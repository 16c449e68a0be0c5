/*
 * Shows one full-screen image page of a tutorial, chosen by a page position and a flag that picks
 * between two image sets. Both values come from the fragment arguments on first creation and from
 * the saved state afterwards, and are written back when state is saved. Each resume decodes the
 * page's drawable sized to the screen and puts it in the image view. Each pause removes it again,
 * so the view holds no image while the page is paused.
 */
package br.com.alratec.octopus.fragments;

import static com.sonyericsson.util.ScalingUtilities.createScaledBitmap;
import static com.sonyericsson.util.ScalingUtilities.decodeResource;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import br.com.alratec.octopus.R;

import com.sonyericsson.util.ScalingUtilities.ScalingLogic;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;

public class TutorialFragment extends Fragment {

    /**
     * A posição da página do tutorial.
     */
    private int mPosition;
    
    /**
     * When true, pages use the tutorial2_* drawables, otherwise tutorial1_*.
     */
    private boolean mFromMenu;

    /**
     * Recupera a posição e a origem do tutorial do estado salvo
     * ou dos argumentos do fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mPosition = savedInstanceState.getInt("position");
            mFromMenu = savedInstanceState.getBoolean("fromMenu");
        } else {
            // With no saved state, the arguments must be set; a missing key reads as 0 or false,
            // which shows page 0 from the tutorial1_* set.
            mPosition = getArguments().getInt("position");
            mFromMenu = getArguments().getBoolean("fromMenu");
        }
    }
    
    
    /**
     * The keys written here must match the ones read in onCreate, or a recreated page falls back
     * to 0 and false.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("position", mPosition);
        outState.putBoolean("fromMenu", mFromMenu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // A view inflada não é anexada ao container;
        // o fragment cuida de adicioná-la.
        return inflater.inflate(R.layout.tutorial_fragment,
                container, false);
    }
    
    /* (non-Javadoc)
     * @see org.holoeverywhere.app.Fragment#onPause()
     */
    @Override
    public void onPause() {
        ((ImageView) getView().findViewById(R.id.image)).setImageDrawable(null);
        // The image is removed before pausing; onResume decodes it again on every return.
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        //Define o tamanho de acordo com as dimensões da tela para evitar estouro de memória
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Fills metrics with the screen's pixel width and height, the bounds that each decoded
        // image is fitted to.
        wm.getDefaultDisplay().getMetrics(metrics);
        
        ImageView iv = (ImageView) getView().findViewById(R.id.image);
        Bitmap mBitmap = null;
        switch(mPosition) {
        case 0:
            // Example: position 0 with mFromMenu true loads tutorial2_1, with false tutorial1_1.
            mBitmap = decodeResource(getResources(), mFromMenu ? R.drawable.tutorial2_1 : R.drawable.tutorial1_1, metrics.widthPixels, metrics.heightPixels, ScalingLogic.FIT);
            break;
        case 1:
            mBitmap = decodeResource(getResources(), mFromMenu ? R.drawable.tutorial2_2 : R.drawable.tutorial1_2, metrics.widthPixels, metrics.heightPixels, ScalingLogic.FIT);
            break;
        case 2:
            mBitmap = decodeResource(getResources(), mFromMenu ? R.drawable.tutorial2_3 : R.drawable.tutorial1_3, metrics.widthPixels, metrics.heightPixels, ScalingLogic.FIT);
            break;
        case 3:
            mBitmap = decodeResource(getResources(), mFromMenu ? R.drawable.tutorial2_4 : R.drawable.tutorial1_4, metrics.widthPixels, metrics.heightPixels, ScalingLogic.FIT);
            break;
        case 4:
            mBitmap = decodeResource(getResources(), mFromMenu ? R.drawable.tutorial2_5 : R.drawable.tutorial1_5, metrics.widthPixels, metrics.heightPixels, ScalingLogic.FIT);
            break;
        case 5:
            mBitmap = decodeResource(getResources(), mFromMenu ? R.drawable.tutorial2_6 : R.drawable.tutorial1_6, metrics.widthPixels, metrics.heightPixels, ScalingLogic.FIT);
            break;
        case 6:
            // Page 6 exists only in the tutorial2_* set, so it ignores mFromMenu.
            mBitmap = decodeResource(getResources(), R.drawable.tutorial2_7, metrics.widthPixels, metrics.heightPixels, ScalingLogic.FIT);
            break;
        }
        // A position outside 0..6 leaves mBitmap null, and the view then stays empty after the
        // clear done in onPause.
        if(mBitmap != null) {
            // The decoded bitmap is scaled again with FIT to the screen width and height before it
            // is shown.
            mBitmap = createScaledBitmap(mBitmap, metrics.widthPixels, metrics.heightPixels, ScalingLogic.FIT);
            iv.setImageBitmap(mBitmap);
        }
    }
}
