/*
 * Binds a list of ExpMovimiento records to the rows of a list view. Each row is inflated from
 * row_list_mov and filled with the movement's description, a formatted date and an optional
 * observation. getCount and getItem accept a null list, reporting zero rows and null items, and
 * getView reuses a recycled row when one is passed in.
 */
package com.example.nbellosi.procuracion.Adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.example.nbellosi.procuracion.Models.ExpMovimiento;
import com.example.nbellosi.procuracion.Models.UtilClassApp;
import com.example.nbellosi.procuracion.R;

import java.util.ArrayList;

public class AdapterListMov extends BaseAdapter implements ListAdapter {

    private ArrayList<ExpMovimiento> listamov;
    private final Activity activity;

    public AdapterListMov(Activity act, ArrayList<ExpMovimiento> mov) {
        listamov = mov;
        activity = act;
    }

    @Override
    public int getCount() {
        if (listamov == null)
            return 0;
        return listamov.size();
    }

    @Override
    public ExpMovimiento getItem(int position) {
        if (listamov == null)
            return null;
        return listamov.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the movement's ev_id, not its position in the list.
        ExpMovimiento mov = getItem(position);
        return mov.ev_id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        // inflate the layout
        if (convertView == null) {

            LayoutInflater inflater = activity.getLayoutInflater();
            view = inflater.inflate(R.layout.row_list_mov, null);

        }

        TextView inputmovimiento = (TextView) view.findViewById(R.id.input_movimiento);
        TextView inputfecha = (TextView) view.findViewById(R.id.input_fecha);
        TextView inputComentario = (TextView) view.findViewById(R.id.input_comentario);

        ExpMovimiento mov = getItem(position);

        if (mov != null) {

            // A null observation hides the comment view, and the empty text also clears whatever a
            // recycled row showed before.
            if (mov.evc_observacion == null) {
                inputComentario.setText("");
                inputComentario.setVisibility(View.GONE);
            } else {
                inputComentario.setText(mov.evc_observacion);
                inputComentario.setVisibility(View.VISIBLE);
            }

            // The raw proveido date goes through UtilClassApp.ArreglarFecha before it is shown.
            String fecha = UtilClassApp.ArreglarFecha(mov.ev_fecha_proveido);

            inputmovimiento.setText(mov.evt_descripcion);
            inputfecha.setText(fecha);
        }

        return view;
    }

}
