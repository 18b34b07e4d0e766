/*
 * Builds the list dialog for adding a free event. It reads the events from the hosting
 * SeleccionProcuracion, shows each row through an ArrayAdapter, and passes the tapped one back to
 * the host through selectedEvent.
 */
package com.example.nbellosi.procuracion.Adapters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.example.nbellosi.procuracion.Models.MovProcuracion;
import com.example.nbellosi.procuracion.Models.selectedEvent;
import com.example.nbellosi.procuracion.Views.SeleccionProcuracion;

import java.util.ArrayList;

/**
 * Lista los eventos libres de SeleccionProcuracion; el elegido vuelve a la actividad por
 * selectedEvent.onSelectedData y la lista se cierra.
 */
public class Fragment_AgregarEventoLibre extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host must be a SeleccionProcuracion, or this cast throws; the list is final so the
        // click listener below can index it.
        final ArrayList<MovProcuracion> eventos = ((SeleccionProcuracion) getActivity()).ListaEventos();
        ArrayAdapter<MovProcuracion> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, eventos);
        return new AlertDialog.Builder(getActivity())
                .setTitle("Agregar evento")
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    // which is the tapped row's position in an adapter built over this same list,
                    // so eventos.get(which) is exactly the event shown in that row.
                    public void onClick(DialogInterface dialog, int which) {
                        ((selectedEvent) getActivity()).onSelectedData(eventos.get(which));
                    }
                })
                .create();
    }
}
