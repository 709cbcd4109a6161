/*
 * Job service that does no work: each job is reported finished at once and is not rescheduled when
 * stopped.
 */
package com.dranovel.myantdiary;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

public class MyJobService extends JobService{

    private static final String TAG = "MyJobService";

    @Override
    public boolean onStartJob(JobParameters params) {
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
