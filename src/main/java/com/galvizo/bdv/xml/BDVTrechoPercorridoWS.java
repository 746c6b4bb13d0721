/*
 * Describes one travelled leg as a Simple XML element: start and arrival date strings, a
 * programming number, start and arrival km readings, and the passengers carried, each a
 * BDVPassageiroWS. All elements are optional.
 */
package com.galvizo.bdv.xml;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class BDVTrechoPercorridoWS {
    @Element(required = false)
    private String dataInicio;       //Data de início da viagem
    @Element(required = false)
    private String dataChegada;         //Data de chegada da viagem
    @Element(required = false)
    private String numeroProgramacao;
    /**
     * kmInicio and kmChegada start at -1, and that is what they read as when never set or missing
     * from the XML.
     */
    @Element(required = false)
    private int kmInicio = -1;
    @Element(required = false)
    private int kmChegada = -1;
    /**
     * Starts as an empty list, so passengers can be added without a null check. Each entry is
     * written inline under the element name listPassageiro.
     */
    @ElementList(entry="listPassageiro", inline=true, required = false)
    private List<BDVPassageiroWS> listPassageiro = new ArrayList<>();

    public List<BDVPassageiroWS> getListPassageiro() {
        return listPassageiro;
    }

    /**
     * Replaces the list reference, so passing null makes getListPassageiro return null.
     */
    public void setListPassageiro(List<BDVPassageiroWS> listPassageiro) {
        this.listPassageiro = listPassageiro;
    }

    public String getDataInicio() {
        return dataInicio;
    }

    public void setDataInicio(String dataInicio) {
        this.dataInicio = dataInicio;
    }

    public String getDataChegada() {
        return dataChegada;
    }

    public void setDataChegada(String dataChegada) {
        this.dataChegada = dataChegada;
    }

    public String getNumeroProgramacao() {
        return numeroProgramacao;
    }

    public void setNumeroProgramacao(String numeroProgramacao) {
        this.numeroProgramacao = numeroProgramacao;
    }

    public int getKmInicio() {
        return kmInicio;
    }

    public void setKmInicio(int kmInicio) {
        this.kmInicio = kmInicio;
    }

    public int getKmChegada() {
        return kmChegada;
    }

    public void setKmChegada(int kmChegada) {
        this.kmChegada = kmChegada;
    }

    @Override
    public String toString () {
        // Leaves out kmInicio and kmChegada. The passenger list prints through List's toString,
        // which calls each passenger's toString.
        return "BDVTrechoPercorridoWS{" +
                "dataInicio='" + dataInicio + '\'' +
                ", dataChegada='" + dataChegada + '\'' +
                ", numeroProgramacao='" + numeroProgramacao + '\'' + ","
                + " listPassageiro=" + listPassageiro +
                '}';
    }
}
