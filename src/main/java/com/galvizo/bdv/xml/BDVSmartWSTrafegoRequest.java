/*
 * Describes one request root element mapped by Simple XML, carrying the app version, the imei and
 * iccid, a key, several date strings, a programming number, a driver id, a message count and a
 * nested BDVSmartphoneWS. Callers fill it through setters before serialization, and toString gives
 * a loggable view of it.
 */
package com.galvizo.bdv.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class BDVSmartWSTrafegoRequest {
    /**
     * This is the only element without required=false, so reading XML that lacks versao_app fails.
     * Because it is an int, it always has a value when written, and that value is 0 if never set.
     */
    @Element
    private int versao_app;
    /**
     * The imei, iccid and the other optional strings are left out of the XML while they are null.
     */
    @Element(required = false)
    private String imei;                //Imei do aparelho
    @Element(required = false)
    private String iccid;
    @Element(required = false)
    private String key;
    @Element(required = false)
    private String data;
    @Element(required = false)
    private String dataAtual;
    @Element(required = false)
    private String numeroProgramacao;
    /**
     * No parsing or format check happens in this class; the period bounds are sent as the strings
     * given.
     */
    @Element(required = false)
    private String dataPeriodoInicio;
    @Element(required = false)
    private String dataPeriodoFim;
    @Element(required = false)
    private String idMotorista;
    /**
     * Written under the element name smartphone; when null it is omitted because the element is
     * optional.
     */
    @Element(name = "smartphone", required = false)
    private BDVSmartphoneWS smartphone;
    /**
     * Has no initializer, so an absent or unset count is 0.
     */
    @Element(required = false)
    private int quantidadeMensagens;

    public int getVersao_app() {
        return versao_app;
    }

    public void setVersao_app(int versao_app) {
        this.versao_app = versao_app;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getNumeroProgramacao() {
        return numeroProgramacao;
    }

    public void setNumeroProgramacao(String numeroProgramacao) {
        this.numeroProgramacao = numeroProgramacao;
    }

    public String getDataPeriodoInicio() {
        return dataPeriodoInicio;
    }

    public void setDataPeriodoInicio(String dataPeriodoInicio) {
        this.dataPeriodoInicio = dataPeriodoInicio;
    }

    public String getDataPeriodoFim() {
        return dataPeriodoFim;
    }

    public void setDataPeriodoFim(String dataPeriodoFim) {
        this.dataPeriodoFim = dataPeriodoFim;
    }

    public String getIdMotorista() {
        return idMotorista;
    }

    public void setIdMotorista(String idMotorista) {
        this.idMotorista = idMotorista;
    }

    public BDVSmartphoneWS getSmartphone() {
        return smartphone;
    }

    public void setSmartphone(BDVSmartphoneWS smartphone) {
        this.smartphone = smartphone;
    }

    public int getQuantidadeMensagens() {
        return quantidadeMensagens;
    }

    public void setQuantidadeMensagens(int quantidadeMensagens) {
        this.quantidadeMensagens = quantidadeMensagens;
    }

    public String getIccid() {
        return iccid;
    }

    public void setIccid(String iccid) {
        this.iccid = iccid;
    }

    /**
     * The space before the parenthesis changes nothing in Java. The XML element name comes from
     * the annotated field, not from these methods.
     */
    public String getDataAtual () {
        return dataAtual;
    }

    public void setDataAtual (String dataAtual) {
        this.dataAtual = dataAtual;
    }

    /**
     * This covers every field but the access key, which stays out of the log. The nested
     * smartphone prints with Object's default toString, since BDVSmartphoneWS does not override it.
     */
    @Override
    public String toString() {
        return "BDVSmartWSTrafegoRequest{" +
                "versao_app=" + versao_app +
                ", imei='" + imei + '\'' +
                ", iccid='" + iccid + '\'' +
                ", data='" + data + '\'' +
                ", dataAtual='" + dataAtual + '\'' +
                ", numeroProgramacao='" + numeroProgramacao + '\'' +
                ", dataPeriodoInicio='" + dataPeriodoInicio + '\'' +
                ", dataPeriodoFim='" + dataPeriodoFim + '\'' +
                ", idMotorista='" + idMotorista + '\'' +
                ", quantidadeMensagens=" + quantidadeMensagens +
                ", smartphone=" + smartphone +
                '}';
    }
}
