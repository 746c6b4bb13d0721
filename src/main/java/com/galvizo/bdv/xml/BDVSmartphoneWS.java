/*
 * Holds device state sent as a Simple XML element: login, start, logout and refeicao date strings,
 * km readings, flags, a send type, a regime, lists of travelled legs, installed and executed apps
 * and drivers, plus the install time and obs. setDataLogin begins a fresh record by resetting
 * every field through zeraDados before storing the new login. retornaUltimoMotorista and finaliza
 * read and change the smartphone held by Statics.getVariaveis() rather than this instance, so that
 * shared object must already exist.
 */
package com.galvizo.bdv.xml;

import com.galvizo.bdv.util.Statics;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class BDVSmartphoneWS {
    private static String TAG = "BDVSmartphoneWS";
    @Element(required = false)
    private String versao_app;
    @Element(required = false)
    private String iccid;
    @Element(required = false)
    private String dataLogin;
    @Element(required = false)
    private String dataInicio;
    @Element(required = false)
    private String dataLogout;
    @Element(required = false)
    private String dataRefeicaoInicio;
    @Element(required = false)
    private String dataRefeicaoFinal;
    @Element(required = false)
    private String dataRefeicao2Inicio;
    @Element(required = false)
    private String dataRefeicao2Final;
    @Element(required = false)
    private String placa_reserva;
    /**
     * The km fields use -1 as the unset value, as does numero_passageiros_avulsos, and zeraDados
     * puts them back to -1.
     */
    @Element(required = false)
    private int km_inicio_motorista = -1;
    @Element(required = false)
    private int km_final_motorista = -1;
    @Element(required = false)
    private boolean pernoite;
    @Element(required = false)
    private String idMotorista;
    @Element(required = false)
    private boolean bdvAutomatico = false;
    /**
     * Starts at the code of SITUACAO_INTERMEDIARIO and returns to it on every reset.
     */
    @Element(required = false)
    private int tipoEnvio = Statics.SITUACAO_ENVIO_BDV_MOTORISTA.SITUACAO_INTERMEDIARIO.getCodigo();
    @Element(required = false)
    private int regime = Statics.REGIME_PADRAO;
    /**
     * The lists start empty instead of null, so callers can add to them directly. When the XML has
     * no entries for a list, it stays empty.
     */
    @ElementList(entry = "listTrechoPercorrido", inline = true, required = false)
    private List<BDVTrechoPercorridoWS> listTrechoPercorrido = new ArrayList<>();
    @ElementList(entry = "listaAppInstalados", inline = true, required = false)
    private List<String> listaAppInstalados = new ArrayList<>();
    @ElementList(entry = "listaAppExecutados", inline = true, required = false)
    private List<BDVAppExecutado> listaAppExecutados = new ArrayList<>();
    @ElementList(entry = "listMotorista", inline = true, required = false)
    private List<BDVMotoristaWS> listMotorista = new ArrayList<>();
    @Element(required = false)
    private long installTime;
    @Element(required = false)
    private int numero_passageiros_avulsos = -1;
    @Element(required = false)
    private String obs;

    public String getDataLogin() {
        return dataLogin;
    }

    /**
     * zeraDados must run first, because it nulls dataLogin along with everything else; storing the
     * value afterwards is what keeps the new login. All earlier values, lists included, are lost.
     */
    public void setDataLogin(String dataLogin) {
        zeraDados();
        this.dataLogin = dataLogin;
    }

    /**
     * Resets the object to its initial values, except two fields taken from Statics: idMotorista
     * from Statics.getIdMotorista() and installTime from Statics.getInstallTime(). idMotorista is
     * assigned directly, so the Sentry tag set in setIdMotorista is not updated here. Fresh lists
     * replace the old ones, so a list obtained earlier from a getter no longer belongs to this
     * object.
     */
    private void zeraDados() {
        versao_app = null;
        iccid = null;
        dataLogin = null;
        dataInicio = null;
        dataLogout = null;
        dataRefeicaoInicio = null;
        dataRefeicaoFinal = null;
        dataRefeicao2Inicio = null;
        dataRefeicao2Final = null;
        placa_reserva = null;
        obs = null;
        km_inicio_motorista = -1;
        km_final_motorista = -1;
        pernoite = false;
        idMotorista = Statics.getIdMotorista();
        bdvAutomatico = false;
        tipoEnvio = Statics.SITUACAO_ENVIO_BDV_MOTORISTA.SITUACAO_INTERMEDIARIO.getCodigo();
        regime = Statics.REGIME_PADRAO;
        numero_passageiros_avulsos = -1;
        listTrechoPercorrido = new ArrayList<>();
        listaAppInstalados = new ArrayList<>();
        listaAppExecutados = new ArrayList<>();
        listMotorista = new ArrayList<>();
        regime = Statics.REGIME_PADRAO;
        installTime = Statics.getInstallTime();
    }

    public String getDataLogout() {
        return dataLogout;
    }

    public void setDataLogout(String dataLogout) {
        this.dataLogout = dataLogout;
    }

    public String getDataRefeicaoInicio() {
        return dataRefeicaoInicio;
    }

    public void setDataRefeicaoInicio(String dataRefeicaoInicio) {
        this.dataRefeicaoInicio = dataRefeicaoInicio;
    }

    public String getDataRefeicaoFinal() {
        return dataRefeicaoFinal;
    }

    public void setDataRefeicaoFinal(String dataRefeicaoFinal) {
        this.dataRefeicaoFinal = dataRefeicaoFinal;
    }

    public boolean isPernoite() {
        return pernoite;
    }

    public void setPernoite(boolean pernoite) {
        this.pernoite = pernoite;
    }

    public String getIdMotorista() {
        return idMotorista;
    }

    public void setIdMotorista(String idMotorista) {
        // Tags later Sentry events with the driver id under the key motorista, then stores the id.
        Sentry.setTag("motorista", idMotorista);
        this.idMotorista = idMotorista;
    }

    public List<BDVTrechoPercorridoWS> getListTrechoPercorrido() {
        return listTrechoPercorrido;
    }

    public void setListTrechoPercorrido(List<BDVTrechoPercorridoWS> listTrechoPercorrido) {
        this.listTrechoPercorrido = listTrechoPercorrido;
    }

    public String getDataInicio() {
        return dataInicio;
    }

    public void setDataInicio(String dataInicio) {
        this.dataInicio = dataInicio;
    }

    public boolean isBdvAutomatico() {
        return bdvAutomatico;
    }

    public void setBdvAutomatico(boolean bdvAutomatico) {
        this.bdvAutomatico = bdvAutomatico;
    }

    public int getTipoEnvio() {
        return tipoEnvio;
    }

    public void setTipoEnvio(int tipoEnvio) {
        this.tipoEnvio = tipoEnvio;
    }

    public String getPlaca_reserva() {
        return placa_reserva;
    }

    public void setPlaca_reserva(String placa_reserva) {
        this.placa_reserva = placa_reserva;
    }

    public int getKm_inicio_motorista() {
        return km_inicio_motorista;
    }

    public void setKm_inicio_motorista(int km_inicio_motorista) {
        this.km_inicio_motorista = km_inicio_motorista;
    }

    public int getKm_final_motorista() {
        return km_final_motorista;
    }

    public void setKm_final_motorista(int km_final_motorista) {
        this.km_final_motorista = km_final_motorista;
    }

    public List<String> getListaAppInstalados() {
        return listaAppInstalados;
    }

    public void setListaAppInstalados(List<String> listaAppInstalados) {
        this.listaAppInstalados = listaAppInstalados;
    }

    public List<BDVAppExecutado> getListaAppExecutados() {
        return listaAppExecutados;
    }

    public void setListaAppExecutados(List<BDVAppExecutado> listaAppExecutados) {
        this.listaAppExecutados = listaAppExecutados;
    }

    public String getIccid() {
        return iccid;
    }

    public void setIccid(String iccid) {
        this.iccid = iccid;
    }

    public List<BDVMotoristaWS> getListMotorista() {
        return listMotorista;
    }

    public void setListMotorista(List<BDVMotoristaWS> listMotorista) {
        this.listMotorista = listMotorista;
    }

    /**
     * A negative regime is replaced by Statics.REGIME_PADRAO and stored, so this getter can change
     * the field. For example, setRegime(-1) followed by getRegime() returns REGIME_PADRAO; the
     * setter itself does no check.
     */
    public int getRegime() {
        if (regime  < 0) {
            regime = Statics.REGIME_PADRAO;
        }
        return regime;
    }

    public void setRegime(int regime) {
        this.regime = regime;
    }

    public String getVersao_app() {
        return versao_app;
    }

    public void setVersao_app(String versao_app) {
        this.versao_app = versao_app;
    }

    public int getNumero_passageiros_avulsos() {
        return numero_passageiros_avulsos;
    }

    public void setNumero_passageiros_avulsos(int numero_passageiros_avulsos) {
        this.numero_passageiros_avulsos = numero_passageiros_avulsos;
    }

    public String getDataRefeicao2Inicio() {
        return dataRefeicao2Inicio;
    }

    public void setDataRefeicao2Inicio(String dataRefeicao2Inicio) {
        this.dataRefeicao2Inicio = dataRefeicao2Inicio;
    }

    public String getDataRefeicao2Final() {
        return dataRefeicao2Final;
    }

    public void setDataRefeicao2Final(String dataRefeicao2Final) {
        this.dataRefeicao2Final = dataRefeicao2Final;
    }

    public String getObs() {
        return obs;
    }

    public void setObs(String obs) {
        this.obs = obs;
    }

    /**
     * Searches the driver list of the smartphone in Statics.getVariaveis(), not this instance's
     * list, comparing each driver's getNumero() with registroPrincipal. The loop does not stop at
     * a match, so with duplicates the last match wins. With no match, or an empty list, the result
     * is null.
     */
    public BDVMotoristaWS retornaUltimoMotorista(String registroPrincipal) {
        BDVMotoristaWS motorista = null;
        for (BDVMotoristaWS ws : Statics.getVariaveis().getSmartphone().getListMotorista()) {
            // equals is called on the listed number, so each listed driver needs a non-null
            // numero. A null registroPrincipal matches nothing.
            if (ws.getNumero().equals(registroPrincipal)) {
                motorista = ws;
            }
        }

        if (motorista != null) {
            return motorista;
        }
        return null;
    }

    /**
     * Works on the shared smartphone from Statics. It stores the logout date there and in Statics,
     * clears the km user, and then calls atualizaDatasEnviadas with the first ten characters of
     * that smartphone's dataLogin.
     */
    public void finaliza(String dataLogout) {
        Statics.getVariaveis().getSmartphone().setDataLogout(dataLogout);
        Statics.setDataLogout(dataLogout);
        Statics.setUsuarioKm(null);
        // dataLogin must be set and at least ten characters long, or this line throws.
        Statics.atualizaDatasEnviadas(Statics.getVariaveis().getSmartphone().getDataLogin().substring(0, 10));
    }
}
