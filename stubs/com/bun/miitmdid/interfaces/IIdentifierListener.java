/*
 * Stand-in for the OAID SDK (MSA): the callback that receives the device's identifiers.
 */
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier supplier);
}
