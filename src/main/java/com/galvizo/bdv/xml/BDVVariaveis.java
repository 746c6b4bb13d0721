/*
 * Holds the app's saved working state as a Simple XML bean: vehicle, drivers, phone, state
 * numbers, and lists of schedules, messages, segment details, vehicles, apps, dates and last sent
 * data. Every persisted member is marked required=false, so a document that lacks any of them
 * still loads and the missing ones keep the values set at construction. The getters hand out the
 * stored objects and lists themselves, and the setters keep the references they receive. So a
 * caller that changes a returned list changes the state that gets written back.
 */
package com.galvizo.bdv.xml;

import com.galvizo.bdv.util.Statics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

@Root
public class BDVVariaveis
{

     @Element(required=false)
     private boolean utilizaKmTrecho = false;

     @Element(required=false)
     private int estadoMaquina = 0;

     @Element(required=false)
     private int estadoMaquinaBackUp = 0;

     /**
      * No initializer, so it is 0 unless set or read from XML; tempoEsperaRefeicao below behaves
      * the same way.
      */
     @Element(required=false)
     private int regime;

     @Element(required=false)
     private int tempoEsperaRefeicao;

     @Element(required=false)
     private long dataUltimaVerificacao = 0;

     @Element(required=false)
     private boolean loginOffline = false;

     @Element(required=false)
     private boolean proximoDia = false;
     
     @Element(required=false)
     private String programacaoAtual = null;

     
     @Element(required=false)
     private String statusCode = null;

     /**
      * Starts at -1 rather than 0, so an absent element reads back as -1.
      */
     @Element(required=false)
     private int kmAtual = -1;
     
     /**
      * Unlike motoristaNovo, this and motorista start as empty instances, so their getters return
      * a non-null object until a setter stores null.
      */
     @Element(required=false)
     private BDVVeiculoWS veiculo = new BDVVeiculoWS();
          
     @Element(required=false)
     private BDVMotoristaWS motorista = new BDVMotoristaWS();

     /**
      * Null by default, and null when the element is missing, so callers of getMotoristaNovo must
      * handle null.
      */
     @Element(required=false)
     private BDVMotoristaWS motoristaNovo = null;

     
     @Element(required=false)
     private BDVSmartphoneWS smartphone = new BDVSmartphoneWS();
          
     /**
      * With inline=true, each item is written as its own entry element directly under the root,
      * with no wrapper element; the same holds for the lists below.
      */
     @ElementList(entry="listProgramacao", inline=true, required=false)
     private List<String> listProgramacao = new ArrayList<String>();
     
     @ElementList(entry="listMensagem", inline=true, required=false)
     private List<BDVMensagemWS> listMensagem = new ArrayList<BDVMensagemWS>();
     
     @ElementList(entry="listTrechoDetalhesWS", inline=true, required=false)
     private List<TrechoDetalhesWS> listTrechoDetalhesWS = new ArrayList<TrechoDetalhesWS>();
          
     @ElementList(entry="listaVeiculos", inline=true, required=false)
     private List<BDVVeiculoWS> listaVeiculos = new ArrayList<BDVVeiculoWS>();

     @ElementList(entry="listaAppInstalados", inline=true, required=false)
     private List<String> listaAppInstalados = new ArrayList<String>();

     /**
      * Gives name instead of entry, unlike the other lists, so its entry element name is not fixed
      * here.
      */
     @ElementList(inline=true,name="datasExecutadas", required=false)
     private List<String> datasExecutadas = new ArrayList<String>();

     @ElementList(entry="listUltimosDadosEnviados", inline=true, required=false)
     private List<String> listUltimosDadosEnviados = new ArrayList<String>();
     
     /**
      * Inline map of app name to count, written as entries directly under the root.
      */
     @ElementMap(inline=true,name = "mapAppExecutados", required=false)
     private HashMap<String, Integer> mapAppExecutados = new HashMap<String, Integer>();

     /**
      * Not annotated, so Simple XML does not write it and a loaded instance always starts with
      * false.
      */
     private boolean novosTrechos = false;
     /**
      * Leaves every collection empty and non-null, and copies the device ICCID from Statics into
      * the new smartphone. Any element present in the XML then replaces the value set here.
      */
     public BDVVariaveis()
     {
          this.estadoMaquina = 0;
          this.estadoMaquinaBackUp = 0;
          this.proximoDia = false;
          this.programacaoAtual = null;
          this.veiculo = new BDVVeiculoWS();
          this.motorista = new BDVMotoristaWS();
          this.smartphone = new BDVSmartphoneWS(); 
          // Runs on every construction. A later setSmartphone, or a smartphone element in the XML,
          // replaces this object and the ICCID set here.
          this.smartphone.setIccid(Statics.getIccid());
          this.listProgramacao = new ArrayList<String>();
          this.listMensagem = new ArrayList<BDVMensagemWS>();
          this.listTrechoDetalhesWS = new ArrayList<TrechoDetalhesWS>();
          this.listaVeiculos = new ArrayList<BDVVeiculoWS>();
          this.listaAppInstalados = new ArrayList<String>();
          this.listUltimosDadosEnviados = new ArrayList<String>();
          this.datasExecutadas = new ArrayList<String>();
          this.mapAppExecutados = new HashMap<String, Integer>();
     }

     public String getDataSave()
     {
          return this.dataSave;
     }

     /**
      * Not annotated, so it is never persisted and starts as null in each instance.
      */
     private String dataSave;

     public void setDataSave(String valor)
     {
          this.dataSave = valor;
     }

     public boolean isLoginOffline()
     {
          return this.loginOffline;
     }

     public void setLoginOffline(boolean valor)
     {
          this.loginOffline = valor;
     }

     /**
      * Keeps the caller's list, or null, as is; from then on getListProgramacao returns that same
      * list.
      */
     public void setListProgramacao(List<String> listProgramacao)
     {
          this.listProgramacao = listProgramacao;
     }

    public int getEstadoMaquina()
    {
         return estadoMaquina;
    }

    public void setEstadoMaquina(int estadoMaquina)
    {
         this.estadoMaquina = estadoMaquina;
    }
    
     public String getProgramacaoAtual()
     {
          return programacaoAtual;
     }

     public void setProgramacaoAtual(String programacaoAtual)
     {
          this.programacaoAtual = programacaoAtual;
     }


    public BDVMotoristaWS getMotorista()
    {
         return motorista;
    }

    public void setMotorista(BDVMotoristaWS motorista)
    {
         this.motorista = motorista;
    }

    public BDVSmartphoneWS getSmartphone()
    {
         return smartphone;
    }

    /**
     * The log call sits in its own try so that a failure while logging cannot stop the assignment
     * below.
     */
    public void setSmartphone(BDVSmartphoneWS smartphone)
    {
    	try
    	{
    		Statics.log("setSmartphone new");
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
         this.smartphone = smartphone;
    }

     /**
      * Returns the live list; adding to it changes what is written on the next save.
      */
     public List<String> getListProgramacao()
     {
          return listProgramacao;
     }

	public List<TrechoDetalhesWS> getListTrechoDetalhesWS() 
	{
		return listTrechoDetalhesWS;
	}

	public void setListTrechoDetalhesWS(List<TrechoDetalhesWS> listTrechoDetalhesWS) 
	{
		this.listTrechoDetalhesWS = listTrechoDetalhesWS;
	}

    public List<BDVMensagemWS> getListMensagem()
    {
         return listMensagem;
    }

    public void setListMensagem(List<BDVMensagemWS> listMensagem)
    {
         this.listMensagem = listMensagem;
    }

     public boolean isProximoDia()
     {
          return proximoDia;
     }

     public void setProximoDia(boolean proximoDia)
     {
          this.proximoDia = proximoDia;
     }

     public int getEstadoMaquinaBackUp()
     {
          return estadoMaquinaBackUp;
     }

     public void setEstadoMaquinaBackUp(int estadoMaquinaBackUp)
     {
          this.estadoMaquinaBackUp = estadoMaquinaBackUp;
     }

     public String getStatusCode()
     {
          return statusCode;
     }

     public void setStatusCode(String statusCode)
     {
          this.statusCode = statusCode;
     }

     public int getTempoEsperaRefeicao()
     {
          return tempoEsperaRefeicao;          
     }     

     public void setTempoEsperaRefeicao(int tempoEsperaRefeicao)
     {
          this.tempoEsperaRefeicao = tempoEsperaRefeicao;
     }

    public int getRegime()
    {
        return regime;
    }

    public void setRegime(int regime)
    {
        this.regime = regime;
    }

	public List<String> getListaAppInstalados() 
	{
		return listaAppInstalados;
	}

	public void setListaAppInstalados(List<String> listaAppInstalados) 
	{
		this.listaAppInstalados = listaAppInstalados;
	}

	/**
	 * Returns the stored map itself, so counts can be updated in place without calling the setter.
	 */
	public HashMap<String, Integer> getMapAppExecutados() 
	{
		return mapAppExecutados;
	}

	public void setMapAppExecutados(HashMap<String, Integer> mapAppExecutados) 
	{
		this.mapAppExecutados = mapAppExecutados;
	}

	public BDVVeiculoWS getVeiculo() 
	{
		return veiculo;
	}

	public void setVeiculo(BDVVeiculoWS veiculo) 
	{
		this.veiculo = veiculo;
	}

	public List<BDVVeiculoWS> getListaVeiculos() 
	{
		return listaVeiculos;
	}

	public void setListaVeiculos(List<BDVVeiculoWS> listaVeiculos) 
	{
		this.listaVeiculos = listaVeiculos;
	}

	public int getKmAtual() 
	{
		return kmAtual;
	}

	public void setKmAtual(int kmAtual) 
	{
		this.kmAtual = kmAtual;
	}

	public List<String> getDatasExecutadas() 
	{
		return datasExecutadas;
	}

	public void setDatasExecutadas(List<String> datasExecutadas) 
	{
		this.datasExecutadas = datasExecutadas;
	}

	public List<String> getListUltimosDadosEnviados() 
	{
		return listUltimosDadosEnviados;
	}

	public void setListUltimosDadosEnviados(List<String> listUltimosDadosEnviados) 
	{
		this.listUltimosDadosEnviados = listUltimosDadosEnviados;
	}

	public long getDataUltimaVerificacao() 
	{
		return dataUltimaVerificacao;
	}

	public void setDataUltimaVerificacao(long dataUltimaVerificacao) 
	{
		this.dataUltimaVerificacao = dataUltimaVerificacao;
	}

	public BDVMotoristaWS getMotoristaNovo() 
	{
		return motoristaNovo;
	}

	public void setMotoristaNovo(BDVMotoristaWS motoristaNovo) 
	{
		this.motoristaNovo = motoristaNovo;
	}
	
	public void setNovosTrechos(boolean novosTrechos) {
		this.novosTrechos = novosTrechos;
	}

	public boolean isNovosTrechos() {
		return novosTrechos;
	}
}
