// Stand-in for the platform's two-entry combo box that stands for a boolean: entry 1 is true.
package emds.util.swing;

import javax.swing.JComboBox;

public class JStringComboBox extends JComboBox<String> {
    public JStringComboBox(String[] entries) {
        super(entries);
    }

    public void selectByBoolean(boolean value) {
        setSelectedIndex(value ? 1 : 0);
    }

    public boolean getBooleanVal() {
        return getSelectedIndex() == 1;
    }
}
