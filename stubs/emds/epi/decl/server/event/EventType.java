// Stand-in for the platform's type of a system event.
package emds.epi.decl.server.event;

public enum EventType { INFO, WARNING, ERROR }
