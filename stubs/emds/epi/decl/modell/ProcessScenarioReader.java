// Stand-in for the platform's read view of a process scenario: its unique id.
package emds.epi.decl.modell;

public interface ProcessScenarioReader {
    String getUnqiueID();
}
