/*
 * Robolectric tests for the folder screen VistaProcuracion. Each test opens a folder through the
 * inherited abrirCarpeta helper, which takes a login, a password and a search text, and then reads
 * the resulting view tree. Some tests drive the screen with clicks and dialog input. The last test
 * goes past the UI: it reloads the saved procuración through ExpedienteLegal.BusquedaProcuracion
 * to check where an observation was stored.
 */
package com.example.nbellosi.procuracion;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.nbellosi.procuracion.Models.ExpedienteLegal;
import com.example.nbellosi.procuracion.Models.MovProcuracion;
import com.example.nbellosi.procuracion.Views.Movimientos;
import com.example.nbellosi.procuracion.Views.VistaProcuracion;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class VistaProcuracionTest extends ConServidor {

    /**
     * ListaProcuracion holds one box per procuración: index 0 is the initial one and index 1 the
     * parallel one, as the second test shows. The method returns the list with id listado inside
     * box caja, and it throws ClassCastException if that view is not a LinearLayout.
     */
    private static LinearLayout lista(VistaProcuracion vista, int caja, int listado) {
        return ((LinearLayout) vista.findViewById(R.id.ListaProcuracion)).getChildAt(caja).findViewById(listado);
    }

    @Test
    public void laCarpetaMuestraCabeceraProcuracionVencimientosYMenu() throws Exception {
        VistaProcuracion vista = abrirCarpeta("mgarcia", "clave123", "125478");
        assertEquals("PEREZ JUAN CARLOS C/ PROVINCIA S/ EJECUTIVO", texto(vista, R.id.input_autos));
        assertEquals("En Tramite", texto(vista, R.id.input_estado));
        assertEquals("Ejecución fiscal - Cobro de deuda", texto(vista, R.id.input_tramite));

        View ultima = lista(vista, 0, R.id.listadoUltima).getChildAt(0);
        assertEquals("Presentación de demanda", texto(ultima, R.id.input_movimiento));
        assertEquals("09/03/2019", texto(ultima, R.id.input_fecha));
        assertEquals("Presentada en mesa de entradas", texto(ultima, R.id.input_comentario));
        // This folder starts with 4 pending rows. The observation test relies on that count: it
        // waits for 5 and reads the new row at index 4, the end of the list.
        assertEquals(4, lista(vista, 0, R.id.listadoSiguiente).getChildCount());

        assertEquals(View.VISIBLE, vista.findViewById(R.id.box_vencimientos).getVisibility());
        LinearLayout vencimientos = vista.findViewById(R.id.listadoVencimientos);
        assertEquals(0xFFA31818, ((TextView) vencimientos.getChildAt(0).findViewById(R.id.input_fecha)).getCurrentTextColor());
        assertEquals(0xFF199C1D, ((TextView) vencimientos.getChildAt(1).findViewById(R.id.input_fecha)).getCurrentTextColor());

        // For this user, clicking the floating button shows both the hover overlay and the
        // observation box.
        vista.findViewById(R.id.floatingActionButton).performClick();
        assertEquals(View.VISIBLE, vista.findViewById(R.id.hover).getVisibility());
        assertEquals(View.VISIBLE, vista.findViewById(R.id.box_obs).getVisibility());
    }

    @Test
    public void laProcuracionParalelaVaEnSuCajaYElMenuSigueLosPermisos() throws Exception {
        VistaProcuracion vista = abrirCarpeta("mgarcia", "clave123", "gomez");
        // This folder has a parallel procuración, so a second box follows the initial one.
        assertEquals(2, ((LinearLayout) vista.findViewById(R.id.ListaProcuracion)).getChildCount());
        // The first last-procuración row of the initial box has its comment view GONE.
        assertEquals(View.GONE, lista(vista, 0, R.id.listadoUltima).getChildAt(0).findViewById(R.id.input_comentario).getVisibility());
        View paralela = ((LinearLayout) vista.findViewById(R.id.ListaProcuracion)).getChildAt(1);
        assertEquals("Justicia Federal Cámara Federal", texto(paralela, R.id.input_entidad));
        assertEquals("Ejecución en otra jurisdicción", texto(lista(vista, 1, R.id.listadoUltima).getChildAt(0), R.id.input_movimiento));
        assertEquals("Intimación de pago", texto(lista(vista, 1, R.id.listadoSiguiente).getChildAt(0), R.id.input_movimiento));
        // This folder shows no deadlines box, unlike the first test's folder.
        assertEquals(View.GONE, vista.findViewById(R.id.box_vencimientos).getVisibility());

        // For this user the floating button does not open the menu, so the overlay stays GONE
        // after the click.
        VistaProcuracion sinPermiso = abrirCarpeta("jlopez", "secreta", "88541");
        sinPermiso.findViewById(R.id.floatingActionButton).performClick();
        assertEquals(View.GONE, sinPermiso.findViewById(R.id.hover).getVisibility());

        // This user does get the menu but not the observation box. The box's visibility is checked
        // before the click and the overlay's after it.
        VistaProcuracion sinObservacion = abrirCarpeta("racosta", "acosta24", "88541");
        assertEquals(View.GONE, sinObservacion.findViewById(R.id.box_obs).getVisibility());
        sinObservacion.findViewById(R.id.floatingActionButton).performClick();
        assertEquals(View.VISIBLE, sinObservacion.findViewById(R.id.hover).getVisibility());
    }

    @Test
    public void losMovimientosMuestranLosUltimosYLuegoTodosUnaVez() throws Exception {
        VistaProcuracion vista = abrirCarpeta("mgarcia", "clave123", "125478");
        vista.findViewById(R.id.verUltMov).performClick();
        Movimientos movimientos = siguiente(vista, Movimientos.class);
        ListView filas = movimientos.findViewById(R.id.listadoUltMovimientos);
        assertEquals(3, filas.getCount());
        // The first row is built straight from the adapter with a null convertView, rather than
        // read from the ListView's children.
        View primera = filas.getAdapter().getView(0, null, filas);
        assertEquals("Presentación de demanda", texto(primera, R.id.input_movimiento));
        assertEquals("09/03/2019", texto(primera, R.id.input_fecha));

        // Pressing verUltMov on the movements screen switches the list from the last 3 rows to all
        // 5. It also changes the title and hides the button, so the full list can be asked for
        // only once.
        movimientos.findViewById(R.id.verUltMov).performClick();
        filas = movimientos.findViewById(R.id.listadoUltMovimientos);
        assertEquals(5, filas.getCount());
        assertEquals("Todos los movimientos", texto(movimientos, R.id.titulo));
        assertEquals(View.GONE, movimientos.findViewById(R.id.verUltMov).getVisibility());
    }

    /**
     * This must run right after a click that opens the observation dialog, because it fills in and
     * accepts whatever dialog ShadowDialog reports as the latest.
     */
    private static void observar(String texto) {
        Dialog dialogo = ShadowDialog.getLatestDialog();
        ((EditText) dialogo.findViewById(R.id.input_evento)).setText(texto);
        aceptar((AlertDialog) dialogo);
    }

    @Test
    public void laObservacionSeGuardaYSeMuestraEnLaCaja() throws Exception {
        VistaProcuracion vista = abrirCarpeta("mgarcia", "clave123", "125478");
        vista.findViewById(R.id.floatingActionButton).performClick();
        vista.findViewById(R.id.box_obs).performClick();
        // Whitespace-only text is rejected with a toast, and the pending list stays at 4 rows.
        observar("   ");
        assertEquals("Debe ingresar la descripción del evento.", ShadowToast.getTextOfLatestToast());

        // The menu is opened again before the second attempt, following the same click order as
        // the first.
        vista.findViewById(R.id.floatingActionButton).performClick();
        vista.findViewById(R.id.box_obs).performClick();
        observar("Llamar al perito");
        // The wait ends once the pending list of box 0 has grown from 4 to 5 rows.
        esperar(() -> lista(vista, 0, R.id.listadoSiguiente).getChildCount() == 5);
        assertEquals("Observación guardada.", ShadowToast.getTextOfLatestToast());
        assertEquals("Llamar al perito", texto(lista(vista, 0, R.id.listadoSiguiente).getChildAt(4), R.id.input_comentario));
    }

    @Test
    public void laObservacionEnUnaParalelaSeGuardaParaLaEntidadElegida() throws Exception {
        VistaProcuracion vista = abrirCarpeta("mgarcia", "clave123", "gomez");
        vista.findViewById(R.id.floatingActionButton).performClick();
        vista.findViewById(R.id.box_obs).performClick();
        // Entity 1 is the parallel entity, which is why the checks below read box 1 and
        // P_Paralela.
        elegirEntidad(1);
        observar("Pedir informe al exhorto");
        // The parallel pending list grows from 1 row to 2.
        esperar(() -> lista(vista, 1, R.id.listadoSiguiente).getChildCount() == 2);

        // The folder is rebuilt from its three ids and reloaded, so the assertions check the saved
        // data, not the screen.
        ExpedienteLegal guardado = new ExpedienteLegal();
        guardado.co_id = 1002;
        guardado.tr_id = 1;
        guardado.ctp_id = 2;
        guardado.BusquedaProcuracion();
        // Index 1 is the observation just added, after the parallel's one existing pending event.
        MovProcuracion observacion = guardado.P_Paralela.Futura.get(1);
        assertEquals("Pedir informe al exhorto", observacion.sComentMov);
        assertEquals(21, observacion.iUdId);
        // These two checks search the lists' toString output for the observation's description.
        // Together they show the observation went into the parallel procuración only.
        assertFalse(guardado.P_Inicial.Futura.toString().contains("Observacion"));
        assertTrue(guardado.P_Paralela.Futura.toString().contains("Observacion"));
    }
}
