/*
 * Robolectric tests of LoginActivity and each way in: a saved token, the email and password
 * dialog, confirming an account by pin, the password reminder, signing up through a form, and
 * Facebook or Google sign-in. Dialogs are driven through TestSupport.latestDialog and type.
 * Activities the login starts for result are awaited by asked() using their request code. Each one
 * is then either run for real (Facebook's screen, TermsActivity) or answered directly (the Google
 * account picker), and its result is handed back with receiveResult. The system properties
 * facebook.account and google.account choose the sign-in account and are cleared after each test.
 */
package br.com.alratec.octopus;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import br.com.alratec.octopus.backend.Backend;
import br.com.alratec.octopus.backend.User;

import com.facebook.Session;

import java.util.concurrent.Callable;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ProgressDialog;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static br.com.alratec.octopus.TestSupport.assertAlert;
import static br.com.alratec.octopus.TestSupport.latestDialog;
import static br.com.alratec.octopus.TestSupport.type;
import static br.com.alratec.octopus.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private Backend mBackend;

    @Before
    public void setUp() {
        mBackend = Backend.start();
    }

    @After
    public void tearDown() {
        TestSupport.end(mBackend);
        // Cleared so a later test does not inherit the account set by an earlier one.
        System.clearProperty("facebook.account");
        System.clearProperty("google.account");
    }

    @Test
    public void showsTheFourWaysInWithoutASavedSession() throws Exception {
        LoginActivity login = TestSupport.startLogin();
        assertEquals("Entrar", ((Button) login.findViewById(R.id.login)).getText().toString());
        assertEquals("Entrar com Facebook", ((Button) login.findViewById(R.id.loginFacebook)).getText().toString());
        assertEquals("Entrar com Google", ((Button) login.findViewById(R.id.loginGoogle)).getText().toString());
        assertEquals("Cadastrar-se", ((Button) login.findViewById(R.id.signup)).getText().toString());
    }

    @Test
    public void aSavedSessionOpensTheMainScreenAtOnce() throws Exception {
        User maria = mBackend.addUser("Maria", "Silva", "maria@mail.example", "segredo");
        Activity context = Robolectric.buildActivity(Activity.class).get();
        // A token written through another activity lands in the same UserData preferences the
        // login reads at start.
        context.getSharedPreferences("UserData", Context.MODE_PRIVATE).edit().putString("token", mBackend.newToken(maria)).commit();

        LoginActivity login = TestSupport.startLogin();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // With a saved token the login forwards to MainActivity and finishes without showing its
        // buttons.
        assertTrue(login.isFinishing());
    }

    @Test
    public void logsInWithEmailAndPassword() throws Exception {
        mBackend.addUser("Maria", "Silva", "maria@mail.example", "segredo");
        MainActivity main = TestSupport.login("maria@mail.example", "segredo");
        // A successful login stores the full name and a token in UserData.
        assertEquals("Maria Silva", main.getSharedPreferences("UserData", Context.MODE_PRIVATE).getString("full_name", null));
        assertNotNull(main.getSharedPreferences("UserData", Context.MODE_PRIVATE).getString("token", null));
    }

    @Test
    public void wrongPasswordAndBlockedAccountAreRefused() throws Exception {
        mBackend.block(mBackend.addUser("Joana", "Reis", "joana@mail.example", "senha"));
        mBackend.addUser("Maria", "Silva", "maria@mail.example", "segredo");
        LoginActivity login = TestSupport.startLogin();

        // A wrong password shows the alert, keeps the dialog open and empties only its password
        // field.
        AlertDialog dialog = submitLogin(login, "maria@mail.example", "errada");
        assertAlert(login.getString(R.string.invalid_credentials));
        assertTrue(dialog.isShowing());
        assertEquals("", ((TextView) dialog.findViewById(R.id.password)).getText().toString());

        // Dismissed so the next submitLogin reads a new dialog from latestDialog.
        dialog.dismiss();
        submitLogin(login, "joana@mail.example", "senha");
        assertAlert(login.getString(R.string.access_denied));
        // Neither attempt started any activity.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void confirmsTheAccountWithTheMailedPin() throws Exception {
        User maria = mBackend.addUser("Maria", "Silva", "maria@mail.example", "segredo");
        // An unconfirmed user with a known pin, so login asks for the pin instead of going on.
        maria.confirmed = false;
        maria.pin = "4321";
        LoginActivity login = TestSupport.startLogin();
        submitLogin(login, "maria@mail.example", "segredo");
        final AlertDialog pin = waitForDialogWith(R.id.pin);

        // A wrong pin sets the error on the field and clears it; the dialog stays for the next
        // try.
        type(pin, R.id.pin, "1111");
        pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final TextView field = (TextView) pin.findViewById(R.id.pin);
        waitFor("invalid pin", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return field.getError() != null;
            }
        });
        assertEquals(login.getString(R.string.invalid_pin), field.getError().toString());
        assertEquals("", field.getText().toString());

        type(pin, R.id.pin, "4321");
        pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The right pin confirms the account on the backend and opens MainActivity.
        TestSupport.next(login, MainActivity.class);
        assertTrue(maria.confirmed);
    }

    @Test
    public void remembersThePasswordByMail() throws Exception {
        mBackend.addUser("Maria", "Silva", "maria@mail.example", "segredo");
        LoginActivity login = TestSupport.startLogin();
        login.findViewById(R.id.login).performClick();
        AlertDialog dialog = latestDialog();
        // The neutral button of the login dialog opens the password reminder.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AlertDialog remember = waitForDialogWith(R.id.email);
        TextView email = (TextView) remember.findViewById(R.id.email);

        // Empty gives required, a partial address gives invalid, and the dialog stays open in both
        // cases.
        remember.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(login.getString(R.string.required), email.getError().toString());
        type(remember, R.id.email, "maria@");
        remember.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(login.getString(R.string.invalid), email.getError().toString());
        assertTrue(remember.isShowing());

        type(remember, R.id.email, "ninguem@mail.example");
        remember.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An address with no account gives an alert; the reminder is then reopened from the login
        // dialog.
        assertAlert(login.getString(R.string.invalid_email));

        login.findViewById(R.id.login).performClick();
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        remember = waitForDialogWith(R.id.email);
        type(remember, R.id.email, "maria@mail.example");
        remember.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertAlert(login.getString(R.string.new_password_sent));

        String mail = mBackend.lastMail("maria@mail.example").body;
        // Takes the text between "senha é " (8 characters) and the last period; in "sua senha é
        // abc123." that is "abc123", which must log in.
        String password = mail.substring(mail.indexOf("senha é ") + 8, mail.lastIndexOf('.'));
        submitLogin(login, "maria@mail.example", password);
        TestSupport.next(login, MainActivity.class);
    }

    @Test
    public void signsUpWithTheFormAfterAcceptingTheTerms() throws Exception {
        mBackend.addUser("Maria", "Silva", "maria@mail.example", "segredo");
        LoginActivity login = TestSupport.startLogin();

        // An empty surname gives required on the surname field.
        fillSignup(login, "Ana", "", "ana@mail.example");
        assertEquals(login.getString(R.string.required),
                ((TextView) ((AlertDialog) latestDialog()).findViewById(R.id.surname)).getError().toString());
        // An address without @ gives invalid on the email field.
        fillSignup(login, "Ana", "Lima", "ana-mail");
        assertEquals(login.getString(R.string.invalid),
                ((TextView) ((AlertDialog) latestDialog()).findViewById(R.id.email)).getError().toString());

        fillSignup(login, "Ana", "Lima", "ana@mail.example");
        AlertDialog password = waitForDialogWith(R.id.confirm_password);
        type(password, R.id.password, "abc123");
        type(password, R.id.confirm_password, "abc124");
        // Mismatched passwords give invalid on the confirmation field; the matching pair below
        // moves on to the terms.
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(login.getString(R.string.invalid),
                ((TextView) password.findViewById(R.id.confirm_password)).getError().toString());
        type(password, R.id.confirm_password, "abc123");
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Accepting creates the user unconfirmed and mails the pin the pin dialog expects.
        answerTerms(login, true);
        assertAlert(login.getString(R.string.success_signup_message));
        User ana = mBackend.userByEmail("ana@mail.example");
        assertFalse(ana.confirmed);
        assertTrue(mBackend.lastMail("ana@mail.example").body.contains(ana.pin));

        // An email already taken fails only after the terms are accepted.
        fillSignup(login, "Outra", "Maria", "maria@mail.example");
        password = waitForDialogWith(R.id.confirm_password);
        type(password, R.id.password, "x");
        type(password, R.id.confirm_password, "x");
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        answerTerms(login, true);
        assertAlert(login.getString(R.string.failed_signup));
    }

    @Test
    public void decliningTheTermsSignsNobodyUp() throws Exception {
        LoginActivity login = TestSupport.startLogin();
        fillSignup(login, "Ana", "Lima", "ana@mail.example");
        AlertDialog password = waitForDialogWith(R.id.confirm_password);
        type(password, R.id.password, "abc123");
        type(password, R.id.confirm_password, "abc123");
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        answerTerms(login, false);
        // Declining the terms creates no user.
        assertNull(mBackend.userByEmail("ana@mail.example"));
    }

    @Test
    public void facebookSignsUpAnUnknownAccountThenLogsIn() throws Exception {
        System.setProperty("facebook.account", "100001");
        LoginActivity login = TestSupport.startLogin();
        login.findViewById(R.id.loginFacebook).performClick();
        // An unknown Facebook account goes through the terms, then asks Facebook again before
        // MainActivity opens.
        answerFacebookLogin(login);
        answerTerms(login, true);
        answerFacebookLogin(login);
        MainActivity main = TestSupport.next(login, MainActivity.class);
        User ana = mBackend.userByEmail("ana.souza@mail.example");
        assertEquals("Ana Souza", ana.fullName());
        assertEquals("http://img.signin.example/fb/100001.png", ana.imageUrl);

        // Clearing UserData drops the saved token, so the next start shows the buttons again; the
        // account now exists, so no terms step follows.
        main.getSharedPreferences("UserData", Context.MODE_PRIVATE).edit().clear().commit();
        LoginActivity again = TestSupport.startLogin();
        again.findViewById(R.id.loginFacebook).performClick();
        answerFacebookLogin(again);
        TestSupport.next(again, MainActivity.class);
    }

    @Test
    public void facebookLogsInAnAccountWhosePictureCannotBeRead() throws Exception {
        // Eva already exists, so MainActivity follows the Facebook answer with no terms step.
        mBackend.addUser("Eva", "Nunes", "eva.nunes@mail.example", "segredo");
        System.setProperty("facebook.account", "100004");
        LoginActivity login = TestSupport.startLogin();
        login.findViewById(R.id.loginFacebook).performClick();
        answerFacebookLogin(login);
        TestSupport.next(login, MainActivity.class);
    }

    @Test
    public void facebookWithoutAnAccountEndsAsCancelled() throws Exception {
        // No facebook.account is set, so the Facebook screen answers with no account.
        LoginActivity login = TestSupport.startLogin();
        login.findViewById(R.id.loginFacebook).performClick();
        answerFacebookLogin(login);
        ProgressDialog progress = latestDialog();
        // The progress is dismissed, the session stays closed, and nothing is started or saved.
        assertFalse(progress.isShowing());
        assertFalse(Session.getActiveSession().isOpened());
        assertNull(shadowOf(login).getNextStartedActivityForResult());
        assertFalse(login.isFinishing());
        assertNull(login.getSharedPreferences("UserData", Context.MODE_PRIVATE).getString("token", null));
    }

    @Test
    public void googleSignsUpAnUnknownAccountThenLogsIn() throws Exception {
        System.setProperty("google.account", "bruno.lima@mail.example");
        LoginActivity login = TestSupport.startLogin();
        login.findViewById(R.id.loginGoogle).performClick();
        // Request code 5 is the account picker; an unknown account goes through the terms, then
        // the picker is answered again.
        pickGoogleAccount(login, "bruno.lima@mail.example");
        answerTerms(login, true);
        pickGoogleAccount(login, "bruno.lima@mail.example");
        TestSupport.next(login, MainActivity.class);
        User bruno = mBackend.userByEmail("bruno.lima@mail.example");
        assertEquals("Bruno Lima", bruno.fullName());
        assertEquals("http://img.signin.example/gp/200001.png?sz=150", bruno.imageUrl);
    }

    /**
     * Opens the login dialog, fills both fields and submits; the dialog is returned so its state
     * can be checked after a refusal.
     */
    private static AlertDialog submitLogin(LoginActivity login, String email, String password) {
        login.findViewById(R.id.login).performClick();
        AlertDialog dialog = latestDialog();
        type(dialog, R.id.email, email);
        type(dialog, R.id.password, password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    /**
     * Opens the signup dialog, fills the three fields and submits; a validation error leaves that
     * dialog as latestDialog.
     */
    private static void fillSignup(LoginActivity login, String name, String surname, String email) {
        login.findViewById(R.id.signup).performClick();
        AlertDialog dialog = latestDialog();
        type(dialog, R.id.name, name);
        type(dialog, R.id.surname, surname);
        type(dialog, R.id.email, email);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Polls until the newest dialog is showing and holds the view id, which tells the next step's
     * dialog apart from the one just submitted.
     */
    private static AlertDialog waitForDialogWith(final int id) throws Exception {
        waitFor("dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog dialog = latestDialog();
                return dialog.isShowing() && dialog.findViewById(id) != null;
            }
        });
        return latestDialog();
    }

    /** Waits for the login to start an activity for result with that request code; gives its intent. */
    private static Intent asked(LoginActivity login, final int requestCode, String what) throws Exception {
        final ShadowActivity shadow = shadowOf(login);
        final Intent[] asked = new Intent[1];
        waitFor(what, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
                if (next != null && next.requestCode == requestCode) {
                    asked[0] = next.intent;
                }
                return asked[0] != null;
            }
        });
        return asked[0];
    }

    /** Runs the Facebook login screen the session started and hands its result back, as the system would. */
    private static void answerFacebookLogin(LoginActivity login) throws Exception {
        // The session starts Facebook's screen for result; building it with that intent runs it,
        // and it must finish at once with a result.
        Intent asked = asked(login, Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, "Facebook login");
        com.facebook.LoginActivity screen = Robolectric.buildActivity(com.facebook.LoginActivity.class, asked)
                .setup().get();
        assertTrue(screen.isFinishing());
        shadowOf(login).receiveResult(asked, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Runs the TermsActivity the login asked for, accepts or declines, and hands its result back. */
    private static void answerTerms(LoginActivity login, boolean accept) throws Exception {
        // Request code 3 is the terms screen; its page must come from the bundled terms.html asset
        // before a button is tapped.
        Intent asked = asked(login, 3, "terms");
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class, asked).setup().get();
        WebView page = TestSupport.find(terms.findViewById(R.id.terms_content), WebView.class);
        assertEquals("file:///android_asset/terms.html", shadowOf(page).getLastLoadedUrl());
        terms.findViewById(accept ? R.id.terms_accept : R.id.terms_decline).performClick();
        assertTrue(terms.isFinishing());
        shadowOf(login).receiveResult(asked, shadowOf(terms).getResultCode(), shadowOf(terms).getResultIntent());
    }

    /** Answers the account picker as the platform would, with the picked account. */
    private static void pickGoogleAccount(LoginActivity login, String account) throws Exception {
        // Hands back RESULT_OK with the account name, as the picker would after the user chose an
        // account.
        shadowOf(login).receiveResult(asked(login, 5, "account picker"), Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
    }
}
