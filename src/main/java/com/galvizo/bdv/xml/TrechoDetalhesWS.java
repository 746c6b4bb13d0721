package com.galvizo.bdv.xml;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class TrechoDetalhesWS implements Comparable<TrechoDetalhesWS>
{
    /**
     * There is no initializer, so this stays null when the XML has no listaPassageiros entries.
     */
    @ElementList(entry="listaPassageiros", inline=true, required=false)
    private List<BDVPassageiroWS> listaPassageiros;
    @Element(required=false)
     private String detalheTrecho;
    @Element(required=false)
     private String numeroProgramacao;
    @Element(required=false)
     private String numeroTrecho;

     public String getDetalheTrecho() 
     {
          return detalheTrecho;
     }
     public void setDetalheTrecho(String detalheTrecho) 
     {
          this.detalheTrecho = detalheTrecho;
     }
     public String getNumeroProgramacao() 
     {
          return numeroProgramacao;
     }
     public void setNumeroProgramacao(String numeroProgramacao) 
     {
          this.numeroProgramacao = numeroProgramacao;
     }
     public List<BDVPassageiroWS> getListPassageiros() 
     {
          return listaPassageiros;
     }
     public void setListPassageiro(List<BDVPassageiroWS> listPassageiros) 
     {
          this.listaPassageiros = listPassageiros;
     }
     public String getNumeroTrecho() {
       return numeroTrecho;
     }
     public void setNumeroTrecho(String numeroTrecho) {
       this.numeroTrecho = numeroTrecho;
     }
	/**
	 * Orders by numeroProgramacao, then by numeroTrecho. Both are compared as strings, so "10"
	 * sorts before "9". A null in either field, on either object, throws NullPointerException,
	 * even though the XML may omit both.
	 */
	@Override
	public int compareTo(TrechoDetalhesWS trechoDetalhesWS) 
	{
		int compare = this.numeroProgramacao.compareTo(trechoDetalhesWS.getNumeroProgramacao());
		if(compare==0)
		{
			compare = this.numeroTrecho.compareTo(trechoDetalhesWS.getNumeroTrecho());
		}
		return compare;
	}
}
