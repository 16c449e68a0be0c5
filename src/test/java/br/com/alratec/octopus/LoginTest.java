package br.com.alratec.octopus;

import android.widget.Button;

import br.com.alratec.octopus.backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private Backend mBackend;

    @Before
    public void setUp() {
        mBackend = Backend.start();
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    @Test
    public void showsTheFourWaysInWithoutASavedSession() {
        LoginActivity login = TestSupport.startLogin();
        assertEquals("Entrar", ((Button) login.findViewById(R.id.login)).getText().toString());
        assertEquals("Entrar com Facebook", ((Button) login.findViewById(R.id.loginFacebook)).getText().toString());
        assertEquals("Entrar com Google", ((Button) login.findViewById(R.id.loginGoogle)).getText().toString());
        assertEquals("Cadastrar-se", ((Button) login.findViewById(R.id.signup)).getText().toString());
    }

    @Test
    public void logsInWithEmailAndPassword() throws Exception {
        mBackend.addUser("Maria", "Silva", "maria@mail.example", "segredo");
        MainActivity main = TestSupport.login("maria@mail.example", "segredo");
        assertNotNull(main);
        assertEquals("Maria Silva", main.getSharedPreferences("UserData", 0).getString("full_name", null));
    }
}
