/*
 * Hosts one or two pages in a pager that cannot be swiped, chosen by initialTab: 0 gives only
 * LocusReportFragment, 1 only CarMsgFragment, and 2 both. onAttach restores the value from the
 * "initialTab" argument. onCreateView builds the page list in createFragments before initViews
 * hands that list to the pager adapter, so that order must hold. A radio group and the pager's
 * page listener keep the checked button and the shown page in step, and the indicator drawable
 * moves under the active button.
 */
package com.jaltato.huodicar.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.gyf.immersionbar.ImmersionBar;
import com.jaltato.huodicar.PhoneApplication;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.adapter.PagerContainerAdapter;
import com.jaltato.huodicar.views.NoScrollViewPager;

import java.util.ArrayList;
import java.util.List;

public class LocusFragment extends Fragment {
    private static final String TAG = "LocusFragment";
    private Context context;
    private RadioButton locusButton;
    private RadioButton carMsgButton;
    private Drawable indicatorDrawable;
    private List<Fragment> pages;
    private PhoneApplication app;
    private View rootView = null;
    /**
     * Id of the checked radio button; it starts on locus_btn and is checked again whenever the
     * view is rebuilt.
     */
    public int selectedId = R.id.locus_btn;

    /**
     * Any value other than 0, 1 or 2 yields an empty page list, so there is no page to show.
     */
    private int initialTab = 0;


    private void createFragments() {
        this.pages = new ArrayList();
        if (this.initialTab == 0) {
            this.pages.add(new LocusReportFragment());
        } else if (this.initialTab == 1) {
            this.pages.add(new CarMsgFragment());
        } else if (this.initialTab == 2) {
            this.pages.add(new LocusReportFragment());
            this.pages.add(new CarMsgFragment());
        }

    }

    private void initViews() {
        this.locusButton = (RadioButton) this.rootView.findViewById(R.id.locus_btn);
        this.carMsgButton = (RadioButton) this.rootView.findViewById(R.id.car_msg_btn);
        // Only in mode 2 are both buttons left visible, matching the two pages created for that
        // mode.
        if (this.initialTab == 0) {
            this.carMsgButton.setVisibility(View.GONE);
        } else if (this.initialTab == 1) {
            this.locusButton.setVisibility(View.GONE);
        }
        NoScrollViewPager pager = (NoScrollViewPager) this.rootView.findViewById(R.id.pager_container);
        pager.setNoScroll(true);
        pager.setAdapter(new PagerContainerAdapter(getChildFragmentManager(), this.pages));
        final RadioGroup group = (RadioGroup) this.rootView.findViewById(R.id.selector_pager);
        // The whole radio group is hidden, so the buttons change only through page changes and the
        // initial check below.
        group.setVisibility(View.GONE);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                LocusFragment.this.selectedId = i;
                // The button picks the pager index: car_msg_btn shows page 1 and locus_btn shows
                // page 0, and only the active button gets the indicator under it. Any other id
                // changes nothing beyond selectedId.
                if (i != R.id.car_msg_btn) {
                    if (i == R.id.locus_btn) {
                        pager.setCurrentItem(0);
                        LocusFragment.this.locusButton.setCompoundDrawables(null, null, null, LocusFragment.this.indicatorDrawable);
                        LocusFragment.this.carMsgButton.setCompoundDrawablesRelative(null, null, null, null);
                        return;
                    }
                    return;
                }
                pager.setCurrentItem(1);
                LocusFragment.this.carMsgButton.setCompoundDrawables(null, null, null, LocusFragment.this.indicatorDrawable);
                LocusFragment.this.locusButton.setCompoundDrawablesRelative(null, null, null, null);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int i) {
            }

            @Override
            public void onPageScrolled(int i, float f, int i2) {
            }

            @Override
            public void onPageSelected(int i) {
                // The page index is mapped to the group child at that position, so the button
                // order in the layout must match the page order: page 1 checks the second child.
                group.check(group.getChildAt(i).getId());
            }
        });
        // Checking the stored id fires the listener above, unless that button is already checked,
        // and that listener sets the pager page and the indicator for the initial state.
        group.check(this.selectedId);
    }

    @Override
    public void onAttach(Context context2) {
        super.onAttach(context2);
        this.context = context2;
        if (getArguments() != null) {
            this.initialTab = getArguments().getInt("initialTab");
        }
        // The indicator bounds are set once here to its minimum size, because setCompoundDrawables
        // needs bounds before it can draw.
        this.indicatorDrawable = context2.getDrawable(R.mipmap.ic_white_line);
        if (this.indicatorDrawable != null) {
            Drawable drawable = this.indicatorDrawable;
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), this.indicatorDrawable.getMinimumHeight());
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
        this.rootView = LayoutInflater.from(this.context).inflate(R.layout.fragment_locus, viewGroup, false);
        ImmersionBar.with(this).init();
        this.app = (PhoneApplication) this.context.getApplicationContext();
        createFragments();
        initViews();
        return this.rootView;
    }

    /**
     * The system recreates the fragment with this constructor; initialTab then comes back from
     * the arguments that the constructor below sets.
     */
    public LocusFragment() {
    }

    @SuppressLint({"ValidFragment"})
    public LocusFragment(int initialTab) {
        this.initialTab = initialTab;
        Bundle args = new Bundle();
        args.putInt("initialTab", initialTab);
        setArguments(args);
    }
}
