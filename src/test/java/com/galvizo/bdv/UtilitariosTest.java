/*
 * Tests NativeUtils.loadLibraryFromJar by placing a JDK shared library on the test class path,
 * loading it, then checking the temporary copy and the process memory map. It also tests
 * GeraChave's SHA-256 hex key, the natural ordering of TrechoDetalhesWS, and TrataInput's
 * formatting. The tests share no state.
 */
package com.galvizo.bdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.galvizo.bdv.util.GeraChave;
import com.galvizo.bdv.util.TrataInput;
import com.galvizo.bdv.xml.TrechoDetalhesWS;

import de.pellerex.rxtxrebundled.NativeUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class UtilitariosTest {

    @Test
    public void loadLibraryFromJarCopiaParaTemporarioECarrega() throws Exception {
        // A small JDK library with no JNI code, placed on the test class path.
        Path original = Path.of(System.getProperty("java.home"), "lib", "libsyslookup.so");
        // The class path root comes from this class's code source, so the resource path
        // /bdvteste/libsysteste.so resolves to this copy.
        Path noClassPath = Path.of(UtilitariosTest.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .resolve("bdvteste/libsysteste.so");
        Files.createDirectories(noClassPath.getParent());
        Files.copy(original, noClassPath, StandardCopyOption.REPLACE_EXISTING);
        // A nanoTime suffix keeps each run's temporary file name distinct, which is why exactly
        // one match is expected below.
        String sufixo = "_" + System.nanoTime();

        NativeUtils.loadLibraryFromJar("/bdvteste/libsysteste.so", sufixo);

        File[] copias = new File(System.getProperty("java.io.tmpdir")).listFiles(
                f -> f.getName().startsWith("libsysteste" + sufixo) && f.getName().endsWith(".so"));
        assertEquals(1, copias.length);
        // Files.mismatch returns -1 only when both files are byte-identical.
        assertEquals(-1, Files.mismatch(original, copias[0].toPath()));
        // On Linux, /proc/self/maps lists every file mapped into the process, so the copy's path
        // appearing there shows it was loaded.
        assertTrue(Files.readString(Path.of("/proc/self/maps")).contains(copias[0].getAbsolutePath()));

        assertThrows(IllegalArgumentException.class, () -> NativeUtils.loadLibraryFromJar("bdvteste/libsysteste.so", null));
        assertThrows(FileNotFoundException.class, () -> NativeUtils.loadLibraryFromJar("/bdvteste/libnaoexiste.so", null));
    }

    @Test
    public void regrasPurasDeChaveOrdemEFormato() throws Exception {
        // printf %s 355257108423531 | sha256sum
        assertEquals("7e63293bf2d38439d8964aad5722413e2d2296c486ec15deeb6d6fd49503b047", GeraChave.geraChave("355257108423531"));

        List<TrechoDetalhesWS> trechos = Arrays.asList(trecho("101", "1"), trecho("100", "2"), trecho("100", "1"));
        // Sorting with null uses natural ordering: programming number first, then segment number,
        // so 100/1 comes before 100/2.
        trechos.sort(null);
        assertEquals("100/1 100/2 101/1", trechos.get(0).getDetalheTrecho() + " " + trechos.get(1).getDetalheTrecho()
                + " " + trechos.get(2).getDetalheTrecho());

        assertEquals("05", TrataInput.fixaDoisCaracters(5));
        assertEquals("12", TrataInput.fixaDoisCaracters(12));
        // 1.75 hours is 60 + 45 = 105 minutes.
        assertEquals(105, TrataInput.convertToMinutes(1.75));
    }

    private static TrechoDetalhesWS trecho(String programacao, String numero) {
        TrechoDetalhesWS t = new TrechoDetalhesWS();
        t.setNumeroProgramacao(programacao);
        t.setNumeroTrecho(numero);
        t.setDetalheTrecho(programacao + "/" + numero);
        return t;
    }
}
