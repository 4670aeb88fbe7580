// Stand-in for React Native's ReactActivity: the activity that hosts the React instance, through its
// ReactActivityDelegate. Written in Java like the runtime's class, so Kotlin subclasses read
// getMainComponentName() as the property mainComponentName.
package com.facebook.react;

import android.content.Intent;
import android.os.Bundle;
import androidx.activity.ComponentActivity;

public abstract class ReactActivity extends ComponentActivity {
    private ReactActivityDelegate delegate;

    protected String getMainComponentName() {
        return null;
    }

    protected ReactActivityDelegate createReactActivityDelegate() {
        return new ReactActivityDelegate(this, getMainComponentName());
    }

    private ReactActivityDelegate delegate() {
        if (delegate == null) delegate = createReactActivityDelegate();
        return delegate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        delegate().onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        delegate().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        delegate().onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        delegate().onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (!delegate().onNewIntent(intent)) super.onNewIntent(intent);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        delegate().onActivityResult(requestCode, resultCode, data);
    }

    /** No JS back handler runs here, so back goes straight to the default handling. */
    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        invokeDefaultOnBackPressed();
    }

    @SuppressWarnings("deprecation")
    public void invokeDefaultOnBackPressed() {
        super.onBackPressed();
    }
}
