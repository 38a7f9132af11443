/*
 * Integer codes for two actions: album and own QR code.
 */
package com.dranono.util;

public class Constant
{
    public static final int Action__ALBUM = 0;
    public static final int Action__MyQrCode = 1;
}
