// Stand-in for the platform's environment panel: a combo box of the scenario's entries of one type.
package emds.util.swing;

import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElementInfo;
import emds.util.EnvironmentPanelChangeListener;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JPanel;

public class JEnvironmentPanel<T extends EnvironmentEntry> extends JPanel {
    private final Class<T> type;
    private final JComboBox<ScenarioElementInfo<T>> comboBox = new JComboBox<ScenarioElementInfo<T>>();
    private final List<EnvironmentPanelChangeListener> listeners = new ArrayList<EnvironmentPanelChangeListener>();

    public JEnvironmentPanel(Class<T> type) {
        super(new BorderLayout());
        this.type = type;
        add(comboBox, BorderLayout.CENTER);
    }

    @SuppressWarnings("unchecked")
    public void initialize(ProcessScenario scenario) {
        comboBox.removeAllItems();
        for (EnvironmentEntry entry : scenario.getEntries()) {
            if (type.isInstance(entry)) comboBox.addItem(new ScenarioElementInfo<T>((Reference<T>) entry.getReference(), entry.getName()));
        }
        for (EnvironmentPanelChangeListener listener : listeners) listener.panelStateChanged(this);
    }

    public void selectByReference(Reference<T> reference) {
        for (int i = 0; i < comboBox.getItemCount(); i++) {
            if (comboBox.getItemAt(i).getReference().equals(reference)) comboBox.setSelectedIndex(i);
        }
    }

    public Reference<T> getSelectedReference() {
        int index = comboBox.getSelectedIndex();
        return index < 0 ? null : comboBox.getItemAt(index).getReference();
    }

    public JComboBox<ScenarioElementInfo<T>> getComboBox() {
        return comboBox;
    }

    public void addPanelStateListener(EnvironmentPanelChangeListener listener) {
        listeners.add(listener);
    }
}
