/*
 * Stand-in for the APILegales REST server, which can't be had here: a small working replacement
 * that serves, on 127.0.0.1, the paths that the app's Models call. Every answer is computed from
 * stubs/apilegales/datos.json and from the request; what the app saves is kept in memory while it
 * runs. Lists go out as {"Registro": [...]}, each row with only the fields of its model class.
 */
package apilegales;

import com.fasterxml.jackson.core.json.JsonWriteFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class ServidorApiLegales {

    private final ObjectMapper mapper = new ObjectMapper();
    private final JsonNode datos;
    private final HttpServer server;

    public ServidorApiLegales(int puerto, String archivoDatos) throws IOException {
        datos = mapper.readTree(new File(archivoDatos));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        server.createContext("/APILegales/", this::atender);
        server.start();
    }

    public int puerto() {
        return server.getAddress().getPort();
    }

    public void detener() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ServidorApiLegales s = new ServidorApiLegales(args.length > 0 ? Integer.parseInt(args[0]) : 7010,
                args.length > 1 ? args[1] : "stubs/apilegales/datos.json");
        System.out.println("APILegales stand-in: http://127.0.0.1:" + s.puerto() + "/APILegales/");
    }

    private void atender(HttpExchange ex) throws IOException {
        List<String> p = new ArrayList<>();
        for (String seg : ex.getRequestURI().getRawPath().split("/")) {
            if (!seg.isEmpty()) p.add(URLDecoder.decode(seg, StandardCharsets.UTF_8));
        }
        p.remove(0); // APILegales
        JsonNode cuerpo = ex.getRequestMethod().equals("POST") ? mapper.readTree(ex.getRequestBody()) : null;
        JsonNode respuesta;
        synchronized (this) {
            respuesta = responder(p, cuerpo);
        }
        byte[] bytes = mapper.writer().with(JsonWriteFeature.ESCAPE_NON_ASCII).writeValueAsBytes(respuesta);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(respuesta == null ? 404 : 200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private JsonNode responder(List<String> p, JsonNode cuerpo) {
        String ruta = p.size() > 1 ? p.get(0) + "/" + p.get(1) : String.join("/", p);
        switch (ruta) {
            case "Usuarios/Valida": {
                JsonNode us = buscar("usuarios", "sUsLogin", arg(p, 2));
                if (us == null || !us.get("clave").asText().equals(arg(p, 3))) {
                    return mensaje("Usuario o contraseña incorrectos.");
                }
                ObjectNode fila = copiar(us, "iUsId", "sUsLogin", "sUsNombre", "iPsId", "iViId");
                ArrayNode entidades = fila.putArray("liEntResponsable");
                for (JsonNode ud : us.get("entidades")) entidades.add(buscar("entidades", "iUdId", ud.asText()));
                return registro(fila);
            }
            case "Usuarios/ValidaMenu":
                return permiso("menus", arg(p, 2), arg(p, 3));
            case "Usuarios/ValidaEvento":
                return permiso("eventos", arg(p, 2), arg(p, 3));
            case "Usuarios/ValidaVersion": {
                boolean vigente = Integer.parseInt(arg(p, 2)) >= datos.get("versionMinima").asInt();
                ObjectNode r = vigente ? tipoMensaje("M", "Versión vigente.") : tipoMensaje("E", "Debe actualizar la aplicación.");
                return r.put("Codigo", vigente ? "S" : "N");
            }
            case "EntidadesyDependencias":
                return registro(datos.get("entidades"));
            case "Carpetas/Buscador": {
                String texto = arg(p, 2).toLowerCase();
                ArrayNode filas = mapper.createArrayNode();
                for (JsonNode c : datos.get("carpetas")) {
                    JsonNode cab = c.get("carpeta");
                    if (!texto.isEmpty() && (cab.get("cl_nombre_completo").asText().toLowerCase().contains(texto)
                            || cab.get("cl_cuil").asText().contains(texto) || cab.get("leg_nro_exp").asText().contains(texto))) {
                        filas.add(cab);
                    }
                }
                return filas.isEmpty() ? mensaje("No se encontraron carpetas.") : registro(filas);
            }
            case "Carpetas/MisEntidades": {
                JsonNode us = buscar("usuarios", "iUsId", arg(p, 2));
                ArrayNode filas = mapper.createArrayNode();
                for (JsonNode c : datos.get("carpetas")) {
                    JsonNode cab = c.get("carpeta");
                    if (us != null && contiene(us.get("entidades"), arg(p, 3)) && cab.get("ud_id").asText().equals(arg(p, 3))) {
                        filas.add(cab);
                    }
                }
                return filas.isEmpty() ? mensaje("No tiene carpetas en esa entidad.") : registro(filas);
            }
            case "Carpetas/Vencimientos": {
                ObjectNode c = carpeta(p);
                ArrayNode filas = mapper.createArrayNode();
                String hoy = new SimpleDateFormat("yyyyMMdd").format(new Date());
                for (JsonNode v : c.withArray("vencimientos")) {
                    String[] f = v.get("Fecha_x0020_Vencimiento").asText().split("/");
                    filas.add(((ObjectNode) v.deepCopy()).put("Esta_x0020_Vencido", (f[2] + f[1] + f[0]).compareTo(hoy) < 0 ? "SI" : "NO"));
                }
                return filas.isEmpty() ? mensaje("La carpeta no tiene vencimientos.") : registro(filas);
            }
            case "Carpetas/UltimosMov":
            case "Carpetas/TodosMov": {
                List<JsonNode> movs = new ArrayList<>();
                carpeta(p).withArray("movimientos").forEach(movs::add);
                movs.sort(Comparator.comparingLong((JsonNode m) -> milis(m.get("ev_fecha_proveido").asText())).reversed());
                return registro(mapper.valueToTree(ruta.endsWith("UltimosMov") ? movs.subList(0, Math.min(3, movs.size())) : movs));
            }
            case "Procuracion/UltimaProc": {
                ObjectNode c = carpeta(p);
                ArrayNode filas = mapper.createArrayNode();
                for (JsonNode m : c.withArray("procuracion")) {
                    JsonNode ud = buscar("entidades", "iUdId", m.get("iUdId").asText());
                    filas.add(((ObjectNode) m.deepCopy()).put("sDescUdId", ud == null ? "" : descripcion(ud)));
                }
                return registro(filas);
            }
            case "Procuracion/ValidaEvento": {
                JsonNode ev = buscar("eventos", "iEvtId", arg(p, 5));
                boolean pendiente = false;
                for (JsonNode m : carpeta(p).withArray("procuracion")) {
                    pendiente |= m.get("sTipoMov").asText().equals("FUT") && m.get("iEvtId").asText().equals(arg(p, 5));
                }
                if (!pendiente && (ev == null || !ev.path("libre").asBoolean())) {
                    return tipoMensaje("E", "El evento no está pendiente en la carpeta.");
                }
                if (ev != null && ev.path("paralela").asBoolean()) {
                    return tipoMensaje("P", "El evento inicia una procuración paralela. ¿Desea continuar?");
                }
                return tipoMensaje("M", "Evento válido.");
            }
            case "Procuracion/BuscaProxima": {
                JsonNode ev = buscar("eventos", "iEvtId", arg(p, 2));
                ArrayNode filas = mapper.createArrayNode();
                if (ev != null) {
                    for (JsonNode sig : ev.get("siguientes")) filas.add(evento(buscar("eventos", "iEvtId", sig.asText())));
                }
                return registro(filas);
            }
            case "Procuracion/BuscaEventoLibre": {
                ArrayNode filas = mapper.createArrayNode();
                for (JsonNode ev : datos.get("eventos")) {
                    if (ev.path("libre").asBoolean()) filas.add(evento(ev));
                }
                return registro(filas);
            }
            case "Procuracion/BuscaIngresoLibre": {
                JsonNode us = buscar("usuarios", "iUsId", arg(p, 2));
                ArrayNode filas = mapper.createArrayNode();
                if (us != null) {
                    for (JsonNode d : us.get("documentos")) filas.add(copiar(buscar("documentos", "iDocId", d.asText()), "iDocId", "sDocDes"));
                }
                return registro(filas);
            }
            case "Procuracion/BuscaPresentacionLibre": {
                JsonNode docs = carpeta(p).withArray("presentaciones");
                return docs.isEmpty() ? mensaje("No hay documentos a presentar.") : registro(docs);
            }
            case "Documentos/BuscaEstructura": {
                JsonNode doc = buscar("documentos", "iDocId", arg(p, 2));
                if (doc == null) return mensaje("Documento inexistente.");
                ObjectNode r = mapper.createObjectNode();
                r.set("oDocumento", copiar(doc, "iDocId", "sDocDes"));
                r.set("lCampoArmado", doc.get("campos"));
                return r;
            }
            case "Documentos/BuscaTabla":
                return registro(datos.get("tablas").path(arg(p, 2)).isMissingNode() ? mapper.createArrayNode() : datos.get("tablas").get(arg(p, 2)));
            case "Procuracion/GrabaObservacionProxima":
                return grabaObservacion(cuerpo);
            case "Procuracion/GrabaProcuracion":
                return grabaProcuracion(cuerpo);
            default:
                return null;
        }
    }

    private JsonNode grabaObservacion(JsonNode obs) {
        ObjectNode c = carpeta(obs.path("CoId").asText(), obs.path("TrId").asText(), obs.path("CtpId").asText());
        if (c == null || obs.path("coment").asText().trim().isEmpty()) {
            return tipoMensaje("E", "Faltan datos de la observación.");
        }
        ObjectNode sig = c.withArray("procuracion").addObject();
        sig.put("sTipoMov", "SIG").put("iEvtId", 167).put("sDescMov", "Observacion para proxima procuracion");
        sig.put("sComentMov", obs.get("coment").asText()).put("iUdId", entidad(c, obs.path("udid").asInt()));
        return tipoMensaje("M", "Observación guardada.");
    }

    /** The saved events become the last procuración of their entity, their FUT entries its pending events. */
    private JsonNode grabaProcuracion(JsonNode proc) {
        ObjectNode c = carpeta(proc.path("Co_Id").asText(), proc.path("Tr_Id").asText(), proc.path("Ctp_Id").asText());
        JsonNode filas = proc.path("procuracion");
        if (c == null || filas.isEmpty()) {
            return tipoMensaje("E", "Faltan datos de la procuración.");
        }
        for (JsonNode f : filas) {
            if (f.path("sTipoMov").asText().equals("ULT") && (f.path("iEvtId").asInt() == 0 || f.path("sFoja").asText().isEmpty())) {
                return tipoMensaje("E", "Faltan datos del evento " + f.path("sDescMov").asText() + ": evento y foja son obligatorios.");
            }
            for (JsonNode valor : f.path("oDocumentoAlta").path("lcamposvalores")) {
                for (JsonNode campo : buscar("documentos", "iDocId", f.path("oDocumentoAlta").path("iDocId").asText()).get("campos")) {
                    if (campo.get("iCamId").asText().equals(valor.path("iCamId").asText()) && campo.get("iTabId").asInt() > 0
                            && !datos.get("tablas").path(campo.get("iTabId").asText()).findValuesAsText("iDetId").contains(valor.path("sValor").asText())) {
                        return tipoMensaje("E", "Valor inválido para el campo " + campo.get("sCamDesUsu").asText() + ".");
                    }
                }
            }
        }
        ArrayNode procuracion = c.withArray("procuracion");
        List<Integer> entidades = new ArrayList<>();
        for (JsonNode f : filas) {
            int ud = entidad(c, f.path("iUdId").asInt());
            if (!entidades.contains(ud)) {
                entidades.add(ud);
                for (int i = procuracion.size() - 1; i >= 0; i--) {
                    if (procuracion.get(i).get("iUdId").asInt() == ud) procuracion.remove(i);
                }
            }
        }
        String hoy = "/Date(" + System.currentTimeMillis() + ")/";
        ArrayNode movimientos = c.withArray("movimientos");
        for (JsonNode f : filas) {
            boolean ult = f.path("sTipoMov").asText().equals("ULT");
            ObjectNode m = procuracion.addObject();
            m.put("sTipoMov", ult ? "ULT" : "FUT").put("iEvtId", f.path("iEvtId").asInt()).put("sDescMov", f.path("sDescMov").asText());
            m.put("sComentMov", f.path("sComentMov").asText()).put("iUdId", entidad(c, f.path("iUdId").asInt()));
            if (ult) {
                m.put("dFechaMov", f.path("dFechaprov").asText(hoy)).put("iDocId", f.path("iDocId").asInt());
                ObjectNode mov = movimientos.addObject();
                mov.put("ev_id", movimientos.size() + 1000).put("co_id", c.get("carpeta").get("co_id").asInt());
                mov.put("evt_id", f.path("iEvtId").asInt()).put("us_id", f.path("iUsId").asInt());
                mov.put("evt_descripcion", f.path("sDescMov").asText()).put("ev_fecha_proveido", m.get("dFechaMov").asText());
                mov.put("evc_observacion", f.path("sComentMov").asText()).put("ev_foja", f.path("sFoja").asText()).put("evc_fecha", hoy);
                if (f.path("iEvtId").asInt() == 104) {
                    ArrayNode docs = c.withArray("presentaciones");
                    for (int i = docs.size() - 1; i >= 0; i--) {
                        if (docs.get(i).get("iDocId").asInt() == f.path("iDocId").asInt()) docs.remove(i);
                    }
                }
            }
        }
        return tipoMensaje("M", "Procuración grabada correctamente.");
    }

    /** 0 stands for the folder's own entity (its initial procuración); any other is a parallel one. */
    private int entidad(JsonNode c, int ud) {
        return ud == c.get("carpeta").get("ud_id").asInt() ? 0 : ud;
    }

    private ObjectNode carpeta(List<String> p) {
        return carpeta(arg(p, 2), arg(p, 3), arg(p, 4));
    }

    private ObjectNode carpeta(String co, String tr, String ctp) {
        for (JsonNode c : datos.get("carpetas")) {
            JsonNode cab = c.get("carpeta");
            if (cab.get("co_id").asText().equals(co) && cab.get("tr_id").asText().equals(tr) && cab.get("ctp_id").asText().equals(ctp)) {
                return (ObjectNode) c;
            }
        }
        return null;
    }

    private JsonNode buscar(String lista, String campo, String valor) {
        for (JsonNode n : datos.get(lista)) {
            if (n.get(campo).asText().equals(valor)) return n;
        }
        return null;
    }

    private JsonNode permiso(String tipo, String id, String usuario) {
        JsonNode us = buscar("usuarios", "iUsId", usuario);
        return us != null && contiene(us.get(tipo), id) ? tipoMensaje("M", "Permitido.") : tipoMensaje("E", "No tiene permiso.");
    }

    private static boolean contiene(JsonNode lista, String valor) {
        for (JsonNode n : lista) {
            if (n.asText().equals(valor)) return true;
        }
        return false;
    }

    private ObjectNode evento(JsonNode ev) {
        return copiar(ev, "iEvtId", "sDescMov").put("sComentMov", "").put("iDocId", 0);
    }

    private static String descripcion(JsonNode ud) {
        return ud.get("sEnDescripcion").asText() + " " + ud.get("sUdDescripcion").asText();
    }

    private static long milis(String fecha) {
        return Long.parseLong(fecha.replaceAll("\\D", ""));
    }

    private ObjectNode copiar(JsonNode origen, String... campos) {
        ObjectNode r = mapper.createObjectNode();
        for (String campo : campos) r.set(campo, origen.get(campo));
        return r;
    }

    private static String arg(List<String> p, int i) {
        return i < p.size() ? p.get(i) : "";
    }

    private ObjectNode registro(JsonNode valor) {
        ObjectNode r = mapper.createObjectNode();
        r.set("Registro", valor);
        return r;
    }

    private ObjectNode mensaje(String texto) {
        return mapper.createObjectNode().put("Mensaje", texto);
    }

    private ObjectNode tipoMensaje(String tipo, String texto) {
        return mapper.createObjectNode().put("TipoMensaje", tipo).put("Mensaje", texto);
    }
}
