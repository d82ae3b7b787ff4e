// Stand-in for the platform's timing panel: a field of seconds.
package emds.util;

import java.text.NumberFormat;

import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class JTimingPanel extends JPanel {
    private final JFormattedTextField seconds = new JFormattedTextField(NumberFormat.getIntegerInstance());

    public JTimingPanel() {
        seconds.setColumns(8);
        add(seconds);
        add(new JLabel("s"));
    }

    public void setDuration(Duration duration, int defaultSeconds) {
        seconds.setValue(duration == null ? defaultSeconds : duration.getMillis() / 1000);
    }

    public Duration getDuration() {
        return new Duration(((Number) seconds.getValue()).longValue() * 1000);
    }
}
