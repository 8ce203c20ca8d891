/*
 * Holds the Base64 alphabet and '=' pad used within this package.
 */
package com.zenmebex.common.encypt;

class Shared 
{
    static String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
                "abcdefghijklmnopqrstuvwxyz" +
                "0123456789+/";

    static char pad = '=';
}
