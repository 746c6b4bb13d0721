package com.galvizo.bdv.util;

/**
 * One row of AdapterListView: its text, its icon and the number the screen gives it.
 */
public class ItemListView {

    private String texto;
    private int iconeRid;
    private int numID;

    public ItemListView(String texto, int iconeRid, int numID) {
        this.texto = texto;
        this.iconeRid = iconeRid;
        this.numID = numID;
    }

    public String getTexto() {
        return texto;
    }

    public int getIconeRid() {
        return iconeRid;
    }

    public int getNumID() {
        return numID;
    }
}
