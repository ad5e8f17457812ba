// Stand-in for the Paper (Folia) scheduler API, declared only; not the real server.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    void cancel();
}
