/*
 * Stand-in for the OAID SDK (MSA): what the SDK hands its listener.
 */
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    /**
     * Only the OAID getter is declared here; the MSA SDK's supplier also offers VAID and AAID
     * getters.
     */
    String getOAID();
}
