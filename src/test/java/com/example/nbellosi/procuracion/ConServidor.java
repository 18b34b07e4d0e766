package com.example.nbellosi.procuracion;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.nbellosi.procuracion.Models.MovProcuracion;
import com.example.nbellosi.procuracion.Views.CargaProcuracion;
import com.example.nbellosi.procuracion.Views.ListaExpedientes;
import com.example.nbellosi.procuracion.Views.LoginActivity;
import com.example.nbellosi.procuracion.Views.MainActivity;
import com.example.nbellosi.procuracion.Views.SeleccionProcuracion;
import com.example.nbellosi.procuracion.Views.VistaProcuracion;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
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
        servir("stubs/apilegales/datos.json");
    }

    protected void servir(String datos) throws Exception {
        servidor = new ServidorApiLegales(0, datos);
        System.setProperty("apilegales.url", "http://127.0.0.1:" + servidor.puerto() + "/APILegales/");
    }

    @After
    public void detenerServidor() {
        servidor.detener();
    }

    /** Runs the main looper until the condition holds: screens load their data on worker threads. */
    protected static void esperar(BooleanSupplier condicion) throws InterruptedException {
        for (int i = 0; i < 1000 && !condicion.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condicion.getAsBoolean());
    }

    /** Builds, starts and shows the activity that the given one started last. */
    protected static <T extends Activity> T siguiente(Activity desde, Class<T> clase) {
        Intent intent = shadowOf(desde).getNextStartedActivity();
        assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(clase.getName()));
        return Robolectric.buildActivity(clase, intent).setup().get();
    }

    /** Presses a dialog's button: the dialog hands the click on through the main looper. */
    protected static void aceptar(AlertDialog dialogo) {
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an entity in the dialog that a folder with a parallel procuración opens first. */
    protected static void elegirEntidad(int entidad) {
        AlertDialog entidades = (AlertDialog) ShadowDialog.getLatestDialog();
        entidades.getListView().performItemClick(null, entidad, entidad);
        aceptar(entidades);
    }

    protected static String texto(Object vista, int id) {
        View v = vista instanceof Activity ? ((Activity) vista).findViewById(id) : ((View) vista).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    protected static LoginActivity ingresar(String usuario, String clave) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.usuario)).setText(usuario);
        ((EditText) login.findViewById(R.id.password)).setText(clave);
        login.findViewById(R.id.button).performClick();
        return login;
    }

    protected static MainActivity buscador(String usuario, String clave) {
        return siguiente(ingresar(usuario, clave), MainActivity.class);
    }

    /** Logs in, searches by text, taps the first folder and waits until its procuración is shown. */
    protected static VistaProcuracion abrirCarpeta(String usuario, String clave, String busqueda) throws InterruptedException {
        MainActivity buscador = buscador(usuario, clave);
        ((EditText) buscador.findViewById(R.id.busqueda)).setText(busqueda);
        buscador.findViewById(R.id.buscar).performClick();
        ListaExpedientes lista = siguiente(buscador, ListaExpedientes.class);
        shadowOf((ListView) lista.findViewById(R.id.resultadoListaExp)).performItemClick(0);
        return cargada(siguiente(lista, VistaProcuracion.class));
    }

    protected static VistaProcuracion cargada(final VistaProcuracion vista) throws InterruptedException {
        esperar(() -> ((LinearLayout) vista.findViewById(R.id.ListaProcuracion)).getChildCount() > 0);
        return vista;
    }

    /** FAB menu -> Procurar, on a folder without a parallel procuración. */
    protected static SeleccionProcuracion procurar(VistaProcuracion vista) {
        vista.findViewById(R.id.floatingActionButton).performClick();
        vista.findViewById(R.id.box_procurar).performClick();
        return siguiente(vista, SeleccionProcuracion.class);
    }

    /** Adds an event to the pending list, as the free-event list hands one back. */
    protected static void agregarEvento(SeleccionProcuracion seleccion, int evento, String descripcion) {
        MovProcuracion mov = new MovProcuracion();
        mov.iEvtId = evento;
        mov.sDescMov = descripcion;
        seleccion.onSelectedData(mov);
    }

    /** Checks the given pending events and goes on to the load screen. */
    protected static CargaProcuracion cargar(SeleccionProcuracion seleccion, int... marcados) {
        ListView lista = seleccion.findViewById(R.id.listView);
        for (int i : marcados) lista.setItemChecked(i, true);
        seleccion.findViewById(R.id.siguiente).performClick();
        return siguiente(seleccion, CargaProcuracion.class);
    }
}
