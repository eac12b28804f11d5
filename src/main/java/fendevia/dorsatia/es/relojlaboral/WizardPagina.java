package fendevia.dorsatia.es.relojlaboral;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.lorledor.Logger;

public class WizardPagina extends Fragment {

    static {
        // The native library is loaded once, when the class is first used, before any page is
        // created.
        System.loadLibrary("soporte");
    }

    private Handler handler;
    /**
     * Interval between image rotation steps: 3000 ms, so the two user images on page 1 alternate
     * every 3 seconds.
     */
    private int changeIntervalMs = 3000;
    ImageView imageView;

    Button nextButton;
    Button backButton;

    LinearLayout pageLayout0;
    LinearLayout pageLayout1;
    LinearLayout pageLayout2;
    LinearLayout pageLayout3;

    LinearLayout infoLayout;
    LinearLayout headerLayout;

    ImageButton closeButton;

    String role;

    // Actual image index for rotation
    int imageIndex = 0;
    int currentPage = 0;

    // Arrays of image resources
    int[] userImages = {

            R.drawable.comp10,
            R.drawable.device_5
    };


    int[] adminImages = {

        R.drawable.kiosko_informacion,
        R.drawable.empresa_2,
        R.drawable.empresa_3
    };

    /** A page that shows the content of the given position. */
    static WizardPagina forPage(int position) {
        WizardPagina page = new WizardPagina();
        Bundle args = new Bundle();
        args.putInt("pagina", position);
        page.setArguments(args);
        return page;
    }

    /**
     * Finishes the whole wizard activity, not only this page.
     */
    private static void closeWizard(Wizard actividad, View v) {

        actividad.finish();

    }

    private void goToPage0(View v) {

        // Abrir la página que se haya marcado con el método pager
        if(getActivity()!=null)
            ((Wizard) getActivity()).pager.setCurrentItem(0);
    }

    private void goToPage1(View v) {

        // Abrir la página que se haya marcado con el método pager
        if(getActivity()!=null)
            ((Wizard) getActivity()).pager.setCurrentItem(1);
    }

    private void goToPage2(View v) {

        // Abrir la página que se haya marcado con el método pager
        if(getActivity()!=null)
            ((Wizard) getActivity()).pager.setCurrentItem(2);
    }

    private void goToPage3(View v) {

        // Abrir la página que se haya marcado con el método pager
        if(getActivity()!=null)
            ((Wizard) getActivity()).pager.setCurrentItem(3);
    }

    /**
     * Only logs; the nextPage listener set afterwards replaces it on the same button.
     */
    private static void logNextPage(Wizard actividad, View v) {

        Logger.printLog("\n[WizardPagina] siguiente pagina actual "+actividad.currentPage);
    }

    /**
     * Pages run 0 to 3; on page 3 the next button finishes the wizard instead of moving on.
     */
    private void nextPage(View v) {

        Logger.printLog("\n[WizardPagina] siguiente pagina actual "+currentPage);

        if(currentPage<3){
            // Abrir la página que se haya marcado con el método pager
            ((Wizard) getActivity()).pager.setCurrentItem(currentPage+1);
        }
        else{
            // si en la pagina 4 se pulsa siguiente, se cierra
            getActivity().finish();
        }

    }

    private void previousPage(View v) {

        Logger.printLog("\n[WizardPagina] anterior pagina actual "+currentPage);

        if(currentPage>0){
            // Abrir la página que se haya marcado con el método pager
            ((Wizard) getActivity()).pager.setCurrentItem(currentPage-1);
        }

    }

    @Nullable
    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.wizard_pagina, container, false);

        Logger.printLog("\n[WizardPagina] FRAGMENT create view");


        // Recuperar la actividad para poder acceder a los botones del wizard
        Wizard activity = (Wizard) getActivity();

        // Recuperar los componentes del fragment
        TextView title = rootView.findViewById(R.id.title);
        TextView info = rootView.findViewById(R.id.info_label);
        imageView = rootView.findViewById(R.id.wizard_imagen);

        // The page's own position, given when the pager created it; every branch below depends on it.
        currentPage = requireArguments().getInt("pagina");
        imageIndex = 0;

        closeButton = rootView.findViewById(R.id.wizard_boton_cerrar);
        closeButton.setOnClickListener(v -> closeWizard(activity, v));

        infoLayout = rootView.findViewById(R.id.imagenes_ll);
        headerLayout = rootView.findViewById(R.id.wizard_layout_imagen);
        pageLayout0 = rootView.findViewById(R.id.wizard_imagen_seleccion_0);
        pageLayout0.setOnClickListener(v -> goToPage0(v));
        pageLayout1 = rootView.findViewById(R.id.wizard_imagen_seleccion_1);
        pageLayout1.setOnClickListener(v -> goToPage1(v));
        pageLayout2 = rootView.findViewById(R.id.wizard_imagen_seleccion_2);
        pageLayout2.setOnClickListener(v -> goToPage2(v));
        pageLayout3 = rootView.findViewById(R.id.wizard_imagen_seleccion_3);
        pageLayout3.setOnClickListener(v -> goToPage3(v));

        nextButton = rootView.findViewById(R.id.wizard_siguiente);
        if(nextButton!=null)
        {
            nextButton.setOnClickListener(v -> logNextPage(activity, v));

        }

        // En la última página el botón pone finalizar en vez de siguiente
        if(currentPage>=3){
            // nextButton is used here even if the lookup above found nothing, so the layout must
            // contain wizard_siguiente.
            nextButton.setText(R.string.wizard_boton_finalizar);
        }
        else{
            nextButton.setEnabled(true);
        }

        // Estos listeners son fijos para todas las paginas
        nextButton.setOnClickListener(v -> nextPage(v));


        backButton = rootView.findViewById(R.id.wizard_anterior);
        if(backButton!=null)
        {

            if(currentPage<=0)
                backButton.setEnabled(false);
            else
                backButton.setEnabled(true);

            // Estos listeners son fijos para todas las paginas
            backButton.setOnClickListener(v -> previousPage(v));

        }

        Logger.printLog("\n[WizardPagina] ROL ACTUAL "+CommonUtils.getRol(getActivity()));

        role = CommonUtils.getRol(getActivity());

        updateIndicators(currentPage);
        // Page 0 has no info text, so that block is hidden.
        if(currentPage==0)
            infoLayout.setVisibility(View.GONE);

        // The role decides the image set; getRol is expected to return non-null because
        // equalsIgnoreCase is called on it.
        if(role.equalsIgnoreCase("admin")){

            if(currentPage==0){

                imageView.setImageResource(R.drawable.application_start_menu);
                // Cambiar el fondo de la cabecera
                headerLayout.setBackgroundColor(Color.WHITE);

            }
            else if(currentPage==1){
                title.setText(R.string.wizard_administrador_1);
                info.setText(R.string.wizard_administrador_1_info);
                imageView.setImageResource(R.drawable.administration);

            }
            else if(currentPage==2){
                title.setText(R.string.wizard_administrador_2);
                info.setText(R.string.wizard_administrador_2_info);
                imageView.setImageResource(R.drawable.administration_users);

            }
            else{
                title.setText(R.string.wizard_administrador_3);
                info.setText(R.string.wizard_administrador_3_info);
                imageView.setImageResource(R.drawable.administration_business);

            }

        }
        else{

            if(currentPage==0){
                    imageView.setImageResource(R.drawable.device_4);
                    // Cambiar el fondo de la cabecera
                    headerLayout.setBackgroundColor(Color.WHITE);
            }
            else if(currentPage==1){
                title.setText(R.string.wizard_usuario_1);
                info.setText(R.string.wizard_usuario_1_info);
                // imageIndex is 0 here, so page 1 starts on the first user image and imageChanger
                // then moves on through them.
                imageView.setImageResource(userImages[imageIndex]);

            }
            else if(currentPage==2){
                title.setText(R.string.wizard_usuario_2);
                info.setText(R.string.wizard_usuario_2_info);
                imageView.setImageResource(R.drawable.kiosko_foto);

            }
            else{
                title.setText(R.string.wizard_usuario_3);
                info.setText(R.string.wizard_usuario_3_info);
                imageView.setImageResource(R.drawable.kiosko_informacion);

            }

        }

        // Initialize the handler and start the image rotation
        handler = new Handler();
        // The first run happens at once, and each later run is posted again after
        // changeIntervalMs.
        startImageRotation();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Logger.printLog("\n[WizardPagina] Fragment Cierra el fragment");
        // Stop the image rotation to prevent memory leaks
        handler.removeCallbacks(imageChanger);
    }

    /**
     * Clears all four indicators, then marks only the current page; a page outside 0 to 3 leaves
     * all of them inactive.
     */
    void updateIndicators(int page){

        pageLayout0.setBackgroundResource(R.drawable.indicator_desactivado);
        pageLayout1.setBackgroundResource(R.drawable.indicator_desactivado);
        pageLayout2.setBackgroundResource(R.drawable.indicator_desactivado);
        pageLayout3.setBackgroundResource(R.drawable.indicator_desactivado);

        if(page==0){
            pageLayout0.setBackgroundResource(R.drawable.indicator_activado);
        }
        else if(page==1){
            pageLayout1.setBackgroundResource(R.drawable.indicator_activado);
        }
        else if(page==2){
            pageLayout2.setBackgroundResource(R.drawable.indicator_activado);
        }
        else if(page==3){
            pageLayout3.setBackgroundResource(R.drawable.indicator_activado);
        }

    }

    // Runnable task to change images
    Runnable imageChanger = new Runnable() {
        @Override
        public void run() {
            // The finally block posts the next run even if this one throws, so the rotation never
            // stops until onDestroyView.
            try{

                Logger.printLog("Fragment CAMBIA IMAGEN");

                if(!role.equalsIgnoreCase("admin")) {

                    if(currentPage==1){
                        // Wraps around: with 2 user images the index goes 1, 0, 1, and so on.
                        imageIndex++;

                        // If we have shown all images, reset to the first image
                        if (imageIndex >= userImages.length) {
                            imageIndex = 0;
                        }

                        // Set the current image
                        imageView.setImageResource(userImages[imageIndex]);

                    }
                    else if(currentPage==2){

                        imageView.setImageResource(R.drawable.kiosko_foto);

                    }
                    else if(currentPage==3){
                        // In the non-admin branch page 3 cycles adminImages, 3 entries, index 1,
                        // 2, 0.
                        imageIndex++;

                        // If we have shown all images, reset to the first image
                        if (imageIndex >= adminImages.length) {
                            imageIndex = 0;
                        }

                        // Set the current image
                        imageView.setImageResource(adminImages[imageIndex]);

                    }

                }

            }

            finally {
                // Post the runnable again with the specified delay
                handler.postDelayed(this, changeIntervalMs);
            }

        }
    };

    // Method to start the image rotation
    void startImageRotation() {
        // Start the image change process immediately
        imageChanger.run();
    }

}
