/*
 * Declares two no-argument callbacks, startLoadCon and loadConOK, for implementers.
 */
package com.tellelia.app.util;

public interface StartLoadCon {
       public void startLoadCon();
       public void loadConOK();
}
