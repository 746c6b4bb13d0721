package com.galvizo.bdv.xml;

import org.simpleframework.xml.Root;

/**
 * Entry of BDVSmartphoneWS.listaAppExecutados. Nothing fills it.
 */
@Root
public class BDVAppExecutado {
}
