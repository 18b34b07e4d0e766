package com.example.nbellosi.procuracion;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import apilegales.ServidorApiLegales;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the APILegales stand-in on a free port for each test and points ConnectApi at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ConServidor {

    protected ServidorApiLegales servidor;

    @Before
    public void iniciarServidor() throws Exception {
        servidor = new ServidorApiLegales(0, "stubs/apilegales/datos.json");
        System.setProperty("apilegales.url", "http://127.0.0.1:" + servidor.puerto() + "/APILegales/");
    }

    @After
    public void detenerServidor() {
        servidor.detener();
    }

    /** Runs the main looper until the condition holds: screens load their data on worker threads. */
    protected static void esperar(BooleanSupplier condicion) throws InterruptedException {
        for (int i = 0; i < 200 && !condicion.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condicion.getAsBoolean());
    }

    /** Builds, starts and shows the activity that the given one started last. */
    protected static <T extends Activity> T siguiente(Activity desde, Class<T> clase) {
        Intent intent = shadowOf(desde).getNextStartedActivity();
        assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(clase.getName()));
        return Robolectric.buildActivity(clase, intent).setup().get();
    }
}
