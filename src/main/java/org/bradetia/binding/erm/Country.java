package org.bradetia.binding.erm;

/**
 * A country entry of the directory.
 */
public interface Country extends X500EntryLink {
    String getCountryName();

    void setCountryName(String countryName);
}
