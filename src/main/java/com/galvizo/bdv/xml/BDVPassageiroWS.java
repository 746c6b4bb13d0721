/*
 * Holds one passenger record that Simple XML maps to and from an element, with a document number,
 * a name, a confirmation flag, entry and exit records of type BDVPassageiroDataWS, a nota and an
 * observacao. Every element is optional, so a field missing from incoming XML keeps the value its
 * initializer gives.
 */
package com.galvizo.bdv.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class BDVPassageiroWS {
    @Element(required = false)
    private String numero;          //Doc do passageiro
    @Element(required = false)
    private String nome;          //Nome do passageiro
    /**
     * Stays false unless the XML or a caller sets it.
     */
    @Element(required = false)
    private boolean confirmou = false;
    @Element(required = false)
    private BDVPassageiroDataWS entrada;
    @Element(required = false)
    private BDVPassageiroDataWS saida;
    /**
     * Starts at -1, so a passenger with no nota element reads back as -1 rather than 0.
     */
    @Element(required = false)
    private int nota = -1;
    @Element(required = false)
    private String observacao;


    public int getNota() {
        return nota;
    }

    public void setNota(int nota) {
        this.nota = nota;
    }

    public String getNumero() {
        return numero;
    }

    /**
     * The parameter is named numDocumento, but the value is stored in numero, which is the element
     * written to the XML.
     */
    public void setNumero(String numDocumento) {
        this.numero = numDocumento;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public BDVPassageiroDataWS getEntrada() {
        return entrada;
    }

    public void setEntrada(BDVPassageiroDataWS entrada) {
        this.entrada = entrada;
    }

    public BDVPassageiroDataWS getSaida() {
        return saida;
    }

    public void setSaida(BDVPassageiroDataWS saida) {
        this.saida = saida;
    }

    public boolean isConfirmou() {
        return confirmou;
    }

    public void setConfirmou(boolean confirmou) {
        this.confirmou = confirmou;
    }

    public String getObservacao() {
        return observacao;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }

    @Override
    public String toString() {
        // Prints observacao without quotes, unlike numero and nome.
        return "BDVPassageiroWS{" +
                "numero='" + numero + '\'' +
                ", nome='" + nome + '\'' +
                ", confirmou=" + confirmou +
                ", entrada=" + entrada +
                ", saida=" + saida +
                ", nota=" + nota +
                ", observacao=" + observacao +
                '}';
    }
}
