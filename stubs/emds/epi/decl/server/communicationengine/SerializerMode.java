// Stand-in for the platform's direction of a serialization config.
package emds.epi.decl.server.communicationengine;

public enum SerializerMode { INGOING, OUTGOING }
