/*
 * Robolectric tests of the load screen CargaProcuracion. Each test reaches it by logging in,
 * opening folder 125478 and checking pending events in SeleccionProcuracion. Helpers press Guardar
 * and read the dialog that answers, fill a form's foja and first next event, and pick spinner
 * items while draining the main looper. The tests cover the incomplete-form messages, date
 * picking, document events with fields loaded for the chosen document, a parallel procuración that
 * needs an entity, per-form validation, and a document whose structure could not be fetched.
 */
package com.example.nbellosi.procuracion;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.example.nbellosi.procuracion.Models.ExpedienteLegal;
import com.example.nbellosi.procuracion.Views.CargaProcuracion;
import com.example.nbellosi.procuracion.Views.SeleccionProcuracion;
import com.example.nbellosi.procuracion.Views.VistaProcuracion;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CargaProcuracionTest extends ConServidor {

    /**
     * Checks the given rows of folder 125478's pending list and goes on to the load screen,
     * through the inherited overload that takes the selection screen.
     */
    private static CargaProcuracion cargar(int... marcados) throws Exception {
        return cargar(procurar(abrirCarpeta("mgarcia", "clave123", "125478")), marcados);
    }

    /** Presses Guardar and returns the title and the message of the dialog that answers. */
    private static String guardar(CargaProcuracion carga) {
        shadowOf(carga).clickMenuItem(R.id.guardar);
        // The save answers with a dialog both on success and on an incomplete form, so the latest
        // dialog is that answer.
        Dialog dialogo = ShadowDialog.getLatestDialog();
        // The title uses the appcompat id because the answer is a support AlertDialog; the result
        // reads "title: message".
        return texto(dialogo.getWindow().getDecorView(), android.support.v7.appcompat.R.id.alertTitle) + ": "
                + texto(dialogo.getWindow().getDecorView(), android.R.id.message);
    }

    private static View formulario(CargaProcuracion carga, int i) {
        // Each checked event gets its own form as a child of formulariosLista, in list order.
        return ((LinearLayout) carga.findViewById(R.id.formulariosLista)).getChildAt(i);
    }

    /**
     * Sets a form's foja and checks the first entry of its next-event list, the two things the
     * incomplete messages ask for in these tests.
     */
    private static void completar(View formulario, String foja) {
        ((EditText) formulario.findViewById(R.id.foja)).setText(foja);
        ((ListView) formulario.findViewById(R.id.listaSiguientes)).setItemChecked(0, true);
    }

    private static VistaProcuracion listo(CargaProcuracion carga) throws Exception {
        String respuesta = guardar(carga);
        assertEquals("¡Listo!: Procuración grabada correctamente.", respuesta);
        // Dismissing the success dialog and draining the main looper lets the screen start
        // VistaProcuracion, which is then built and awaited until its boxes load.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        return cargada(siguiente(carga, VistaProcuracion.class));
    }

    private static void elegir(Spinner spinner, int posicion) throws Exception {
        spinner.setSelection(posicion);
        // The selection may settle only after layout, so wait for it, then idle so the work
        // started by the selection runs before the caller reads the form.
        esperar(() -> spinner.getSelectedItemPosition() == posicion);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unEventoSeCargaYQuedaComoUltimaProcuracion() throws Exception {
        CargaProcuracion carga = cargar(0);
        View form = formulario(carga, 0);
        assertEquals("Traslado de la demanda", texto(form, R.id.collapsed_title));
        assertEquals(View.VISIBLE, form.findViewById(R.id.linear).getVisibility());
        // Saving an empty form lists what is missing; no document line appears because this event
        // takes no document.
        String incompleto = guardar(carga);
        assertTrue(incompleto, incompleto.startsWith("Formulario incompleto"));
        assertTrue(incompleto.contains("Debe completar todos los campos obligatorios."));
        assertTrue(incompleto.contains("Falta seleccionar evento Siguiente."));
        assertFalse(incompleto.contains("documento"));

        form.findViewById(R.id.fecha_proveido).performClick();
        DatePickerDialog fecha = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so month 2 is March and the field shows 05/03/2024.
        fecha.updateDate(2024, 2, 5);
        fecha.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("05/03/2024", texto(form, R.id.fecha_proveido));
        completar(form, "12");

        // After saving, the first box shows the event as the last procuración and leaves one
        // pending next event.
        VistaProcuracion vista = listo(carga);
        View caja = ((LinearLayout) vista.findViewById(R.id.ListaProcuracion)).getChildAt(0);
        View ultima = ((LinearLayout) caja.findViewById(R.id.listadoUltima)).getChildAt(0);
        assertEquals("Traslado de la demanda", texto(ultima, R.id.input_movimiento));
        assertEquals("05/03/2024", texto(ultima, R.id.input_fecha));
        LinearLayout pendientes = caja.findViewById(R.id.listadoSiguiente);
        assertEquals(1, pendientes.getChildCount());
        assertEquals("Apertura a prueba", texto(pendientes.getChildAt(0), R.id.input_movimiento));
    }

    @Test
    public void losEventosDeDocumentoPidenElDocumentoYSusCampos() throws Exception {
        // Rows 1 and 2 are a document-entry event and a document-presentation event, giving two
        // forms in that order.
        CargaProcuracion carga = cargar(1, 2);
        View ingreso = formulario(carga, 0);
        View presentacion = formulario(carga, 1);
        // The fProv block is hidden on the document-entry form.
        assertEquals(View.GONE, ingreso.findViewById(R.id.fProv).getVisibility());
        String incompleto = guardar(carga);
        assertTrue(incompleto, incompleto.contains("Falta seleccionar documento."));

        // Child 1 of SpinnerDoc holds the document spinner, which offers three entries.
        Spinner documentos = (Spinner) ((LinearLayout) ingreso.findViewById(R.id.SpinnerDoc)).getChildAt(1);
        assertEquals(3, documentos.getCount());
        // Choosing the document at position 1 builds four fields in box_form_dinamico, with ids
        // 5011 to 5014, and leaves two entries in the next-event list.
        elegir(documentos, 1);
        LinearLayout campos = ingreso.findViewById(R.id.box_form_dinamico);
        assertEquals(4, campos.getChildCount());
        assertEquals("Número de cédula", ((EditText) ingreso.findViewById(5011)).getHint().toString());
        assertFalse(ingreso.findViewById(5013).isFocusable());
        assertEquals("01 - Notificada", ((Spinner) ingreso.findViewById(5014)).getItemAtPosition(0));
        assertEquals(2, ((ListView) ingreso.findViewById(R.id.listaSiguientes)).getCount());

        ListView aPresentar = presentacion.findViewById(R.id.ListaPresentaDoc);
        assertEquals(2, aPresentar.getCount());
        // Picks the first of the two documents the presentation form offers.
        shadowOf(aPresentar).performItemClick(0);
        completar(presentacion, "8");
        completar(ingreso, "7");
        ((EditText) ingreso.findViewById(R.id.fecha_ingreso)).setText("04/03/2024");
        ((EditText) ingreso.findViewById(5011)).setText("4512");
        // Field 5012 is still empty, so the required-fields message remains while the document
        // messages are gone.
        incompleto = guardar(carga);
        assertTrue(incompleto, incompleto.contains("Debe completar todos los campos obligatorios."));
        assertFalse(incompleto.contains("documento"));

        ((EditText) ingreso.findViewById(5012)).setText("Juan Carlos Perez");
        listo(carga);
        // After saving, BuscaPresentacionLibre on the folder held by the load screen's intent
        // yields just "Certificado de deuda".
        ExpedienteLegal carpeta = (ExpedienteLegal) carga.getIntent().getSerializableExtra("exped");
        assertEquals("[Certificado de deuda]", carpeta.BuscaPresentacionLibre().toString());
    }

    @Test
    public void unEventoQueAbreParalelaPideLaEntidadYQuedaEnSuCaja() throws Exception {
        SeleccionProcuracion seleccion = procurar(abrirCarpeta("mgarcia", "clave123", "125478"));
        ((ListView) seleccion.findViewById(R.id.listView)).setItemChecked(3, true);
        // Row 3 opens a parallel procuración, so the selection asks for confirmation before going
        // on.
        seleccion.findViewById(R.id.siguiente).performClick();
        aceptar((AlertDialog) ShadowDialog.getLatestDialog());
        CargaProcuracion carga = siguiente(seleccion, CargaProcuracion.class);
        View form = formulario(carga, 0);
        // Its form shows the entity selector for the parallel.
        assertEquals(View.VISIBLE, form.findViewById(R.id.selectParalela).getVisibility());
        ((EditText) form.findViewById(R.id.fecha_proveido)).setText("06/03/2024");
        completar(form, "15");
        String incompleto = guardar(carga);
        assertTrue(incompleto, incompleto.contains("Falta seleccionar entidad para procuración paralela."));

        // Entity position 4 is chosen. Once saved, the view gains a second box for that entity
        // with its own pending event.
        elegir((Spinner) form.findViewById(R.id.select_entidades), 4);
        VistaProcuracion vista = listo(carga);
        LinearLayout cajas = vista.findViewById(R.id.ListaProcuracion);
        assertEquals(2, cajas.getChildCount());
        assertEquals("Justicia Federal Cámara Federal", texto(cajas.getChildAt(1), R.id.input_entidad));
        assertEquals("Intimación de pago",
                texto(((LinearLayout) cajas.getChildAt(1).findViewById(R.id.listadoSiguiente)).getChildAt(0), R.id.input_movimiento));
    }

    @Test
    public void cadaIngresoDeDocumentoValidaSusPropiosCampos() throws Exception {
        SeleccionProcuracion seleccion = procurar(abrirCarpeta("mgarcia", "clave123", "125478"));
        // Adds event 22 as row 4, so checking rows 1 and 4 yields two document-entry forms.
        agregarEvento(seleccion, 22, "Ingreso de documento");
        CargaProcuracion carga = cargar(seleccion, 1, 4);
        // Both forms get the same document, foja and date, but only the first form gets its
        // dynamic fields 5011 and 5012.
        for (int i = 0; i < 2; i++) {
            View form = formulario(carga, i);
            elegir((Spinner) ((LinearLayout) form.findViewById(R.id.SpinnerDoc)).getChildAt(1), 1);
            ((EditText) form.findViewById(R.id.foja)).setText("7");
            ((EditText) form.findViewById(R.id.fecha_ingreso)).setText("04/03/2024");
        }
        ((EditText) formulario(carga, 0).findViewById(5011)).setText("4512");
        ((EditText) formulario(carga, 0).findViewById(5012)).setText("Juan Carlos Perez");
        // The second form's empty dynamic fields must still block saving. The ids repeat in each
        // form, so every lookup is scoped to its form view.
        String incompleto = guardar(carga);
        assertTrue(incompleto, incompleto.contains("Debe completar todos los campos obligatorios."));
    }

    @Test
    public void unDocumentoSinEstructuraNoSeEnvia() throws Exception {
        CargaProcuracion carga = cargar(1);
        View ingreso = formulario(carga, 0);
        // With the server down while the document is chosen, the document's field structure can't
        // be fetched. The server is restarted before saving, so only the document choice happened
        // without it.
        servidor.detener();
        elegir((Spinner) ((LinearLayout) ingreso.findViewById(R.id.SpinnerDoc)).getChildAt(1), 1);
        // servir starts a new server on a free port and repoints apilegales.url; @After then stops
        // this new one.
        servir("stubs/apilegales/datos.json");
        ((EditText) ingreso.findViewById(R.id.foja)).setText("7");
        ((EditText) ingreso.findViewById(R.id.fecha_ingreso)).setText("04/03/2024");
        shadowOf(carga).clickMenuItem(R.id.guardar);
        assertEquals("No se pueden obtener los datos ingresados.", ShadowToast.getTextOfLatestToast());
    }
}
