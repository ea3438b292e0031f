/*
 * Lets the user pick a country calling code from the countries held by LoginController, using its
 * parent's single-choice list. onCreate fills items, sets the preselected index from
 * LoginController and then calls buildItems, in that order. The positive button writes the chosen
 * index back to LoginController. Either button closes the dialog.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.Country;

import java.util.ArrayList;

public class CountryCodeDialog extends SingleChoiceDialog implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    public CountryCodeDialog (Context context) {
        super(context);
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        populateCountries();
        this.selectedIndex = LoginController.getInstance().getSelectedCountryIndex();
        buildItems();
    }

    private void populateCountries() {
        ArrayList<Country> countries = LoginController.getInstance().getCountries();
        // A null country list gives an empty items array instead of an exception; each entry reads
        // as the country name followed by its calling code in parentheses.
        int count = countries == null ? 0 : countries.size();
        items = new String[count];

        for (int i = 0; i < count; i++) {
            Country country = countries.get(i);
            items[i] = country.getName() + " (" + country.getCallingCode() + ")";
        }
    }

    @Override
    protected void initViews() {
        super.initViews();

        ((Button) findViewById(R.id.btnNegative)).setOnClickListener(this);
        ((Button) findViewById(R.id.btnPositive)).setOnClickListener(this);

        setTitle(getContext().getString(R.string.title_country_code));
    }

    @Override
    public void onClick (View v) {
        switch (v.getId()) {
            case R.id.btnNegative:
                // The negative button leaves the stored index unchanged; only the positive button
                // commits selectedIndex.
                break;
            case R.id.btnPositive:
                LoginController.getInstance().setSelectedCountryIndex(selectedIndex);
                break;
        }
        // Runs for every click, including ids that match neither case, so any click closes the
        // dialog.
        dismiss();
    }
}
