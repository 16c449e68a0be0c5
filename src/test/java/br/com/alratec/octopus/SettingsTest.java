/*
 * Exercises the profile settings screen under Robolectric with native graphics, so bitmaps carry
 * real pixel sizes. Covered here are field edits, expertise cities, password change and picture
 * upload. Each test logs in as mMaria and opens SettingsFragment from the edit control on the
 * menu's profile row. It then checks the screen, the menu row and the backend's User object.
 * Picture tests answer the chooser with a generated PNG, then run UploadIntentService's
 * onHandleIntent on the test thread with the intent the app started.
 */
package br.com.alratec.octopus;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.alratec.octopus.backend.Backend;
import br.com.alratec.octopus.backend.User;
import br.com.alratec.octopus.fragments.HomeFragment;
import br.com.alratec.octopus.fragments.MenuFragment;
import br.com.alratec.octopus.fragments.SettingsFragment;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.Spinner;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    private Backend mBackend;
    private User mMaria;

    @Before
    public void setUp() {
        mBackend = Backend.start();
        mMaria = mBackend.addUser("Maria", "Silva", "maria@mail.example", "segredo");
    }

    @After
    public void tearDown() {
        // Closes the screens the test started, then stops the backend.
        TestSupport.end(mBackend);
    }

    @Test
    public void editsTheProfileFromTheMenuRow() throws Exception {
        MainActivity main = TestSupport.login("maria@mail.example", "segredo");
        SettingsFragment settings = openSettings(main);
        assertEquals("E-Mail: maria@mail.example", text(settings, R.id.email));
        assertEquals("Maria", text(settings, R.id.name));

        // Clearing the surname and saving shows the required-field error, and the backend's
        // lastName stays "Silva".
        type(settings, R.id.surname, "");
        settings.getView().findViewById(R.id.btn_save).performClick();
        assertEquals("Campo obrigatório", ((TextView) settings.getView().findViewById(R.id.surname)).getError());
        assertEquals("Silva", mMaria.lastName);

        type(settings, R.id.name, "Mariana");
        type(settings, R.id.surname, "Costa");
        type(settings, R.id.oab, "SP 123456");
        type(settings, R.id.about, "Advogada trabalhista");
        settings.getView().findViewById(R.id.btn_save).performClick();
        TestSupport.assertAlert("Perfil salvo.");
        // Joined into one string so a single assertion covers all three saved fields; fullName
        // gives "Mariana Costa".
        assertEquals("Mariana Costa|SP 123456|Advogada trabalhista",
                mMaria.fullName() + "|" + mMaria.oab + "|" + mMaria.about);
        // The menu's profile row picks up the new name without a new login.
        waitForText(profileRow(main), R.id.name, "Mariana Costa");

        // Logging out and in again reloads the profile, which shows the change was persisted and
        // is not just held on screen.
        main = loginAgain(main, "segredo");
        waitForText(profileRow(main), R.id.name, "Mariana Costa");
        assertEquals("SP 123456", text(openSettings(main), R.id.oab));
    }

    @Test
    public void addsAndRemovesExpertiseCities() throws Exception {
        MainActivity main = TestSupport.login("maria@mail.example", "segredo");
        SettingsFragment settings = openSettings(main);
        addCity(settings, "São Paulo", "Campinas");
        addCity(settings, "Rio de Janeiro", "Niterói");
        ListView cities = (ListView) settings.getView().findViewById(R.id.listView);
        // Cities are listed in the order added, so Campinas is row 0, with its state as the
        // summary.
        assertEquals(2, cities.getAdapter().getCount());
        View campinas = cities.getAdapter().getView(0, null, cities);
        assertEquals("Campinas", ((TextView) campinas.findViewById(R.id.title)).getText().toString());
        assertEquals("São Paulo", ((TextView) campinas.findViewById(R.id.summary)).getText().toString());

        // The row's button removes the city from the screen; the backend changes only on save,
        // ending as a JSON array of [state, city] pairs.
        campinas.findViewById(R.id.button).performClick();
        settings.getView().findViewById(R.id.btn_save).performClick();
        TestSupport.assertAlert("Perfil salvo.");
        assertEquals("[[\"Rio de Janeiro\",\"Niterói\"]]", mMaria.expertiseCities);
    }

    @Test
    public void changesThePasswordAndLogsInWithIt() throws Exception {
        MainActivity main = TestSupport.login("maria@mail.example", "segredo");
        SettingsFragment settings = openSettings(main);
        settings.getView().findViewById(R.id.btn_change_password).performClick();
        AlertDialog dialog = TestSupport.latestDialog();
        // Confirming with an empty password marks the field as required.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Campo obrigatório", ((TextView) dialog.findViewById(R.id.password)).getError());
        TestSupport.type(dialog, R.id.password, "novasenha");
        TestSupport.type(dialog, R.id.confirm_password, "outra");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A mismatched confirmation is rejected and the dialog stays open for correction.
        assertEquals("Valor inválido", ((TextView) dialog.findViewById(R.id.confirm_password)).getError());
        assertTrue(dialog.isShowing());

        TestSupport.type(dialog, R.id.confirm_password, "novasenha");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.assertAlert("Senha alterada.");
        assertEquals("novasenha", mMaria.password);
        // TestSupport.login waits for MainActivity to open, so this succeeds only if the new
        // password is accepted.
        loginAgain(main, "novasenha");
    }

    @Test
    public void changesThePicture() throws Exception {
        MainActivity main = TestSupport.login("maria@mail.example", "segredo");
        SettingsFragment settings = openSettings(main);
        Intent upload = pickPicture(main, settings);
        // Builds the service and runs onHandleIntent synchronously on the test thread, with the
        // intent the app started.
        Robolectric.buildIntentService(UploadIntentService.class, upload).create().get().onHandleIntent(upload);
        TestSupport.assertAlert("Foto alterada.");
        // The URL is the assertion message, so a failure shows what was stored.
        assertTrue(mMaria.imageUrl, mMaria.imageUrl.startsWith("http://127.0.0.1:"));
        BufferedImage uploaded = ImageIO.read(new URL(mMaria.imageUrl));
        // The picked 400x300 image comes back from the backend as 150x150.
        assertEquals("150x150", uploaded.getWidth() + "x" + uploaded.getHeight());
        // The new URL is also saved in the "UserData" preferences under "picture".
        assertEquals(mMaria.imageUrl, main.getSharedPreferences("UserData", Context.MODE_PRIVATE).getString("picture", null));
        waitForPicture((ImageView) settings.getView().findViewById(R.id.picture));
        waitForPicture((ImageView) profileRow(main).findViewById(R.id.picture));
    }

    @Test
    public void anUploadEndingAfterLeavingTheScreenReachesNoScreen() throws Exception {
        MainActivity main = TestSupport.login("maria@mail.example", "segredo");
        Intent upload = pickPicture(main, openSettings(main));
        TestSupport.clickMenu(main, "menu.Home");
        TestSupport.waitForContent(main, HomeFragment.class);
        // The upload ends only after the settings screen has been replaced by Home.
        Robolectric.buildIntentService(UploadIntentService.class, upload).create().get().onHandleIntent(upload);
        // Runs whatever the upload posted to the main looper; the test passes as long as that
        // throws nothing and the backend still stores the new picture.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mMaria.imageUrl, mMaria.imageUrl.startsWith("http://127.0.0.1:"));
    }

    // ---- helpers ----

    /** Picks a 400x300 picture with the change-picture button; gives the upload service's intent. */
    private static Intent pickPicture(MainActivity main, SettingsFragment settings) throws Exception {
        settings.getView().findViewById(R.id.btn_change_picture).performClick();
        // The change-picture button starts a chooser for a result; this takes that request.
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        File picked = new File(main.getCacheDir(), "picked.png");
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", picked);
        // Returns the PNG's file URI as the chooser's result, which makes the app start the upload
        // service on the application.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf(app).getNextStartedService();
    }

    /** The menu's profile row as the list shows it. */
    private static View profileRow(MainActivity main) {
        MenuFragment menu = (MenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        ListView list = menu.getListView();
        // getChildAt gives the first laid-out child, so this relies on the menu list having been
        // laid out; it is null otherwise.
        return list.getChildAt(0);
    }

    /** Opens the profile settings with the menu's profile row edit control. */
    private static SettingsFragment openSettings(MainActivity main) throws Exception {
        profileRow(main).findViewById(R.id.edit).performClick();
        return TestSupport.waitForContent(main, SettingsFragment.class);
    }

    /** Logs out from the menu, then logs in again. */
    private static MainActivity loginAgain(final MainActivity main, String password) throws Exception {
        TestSupport.clickMenu(main, "menu.Logout");
        // Logout finishes MainActivity; waiting for that keeps the new login from racing the old
        // screen.
        TestSupport.waitFor("logout", () -> main.isFinishing());
        return TestSupport.login("maria@mail.example", password);
    }

    /** Adds a state and city through the change-city dialog. */
    private static void addCity(SettingsFragment settings, String state, String city) throws Exception {
        settings.getView().findViewById(R.id.btn_change_city).performClick();
        AlertDialog dialog = TestSupport.latestDialog();
        // State is picked before city; pick polls until an item is present, so a spinner whose
        // items arrive later is still handled.
        pick((Spinner) dialog.findViewById(R.id.state), state);
        pick((Spinner) dialog.findViewById(R.id.city), city);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static void pick(final Spinner spinner, final String item) throws Exception {
        TestSupport.waitFor(item, () -> {
            // The adapter is checked for null on every pass, because it may not be set yet.
            for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
                if (item.equals(spinner.getAdapter().getItem(i).toString())) {
                    spinner.setSelection(i);
                    // Succeeds only if the selection actually took; otherwise waitFor polls again.
                    return item.equals(String.valueOf(spinner.getSelectedItem()));
                }
            }
            // Item not present yet, so waitFor keeps polling for up to 10 s.
            return false;
        });
    }

    private static String text(SettingsFragment settings, int id) {
        return ((TextView) settings.getView().findViewById(id)).getText().toString();
    }

    private static void type(SettingsFragment settings, int id, String text) {
        ((TextView) settings.getView().findViewById(id)).setText(text);
    }

    private static void waitForText(final View row, final int id, final String text) throws Exception {
        TestSupport.waitFor(text, () -> text.equals(((TextView) row.findViewById(id)).getText().toString()));
    }

    /** Waits for the 150x150 uploaded picture in that view. */
    private static void waitForPicture(final ImageView view) throws Exception {
        TestSupport.waitFor("picture", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Drawable drawable = view.getDrawable();
                // Only a bitmap 150 px wide counts, which matches the size the upload produces.
                return drawable instanceof BitmapDrawable
                        && ((BitmapDrawable) drawable).getBitmap().getWidth() == 150;
            }
        });
    }
}
