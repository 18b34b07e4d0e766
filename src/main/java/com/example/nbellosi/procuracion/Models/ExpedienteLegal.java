/*
 * Models one legal case folder, keyed by co_id, tr_id and ctp_id, together with the calls that
 * read and write its data on a remote API. Every method builds a relative path, starts a
 * ConnectApi task and blocks on AsyncTask.get() for its JSONArray, so each call holds its caller
 * until the reply arrives. Instance lookups map rows with Jackson into the object's own lists and
 * Procuracion fields, which then serve as its local state. Failures are printed and swallowed,
 * leaving empty JSON objects, arrays or lists as results. BusquedaProcuracion must run before
 * guardarEventoSiguiente, because it sets the entity ids that the save sends.
 */
package com.example.nbellosi.procuracion.Models;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpedienteLegal implements Serializable{
    //Datos carpeta
    public int co_id, tr_id, ctp_id,tr_parent, co_expedientes_reclamos, entidadAprocurar,
            cl_id, co_convenio, pr_id, ud_id;
    public String ec_estado, estado, co_fecha_firma_convenio, co_expediente, tr_descripcion,
            cl_cuil, cl_nombre, cl_descripcion, cl_nombre_completo, ud_descrip, pr_descripcion, leg_auto, ctp_tipo, leg_nro_exp, pr_estado;
    public JSONObject P_Nueva;
    /**
     * Stays 0 until BusquedaVencimientos returns; it then reads 1 whether rows arrived, none
     * existed or a checked failure occurred, so it marks that the lookup ran, not what it found.
     */
    public int vencimientoValidados = 0;
    public String estado_procesal;
    public ArrayList<ExpVencimiento> vencimientos = new ArrayList<>();  //Array de Vencimientos
    /**
     * Receives the movements that came back with no entity of their own; BusquedaProcuracion
     * stamps them with ud_id and ud_descrip.
     */
    public Procuracion P_Inicial = new Procuracion();   //Objeto Procuración con proc ultima y futura
    /**
     * Receives the movements that carry their own entity; its idEntidad is taken from the first of
     * them in Ultima.
     */
    public Procuracion P_Paralela = new Procuracion();  //Objeto Procuración con proc ultima y futura
    /**
     * Cleared and refilled by BusquedaMov once a reply has arrived.
     */
    public ArrayList<ExpMovimiento> movimientos = new ArrayList<>();

    @Override
    public String toString() {
        String nombreCompleto = cl_descripcion+" "+cl_nombre;
        nombreCompleto = UtilClassApp.toTitleCase(nombreCompleto);
        // With leg_nro_exp "123" the text becomes the name, then " - Exp. 123 ", then
        // tr_descripcion; when it is null or empty the file number part is left out.
        if(TextUtils.isEmpty(leg_nro_exp)){
            return nombreCompleto+" - "+tr_descripcion;
        }
        else{
            return nombreCompleto+" - Exp. "+leg_nro_exp+" "+tr_descripcion;
        }
    }

    public static JSONArray BusquedaExpediente(String miBusqueda){
        // Uri.encode escapes the free text, so a search like "a/b" travels as "a%2Fb" and cannot
        // add path segments.
        String parametro= "Carpetas/Buscador/" + Uri.encode(miBusqueda);
        AsyncTask<String, Void, JSONArray> getData = new ConnectApi(parametro).execute();
        JSONArray jaExp= new JSONArray();
        try {
            // On interruption or task failure the empty array created above is returned.
            jaExp = getData.get();
        }catch(InterruptedException e) {
            e.printStackTrace();
        }catch(ExecutionException e) {
            e.printStackTrace();
        }
        return jaExp;
    }

    public static JSONArray BusquedaExpEntidad(int juzg, Context context){
        // Reads the user id that Usuario.ValidaUsuario stored at login; before any login it falls
        // back to 0 and the request still goes out, e.g. "Carpetas/MisEntidades/7/3" for user 7
        // and juzg 3.
        int idUsu = context.getSharedPreferences("usuarioActivo",Context.MODE_PRIVATE).getInt("iUsId", 0);
        String parametro= "Carpetas/MisEntidades/"+ idUsu + "/" + juzg;
        AsyncTask<String, Void, JSONArray> getData = new ConnectApi(parametro).execute();
        JSONArray jaExp= new JSONArray();
        try {
            jaExp = getData.get();
        }catch(InterruptedException e) {
            e.printStackTrace();
        }catch(ExecutionException e) {
            e.printStackTrace();
        }
        return jaExp;
    }

    /**
     * Fetches the latest and upcoming movements of this folder and splits them between P_Inicial
     * and P_Paralela. Results are appended to the existing lists, which are not cleared here, so
     * it is meant to run once per object.
     */
    public void BusquedaProcuracion(){
        String parametro= "Procuracion/UltimaProc/" +this.co_id+"/" +this.tr_id+"/" +this.ctp_id;
        AsyncTask<String, Void, JSONArray> getData = new ConnectApi(parametro).execute();
        JSONArray JAResult = new JSONArray();
        JSONObject JOMov = new JSONObject();
        // P_Inicial always belongs to this folder's own entity; it is set before the request so it
        // holds even when the fetch fails.
        this.P_Inicial.idEntidad = this.ud_id;
        this.P_Inicial.descEntidad = this.ud_descrip;
        try {
            // validado becomes 1 before get(), so it reads 1 even if the request or the parsing
            // then throws.
            this.P_Inicial.validado = 1;
            JAResult = getData.get();

            for (int i = 0; i < JAResult.length(); i++) {
                JOMov = JAResult.getJSONObject(i);
                ObjectMapper objectMapper = new ObjectMapper();
                MovProcuracion expMov = objectMapper.readValue(String.valueOf(JOMov), MovProcuracion.class);
                // A row with iUdId 0 and an empty sDescUdId has no entity of its own; it is
                // stamped with this folder's entity and goes to P_Inicial, while any other row
                // goes to P_Paralela.
                if(expMov.iUdId == 0 && expMov.sDescUdId.equals("")){
                    expMov.iUdId = this.ud_id;
                    expMov.sDescUdId = this.ud_descrip;
                    // Within either target, "ULT" rows go to Ultima and "FUT" or "SIG" rows to
                    // Futura; rows with any other sTipoMov are dropped.
                    if (expMov.sTipoMov.equals("ULT")) {
                        this.P_Inicial.Ultima.add(expMov);
                    }
                    if(expMov.sTipoMov.equals("FUT") || expMov.sTipoMov.equals("SIG")){
                        this.P_Inicial.Futura.add(expMov);
                    }
                }else{
                    if (expMov.sTipoMov.equals("ULT")) {
                        this.P_Paralela.Ultima.add(expMov);
                    }
                    if(expMov.sTipoMov.equals("FUT") || expMov.sTipoMov.equals("SIG")){
                        this.P_Paralela.Futura.add(expMov);
                    }
                }

            }
            // Only set when a parallel "ULT" row exists; otherwise P_Paralela keeps idEntidad 0
            // and a null descEntidad.
            if(this.P_Paralela.Ultima.size()>0){
                this.P_Paralela.idEntidad = this.P_Paralela.Ultima.get(0).iUdId;
                this.P_Paralela.descEntidad = this.P_Paralela.Ultima.get(0).sDescUdId;
            }
        }catch(InterruptedException e) {
            e.printStackTrace();
        }catch(ExecutionException e) {
            e.printStackTrace();
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends the folder's due dates to vencimientos and then sets vencimientoValidados.
     */
    public void BusquedaVencimientos(){
        String parametro= "Carpetas/Vencimientos/" + co_id + "/" +tr_id +"/" +ctp_id;
        AsyncTask<String, Void, JSONArray> getData = new ConnectApi(parametro).execute();
        JSONArray jaRegistro = new JSONArray();
        JSONObject vencimiento = new JSONObject();
        try {
            jaRegistro = getData.get();
            // A first row with "Mensaje" is a server notice instead of data, so nothing is added;
            // an empty array makes getJSONObject(0) throw and lands in the JSONException branch.
            if(!jaRegistro.getJSONObject(0).has("Mensaje")){
                for (int i = 0; i < jaRegistro.length(); i++) {
                    // If a later row fails to parse, the rows already added stay in vencimientos.
                    vencimiento = jaRegistro.getJSONObject(i);
                    ObjectMapper objectMapper = new ObjectMapper();
                    ExpVencimiento unItem = objectMapper.readValue(String.valueOf(vencimiento), ExpVencimiento.class);
                    vencimientos.add(unItem);
                }
            }
        }catch(InterruptedException e) {
            e.printStackTrace();
        }catch(ExecutionException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
            // Sets the flag and returns early; the line after the try sets the same value on the
            // other caught paths.
            this.vencimientoValidados = 1;
            return;
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.vencimientoValidados = 1;
    }

    /**
     * mov 0 asks for every movement and 1 for the latest ones; any other value returns before any
     * request and leaves movimientos untouched.
     */
    public  void BusquedaMov(int mov, Context context){
        int vi= context.getSharedPreferences("usuarioActivo",Context.MODE_PRIVATE).getInt("iViId", 0);
        String parametro= "Carpetas/";
        switch (mov){
            case 0:
                parametro=parametro + "TodosMov/";
                break;
            case 1:
                parametro=parametro + "UltimosMov/";
                break;
            default:
                return;
        }
        // With co_id 5, tr_id 2, ctp_id 1, iViId 3 and mov 1 the path is
        // "Carpetas/UltimosMov/5/2/1/3"; iViId comes from the login data saved by
        // Usuario.ValidaUsuario.
        parametro=parametro +  this.co_id + "/" + this.tr_id+"/"+ this.ctp_id+ "/" + vi;
        AsyncTask<String, Void, JSONArray> getData = new ConnectApi(parametro).execute();
        JSONArray jaResult = new JSONArray();
        JSONObject jo = new JSONObject();
        try {
            jaResult = getData.get();
            // Cleared only after the reply arrives, so a failed request keeps the previous list,
            // while a parse error mid-loop leaves a partial one.
            movimientos.clear();
            int i=0;
            while(jaResult.length()>i) {
                jo = jaResult.getJSONObject(i++);
                //Object Mapper para crear movimiento con los datos traidos de jo
                ObjectMapper objectMapper = new ObjectMapper();
                ExpMovimiento mm = objectMapper.readValue(String.valueOf(jo), ExpMovimiento.class);
                movimientos.add(mm);
            }
        }catch(InterruptedException e) {e.printStackTrace();}catch(ExecutionException e) {e.printStackTrace();}
        catch (JSONException e) {e.printStackTrace();} catch (JsonParseException e) {e.printStackTrace();}
        catch (JsonMappingException e) {e.printStackTrace();} catch (IOException e) {e.printStackTrace();}
    }
    /**
     * Returns true only when the first reply object has TipoMensaje "M"; any other value, an empty
     * reply, a missing key or a failed task gives false. The event id sent is fixed at 167.
     */
    public static boolean validaEventoUs(int idUsu){
        int meid = 167;
        String parametro= "Usuarios/ValidaEvento/" + meid + "/" + idUsu;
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

    /**
     * Appends the caller's parametro after the folder keys, e.g. "Procuracion/ValidaEvento/5/2/1/"
     * followed by parametro, and returns the first reply object, or an empty one on failure.
     */
    public JSONObject validaMov(String parametro){
        JSONObject res = new JSONObject();
        String p = "Procuracion/ValidaEvento/"+this.co_id+"/"+this.tr_id+"/"+this.ctp_id+"/"+parametro;
        AsyncTask<String, Void, JSONArray> getData = new ConnectApi(p).execute();
        JSONArray jaResult = new JSONArray();
        try {
            jaResult = getData.get();
            res = jaResult.getJSONObject(0);
        }catch(InterruptedException e) {e.printStackTrace();}
        catch(ExecutionException e) {e.printStackTrace();}
        catch (JSONException e) {e.printStackTrace();}
        return res;
    }

    /**
     * Sends eveTxt and us_id to GrabaObservacionProxima for the entity chosen by entidadAprocurar
     * and, unless the reply's TipoMensaje is "E", appends a matching "SIG" movement with event id
     * 167 to that side's Futura, so it shows there without a new fetch.
     */
    public JSONObject guardarEventoSiguiente(String eveTxt, int us_id){
        int idEntidad;
        // idEntidad is whatever BusquedaProcuracion set; before that call it is 0 for either side.
        if(this.entidadAprocurar == 0) {
            idEntidad = this.P_Inicial.idEntidad;
        }else{
            idEntidad = this.P_Paralela.idEntidad;
        }
        String param = "Procuracion/GrabaObservacionProxima/";
        JSONObject jo = new JSONObject();

        try {
            jo.put("CoId", this.co_id);
            jo.put("TrId", this.tr_id);
            jo.put("CtpId",this.ctp_id);
            jo.put("udid",idEntidad);
            jo.put("usid",us_id);
            jo.put("coment", eveTxt);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncTask<String, Void, JSONArray> getData = new ConnectApi(param,2,jo).execute();
        JSONArray jaRes = new JSONArray();
        JSONObject jsonResult = new JSONObject();
        MovProcuracion observacion = new MovProcuracion();
        try{
            jaRes = getData.get();
            jsonResult = jaRes.getJSONObject(0);
            // A reply without TipoMensaje throws here, so nothing is appended and the reply is
            // returned unchanged.
            if(!jsonResult.getString("TipoMensaje").equals("E")){
                observacion.iEvtId = 167;
                observacion.sComentMov = eveTxt;
                observacion.sDescMov = "Observacion para proxima procuracion";
                observacion.sTipoMov = "SIG";
                if(this.entidadAprocurar == 0) {
                    this.P_Inicial.Futura.add(observacion);
                }else{
                    this.P_Paralela.Futura.add(observacion);
                }
            }
        }catch(InterruptedException e){
            e.printStackTrace();
        }catch(ExecutionException e){
            e.printStackTrace();
        }catch(JSONException e){
            e.printStackTrace();
        }

        return jsonResult;
    }

    /**
     * Fetches the events that may follow a given one; p is the "evt/ud/doc" path built by
     * MovProcuracion.cargaSiguientes. Rows with iEvtId 0 are skipped, and a row without iEvtId
     * ends the loop with the rows mapped so far.
     */
    public static ArrayList<MovProcuracion> ProcuracionListaFuturosEventos(String p){
        String parametro= "Procuracion/BuscaProxima/"+p;
        AsyncTask<String, Void, JSONArray> getData = new ConnectApi(parametro).execute();
        JSONArray jaRes = new JSONArray();
        JSONObject jj = new JSONObject();
        ArrayList<MovProcuracion> sig = new ArrayList<MovProcuracion>();
        try{
            jaRes = getData.get();
            for (int i = 0; i < jaRes.length(); i++) {
                jj = jaRes.getJSONObject(i);
                if(jj.getInt("iEvtId") !=0 ) {
                    ObjectMapper objectMapper = new ObjectMapper();
                    MovProcuracion movFuturo = objectMapper.readValue(String.valueOf(jj), MovProcuracion.class);
                    sig.add(movFuturo);
                }
            }
        }catch(InterruptedException e){
            e.printStackTrace();
        }catch(ExecutionException e){
            e.printStackTrace();
        }catch(JSONException e){
            e.printStackTrace();
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sig;
    }

    /**
     * Returns the first object of the BuscaEstructura reply for doc, or an empty object when the
     * reply is empty or the task fails; MovProcuracion.cargaDocumento stores the result.
     */
    public static JSONObject BuscaEstructura(int doc){
        String p = "Documentos/BuscaEstructura/"+doc;
        AsyncTask<String, Void, JSONArray> getData = new ConnectApi(p).execute();
        JSONArray jaRes = new JSONArray();
        JSONObject jsonResult = new JSONObject();
        try {
            jaRes = getData.get();
            jsonResult = jaRes.getJSONObject(0);
        }catch(InterruptedException e) {e.printStackTrace();}
        catch(ExecutionException e) {e.printStackTrace();}
        catch (JSONException e) {e.printStackTrace();}
        return jsonResult;
    }

    /**
     * Returns the raw reply, or an empty array if the task is interrupted or fails.
     */
    public JSONArray BuscaTabla(int tab){
        String p = "Documentos/BuscaTabla/"+tab;
        AsyncTask<String, Void, JSONArray> getData = new ConnectApi(p).execute();
        JSONArray jaRes = new JSONArray();
        try {
            jaRes = getData.get();
        }catch(InterruptedException e) {e.printStackTrace();}
        catch(ExecutionException e) {e.printStackTrace();}
        return jaRes;
    }

    /**
     * Sends jo through the three-argument ConnectApi constructor, as guardarEventoSiguiente does,
     * and returns the first reply object, or an empty one on failure.
     */
    public JSONObject GrabaProcuracion(JSONObject jo){
        String p = "Procuracion/GrabaProcuracion";
        AsyncTask<String, Void, JSONArray> getData = new ConnectApi(p,2,jo).execute();
        JSONArray jaRes = new JSONArray();
        JSONObject jsonResult = new JSONObject();
        try {
            jaRes = getData.get();
            jsonResult = jaRes.getJSONObject(0);
        }catch(InterruptedException e) {e.printStackTrace();}
        catch(ExecutionException e) {e.printStackTrace();}
        catch (JSONException e) {e.printStackTrace();}
        return jsonResult;
    }

    /**
     * Like BuscaTabla, returns the raw reply for user us, or an empty array on failure.
     */
    public JSONArray BuscaDocIngreso(int us) {
        String parametro = "Procuracion/BuscaIngresoLibre/" + us;
        AsyncTask<String, Void, JSONArray> getData = new ConnectApi(parametro).execute();
        JSONArray jaRes = new JSONArray();
        try {
            jaRes= getData.get();
        }catch(InterruptedException e) {e.printStackTrace();}
        catch(ExecutionException e) {e.printStackTrace();}
        return jaRes;
    }

    public  ArrayList<Documento> BuscaPresentacionLibre(){
        String parametro = "Procuracion/BuscaPresentacionLibre/"+this.co_id+"/"+this.tr_id+"/"+this.ctp_id;
        AsyncTask<String, Void, JSONArray> getData = new ConnectApi(parametro).execute();
        JSONArray jaRes = new JSONArray();
        ArrayList<Documento> listDoc = new ArrayList<>();
        try {
            jaRes= getData.get();
            // An empty reply skips this test and reaches the loop, which runs zero times, so it
            // too yields an empty list.
            if (jaRes.length()==1 && jaRes.getJSONObject(0).has("Mensaje")){
                //Solo vino un mensaje del servidor: no hay documentos
            }else{
                for(int i=0; i< jaRes.length(); i++){
                    JSONObject JOMov = jaRes.getJSONObject(i);
                    ObjectMapper objectMapper = new ObjectMapper();
                    // A row that fails to map stops the loop; documents mapped before it are still
                    // returned.
                    Documento docc = objectMapper.readValue(String.valueOf(JOMov), Documento.class);
                    listDoc.add(docc);
                }
            }
        }catch(InterruptedException e) {
            e.printStackTrace();
        }catch(ExecutionException e) {
            e.printStackTrace();
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return listDoc;
    }
}
