/*
 * Tests the event selection screen. It requires at least one checked event and appends a free
 * event picked from the dialog fragment. It passes checked events into the folder's initial or
 * parallel procuración. It rejects an event that is not pending or that would open another
 * parallel.
 */
package com.example.nbellosi.procuracion;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.os.Looper;
import android.widget.ListView;

import com.example.nbellosi.procuracion.Models.ExpedienteLegal;
import com.example.nbellosi.procuracion.Models.MovProcuracion;
import com.example.nbellosi.procuracion.Views.SeleccionProcuracion;
import com.example.nbellosi.procuracion.Views.VistaProcuracion;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SeleccionProcuracionTest extends ConServidor {

    @Test
    public void losEventosElegidosPasanALaCargaYUnEventoLibreSeAgrega() throws Exception {
        SeleccionProcuracion seleccion = procurar(abrirCarpeta("mgarcia", "clave123", "125478"));
        ListView lista = seleccion.findViewById(R.id.listView);
        // Folder 125478 has four pending events.
        assertEquals(4, lista.getCount());
        seleccion.findViewById(R.id.siguiente).performClick();
        // With nothing checked, a toast (trailing space included) appears instead of the next
        // screen.
        assertEquals("Debe seleccionar al menos un evento ", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(seleccion).getNextStartedActivity());

        seleccion.findViewById(R.id.add_event).performClick();
        // The free-event dialog appears once its data is ready, so the test waits for the fragment
        // tagged "Lista Eventos".
        esperar(() -> seleccion.getFragmentManager().findFragmentByTag("Lista Eventos") != null);
        DialogFragment libres = (DialogFragment) seleccion.getFragmentManager().findFragmentByTag("Lista Eventos");
        ((AlertDialog) libres.getDialog()).getListView().performItemClick(null, 1, 1);
        assertFalse(libres.getDialog().isShowing());
        assertEquals(5, lista.getCount());
        MovProcuracion libre = (MovProcuracion) lista.getItemAtPosition(4);
        assertEquals("Visita al juzgado", libre.sDescMov);
        assertEquals(10, libre.iUdId);

        // Rows 0 and 4 go, in that order, into P_Inicial.Nueva of the folder passed as "exped";
        // the first has sTipoMov "ULT".
        ExpedienteLegal exp = (ExpedienteLegal) cargar(seleccion, 0, 4).getIntent().getSerializableExtra("exped");
        assertEquals("[Traslado de la demanda, Visita al juzgado]", exp.P_Inicial.Nueva.toString());
        assertEquals("ULT", exp.P_Inicial.Nueva.get(0).sTipoMov);
    }

    @Test
    public void unEventoQueNoEstaPendienteSeRechazaYUnoQueAbreParalelaPregunta() throws Exception {
        SeleccionProcuracion seleccion = procurar(abrirCarpeta("mgarcia", "clave123", "125478"));
        // Event 12 is added as row 4 but is not pending in this folder.
        agregarEvento(seleccion, 12, "Alegatos");
        ListView lista = seleccion.findViewById(R.id.listView);
        lista.setItemChecked(4, true);
        seleccion.findViewById(R.id.siguiente).performClick();
        // Drains the main looper so the snackbar's text can be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("El evento no está pendiente en la carpeta.",
                texto(seleccion, android.support.design.R.id.snackbar_text));
        assertNull(shadowOf(seleccion).getNextStartedActivity());

        lista.setItemChecked(4, false);
        lista.setItemChecked(0, true);
        lista.setItemChecked(3, true);
        // Row 3 opens a parallel, so a confirmation dialog shows before the next screen.
        seleccion.findViewById(R.id.siguiente).performClick();
        android.support.v7.app.AlertDialog aviso = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(aviso.isShowing());
        aceptar(aviso);
        // After accepting, the folder targets entity 3. Row 0 stays in the initial procuración,
        // and row 3 moves to the parallel one with generaParalela set.
        ExpedienteLegal exp = (ExpedienteLegal) shadowOf(seleccion).getNextStartedActivity().getSerializableExtra("exped");
        assertEquals(3, exp.entidadAprocurar);
        assertEquals("[Traslado de la demanda]", exp.P_Inicial.Nueva.toString());
        assertEquals("Ejecución en otra jurisdicción", exp.P_Paralela.Nueva.get(0).sDescMov);
        assertTrue(exp.P_Paralela.Nueva.get(0).generaParalela);
    }

    @Test
    public void enLaParalelaUnEventoQueAbririaOtraSeRechaza() throws Exception {
        // The "gomez" folder already has a parallel, so Procurar first asks for the entity, and
        // the selection screen is reached by hand instead of through procurar.
        VistaProcuracion vista = abrirCarpeta("mgarcia", "clave123", "gomez");
        vista.findViewById(R.id.floatingActionButton).performClick();
        vista.findViewById(R.id.box_procurar).performClick();
        elegirEntidad(1);
        SeleccionProcuracion seleccion = siguiente(vista, SeleccionProcuracion.class);
        // Event 52 would open a further parallel, which is refused with a toast naming the event.
        agregarEvento(seleccion, 52, "Exhorto a otra jurisdicción");
        ((ListView) seleccion.findViewById(R.id.listView)).setItemChecked(1, true);
        seleccion.findViewById(R.id.siguiente).performClick();
        assertEquals("Exhorto a otra jurisdicción: Error al intentar generar una Nueva", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(seleccion).getNextStartedActivity());
    }
}
