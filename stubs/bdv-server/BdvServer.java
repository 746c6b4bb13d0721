/*
 * BdvServer: stands in for the BDV web service (the app's XML web service), for tests and local
 * runs. JDK classes only; run with the Java 17 single-file source launcher:
 *
 *     java stubs/bdv-server/BdvServer.java PORT DATAFILE
 *
 * It listens on 127.0.0.1:PORT. The app posts XML (written by Simple XML's Persister from
 * BDVSmartWSTrafegoRequest) to <server>/bde/bdv_app/xml/<method>; the method is the last path
 * segment. Every reply is HTTP 200, application/xml, with a <BDVSmartWSTrafegoResponse> root that
 * always holds isOK, resposta and status.
 *
 * Nothing is canned: replies are computed from the request and from DATAFILE (see dados.xml for
 * its layout), which is read again on every request so it can be edited while the app runs.
 * Records received by enviaBDVSmartphone are kept in memory only, for as long as the server runs.
 *
 * Rules:
 *  - every call: key must be the lowercase hex SHA-256 of the UTF-8 bytes of imei, else
 *    isOK=false, resposta=false, status=IMEI.
 *  - validaMotorista: unknown idMotorista -> status DRIVER. Known -> motorista, the fleet with the
 *    IMEI's vehicle first, the driver's messages and segments. resposta is true when a record of
 *    that driver with dataLogin on the request's data (dd/MM/yyyy) was already received; the
 *    segments are then tomorrow's (dia=1), otherwise today's (dia=0).
 *  - listaAtualizacoes: today's segments of the driver (idMotorista), and the driver's messages
 *    only when the data holds more of them than the request's quantidadeMensagens (the count the
 *    app holds); otherwise no listMensagem.
 *  - listaVeiculosFrotista: the whole fleet, in file order.
 *  - enviaBDVSmartphone: the smartphone block is the record; its driver is smartphone/idMotorista
 *    (else the first listMotorista/numero). Same driver and dataLogin again -> DUPLICATED. A block
 *    without smartphone, driver or dataLogin -> FIELDS. Accepted records are printed to stdout
 *    between "RECORD <driver> <dataLogin>" and "END RECORD".
 *  - any other method, or an unreadable request or data file: status ERROR.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

public class BdvServer {

    /** A record received by enviaBDVSmartphone: who sent it and its dataLogin. */
    record Envio(String motorista, String dataLogin) {}

    static Path dataFile;
    static final List<Envio> envios = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java BdvServer.java PORT DATAFILE");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        dataFile = Path.of(args[1]);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", BdvServer::handle);
        server.start();
        System.out.println("BdvServer listening on http://127.0.0.1:" + port);
        System.out.flush();
    }

    static synchronized void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String method = path.substring(path.lastIndexOf('/') + 1);
            System.out.println("REQUEST " + method);
            String reply;
            try {
                reply = answer(method, parse(ex.getRequestBody().readAllBytes()));
            } catch (Exception e) {
                System.out.println("ERROR " + e);
                reply = response(false, false, "ERROR", "");
            }
            System.out.flush();
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
            ex.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            System.out.println("ERROR sending reply: " + e);
            System.out.flush();
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- rules

    static String answer(String method, Element req) throws Exception {
        // The key is the lowercase hex SHA-256 of the UTF-8 bytes of the IMEI.
        String imei = text(req, "imei");
        String key = text(req, "key");
        if (imei == null || key == null || !key.equals(sha256Hex(imei))) {
            return response(false, false, "IMEI", "");
        }
        Element dados = parse(Files.readAllBytes(dataFile));
        StringBuilder sb = new StringBuilder();
        switch (method) {
            case "validaMotorista": {
                String id = text(req, "idMotorista");
                Element mot = find(dados, "motorista", "numero", id);
                if (mot == null) {
                    return response(false, false, "DRIVER", "");
                }
                String data = text(req, "data");
                boolean jaEnviou = false;
                for (Envio e : envios) {
                    jaEnviou |= e.motorista().equals(id) && data != null
                            && e.dataLogin().length() >= 10 && e.dataLogin().substring(0, 10).equals(data);
                }
                sb.append("  <motorista>\n");
                element(sb, "    ", "numero", mot.getAttribute("numero"));
                element(sb, "    ", "nome", mot.getAttribute("nome"));
                sb.append("  </motorista>\n");
                trechos(sb, dados, id, jaEnviou ? 1 : 0);
                mensagens(sb, dados, id);
                Element doImei = find(dados, "imei", "imei", imei);
                veiculos(sb, dados, doImei == null ? null : doImei.getAttribute("placa"));
                return response(true, jaEnviou, "OK", sb.toString());
            }
            case "listaAtualizacoes": {
                String id = text(req, "idMotorista");
                trechos(sb, dados, id, 0);
                String qtd = text(req, "quantidadeMensagens");
                StringBuilder msgs = new StringBuilder();
                if (mensagens(msgs, dados, id) > (qtd == null ? 0 : Integer.parseInt(qtd))) {
                    sb.append(msgs);
                }
                return response(true, false, "OK", sb.toString());
            }
            case "listaVeiculosFrotista":
                veiculos(sb, dados, null);
                return response(true, false, "OK", sb.toString());
            case "enviaBDVSmartphone":
                return recebeEnvio(child(req, "smartphone"));
            default:
                return response(false, false, "ERROR", "");
        }
    }

    static String recebeEnvio(Element smart) throws Exception {
        if (smart == null) {
            return response(false, false, "FIELDS", "");
        }
        String motorista = text(smart, "idMotorista");
        if (motorista == null || motorista.isEmpty()) {
            motorista = text(child(smart, "listMotorista"), "numero");
        }
        String dataLogin = text(smart, "dataLogin");
        if (motorista == null || motorista.isEmpty() || dataLogin == null || dataLogin.isEmpty()) {
            return response(false, false, "FIELDS", "");
        }
        Envio envio = new Envio(motorista, dataLogin);
        if (envios.contains(envio)) {
            return response(false, false, "DUPLICATED", "");
        }
        envios.add(envio);
        System.out.println("RECORD " + motorista + " " + dataLogin);
        System.out.println(pretty(smart));
        System.out.println("END RECORD");
        System.out.flush();
        return response(true, false, "OK", "");
    }

    /** The driver's segments for the day dia (0 today, 1 tomorrow), as detalhesTrechos entries. */
    static void trechos(StringBuilder sb, Element dados, String motorista, int dia) {
        for (Element t : all(dados, "trecho")) {
            String d = t.getAttribute("dia").isEmpty() ? "0" : t.getAttribute("dia").trim();
            if (t.getAttribute("motorista").equals(motorista) && d.equals(String.valueOf(dia))) {
                sb.append("  <detalhesTrechos>\n");
                element(sb, "    ", "detalheTrecho", t.getAttribute("detalheTrecho"));
                element(sb, "    ", "numeroProgramacao", t.getAttribute("numeroProgramacao"));
                element(sb, "    ", "numeroTrecho", t.getAttribute("numeroTrecho"));
                sb.append("  </detalhesTrechos>\n");
            }
        }
    }

    /** All of the driver's messages, in file order, as listMensagem entries; returns their count. */
    static int mensagens(StringBuilder sb, Element dados, String motorista) {
        int n = 0;
        for (Element m : all(dados, "mensagem")) {
            if (m.getAttribute("motorista").equals(motorista)) {
                sb.append("  <listMensagem>\n");
                for (String name : new String[] {"dataEnvio", "mensagem", "dataLeitura", "dataLeituraMotorista"}) {
                    if (m.hasAttribute(name)) {
                        element(sb, "    ", name, m.getAttribute(name));
                    }
                }
                sb.append("  </listMensagem>\n");
                n++;
            }
        }
        return n;
    }

    /** The fleet as listaVeiculos entries, the vehicle with plate primeira (if any) first. */
    static void veiculos(StringBuilder sb, Element dados, String primeira) {
        List<Element> frota = all(dados, "veiculo");
        List<Element> ordem = new ArrayList<>();
        for (Element v : frota) {
            if (v.getAttribute("placa").equals(primeira)) {
                ordem.add(v);
            }
        }
        for (Element v : frota) {
            if (!ordem.contains(v)) {
                ordem.add(v);
            }
        }
        for (Element v : ordem) {
            sb.append("  <listaVeiculos>\n");
            element(sb, "    ", "placa", v.getAttribute("placa"));
            element(sb, "    ", "regime", v.getAttribute("regime"));
            if (v.hasAttribute("senha_desbloqueio")) {
                element(sb, "    ", "senha_desbloqueio", v.getAttribute("senha_desbloqueio"));
            }
            sb.append("  </listaVeiculos>\n");
        }
    }

    // ---------------------------------------------------------------- XML helpers

    static String response(boolean ok, boolean resposta, String status, String inner) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<BDVSmartWSTrafegoResponse>\n"
                + "  <isOK>" + ok + "</isOK>\n"
                + "  <resposta>" + resposta + "</resposta>\n"
                + "  <status>" + escape(status) + "</status>\n"
                + inner
                + "</BDVSmartWSTrafegoResponse>\n";
    }

    static void element(StringBuilder sb, String indent, String name, String value) {
        sb.append(indent).append('<').append(name).append('>')
                .append(escape(value)).append("</").append(name).append(">\n");
    }

    /**
     * Escapes text for an element. Line breaks become character references: the client reads the
     * reply line by line and rejoins the lines with '\r', so a literal newline inside a text
     * (detalheTrecho has one) would not reach its parser as the '\n' that was sent.
     */
    static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\n': sb.append("&#10;"); break;
                case '\r': sb.append("&#13;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    static Element parse(byte[] xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = f.newDocumentBuilder();
        builder.setErrorHandler(new DefaultHandler()); // throws on errors, prints nothing
        return builder.parse(new ByteArrayInputStream(xml)).getDocumentElement();
    }

    /** The first direct child element with this name, or null. Attributes are never looked at. */
    static Element child(Element parent, String name) {
        if (parent == null) {
            return null;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(name)) {
                return (Element) n;
            }
        }
        return null;
    }

    /** The trimmed text of the named direct child, or null when there is none. */
    static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? null : e.getTextContent().trim();
    }

    static List<Element> all(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(name)) {
                list.add((Element) n);
            }
        }
        return list;
    }

    static Element find(Element dados, String name, String attribute, String value) {
        for (Element e : all(dados, name)) {
            if (e.getAttribute(attribute).equals(value)) {
                return e;
            }
        }
        return null;
    }

    /** The element as indented XML, whitespace between elements redone. */
    static String pretty(Element e) throws Exception {
        Element copy = (Element) e.cloneNode(true);
        dropBlankText(copy);
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        StringWriter w = new StringWriter();
        t.transform(new DOMSource(copy), new StreamResult(w));
        return w.toString().strip();
    }

    static void dropBlankText(Node node) {
        for (Node n = node.getFirstChild(); n != null; ) {
            Node next = n.getNextSibling();
            if (n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().isBlank()) {
                node.removeChild(n);
            } else {
                dropBlankText(n);
            }
            n = next;
        }
    }

    static String sha256Hex(String s) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        return HexFormat.of().formatHex(digest);
    }
}
