/*
 * Holds one entity and dependency pair, and builds lists of them from the API. listadoEntidades
 * requests "EntidadesyDependencias" through ConnectApi, waits for the result, converts it with
 * ConvertArLi and puts a placeholder entry first. ConvertArLi maps each JSON object onto the
 * public fields with Jackson, so JSON keys have to match the field names.
 */
package com.example.nbellosi.procuracion.Models;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Dependencia {

    public int iUdId;
    public int iEnId;
    public String sUdDescripcion;
    public String sPciaDescripcion;
    public String sUdDireccion;
    public String sEnDescripcion;

    /**
     * Jackson needs this no-argument constructor to create instances before it sets the fields.
     */
    public Dependencia() {

        iUdId = 0;
        iEnId = 0;
        sUdDescripcion = "";
        sPciaDescripcion = "";
        sUdDireccion = "";
        sEnDescripcion = "";
    }

    public Dependencia(int _idD, String _nameD, int _idE, String _nameE, String _prov, String _direc) {

        this.iUdId = _idD;
        this.sUdDescripcion = _nameD;
        this.sPciaDescripcion = _prov;
        this.sUdDireccion = _direc;
        this.iEnId = _idE;
        this.sEnDescripcion = _nameE;
    }

    @Override
    public String toString() {

        // With sEnDescripcion "A", sUdDescripcion "B" and an empty province this gives "A B"; with
        // province "C" it gives "A B - C". The placeholder entry therefore prints " Seleccione una
        // entidad", with a leading space.
        if  (TextUtils.isEmpty(this.sPciaDescripcion)) {
            return this.sEnDescripcion + " " + this.sUdDescripcion;
        } else {
            return this.sEnDescripcion + " " + this.sUdDescripcion + " - " + this.sPciaDescripcion;
        }
    }

    public static ArrayList<Dependencia> listadoEntidades() {

        String parametro = "EntidadesyDependencias";

        AsyncTask<String, Void, JSONArray> getData = new ConnectApi(parametro).execute();

        JSONArray jaResult = new JSONArray();

        try {

            // get() blocks until the background request ends. On interruption or failure jaResult
            // stays empty, and the list then holds only the placeholder.
            jaResult = getData.get();

        } catch (InterruptedException e) {

            e.printStackTrace();

        } catch (ExecutionException e) {

            e.printStackTrace();
        }

        ArrayList<Dependencia> ArrayDep = ConvertArLi(jaResult, null);
        // The placeholder has both ids set to 0 and always sits at index 0, ahead of the fetched
        // entries.
        Dependencia firstSelect = new Dependencia(0, "Seleccione una entidad", 0, "", "", "");
        ArrayDep.add(0, firstSelect);

        return ArrayDep;

    }

    /**
     * Reads either an already parsed array or, when strArray is non-null, a JSON string that
     * replaces jsArray. An unparseable string gives an empty list. At least one argument must be
     * non-null, or jsArray.length() fails.
     */
    public static ArrayList<Dependencia> ConvertArLi(JSONArray jsArray, String strArray) {

        JSONArray jsArraySt = new JSONArray();
        if  (strArray != null) {

            try {
                jsArraySt = new JSONArray(strArray);

            } catch (JSONException e) {

                e.printStackTrace();
            }

            jsArray = jsArraySt;
        }

        ArrayList<Dependencia> ArLiDependencias = new ArrayList<Dependencia>();

        for (int i = 0; i < jsArray.length(); i++) {

            Dependencia deDependen = null;
            JSONObject joDependencia;

            try {

                joDependencia = jsArray.getJSONObject(i);
                ObjectMapper objectMapper = new ObjectMapper();
                // Each element is turned back into text and read by Jackson. By Jackson's default,
                // a key with no matching field throws JsonMappingException and the element is
                // skipped.
                deDependen = objectMapper.readValue(String.valueOf(joDependencia), Dependencia.class);


            } catch (JSONException e) {

                e.printStackTrace();
            } catch (JsonParseException e) {

                e.printStackTrace();

            } catch (JsonMappingException e) {
                e.printStackTrace();

            } catch (IOException e) {
                e.printStackTrace();

            }

            // Elements that fail are dropped, so the result can be shorter than the input array.
            if (deDependen != null) {
                ArLiDependencias.add(deDependen);
            }
        }

        return ArLiDependencias;
    }

}
