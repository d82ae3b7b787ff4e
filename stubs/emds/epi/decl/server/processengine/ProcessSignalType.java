// Stand-in for the platform's kind of a process signal.
package emds.epi.decl.server.processengine;

public enum ProcessSignalType { SUCESS, FAILURE }
