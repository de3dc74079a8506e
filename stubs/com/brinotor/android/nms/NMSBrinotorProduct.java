// Stand-in for the Brinotor vendor SDK: a chart product of the signed-in user. Not the real SDK.
package com.brinotor.android.nms;

/** A chart product: its name and whether this app can use it. */
public class NMSBrinotorProduct {

    private final String name;
    private final boolean compatible;

    public NMSBrinotorProduct(String name, boolean compatible) {
        this.name = name;
        this.compatible = compatible;
    }

    public String getName() {
        return name;
    }

    public boolean isCompatible() {
        return compatible;
    }
}
