/*
 * Shows a five-slide tour in a ViewPager, with each slide a fragment. The slide count is stored in
 * a static field that other code reads through getTotalNoOfSlides.
 */
package com.fendaTro.OpenMobile.Ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.fendaTro.OpenMobile.Ui.pager.FragmentTabsAdapter;
import com.lycadigital.lycawifi.R;

import java.util.List;
import java.util.Vector;

public class TakeATourActivity extends BaseActivity {

    /**
     * Static and reassigned each time setupSlides runs.
     */
    static ViewPager viewPager;
    public static int totalNoOfSlides=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.actionbar_title_take_a_tour);
        setContentView(R.layout.viewpager_layout);
        setupSlides();
    }

    private void setupSlides() {
        List<Fragment> fragments = new Vector<Fragment>();
        fragments.add(Fragment.instantiate(this, TourSlideOneFragment.class.getName()));
        fragments.add(Fragment.instantiate(this, TourSlideTwoFragment.class.getName()));
        fragments.add(Fragment.instantiate(this, TourSlideThreeFragment.class.getName()));
        fragments.add(Fragment.instantiate(this, TourSlideFourFragment.class.getName()));
        fragments.add(Fragment.instantiate(this, TourSlideFiveFragment.class.getName()));
        // The count comes from the list size, which is 5 here, so adding a slide updates it
        // automatically.
        setTotalNoOfSlides(fragments.size());
        FragmentTabsAdapter adapter = new FragmentTabsAdapter(super.getSupportFragmentManager(), fragments);
        viewPager = (ViewPager) super.findViewById(R.id.viewpager);
        viewPager.setAdapter(adapter);
    }
    private void setTotalNoOfSlides(int size) {
        totalNoOfSlides = size;
    }

    /**
     * Returns 0 until some instance's onCreate has run.
     */
    public static int getTotalNoOfSlides() {
        return totalNoOfSlides;
    }

}
