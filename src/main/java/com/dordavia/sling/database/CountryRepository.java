package com.dordavia.sling.database;

import com.dordavia.sling.model.Country;
import com.dordavia.sling.model.SupportedCountry;

import java.util.ArrayList;

/**
 * Shared single entry point over one CountryDao.
 */
public class CountryRepository {
    private static final CountryRepository INSTANCE = new CountryRepository();

    private CountryDao countryDao;

    private CountryRepository() {
        countryDao = new CountryDao();
    }

    public static CountryRepository getInstance() {
        return INSTANCE;
    }

    /**
     * The supported countries first, then the others; a null list gives all countries.
     */
    public ArrayList<Country> filterCountries(ArrayList<SupportedCountry> supportedCountries) {
        return countryDao.getCountriesOrdered(supportedCountries);
    }

    public Country findCountry(String isoCode) {
        return countryDao.getCountry(isoCode);
    }
}
