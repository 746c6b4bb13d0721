/*
 * Describes one trip segment, with its schedule number, segment number, detail text and passenger
 * list, as an XML element. It orders itself through compareTo so that lists of segments sort by
 * schedule number and then by segment number.
 */
package com.galvizo.bdv.xml;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class TrechoDetalhesWS implements Comparable<TrechoDetalhesWS>
{
    /**
     * No initializer, so getListPassageiros returns null unless the list was set or read from XML.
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
	 * Orders by numeroProgramacao, then by numeroTrecho. A shorter number sorts first, so "9"
	 * comes before "10"; numbers of one length compare as strings. A missing one sorts first.
	 */
	@Override
	public int compareTo(TrechoDetalhesWS trechoDetalhesWS) 
	{
		// The argument must not be null, since its getters are called directly.
		int compare = compara(this.numeroProgramacao, trechoDetalhesWS.getNumeroProgramacao());
		if(compare==0)
		{
			compare = compara(this.numeroTrecho, trechoDetalhesWS.getNumeroTrecho());
		}
		return compare;
	}

	/**
	 * Null-aware string compare. Both null gives 0-0=0, and only a null gives 0-1=-1, so it sorts
	 * first. For "9" and "10", the lengths 1 and 2 give -1, so "9" comes first. For "12" and "10",
	 * the lengths match, so String.compareTo decides, giving '2'-'0'=2. A zero-padded "09" sorts
	 * after "9".
	 */
	private static int compara(String a, String b)
	{
		if (a == null || b == null)
			return (a == null ? 0 : 1) - (b == null ? 0 : 1);
		return a.length() != b.length() ? a.length() - b.length() : a.compareTo(b);
	}
}
