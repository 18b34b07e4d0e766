/*
 * Robolectric tests of the search screen against the local API server. A text search lists two
 * folders and opens the tapped one. An entity search renders and recycles rows correctly. A search
 * with no match shows only the server's message. An outdated app version blocks searching.
 */
package com.example.nbellosi.procuracion;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.example.nbellosi.procuracion.Views.ListaExpedientes;
import com.example.nbellosi.procuracion.Views.MainActivity;
import com.example.nbellosi.procuracion.Views.VistaProcuracion;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BusquedaTest extends ConServidor {

    @Test
    public void laBusquedaPorTextoListaLasCarpetasYAbreLaElegida() {
        MainActivity buscador = buscador("mgarcia", "clave123");
        // onCreate already fetched and stored the free events before any search.
        assertTrue(buscador.getSharedPreferences("eventosLibres", 0).getString("eventos", "").contains("Consulta de expediente"));
        ((EditText) buscador.findViewById(R.id.busqueda)).setText("perez");
        buscador.findViewById(R.id.buscar).performClick();

        ListaExpedientes lista = siguiente(buscador, ListaExpedientes.class);
        ListView filas = lista.findViewById(R.id.resultadoListaExp);
        assertEquals(2, filas.getCount());
        View fila = filas.getAdapter().getView(0, null, filas);
        assertEquals("Perez Juan Carlos", texto(fila, R.id.nombre_input));
        assertEquals("4521", texto(fila, R.id.carpeta_input));
        assertEquals("Exp: 125478/2019", texto(fila, R.id.expediente_input));
        assertEquals("Ejecución fiscal", texto(fila, R.id.tramite_input));

        // Tapping the second row opens VistaProcuracion with that folder's JSON in "js", here the
        // folder with co_id 1003.
        shadowOf(filas).performItemClick(1);
        Intent intent = shadowOf(lista).getNextStartedActivity();
        assertEquals(VistaProcuracion.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getStringExtra("js").contains("\"co_id\":1003"));
    }

    @Test
    public void laBusquedaPorEntidadYUnTextoSinResultados() {
        MainActivity buscador = buscador("mgarcia", "clave123");
        // Searches by the entity the spinner selects first.
        buscador.findViewById(R.id.buscarEntidad).performClick();
        ListView filas = siguiente(buscador, ListaExpedientes.class).findViewById(R.id.resultadoListaExp);
        assertEquals(2, filas.getCount());
        View sinExpediente = filas.getAdapter().getView(1, null, filas);
        assertEquals("Gomez Maria Laura", texto(sinExpediente, R.id.nombre_input));
        // A folder without a file number hides its expediente field.
        assertEquals(View.GONE, sinExpediente.findViewById(R.id.expediente_input).getVisibility());
        // Feeding that hidden row back as convertView for row 0 checks that the adapter resets
        // both views to VISIBLE when it recycles a row.
        View reusada = filas.getAdapter().getView(0, sinExpediente, filas);
        assertEquals(View.VISIBLE, reusada.findViewById(R.id.expediente_input).getVisibility());
        assertEquals(View.VISIBLE, reusada.findViewById(R.id.imageView2).getVisibility());

        ((EditText) buscador.findViewById(R.id.busqueda)).setText("ramirez");
        buscador.findViewById(R.id.buscar).performClick();
        // No match comes back as a message, shown as a toast with no new screen.
        assertEquals("No se encontraron carpetas.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(buscador).getNextStartedActivity());
    }

    @Test
    public void unaVersionVencidaMuestraElMensajeYNoBusca() throws Exception {
        // Copies the stub data with versionMinima raised to 2 and serves that file, so the server
        // refuses the app's version.
        ObjectNode datos = (ObjectNode) new ObjectMapper().readTree(new File("stubs/apilegales/datos.json"));
        File vencida = File.createTempFile("datos", ".json");
        vencida.deleteOnExit();
        new ObjectMapper().writeValue(vencida, datos.put("versionMinima", 2));
        // The default server is stopped first, because servir replaces the field that @After
        // stops.
        servidor.detener();
        servir(vencida.getPath());

        MainActivity buscador = buscador("mgarcia", "clave123");
        assertEquals("Debe actualizar la aplicación.", ShadowToast.getTextOfLatestToast());
        // The early return in onCreate left buscar without a listener, so no activity starts.
        buscador.findViewById(R.id.buscar).performClick();
        assertNull(shadowOf(buscador).getNextStartedActivity());
    }
}
