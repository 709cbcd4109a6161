// Stand-in for Firebase JobDispatcher's job service base: a plain android Service (so a subclass
// can be declared in the manifest) with the two job callbacks a subclass answers. Not bindable.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {
    public abstract boolean onStartJob(JobParameters params);

    public abstract boolean onStopJob(JobParameters params);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
