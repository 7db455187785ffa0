/*
 * Application subclass whose onCreate only runs the platform's default startup.
 */
package cgn.app;

import android.app.Application;

public class CGNApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
}
