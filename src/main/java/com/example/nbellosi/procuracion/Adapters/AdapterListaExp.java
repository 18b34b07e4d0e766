/*
 * Binds a JSONArray of records to the rows of a list view, one row_list_exp row per element.
 * getItem uses optJSONObject, so a position that holds no JSON object yields null and getView
 * leaves that row untouched. getItemId reads "id" with optLong, which gives 0 when the key is
 * absent. getView fills a name, a folder, a procedure and an optional file number, and hides the
 * number and its icon when the number is empty.
 */
package com.example.nbellosi.procuracion.Adapters;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.example.nbellosi.procuracion.Models.UtilClassApp;
import com.example.nbellosi.procuracion.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdapterListaExp extends BaseAdapter implements ListAdapter {

    private final JSONArray jsonArray;
    private final Activity activity;


    public AdapterListaExp(Activity activity, JSONArray jsonArray) {

        this.jsonArray = jsonArray;
        this.activity = activity;
    }


    @Override
    public int getCount() {
        if (jsonArray == null) return 0;
        return jsonArray.length();
    }

    @Override
    public JSONObject getItem(int position) {
        if (jsonArray == null) return null;
        return jsonArray.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        // A missing or non-numeric "id" comes back as 0 rather than throwing.
        return getItem(position).optLong("id");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        if (convertView == null) {

            LayoutInflater inflater = activity.getLayoutInflater();
            view = inflater.inflate(R.layout.row_list_exp, null);

        }

        ImageView imgView = (ImageView) view.findViewById(R.id.imageView2);
        TextView inputnombre = (TextView) view.findViewById(R.id.nombre_input);
        TextView inputcarpeta = (TextView) view.findViewById(R.id.carpeta_input);
        TextView inputexpediente = (TextView) view.findViewById(R.id.expediente_input);
        TextView inputtramite = (TextView) view.findViewById(R.id.tramite_input);

        JSONObject json_data = getItem(position);

        if (json_data != null) {
            try {
                // All four keys are read before any view is set, so one missing key throws
                // JSONException and skips every update for this row.
                String nameComplete = json_data.getString("cl_nombre_completo");
                // The full name is shown in title case through UtilClassApp.toTitleCase.
                nameComplete= UtilClassApp.toTitleCase(nameComplete);
                String carpeta = json_data.getString("co_expedientes_reclamos");
                String tramite = json_data.getString("tr_descripcion");
                String expediente = json_data.getString("leg_nro_exp");

                inputcarpeta.setText(carpeta);
                inputnombre.setText(nameComplete);
                inputtramite.setText(tramite);
                // TextUtils.isEmpty is true for null or "". A value such as "123" shows "Exp: 123"
                // together with the image, and otherwise both views are hidden.
                if (!TextUtils.isEmpty(expediente)) {
                    inputexpediente.setText("Exp: " + expediente);
                    inputexpediente.setVisibility(View.VISIBLE);
                    imgView.setVisibility(View.VISIBLE);
                } else {
                    inputexpediente.setVisibility(View.GONE);
                    imgView.setVisibility(View.GONE);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return view;
    }

}
