// Stand-in for the platform's action of a system event.
package emds.epi.decl.server.event;

public enum EventAction { UNDEFINED }
