/*
 * Maps the reply root element with Simple XML. It holds two flags, a status text, an optional
 * driver, lists of trecho details, messages and vehicles, and two trecho usage flags. Because
 * strict is false, unknown elements in incoming XML are skipped instead of failing the read.
 */
package com.galvizo.bdv.xml;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "BDVSmartWSTrafegoResponse", strict = false)
public class BDVSmartWSTrafegoResponse {
    /**
     * isOK, resposta and status are required, so XML missing any of them fails to deserialize.
     */
    @Element
    private boolean isOK;
    @Element
    private boolean resposta;
    @Element(name="motorista", required = false)
    private BDVMotoristaWS motorista;
    /**
     * The three lists are inline, so their entries sit directly under the root with the given
     * entry names. With no entries present nothing is assigned, and the fields start as null, so
     * their getters can return null.
     */
    @ElementList(entry="detalhesTrechos", inline=true, required = false)
    private List<TrechoDetalhesWS> listTrechoDetalhes;
    @ElementList(entry="listMensagem", inline=true, required = false)
    private List<BDVMensagemWS> listMensagem;
    @Element
    private String status;
    /**
     * Defaults to true when the element is absent, while utilizaTrechosKm defaults to false.
     */
    @Element(required = false)
    private boolean utilizaTrechosMotorista = true;
    @ElementList(entry="listaVeiculos", inline=true, required = false)
    private List<BDVVeiculoWS> listaVeiculos;
    @Element(required = false)
    private boolean utilizaTrechosKm = false;


    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isOK() {
        return isOK;
    }

    /**
     * Writes the isOK field, so bean-style code sees the pair as isOK and setOK.
     */
    public void setOK(boolean OK) {
        isOK = OK;
    }

    public boolean isResposta() {
        return resposta;
    }

    public void setResposta(boolean resposta) {
        this.resposta = resposta;
    }

    /**
     * Returns the same field as isResposta.
     */
    public boolean getResposta() {
        return resposta;
    }

    public BDVMotoristaWS getMotorista() {
        return motorista;
    }

    public void setMotorista(BDVMotoristaWS motorista) {
        this.motorista = motorista;
    }

    public List<TrechoDetalhesWS> getListTrechoDetalhes() {
        return listTrechoDetalhes;
    }

    public void setListTrechoDetalhes(List<TrechoDetalhesWS> listTrecho) {
        this.listTrechoDetalhes = listTrecho;
    }

    public List<BDVMensagemWS> getListMensagem() {
        return listMensagem;
    }

    public void setListMensagem(List<BDVMensagemWS> listMensagem) {
        this.listMensagem = listMensagem;
    }

    public boolean isUtilizaTrechosMotorista() {
        return utilizaTrechosMotorista;
    }

    public void setUtilizaTrechosMotorista(boolean utilizaTrechosMotorista) {
        this.utilizaTrechosMotorista = utilizaTrechosMotorista;
    }

    public List<BDVVeiculoWS> getListaVeiculos() {
        return listaVeiculos;
    }

    public void setListaVeiculos(List<BDVVeiculoWS> listaVeiculos) {
        this.listaVeiculos = listaVeiculos;
    }

    public boolean isUtilizaTrechosKm() {
        return utilizaTrechosKm;
    }

    public void setUtilizaTrechosKm(boolean utilizaTrechosKm) {
        this.utilizaTrechosKm = utilizaTrechosKm;
    }
}
