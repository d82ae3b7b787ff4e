// Stand-in for the platform's form-based channel editor: a name field and the rows that subclasses append.
package emds.epi.graph;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenario;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JTextField;

public abstract class FormChannelEditor {
    protected Channel channel;
    protected ProcessScenario scenario;
    private JTextField channelName;
    private DefaultFormBuilder builder;
    private boolean modified;

    protected void createComponents() {
        channelName = new JTextField(30);
    }

    protected void layoutComponents() {
        builder = new DefaultFormBuilder(new FormLayout("right:pref, 4dlu, fill:pref:grow"));
        builder.setDefaultDialogBorder();
        appendComponent("Name", channelName);
    }

    protected void readChannelState(boolean onInit) {
        channelName.setText(channel.getName());
    }

    protected void writeChannelState() throws EpiBaseException {
        channel.setName(channelName.getText());
    }

    protected void appendComponent(String label, Component component) {
        builder.append(label, component);
    }

    protected void appendSeparator(String text) {
        builder.appendSeparator(text);
    }

    public JComponent getSettingsPanel() {
        return builder.getPanel();
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    /** The host's call when the designer opens a channel: builds the form and fills it from the channel. */
    public JComponent open(Channel channel, ProcessScenario scenario) {
        this.channel = channel;
        this.scenario = scenario;
        createComponents();
        layoutComponents();
        readChannelState(true);
        return getSettingsPanel();
    }

    /** The host's call when the designer saves: writes the form back into the channel. */
    public void save() throws EpiBaseException {
        writeChannelState();
        setModified(false);
    }
}
