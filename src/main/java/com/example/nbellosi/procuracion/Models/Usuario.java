/*
 * Calls the Usuarios endpoints of the same API as ExpedienteLegal, blocking on each ConnectApi
 * task. ValidaUsuario writes the login result into the "usuarioActivo" preferences, whose iUsId
 * and iViId values ExpedienteLegal later reads when building its paths. The permission check and
 * the version check only read the reply and store nothing.
 */
package com.example.nbellosi.procuracion.Models;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;

import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Usuario {

    /**
     * User and password pass through Uri.encode, so characters such as "/" or spaces cannot break
     * the path.
     */
    public static JSONObject ValidaUsuario(String usuario, String pwd, Context context){
        String parametro= "Usuarios/Valida/" + Uri.encode(usuario) + "/" + Uri.encode(pwd);
        AsyncTask<String, Void, JSONArray> getData = new ConnectApi(parametro).execute();
        JSONArray jaResult= new JSONArray();
        JSONObject jsonResult = new JSONObject();
        SharedPreferences usuarioActivo = context.getSharedPreferences("usuarioActivo",Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = usuarioActivo.edit();
        boolean error = false;
        try {
            jaResult = getData.get();
            jsonResult = jaResult.getJSONObject(0);
            // A server notice or an empty object means the login failed and only connected=false
            // is stored; user fields from an earlier login are left as they were.
            if(jsonResult.has("Mensaje") || jsonResult.length()==0){
                //guardamos el estado "desconectado"
                editor.putBoolean("connected", false);
                editor.commit();
            }else{
                //Si inicio sesion correctamente guardamos la info de usuario.
                editor.putBoolean("connected", true);
                // A missing field throws before commit(), so none of these values, not even
                // connected=true, is saved, and the error message is added to the reply.
                editor.putInt("iUsId", jsonResult.getInt("iUsId"));
                editor.putString("sUsLogin", jsonResult.getString("sUsLogin"));
                editor.putString("sUsNombre", jsonResult.getString("sUsNombre"));
                editor.putInt("iPsId", jsonResult.getInt("iPsId"));
                editor.putInt("iViId", jsonResult.getInt("iViId"));
                editor.putString("liEntResponsable", jsonResult.getString("liEntResponsable"));
                editor.commit();
            }
        }catch(InterruptedException e){
            e.printStackTrace();
            error = true;
        }catch(JSONException e){
            e.printStackTrace();
            error = true;
        }catch(ExecutionException e){
            e.printStackTrace();
            error = true;
        }
        // Failures return the same "Mensaje" key the server uses for a refused login, so callers
        // check one key for both cases.
        if(error){
            try {
                jsonResult.put("Mensaje", "Ha ocurrido un error.");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonResult;
    }

    /**
     * Mirrors ExpedienteLegal.validaEventoUs against ValidaMenu with the fixed id 204: true only
     * for TipoMensaje "M", false for anything else or any failure.
     */
    public static boolean ValidaMenu(int idUsu){
        int meid = 204;
        String parametro= "Usuarios/ValidaMenu/" + meid + "/" + idUsu;
        AsyncTask<String, Void, JSONArray> getData = new ConnectApi(parametro).execute();
        JSONArray JA = new JSONArray();
        JSONObject jsonResult= new JSONObject();
        boolean permiso = false;
        try {
            JA = getData.get();
            jsonResult= JA.getJSONObject(0);
            if(jsonResult.getString("TipoMensaje").equals("M")) {
                permiso = true;
            }
            else{
                permiso = false;
            }
        }catch(InterruptedException e){
            e.printStackTrace();
        }catch(ExecutionException e){
            e.printStackTrace();
        }catch(JSONException e){
            e.printStackTrace();
        }
        return permiso;
    }

    public static JSONObject ValidaVersion(String v){
        // The version text goes in without encoding, e.g. "1.2" gives
        // "Usuarios/ValidaVersion/1.2/".
        String parametro= "Usuarios/ValidaVersion/" + v+"/";
        AsyncTask<String, Void, JSONArray> getData = new ConnectApi(parametro).execute();
        JSONArray JA = new JSONArray();
        JSONObject jsonResult= new JSONObject();
        JSONObject errorApp = new JSONObject();
        try {
            // errorApp is built before the request so every caught failure returns one fixed
            // shape, with TipoMensaje "E" and Codigo "N".
            errorApp.put("Mensaje","Ha ocurrido un error" );
            errorApp.put("TipoMensaje","E" );
            errorApp.put("Codigo","N" );
            JA = getData.get();
            jsonResult= JA.getJSONObject(0);
        }catch(InterruptedException e){
            e.printStackTrace();
            jsonResult= errorApp;
        }catch(JSONException e){
            e.printStackTrace();
            jsonResult= errorApp;
        }catch(ExecutionException e){
            e.printStackTrace();
            jsonResult= errorApp;
        }
        return jsonResult;
    }
}
