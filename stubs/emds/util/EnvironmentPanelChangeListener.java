// Stand-in for the platform's listener to a changed environment panel.
package emds.util;

import emds.epi.decl.modell.EnvironmentEntry;
import emds.util.swing.JEnvironmentPanel;

public interface EnvironmentPanelChangeListener {
    void panelStateChanged(JEnvironmentPanel<? extends EnvironmentEntry> eventSource);
}
