// Stand-in for the platform's event publisher that the server hands to an inbound channel.
package emds.epi.decl.server.processengine.dispatcher;

public interface EventPublisher {
    void publish(FiredEvent event, String contextId);
}
