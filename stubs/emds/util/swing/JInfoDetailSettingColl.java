// Stand-in for the platform's detail setting panel: a description above the appended component.
package emds.util.swing;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class JInfoDetailSettingColl extends JPanel {
    private final JLabel description = new JLabel();
    private JInfoDetailSerializerCompConfig callback;

    public JInfoDetailSettingColl() {
        super(new BorderLayout());
        add(description, BorderLayout.NORTH);
    }

    public void setCallback(JInfoDetailSerializerCompConfig callback) {
        this.callback = callback;
    }

    public void setDescription(String text) {
        description.setText(text);
    }

    public void append(Component component) {
        add(component, BorderLayout.CENTER);
    }
}
