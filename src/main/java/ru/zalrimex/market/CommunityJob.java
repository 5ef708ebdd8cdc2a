/*
 * Polls community events in the background for the saved account and stores them with notify set,
 * so new events raise system notifications. schedule cancels the job when notifications are off,
 * keeps a pending one, and otherwise registers a 15-minute periodic job that needs a network.
 * onStartJob returns true because the work continues on the single-thread executor, whose task
 * calls jobFinished and asks for a retry when fetch or store throws.
 */
package ru.zalrimex.market;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class CommunityJob extends JobService {
    static final int ID = 7402;
    /**
     * One executor per service instance, shut down in onDestroy.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private Future<?> running;

    static void schedule(Context c) {
        JobScheduler s = c.getSystemService(JobScheduler.class);
        if (s == null) return;
        if (!c.getSharedPreferences("community_settings", MODE_PRIVATE)
                .getBoolean("notifications", false)) {
            s.cancel(ID);
            return;
        }
        // Returns early so repeated calls do not replace the pending job.
        if (s.getPendingJob(ID) != null) return;
        s.schedule(new JobInfo.Builder(ID, new ComponentName(c, CommunityJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(15 * 60_000L)
                .build());
    }

    @Override
    public boolean onStartJob(JobParameters p) {
        running = io.submit(() -> {
            String id = CommunityEvents.owner(this);
            boolean retry = false;
            try {
                // A logged-out or mismatched account finishes the job without a retry.
                if (CommunityEvents.same(this, id))
                    CommunityEvents.store(this, id,
                            CommunityEvents.fetch(this, id), true);
            } catch (Exception e) {
                retry = true;
            }
            jobFinished(p, retry);
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters p) {
        // Interrupts the worker; returning true asks the system to reschedule.
        if (running != null) running.cancel(true);
        return true;
    }

    @Override
    public void onDestroy() {
        io.shutdownNow();
        super.onDestroy();
    }
}
