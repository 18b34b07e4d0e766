package com.example.nbellosi.procuracion;

import com.example.nbellosi.procuracion.Models.ConnectApi;

import org.json.JSONArray;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ConnectApiTest extends ConServidor {

    private static JSONArray pedir(String parametros) throws Exception {
        return new ConnectApi(parametros).execute().get();
    }

    @Test
    public void registroSeDesenvuelveYOtroObjetoQuedaSolo() throws Exception {
        JSONArray carpetas = pedir("Carpetas/Buscador/perez");
        assertEquals(2, carpetas.length());
        assertEquals(1001, carpetas.getJSONObject(0).getInt("co_id"));
        JSONArray usuario = pedir("Usuarios/Valida/mgarcia/clave123");
        assertEquals(1, usuario.length());
        assertEquals("mgarcia", usuario.getJSONObject(0).getString("sUsLogin"));
        JSONArray permiso = pedir("Usuarios/ValidaMenu/204/2");
        assertEquals(1, permiso.length());
        assertEquals("E", permiso.getJSONObject(0).getString("TipoMensaje"));

        servidor.detener();
        assertEquals("Error IO", pedir("Usuarios/ValidaMenu/204/1").getString(0));
    }
}
