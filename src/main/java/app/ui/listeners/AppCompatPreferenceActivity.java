/*
 * Gives a framework PreferenceActivity the AppCompat action bar, menu inflater and widgets by
 * routing lifecycle and content-view calls through one lazily created AppCompatDelegate. Most
 * lifecycle overrides call super first and then the delegate; onCreate does the reverse. Content
 * and menu methods go only to the delegate, never to the framework. Subclasses reach the AppCompat
 * action bar through getSupportActionBar.
 */
package app.ui.listeners;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;

public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

    /**
     * Created on the first getDelegate call. Read it through getDelegate, which guarantees a
     * non-null value.
     */
    public AppCompatDelegate delegate;

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    /**
     * May return null.
     */
    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    public final AppCompatDelegate getDelegate() {
        // Passing null as the callback registers no AppCompatCallback for this activity.
        if (delegate == null) { delegate = AppCompatDelegate.create(this, null); }
        return delegate;
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    public MenuInflater getMenuInflater() { return getDelegate().getMenuInflater(); }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The view factory and the delegate must be set up before super.onCreate, so layouts
        // inflated from then on use AppCompat widget versions.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    public void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Keeps the AppCompat action bar title in step with the activity title.
        getDelegate().setTitle(title);
    }

    @Override
    public void setContentView(int resId) {
        // Content goes into the delegate's decor, which holds the AppCompat action bar. super is
        // not called, so the framework does not install its own content.
        getDelegate().setContentView(resId);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

}
