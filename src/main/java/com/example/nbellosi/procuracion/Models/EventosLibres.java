/*
 * Fetches "Procuracion/BuscaEventoLibre" through ConnectApi and caches the result as JSON text
 * under "eventos" in the "eventosLibres" preferences. The call waits for the request to finish,
 * and commit writes synchronously.
 */
package com.example.nbellosi.procuracion.Models;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;

public class EventosLibres {

    public ArrayList<MovProcuracion> eventos = new ArrayList<>();

    public static void BusquedaEventoLibre(Context context){

        String parametro = "Procuracion/BuscaEventoLibre";

        AsyncTask<String, Void, JSONArray> getData = new ConnectApi(parametro).execute();

        JSONArray jaResult = new JSONArray();

        SharedPreferences listadoEventosLibres = context.getSharedPreferences("eventosLibres", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = listadoEventosLibres.edit();

        try {

            // ConnectApi's own failures still yield an empty array, which is stored as "[]" and
            // replaces any earlier cache. Only interruption or an execution failure skips the
            // write.
            jaResult = getData.get();

            editor.putString("eventos", jaResult.toString());

            editor.commit();

        } catch (InterruptedException e) {

            e.printStackTrace();

        } catch (ExecutionException e) {

            e.printStackTrace();
        }

    }

}
