/*
 * Tests how ConnectApi turns server answers into a JSONArray, and what callers get when the server
 * is down or a row can't be mapped.
 */
package com.example.nbellosi.procuracion;

import com.example.nbellosi.procuracion.Models.ConnectApi;
import com.example.nbellosi.procuracion.Models.Dependencia;
import com.example.nbellosi.procuracion.Models.EventosLibres;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

public class ConnectApiTest extends ConServidor {

    private static JSONArray pedir(String parametros) throws Exception {
        // Runs the request task and blocks on get() until its JSONArray arrives.
        return new ConnectApi(parametros).execute().get();
    }

    @Test
    public void registroSeDesenvuelveYOtroObjetoQuedaSolo() throws Exception {
        JSONArray carpetas = pedir("Carpetas/Buscador/perez");
        assertEquals(2, carpetas.length());
        assertEquals(1001, carpetas.getJSONObject(0).getInt("co_id"));
        // A single object, such as the validated user or a permission message, arrives wrapped as
        // a one-element array.
        JSONArray usuario = pedir("Usuarios/Valida/mgarcia/clave123");
        assertEquals(1, usuario.length());
        assertEquals("mgarcia", usuario.getJSONObject(0).getString("sUsLogin"));
        JSONArray permiso = pedir("Usuarios/ValidaMenu/204/2");
        assertEquals(1, permiso.length());
        assertEquals("E", permiso.getJSONObject(0).getString("TipoMensaje"));
    }

    @Test
    public void unErrorOUnaFilaQueNoSeMapeaNoLleganComoDatos() throws Exception {
        servidor.detener();
        // With the server stopped, the request yields an empty array rather than an exception, and
        // BusquedaEventoLibre then stores "[]".
        assertEquals(0, pedir("Usuarios/ValidaMenu/204/1").length());
        EventosLibres.BusquedaEventoLibre(RuntimeEnvironment.getApplication());
        assertEquals("[]", RuntimeEnvironment.getApplication().getSharedPreferences("eventosLibres", 0).getString("eventos", ""));
        // A row lacking the fields Dependencia needs is dropped, giving an empty list without any
        // server call.
        assertEquals(0, Dependencia.ConvertArLi(null, "[{\"iUdId\": 21, \"sCodigo\": \"CF\"}]").size());
    }
}
