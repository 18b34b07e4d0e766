/*
 * Tests the app start and the login screen. The application clears the stored session, an empty
 * user is refused, a wrong password shows the server's message and resets the form, and a good
 * login stores the user and opens the search screen.
 */
package com.example.nbellosi.procuracion;

import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.example.nbellosi.procuracion.Views.LoginActivity;
import com.example.nbellosi.procuracion.Views.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class InicioTest extends ConServidor {

    @Test
    public void elInicioBorraLaSesionYMuestraLaVersion() {
        SharedPreferences sesion = RuntimeEnvironment.getApplication().getSharedPreferences("usuarioActivo", 0);
        sesion.edit().putInt("iUsId", 1).commit();
        ((ArgentumMobile) RuntimeEnvironment.getApplication()).onCreate();
        assertTrue(sesion.getAll().isEmpty());

        LoginActivity login = ingresar("", "clave123");
        // The login screen shows version label "V 1", and an empty user gives the required-fields
        // message.
        assertEquals("V 1", ((TextView) login.findViewById(R.id.version)).getText().toString());
        assertEquals("Debe completar todos los campos", ((TextView) login.findViewById(R.id.salida)).getText().toString());
    }

    @Test
    public void unaClaveErradaMuestraElMensajeDelServidorYLimpiaElFormulario() {
        LoginActivity login = ingresar("mgarcia", "otra");
        // The message comes from the server; the user field is cleared, and the button is back to
        // its enabled "Ingresar" state.
        assertEquals("Usuario o contraseña incorrectos.", ((TextView) login.findViewById(R.id.salida)).getText().toString());
        assertEquals("", ((EditText) login.findViewById(R.id.usuario)).getText().toString());
        assertTrue(login.findViewById(R.id.button).isEnabled());
        assertEquals("Ingresar", texto(login, R.id.button));
    }

    @Test
    public void elIngresoGuardaElUsuarioYAbreElBuscador() {
        LoginActivity login = ingresar("mgarcia", "clave123");
        siguiente(login, MainActivity.class);
        assertTrue(login.findViewById(R.id.button).isEnabled());
        assertEquals("Ingresar", texto(login, R.id.button));
        SharedPreferences sesion = login.getSharedPreferences("usuarioActivo", 0);
        // Login stores the user and its iViId, both 1 in the stub data, plus the
        // responsible-entity list that MainActivity reads for its spinner.
        assertEquals(1, sesion.getInt("iUsId", 0));
        assertEquals(1, sesion.getInt("iViId", 0));
        assertTrue(sesion.getString("liEntResponsable", "").contains("Cámara Federal"));
    }
}
