/*
 * Holds one driver entry for Simple XML. Each field is an optional element, so a missing element
 * leaves its field null on reading.
 */
package com.galvizo.bdv.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Driver of the day. data holds the login time and dataLogout the time this driver left, both as
 * the text written by the app.
 */
@Root
public class BDVMotoristaWS {
    /**
     * numero is the driver ID, which LoginFluxosTest compares to the typed MOTORISTA.
     */
    @Element(required = false)
    private String numero;
    @Element(required = false)
    private String nome;
    @Element(required = false)
    private String data;
    /**
     * FinalizaEnvioTest expects this field on the first driver entry to equal the record's own
     * logout time after the day is finished.
     */
    @Element(required = false)
    private String dataLogout;

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getDataLogout() {
        return dataLogout;
    }

    public void setDataLogout(String dataLogout) {
        this.dataLogout = dataLogout;
    }

    @Override
    public String toString() {
        // Each value is quoted, so null and blank values can be told apart in logs.
        return "BDVMotoristaWS{" +
                "numero='" + numero + '\'' +
                ", nome='" + nome + '\'' +
                ", data='" + data + '\'' +
                ", dataLogout='" + dataLogout + '\'' +
                '}';
    }
}
