/*
 * Static text helpers: title-casing a name and turning a string that holds epoch milliseconds into
 * a dd/MM/yyyy date.
 */
package com.example.nbellosi.procuracion.Models;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UtilClassApp {

    // "PEREZ JUAN" -> "Perez Juan"
    public static String toTitleCase(String texto) {
        // Null gives an empty string instead of throwing.
        if (texto == null) return "";
        StringBuilder resultado = new StringBuilder();
        boolean inicioPalabra = true;
        for (char letra : texto.toCharArray()) {
            resultado.append(inicioPalabra ? Character.toUpperCase(letra) : Character.toLowerCase(letra));
            // Apart from the first character, a letter is capitalised only when the character
            // before it is whitespace, so "O'NEIL-DIAZ" becomes "O'neil-diaz".
            inicioPalabra = Character.isWhitespace(letra);
        }
        return resultado.toString();
    }

    // "/Date(1500000000000)/" -> "14/07/2017", como las fechas de VistaProcuracion
    public static String ArreglarFecha(String fecha) {
        // Every non-digit is dropped and the remaining digits are read as epoch milliseconds; null
        // throws NullPointerException, and a string with no digits throws NumberFormatException.
        Date date = new Date(Long.parseLong(fecha.replaceAll("\\D", "")));
        // Formats in the device's default time zone, so the day shown can shift with that zone.
        DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        return formatter.format(date);
    }
}
