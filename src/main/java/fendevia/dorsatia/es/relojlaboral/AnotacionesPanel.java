/*
 * Hosts the annotation screens as two tabs. Each tab button replaces the fragment in a single
 * container and shows only its own indicator view, and the screen opens on AnotacionesFragment2.
 * When the screen closes through Up navigation, it reports RESULT_OK or RESULT_CANCELED depending
 * on whether any user is registered.
 */
package fendevia.dorsatia.es.relojlaboral;

import app.lorledor.Logger;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public class AnotacionesPanel
        extends BaseActivity {

    View writeTabIndicator;
    View viewTabIndicator;
    Button writeTabButton;
    Button viewTabButton;


    /**
     * Reports RESULT_CANCELED only when there is no current user and the user count is zero or
     * less, and RESULT_OK otherwise. It then finishes and returns null, so no parent activity is
     * launched.
     */
    @Override
    public Intent getSupportParentActivityIntent() {

        Logger.printLog("\n[MiActividad] Parent esta registrado " + CommonUtils.tieneUsuario(this));
        if (!CommonUtils.tieneUsuario(this) &&
                CommonUtils.contarUsuarios(this) <= 0) {
            setResult(RESULT_CANCELED, null);
        } else {
            setResult(RESULT_OK, null);
        }
        finish();
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anotaciones_panel);


        setTitle(getString(R.string.title_fragment_anotacion));

        LinearLayout buttonContainer = findViewById(R.id.ll_button_container);

        // Only from API 35
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            buttonContainer.setVisibility(View.VISIBLE);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        writeTabButton = findViewById(R.id.btn_lista);
        viewTabButton = findViewById(R.id.btn_formulario);
        writeTabIndicator = findViewById(R.id.fl_fragmento_lista);
        viewTabIndicator = findViewById(R.id.fl_fragmento_formulario);

        writeTabButton.setOnClickListener(this::onWriteTabClick);
        viewTabButton.setOnClickListener(this::onViewTabClick);

        // El que se muestra primero en la lista
        showFragment(new AnotacionesFragment2());
        writeTabIndicator.setVisibility(View.VISIBLE);
        viewTabIndicator.setVisibility(View.INVISIBLE);



    }

    private void onWriteTabClick(View view) {
        showFragment(new AnotacionesFragment2());
        writeTabIndicator.setVisibility(View.VISIBLE);
        viewTabIndicator.setVisibility(View.INVISIBLE);
    }

    private void onViewTabClick(View view) {
        showFragment(new AnotacionesFragment());
        writeTabIndicator.setVisibility(View.INVISIBLE);
        viewTabIndicator.setVisibility(View.VISIBLE);
    }

    private void showFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace removes whatever fragment is in the container before adding the new one, so only
        // one tab's fragment exists at a time.
        transaction
                .replace(R.id.fl_contenedor_fragmento, fragment);
        transaction.commit();
    }
}
