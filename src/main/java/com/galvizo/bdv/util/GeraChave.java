package com.galvizo.bdv.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Access key sent with every request: the lowercase hex SHA-256 of the IMEI's UTF-8 bytes.
 */
public class GeraChave {

    public static String geraChave(String imei) throws NoSuchAlgorithmException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(imei.getBytes(StandardCharsets.UTF_8));
        StringBuilder chave = new StringBuilder();
        for (byte b : hash) {
            chave.append(String.format("%02x", b));
        }
        return chave.toString();
    }
}
