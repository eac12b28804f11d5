package fendevia.dorsatia.es.relojlaboral;

import android.os.Bundle;

import androidx.viewpager2.widget.ViewPager2;

/**
 * Four-page wizard; Back goes to the previous page and closes the activity only from the first
 * page.
 */
public class Wizard extends androidx.fragment.app.FragmentActivity
{
    ViewPager2 pager;
    public int currentPage=0;
    private androidx.viewpager2.adapter.FragmentStateAdapter adapter;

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

    private class WizardAdapter extends androidx.viewpager2.adapter.FragmentStateAdapter
    {
        public WizardAdapter(androidx.fragment.app.FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }

        @Override
        public androidx.fragment.app.Fragment createFragment(int position) {
            // Stores the position of the last page the pager created, which can be a page
            // preloaded ahead of the one on screen; each page gets its own position.
            currentPage=position;
            return WizardPagina.forPage(position);
        }

        @Override
        public int getItemCount() {
            return 4;
        }
    }
}
