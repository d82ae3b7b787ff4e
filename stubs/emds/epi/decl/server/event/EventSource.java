// Stand-in for the platform's source of a system event.
package emds.epi.decl.server.event;

public enum EventSource { CHANNEL_INSTANCE, COMMUNICATION_ENGINE }
