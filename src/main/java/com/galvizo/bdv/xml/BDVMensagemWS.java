package com.galvizo.bdv.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Each field maps to an optional child element of the same name. A missing element leaves the
 * field null, and the dates are kept as the text received, without parsing.
 */
@Root
public class BDVMensagemWS {
    @Element(required = false)
    private String dataEnvio;           //Data que foi enviada do RBDV
    @Element(required = false)
    private String dataLeitura;         //Data que o RBDV leu a mensagem
    /**
     * This is set separately from dataLeitura, so a message can be read on one side and not yet on
     * the other.
     */
    @Element(required = false)
    private String dataLeituraMotorista;       //Data que o motorista leu a mensagem
    @Element(required = false)
    private String mensagem;           //Mensagem de texto

    public String getDataEnvio() {
        return dataEnvio;
    }

    public void setDataEnvio(String dataEnvio) {
        this.dataEnvio = dataEnvio;
    }

    public String getDataLeitura() {
        return dataLeitura;
    }

    public void setDataLeitura(String dataLeitura) {
        this.dataLeitura = dataLeitura;
    }

    public String getMensagem() {
        return mensagem;
    }

    public void setMensagem(String mensagem) {
        this.mensagem = mensagem;
    }

    public String getDataLeituraMotorista () {
        return dataLeituraMotorista;
    }

    public void setDataLeituraMotorista (String dataLeituraMotorista) {
        this.dataLeituraMotorista = dataLeituraMotorista;
    }
}
