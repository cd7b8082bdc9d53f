// Stand-in for ActiveAndroid (com.michaelpardo:activeandroid), which no registry serves: an Application that
// opens the database when the app starts.
package com.activeandroid.app;

import com.activeandroid.ActiveAndroid;

public class Application extends android.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ActiveAndroid.initialize(this);
    }
}
