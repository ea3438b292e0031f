/*
 * Reads the country table: getCountry looks up a single country by ISO code, and
 * getCountriesOrdered returns all countries with the supported ones first. Both go through
 * fromCursor, which maps the five columns of a row to a Country.
 */
package com.dordavia.sling.database;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.dordavia.sling.model.Country;
import com.dordavia.sling.model.SupportedCountry;
import com.dordavia.sling.util.StringUtils;

import java.util.ArrayList;

public class CountryDao extends BaseDao {

    private static Country fromCursor(Cursor cursor) {
        return new Country(
                cursor.getString(cursor.getColumnIndex("isoCode")),
                cursor.getString(cursor.getColumnIndex("name")),
                cursor.getString(cursor.getColumnIndex("callingCode")),
                cursor.getString(cursor.getColumnIndex("mobileNumberFormat")),
                cursor.getString(cursor.getColumnIndex("currencySymbol"))
        );
    }

    public Country getCountry(String isoCode) {
        Country country = null;

        // Returns the first matching row mapped to a Country, or null when no row has that isoCode
        // or the cursor is null.
        Cursor cursor = database.query2(true, "country",
                null,
                "? = isoCode",
                new String[]{isoCode},
                null, null, null, null
        );

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                country = fromCursor(cursor);
            }
            cursor.close();
        }

        return country;
    }

    /**
     * Runs two queries: first the supported countries sorted by name, then every other country
     * sorted by name; with a null or empty list only the second query runs and returns all
     * countries.
     */
    public ArrayList<Country> getCountriesOrdered(ArrayList<SupportedCountry> supportedCountries) {
        ArrayList<Country> countries = new ArrayList<>();

        String list = "";

        if (!(supportedCountries == null || supportedCountries.isEmpty())) {
            int len = supportedCountries.size();

            for (int i = 0; i < len; i++) {
                // Each code is quoted by sqlEscapeString and followed by ", "; codes US and FR
                // build "'US', 'FR', ".
                list += DatabaseUtils.sqlEscapeString(String.valueOf(supportedCountries.get(i).getCountryCode())) + ", ";
            }

            if (list.length() >= 2) {
                // Drops the trailing ", ", turning "'US', 'FR', " into "'US', 'FR'".
                list = list.substring(0, list.length() - 2);
            }
        }


        String sqlQuery = "";
        if (!StringUtils.isNullOrEmpty(list)) {
            sqlQuery = " where isoCode in ( " + list + " )";
        }

        if (!StringUtils.isNullOrEmpty(sqlQuery)) {
            String query = "select * from country" + sqlQuery + " order by name ;";

            Cursor cursor = database.rawQuery(query, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        countries.add(fromCursor(cursor));

                    } while (cursor.moveToNext());
                }

                cursor.close();
            }
        }

        // NOT IN uses the same list as the first query, so the two result sets do not overlap and
        // no country is added twice.
        String query = "select * from country" +
                (StringUtils.isNullOrEmpty(list) ? "" : (" where isoCode not in ( " + list + " )")) +
                " order by name ;";

        Cursor cursor = database.rawQuery(query, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    countries.add(fromCursor(cursor));

                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return countries;
    }

}
