package com.ixvatro.MdvCompanion.fragments;

/** AR page (nearby stops); placeholder keeping its POI categories until its screen is built in a later issue. */
public class MdvAugmentedRealityFragment extends MdvFragment {

    private String[] poiCategoryLabels;
    private String[] poiCategoryDrawClasses;

    public MdvAugmentedRealityFragment(MdvFragment.AppFragmentController appFragmentController) {
        super(appFragmentController);
        sectionTag = "ar";
    }

    public void setPoiCategories(String[] labels, String[] drawClasses) {
        poiCategoryLabels = labels;
        poiCategoryDrawClasses = drawClasses;
    }
}
