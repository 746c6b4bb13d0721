package com.galvizo.bdv.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Entry or exit of a passenger: when it happened and the odometer reading then.
 */
@Root
public class BDVPassageiroDataWS {
    @Element(required = false)
    private String data;
    /**
     * -1 until the km is typed on Teclado.
     */
    @Element(required = false)
    private int km = -1;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getKm() {
        return km;
    }

    public void setKm(int km) {
        this.km = km;
    }

    @Override
    public String toString() {
        return "BDVPassageiroDataWS{" +
                "data='" + data + '\'' +
                ", km=" + km +
                '}';
    }
}
