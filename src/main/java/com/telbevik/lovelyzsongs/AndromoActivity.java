package com.telbevik.lovelyzsongs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens: sets up the layout and its toolbar, the toolbar title and the Up arrow,
 * and hands the theme's toolbar colours to the screen once it is created.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a parent screen of an activity can be reached for Up navigation.
     */
    public static class ParentChecker {

        /**
         * True when one of the activity's parent class names (getParentClassNamesArray) is an
         * activity declared by this app. The style names the navigation style the caller asks
         * for; the screens only ask for "material" (the toolbar's Up arrow), so it does not
         * change the answer.
         */
        public boolean isReachable(Activity activity, String style) {
            if (!(activity instanceof AndromoActivity))
                return false;

            String[] parentClassNames = ((AndromoActivity) activity).getParentClassNamesArray();
            if (parentClassNames == null)
                return false;

            PackageManager packageManager = activity.getPackageManager();
            for (String className : parentClassNames) {
                try {
                    packageManager.getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not an activity of this app; try the next name
                }
            }
            return false;
        }
    }

    /**
     * Calls setContentView with the screen's layout.
     */
    protected abstract void setContentView();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null)
                setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
    }

    /**
     * Runs after the subclass's onCreate, so the screen's views (its inflated stubs too) exist
     * when it gets the theme's toolbar colours.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary),
                ThemeUtils.resolveColor(this, R.attr.colorAccent));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * The base step of the screens' onCreateOptionsMenu, after they inflated their own menu. The
     * base adds no items of its own, so the flag (false in every caller) changes nothing.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up (shown only when the parent is reachable) closes this screen and returns to the one
     * that started it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(resId);
        else
            setTitle(resId);
    }

    protected boolean isParentReachable() {
        return new ParentChecker().isReachable(this, "material");
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the screens Up may lead to; none by default.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    /**
     * Receives the toolbar's bar colour and accent colour; -1 means none.
     */
    protected void onToolbarSwatchReady(int barColor, int accentColor) {
    }
}
