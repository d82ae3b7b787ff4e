// Stand-in for the platform's stream step settings; stream steps are not rebuilt.
package emds.epi.decl.modell;

public class StreamStepConfig {
}
