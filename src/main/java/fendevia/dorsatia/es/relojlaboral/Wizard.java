package fendevia.dorsatia.es.relojlaboral;

import android.os.Bundle;

import androidx.viewpager2.widget.ViewPager2;

/**
 * Four-page wizard; Back goes to the previous page and closes the activity only from the first
 * page.
 */
public class Wizard extends androidx.fragment.app.g_2
{
    ViewPager2 pager;
    public int currentPage=0;
    private adapters.PageFragmentAdapter adapter;

    @Override
    public void onBackPressed()
    {
        if(pager.getCurrentItem()==0)
        {
            super.onBackPressed();
        }
        else
        {
            pager.setCurrentItem(pager.getCurrentItem()-1);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vista_wizard);
        pager=findViewById(R.id.viewPagerWizard);
        adapter=new WizardAdapter(this);
        pager.setAdapter(adapter);

    }

    private class WizardAdapter extends adapters.PageFragmentAdapter
    {
        public WizardAdapter(androidx.fragment.app.g_2 fragmentActivity) {
            super(fragmentActivity);
        }

        @Override
        public androidx.fragment.app.f_2 createFragment(int position) {
            // Stores the position of the last page the pager created, which can be a page
            // preloaded ahead of the one on screen.
            currentPage=position;
            return new WizardPagina();
        }

        @Override
        public int getItemCount() {
            return 4;
        }
    }
}
