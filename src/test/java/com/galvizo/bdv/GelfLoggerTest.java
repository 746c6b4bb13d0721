/*
 * Checks that Statics.gelfLogger sends JSON GELF frames over TCP to port 12202 on the host named
 * by the bdv.gelf.host property. Each frame carries the short message, the level, and the IMEI and
 * driver ID as extra fields. A local ServerSocket receives the frames, and the second message must
 * arrive on the same connection as the first.
 */
package com.galvizo.bdv;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import com.galvizo.bdv.util.Statics;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GelfLoggerTest {

    @Test
    public void gelfLoggerEnviaMensagemInfoComImeiEMotorista() throws Exception {
        // State is cleared here because this class has no @Before.
        Telas.limpaEstado();
        Statics.setImei("355257108423531");
        Statics.setIdMotorista("1234");
        ByteArrayOutputStream quadro = new ByteArrayOutputStream(), segundo = new ByteArrayOutputStream();
        try (ServerSocket servidor = new ServerSocket(12202, 1, InetAddress.getByName(System.getProperty("bdv.gelf.host")))) {
            // Both 15 s timeouts make the test fail instead of hanging when nothing arrives.
            servidor.setSoTimeout(15000);
            Statics.gelfLogger("Login efetuado");
            try (Socket conexao = servidor.accept()) {
                conexao.setSoTimeout(15000);
                InputStream in = conexao.getInputStream();
                // The loop also stops when read returns -1 at the end of the stream.
                for (int b; (b = in.read()) > 0; ) // a GELF TCP frame ends with a NUL byte
                    quadro.write(b);
                Statics.gelfLogger("Segunda"); // comes over the same connection
                for (int b; (b = in.read()) > 0; )
                    segundo.write(b);
            }
        }
        // The second frame is checked only for its text; the first frame gets the full set of
        // field checks.
        assertEquals("Segunda", JsonParser.parseString(segundo.toString(UTF_8)).getAsJsonObject().get("short_message").getAsString());
        JsonObject gelf = JsonParser.parseString(quadro.toString(UTF_8)).getAsJsonObject();
        assertEquals("Login efetuado", gelf.get("short_message").getAsString());
        assertEquals(6, gelf.get("level").getAsInt()); // INFO
        assertEquals("355257108423531", gelf.get("_imei").getAsString());
        assertEquals("1234", gelf.get("_motorista").getAsString());
    }
}
