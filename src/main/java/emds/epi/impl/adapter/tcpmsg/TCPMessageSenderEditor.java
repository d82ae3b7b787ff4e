/*
 * Editor form for a TCP message sender channel: the user picks a TCP server entry from the
 * scenario, sees its host and port read-only, and edits output and answer patterns plus a Base64
 * flag. createComponents builds the widgets and registers this editor as listener, and
 * layoutComponents places them, so it relies on creation having run first. readChannelState copies
 * the channel config into the widgets, and writeChannelState copies them back. Both the combo item
 * listener and the panel state listener end in selectItem, which mirrors the chosen entry's host
 * and port.
 */
package emds.epi.impl.adapter.tcpmsg;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElementInfo;
import emds.epi.decl.server.landscape.entries.TCPData;
import emds.epi.graph.FormChannelEditor;
import emds.util.EnvironmentPanelChangeListener;
import emds.util.LocalizedStringRepository;
import emds.util.ServiceInterfaceUtil;
import emds.util.swing.JEnvironmentPanel;
import emds.util.type.Parameter;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

public class TCPMessageSenderEditor extends FormChannelEditor implements EnvironmentPanelChangeListener, ItemListener 
{
    /**
     * Holds the server combo box; its selection becomes the channel's server reference on write.
     */
    private JEnvironmentPanel<TCPData> serverEntryPanel;
    /**
     * Last entry loaded by selectItem; host and port are shown from it.
     */
    private TCPData selectedServerEntry;
    private JTextField host;
    private JTextField port;
    private JTextField outputPattern;
    private JCheckBox encodeBase64;
    private JTextField answerPattern;
    
 
    @Override
    protected void layoutComponents() 
    {
        super.layoutComponents();
        appendComponent(LocalizedStringRepository.get("description.server_entry"), serverEntryPanel);
        appendComponent(LocalizedStringRepository.get("description.host"), host);
        appendComponent(LocalizedStringRepository.get("description.port"), port);
        appendSeparator(LocalizedStringRepository.get("description.message_patterns"));
        appendComponent(LocalizedStringRepository.get("description.output_pattern"), outputPattern);
        appendComponent(LocalizedStringRepository.get("description.base64_output_encoding"), encodeBase64);        
        appendComponent(LocalizedStringRepository.get("description.answer_pattern"), answerPattern);
    }

    @Override
    protected void createComponents() 
    {
        super.createComponents();
        this.serverEntryPanel = new JEnvironmentPanel<TCPData>(TCPData.class);
        this.host = new JTextField(30);
        // Host and port are display-only; they are refreshed from the selected entry and never
        // written to the config.
        this.host.setEditable(false);
        this.port = new JTextField(30);
        this.port.setEditable(false);
        this.outputPattern = new JTextField(30);
        this.encodeBase64 = new JCheckBox();
        this.answerPattern = new JTextField(30);
        
        serverEntryPanel.addPanelStateListener(this);
        // Both listeners are needed: panel state changes and direct combo selections each refresh
        // host and port.
        serverEntryPanel.getComboBox().addItemListener(this);
    }

    /**
     * Loads the referenced entry through the scenario and casts it to TCPData, so the reference
     * must resolve to a TCP entry. It then shows the host and the port as a decimal string, for
     * example 8080 as "8080".
     */
    private void selectItem(ScenarioElementInfo<TCPData> info)
    {
        Reference<TCPData> serverRef = info.getReference();
        EnvironmentEntry envEntry = scenario.load(serverRef);
        this.selectedServerEntry = (TCPData)envEntry;
        String hostname = selectedServerEntry.getHost();
        int portnum = selectedServerEntry.getPort();
        this.host.setText(hostname);
        this.port.setText(Integer.toString(portnum));        
    }
    
	@Override
	public void itemStateChanged(ItemEvent event)
	{
		// A selection change also fires a DESELECTED event for the previous item; only SELECTED is
		// handled, so each change loads one entry.
		if (event.getStateChange() == ItemEvent.SELECTED)
		{
		     Object item = event.getItem();
		     selectItem((ScenarioElementInfo<TCPData>) item);
		}
	}

    @Override
    public void panelStateChanged(JEnvironmentPanel<? extends EnvironmentEntry> eventSource)
    {
        // With nothing selected the host and port fields keep their old text.
        Object item = eventSource.getComboBox().getSelectedItem();
        if( item != null )
        {
           selectItem((ScenarioElementInfo<TCPData>) item);
        }
    }

    
    @Override
    protected void readChannelState(boolean onInit)
    {
        super.readChannelState(onInit);
        TCPMessageSenderConfig config = (TCPMessageSenderConfig)channel;

        this.serverEntryPanel.initialize(scenario);
        this.serverEntryPanel.selectByReference(config.getServerReference());
        // Called directly after selectByReference so host and port show the entry that is now
        // selected.
        this.panelStateChanged(serverEntryPanel);
        
        
        this.outputPattern.setText(config.getOutputPattern());
        
        String encoder = config.getOutputEncoder();
        // Comparison ignores case, so "Base64" or "BASE64" ticks the box; null or any other value
        // leaves it unticked.
        boolean encode = encoder != null && encoder.toLowerCase().equals("base64");
        this.encodeBase64.setSelected(encode);

        this.answerPattern.setText(config.getAnswerPattern());
    }

    @Override
    protected void writeChannelState() throws EpiBaseException
    {
        super.writeChannelState();
        TCPMessageSenderConfig config = (TCPMessageSenderConfig)channel;

        config.setServerReference(this.serverEntryPanel.getSelectedReference());
        config.setOutputPattern(this.outputPattern.getText());
        // The flag maps back to exactly "base64" or the empty string, which readChannelState reads
        // as unticked.
        String encoder = encodeBase64.isSelected() ? "base64" : "";
        config.setOutputEncoder(encoder);        
        config.setAnswerPattern(this.answerPattern.getText());
        
        // Runs after all setters, so parseParameters works on the values just stored. The
        // resulting parameters define the service interface of the channel's default operation.
        ServiceInterfaceUtil interfaceHelper = new ServiceInterfaceUtil(scenario);
        List<Parameter> parameters = config.parseParameters();
        
        interfaceHelper.prepareInterface(config.getDefaultOperation(), parameters);

    }
}
