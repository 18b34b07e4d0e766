package com.example.nbellosi.procuracion;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class ArgentumMobile extends Application{
    // configuraciones que aplican en toda la aplicacion
    @Override
    public void onCreate() {
        super.onCreate();

        // Limpio las preferencias guardadas del usuario
        SharedPreferences usuario_activo = getSharedPreferences("usuarioActivo",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = usuario_activo.edit();
        editor.clear();
        editor.apply();

    }
}
