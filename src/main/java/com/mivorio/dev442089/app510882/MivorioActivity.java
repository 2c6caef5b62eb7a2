package com.mivorio.dev442089.app510882;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the subclass's content view, sets up its toolbar as the action
 * bar, hands the toolbar's colours to the subclass once its views exist, and navigates Up to the
 * parent screen where one is reachable.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Screen questions that do not depend on one activity's state. */
    public static class ActivityHelper {
        /**
         * True when the first parent class the activity names can be loaded. The style name tells
         * which look the parent is for; every parent here uses the same one.
         */
        public boolean isParentReachable(MivorioActivity activity, String style) {
            return getParentClass(activity) != null;
        }

        static Class<?> getParentClass(MivorioActivity activity) {
            String[] names = activity.getParentClassNamesArray();
            if (names != null && names.length > 0) {
                try {
                    return Class.forName(names[0]);
                } catch (ClassNotFoundException e) {
                    return null;
                }
            }
            return null;
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Called with the toolbar's background colour, and -1 for its theme's foreground colour. */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

    /** Called when a delayed ad may load; the ad helper is a stand-in, so nothing waits here. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null && isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The subclass's views exist only once its onCreate has returned.
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary), -1);
        }
    }

    protected void setToolbarTitle(int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        } else {
            setTitle(titleRes);
        }
    }

    /**
     * Ends the subclass's menu set-up. The flag asks for the base menu's own items, of which this
     * base has none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent(this, ActivityHelper.getParentClass(this));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
