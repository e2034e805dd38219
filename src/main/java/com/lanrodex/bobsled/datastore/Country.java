/*
 * Plain holder for a country's name, prefix and code, each starting as null.
 */
package com.lanrodex.bobsled.datastore;

@Deprecated
public class Country {
    public String mName =null;
    public String mPrefix =null;
    public String mCode =null;
}
