package com.dordavia.sling.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.catalogue.Product;

/**
 * Hosts CertificateFragment for the current product. The blocker stays over the certificate while
 * the course is still in progress. Its menu saves the certificate to the downloads.
 */
public class ScrCertificate extends BaseActivity {
    public static final String SHOW_BLOCKER = "SHOW_BLOCKER";
    public static final String EXTRA_COURSE_IN_PROGRESS = "EXTRA_COURSE_IN_PROGRESS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_see_all);
        Bundle args = new Bundle();
        args.putBoolean(SHOW_BLOCKER, getIntent().getBooleanExtra(EXTRA_COURSE_IN_PROGRESS, true));
        CertificateFragment fragment = new CertificateFragment();
        fragment.setArguments(args);
        replaceFragment(fragment, R.id.flContainer);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.certificate_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_save_certificate) {
            ((CertificateFragment) getSupportFragmentManager().findFragmentById(R.id.flContainer)).startDownload();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public Product getCertificateProduct() {
        return CatalogueController.getInstance().getProduct(CatalogueController.getInstance().getCurrentProductId());
    }
}
