// Stand-in for the platform's KPI counters of one channel: invocations started, good and failed.
package emds.epi.impl.adapter.comon;

import java.util.concurrent.atomic.AtomicLong;

public class KpiChannelManager {
    private final AtomicLong started = new AtomicLong();
    private final AtomicLong good = new AtomicLong();
    private final AtomicLong failed = new AtomicLong();

    public void onInvocationStart() {
        started.incrementAndGet();
    }

    public void onInvocationOk() {
        good.incrementAndGet();
    }

    public void onInvocationErr() {
        failed.incrementAndGet();
    }

    public void onResetChannel() {
        started.set(0);
        good.set(0);
        failed.set(0);
    }
}
