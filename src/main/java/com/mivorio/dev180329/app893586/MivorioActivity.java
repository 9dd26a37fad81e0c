/*
 * Fixes the order of page setup. onCreate lets the subclass inflate its layout through the
 * no-argument setContentView hook, then wires the toolbar. onPostCreate reads the theme's primary
 * and accent colours for onToolbarSwatchReady and posts onDelayedAdLoad to run after the current
 * creation step. Up navigation depends on getParentClassNamesArray: getParentClass loads the first
 * name that resolves, and both the Up arrow and onOptionsItemSelected rely on that result.
 */
package com.mivorio.dev180329.app893586;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every page: inflates the page's layout through its setContentView() hook, sets up the
 * toolbar as the action bar with the page's title and Up navigation to its parent, and hands the
 * toolbar colours to the page once its views exist.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Answers whether a page can navigate Up: true when one of its parent classes exists.
     */
    public static class ParentChecker {
        /**
         * @param style the theme family whose Up arrow the page shows; every page asks for
         *              "material", the only one the app has
         */
        public boolean isReachable(MivorioActivity activity, String style) {
            // Same test as isParentReachable, but callable from outside the page.
            return activity.getParentClass() != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hook has to run before findViewById, because the toolbar lives in the page's own
        // layout; a page without R.id.toolbar simply gets no action bar.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            // The Up arrow shows only on non-detail pages with a loadable parent; with the default
            // empty parent array, getParentClass is null and the arrow stays hidden.
            actionBar.setDisplayHomeAsUpEnabled(!isDetailActivity() && isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The page has built its views in its own onCreate, so the colours can now reach them.
        TypedArray colors = obtainStyledAttributes(new int[] {R.attr.colorPrimary, R.attr.colorAccent});
        // Index 0 is colorPrimary and index 1 is colorAccent, in the order of the requested array;
        // -1 is returned when the theme does not define the attribute.
        onToolbarSwatchReady(colors.getColor(0, -1), colors.getColor(1, -1));
        // Recycling hands the TypedArray back to the framework, so it must not be read after this
        // line.
        colors.recycle();
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // The posted runnable can run after the page has begun finishing, so the ad load
                // is skipped in that case.
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /** Sets the page's layout; every page overrides it. */
    protected void setContentView() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Called once the page is shown, for the ad that the page places in its layout. */
    public void onDelayedAdLoad() {
    }

    /**
     * The base's own overload, which the pages call after inflating their menu.
     *
     * @param extraItems whether the base adds items of its own; it has none to add
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean extraItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * @param toolbarColor colour of the toolbar, or -1 if none is available
     * @param textColor colour for the controls, or -1 to derive it from the theme
     */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        // Parents are resolved by name at run time, so a name that does not load counts the same
        // as having no parent.
        return getParentClass() != null;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /** @return Names of the possible parent classes for up navigation */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    /** The first of the parent classes that exists, or null. */
    Class<?> getParentClass() {
        // Names are tried in array order and the first that loads wins: for {"x.Missing",
        // "x.Main"} the result is x.Main.
        for (String name : getParentClassNamesArray()) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                // try the next one
            }
        }
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // CLEAR_TOP with SINGLE_TOP brings back an existing instance of the parent in the task
            // instead of stacking a new one, and finish then removes this page.
            Intent up = new Intent(this, getParentClass());
            up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(up);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
