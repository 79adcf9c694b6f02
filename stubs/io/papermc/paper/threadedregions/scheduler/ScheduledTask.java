// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.ScheduledTask: a scheduled task.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {

    /**
     * Paper's returns a CancelledState.
     */
    void cancel();
}
