/*
 * Vehicle record with three optional string elements: the plate, the regime and the unlock
 * password. The no-argument constructor leaves all three null, and the one-argument constructor
 * sets only the plate.
 */
package com.galvizo.bdv.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class BDVVeiculoWS 
{
	public BDVVeiculoWS()
	{
		super();
	}

	public String getRegime() 
	{
		return regime;
	}

	public void setRegime(String regime) 
	{
		this.regime = regime;
	}

	@Element(required=false)
	private String regime;

	@Element(required=false)
	private String senha_desbloqueio;

	@Element(required=false)
	private String placa;

	/**
	 * Sets only placa; regime and senha_desbloqueio stay null until their setters are called.
	 */
	public BDVVeiculoWS(String placa) 
	{
		this.placa = placa;
	}

	public String getPlaca() 
	{
		return placa;
	}

	public void setPlaca(String placa) 
	{
		this.placa = placa;
	}

	public String getSenha_desbloqueio() 
	{
		return senha_desbloqueio;
	}

	public void setSenha_desbloqueio(String senha_desbloqueio) 
	{
		this.senha_desbloqueio = senha_desbloqueio;
	}
}
