package app.ui.listeners;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Preference screen whose content, menus and lifecycle are all routed through one lazily created
 * delegate.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

    public b.b.k.n delegate;

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        ((b.b.k.o) getDelegate()).h();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        // The same two steps as getSupportActionBar, but a null result is tolerated here.
        b.b.k.o delegateImpl = (b.b.k.o) getDelegate();
        delegateImpl.n();
        b.b.k.a_2 ab = delegateImpl.i_2;
        if (ab != null) {
            ab.e(true);
        }
    }

    /**
     * May return null; onPostResume checks the same field before using it.
     */
    public b.b.k.a_2 getSupportActionBar() {
        b.b.k.o delegateImpl = (b.b.k.o) getDelegate();
        delegateImpl.n();
        return delegateImpl.i_2;
    }

    /**
     * Created on first use and reused afterwards, so every override sees the same instance.
     */
    public final b.b.k.n getDelegate() {
        if (delegate == null) { delegate = b.b.k.n.a(this, null); }
        return delegate;
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().a(view, params);
    }

    @Override
    public MenuInflater getMenuInflater() { return getDelegate().a(); }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().c();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().a(newConfig);
    }

    /**
     * The delegate receives the saved state before the superclass does; keep this order.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        getDelegate().b();
        getDelegate().a(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getDelegate().d();
    }

    @Override
    public void onStop() {
        super.onStop();
        getDelegate().e();
    }

    @Override
    public void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().a(title);
    }

    @Override
    public void setContentView(int resId) {
        getDelegate().b(resId);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().a(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().b(view, params);
    }

}
