// Stand-in for the platform's exchange patterns of a service operation.
package emds.epi.decl.modell;

public enum ServiceExchangePattern { REQUEST, REQUEST_RESPONSE }
