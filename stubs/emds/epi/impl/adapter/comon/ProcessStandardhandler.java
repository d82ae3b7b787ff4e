// Stand-in for the platform's process hand-over of a channel: publishes events and waits for synchronous answers.
package emds.epi.impl.adapter.comon;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.communicationengine.ChannelQOSLevel;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.dispatcher.EventPublisher;
import emds.epi.decl.server.processengine.dispatcher.FiredEvent;
import emds.epi.impl.context.RuntimeContextHandle;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ProcessStandardhandler {
    private final String channelName;
    private final Map<String, CompletableFuture<SignalContainer>> pending = new ConcurrentHashMap<String, CompletableFuture<SignalContainer>>();
    private EventPublisher publisher;

    public ProcessStandardhandler(String channelName, boolean inbound) {
        this.channelName = channelName;
    }

    public void assignEventPublisher(EventPublisher publisher) {
        this.publisher = publisher;
    }

    private EventPublisher getPublisher() throws ConfigurationException {
        if (publisher == null) throw new ConfigurationException("no event publisher assigned to channel " + channelName);
        return publisher;
    }

    public void signalAsynchronousMessage(RuntimeContextHandle context, FiredEvent event, ChannelQOSLevel qosLevel) throws EpiBaseException {
        getPublisher().publish(event, null);
    }

    public SignalContainer signalSynchronousMessage(RuntimeContextHandle context, FiredEvent event, long timeout, ChannelQOSLevel qosLevel)
            throws EpiBaseException, InterruptedException {
        EventPublisher eventPublisher = getPublisher();
        String contextId = UUID.randomUUID().toString();
        CompletableFuture<SignalContainer> answer = new CompletableFuture<SignalContainer>();
        pending.put(contextId, answer);
        try {
            eventPublisher.publish(event, contextId);
            return answer.get(timeout, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            throw new TechnicalException("no answer from the process within " + timeout + " ms", e, true);
        } catch (ExecutionException e) {
            throw new TechnicalException(e.getCause().getMessage(), e.getCause(), false);
        } finally {
            pending.remove(contextId);
        }
    }

    public void signalReceivedData(ProcessSignal signal, String contextId, VariableContainer data) {
        CompletableFuture<SignalContainer> answer = pending.get(contextId);
        if (answer != null) answer.complete(new SignalContainer(signal, data));
    }

    public void signalStopOfInboundChannels() {
        for (CompletableFuture<SignalContainer> answer : pending.values()) {
            answer.completeExceptionally(new TechnicalException("channel " + channelName + " stopped", false));
        }
    }
}
