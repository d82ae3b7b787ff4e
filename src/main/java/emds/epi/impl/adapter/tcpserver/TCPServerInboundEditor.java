/*
 * Swing form editor for a TCP server inbound channel: createComponents builds the widgets,
 * layoutComponents places them on the form, readChannelState copies a TCPServerInboundConfig into
 * them and writeChannelState copies them back. layoutComponents dereferences fields that only
 * createComponents assigns, so createComponents has to run first. The frame-handler row pairs a
 * read-only class-name field with an Edit button that opens a modal JavaFrameHandlerEditor dialog.
 * The framing-mode combo decides whether that class name is saved or cleared.
 */
package emds.epi.impl.adapter.tcpserver;

import com.jgoodies.forms.factories.ButtonBarFactory;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.communicationengine.SerializerMode;
import emds.epi.decl.server.landscape.entries.TCPEndpointData;
import emds.epi.graph.FormChannelEditor;
import emds.epi.impl.adapter.stream.SerializerConfigComponent2;
import emds.util.JTimingPanel;
import emds.util.LocalizedStringRepository;
import emds.util.swing.JEnvironmentPanel;
import emds.util.swing.JInfoDetailSerializerCompConfig;
import emds.util.swing.JInfoDetailSettingColl;
import emds.util.swing.JStringComboBox;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import soffico.ui.editorbase.Editor;
import soffico.ui.editorbase.EditorFrame;

public class TCPServerInboundEditor extends FormChannelEditor {
	
	/**
	 * Localized labels used as combo items; their position in the arrays built in createComponents
	 * is what the boolean and index lookups below rely on.
	 */
	static final  String MODE_RAISE_ON_ERROR = LocalizedStringRepository.get("description.raise_event_on_error"); 
	
	static final  String MODE_RAISE_ALWAYS = LocalizedStringRepository.get("description.raise_event_on_client_connect_or_error");
	
	static final String MODE_SYNCHRONOUS = LocalizedStringRepository.get("description.synchronous_(wait_for_completion_of_process)_"); 
	
	static final String MODE_ASYNCHRONOUS = LocalizedStringRepository.get("description.asynchronous_(start_processing_asynchronous)"); 
  
	/**
	 * Item 0 of frameHandlingMode; readChannelState selects it when no frame handler class is
	 * configured.
	 */
	static final String MODE_DEFAULT_FRAMING = LocalizedStringRepository.get("description.default_frame_handling");
	
	static final String MODE_USER_FRAMING = LocalizedStringRepository.get("description.user_defined_frame_handling");
	
	/**
	 * Ingoing serializer settings, shown inside inboundTask and read back by writeChannelState for
	 * SerializerMode.INGOING.
	 */
	private SerializerConfigComponent2 inboundConfigComponent;
	
	private SerializerConfigComponent2 outboundConfigComponent;
	
	/**
	 * Index 0 is default framing and index 1 is user-defined framing. The selected index enables
	 * or disables the frame-handler row and decides what writeChannelState stores.
	 */
	private JStringComboBox frameHandlingMode;
	
	private JTimingPanel timingPanel;
	
	private JStringComboBox synchronousBox;
	
	private JStringComboBox signalEndOfConnection;	
	
	private JInfoDetailSettingColl inboundTask;
	
	private JInfoDetailSettingColl outboundTask;
	
	private JEnvironmentPanel<TCPEndpointData> networkAddressPanel;
	
	/**
	 * Holds the frame handler class name, set only by readChannelState or by OK in the frame
	 * handler dialog, because the user cannot type into it.
	 */
	private JTextField frameHandlerClass;
	
	private JButton editFrameHandler;
	
	/**
	 * Horizontal row made of frameHandlerClass, a 4 pixel strut and the Edit button, added to the
	 * form as one component.
	 */
	private Box frameHandlerBox;
	
	@Override
	protected void layoutComponents() {
		// Base rows come first, so the fields below are appended after whatever the superclass
		// lays out.
		super.layoutComponents();
		
		appendComponent( LocalizedStringRepository.get("description.mode"), synchronousBox);
		appendComponent( LocalizedStringRepository.get("description.connection_test"), signalEndOfConnection);
		appendComponent( LocalizedStringRepository.get("adapter.tcp/ip_endpoint"), networkAddressPanel);
		appendComponent( LocalizedStringRepository.get("description.synchronous_timeout"), timingPanel);
		appendSeparator(LocalizedStringRepository.get("description.network_frame_handling"));
		appendComponent( LocalizedStringRepository.get("description.mode"), frameHandlingMode);
		appendComponent( LocalizedStringRepository.get("description.frame_handler"), frameHandlerBox);
		appendSeparator("Message handling");
		
		// The callback and the appended content wrap the same config component, so edits made
		// through either reach the one object that writeChannelState reads.
		inboundTask.setCallback(new JInfoDetailSerializerCompConfig(inboundConfigComponent));
		inboundTask.setDescription( LocalizedStringRepository.get("description.define_all_steps_for_parsing_ingoing_messages"));
		inboundTask.append(inboundConfigComponent);
		
		outboundTask.setCallback(new JInfoDetailSerializerCompConfig(outboundConfigComponent));
		outboundTask.setDescription(LocalizedStringRepository.get("description.define_all_steps_for_writing_a_message"));
		outboundTask.append(outboundConfigComponent);
		
		appendComponent( LocalizedStringRepository.get("description.inbound_processing"), inboundTask);
		appendComponent( LocalizedStringRepository.get("description.outbound_processing"),outboundTask);
	}

	@Override
	protected void createComponents() {
		super.createComponents();
		// Item order matters: selectByBoolean and getBooleanVal map the stored flags onto these
		// positions.
		synchronousBox = new JStringComboBox(new String[] { MODE_ASYNCHRONOUS, MODE_SYNCHRONOUS });
		
		signalEndOfConnection = new JStringComboBox(new String[] { MODE_RAISE_ON_ERROR, MODE_RAISE_ALWAYS });
		
		frameHandlingMode = new JStringComboBox(new String[] {MODE_DEFAULT_FRAMING, MODE_USER_FRAMING});
		       
		networkAddressPanel = new JEnvironmentPanel<TCPEndpointData>(TCPEndpointData.class);
		
		inboundTask = new JInfoDetailSettingColl();
		outboundTask = new JInfoDetailSettingColl(); 
		// Created without a scenario; readChannelState calls initialize on it before setConfig.
		inboundConfigComponent = new SerializerConfigComponent2(SerializerMode.INGOING, null);
		outboundConfigComponent = new SerializerConfigComponent2(SerializerMode.OUTGOING, null);
		
		timingPanel = new JTimingPanel();
		
		frameHandlerClass = new JTextField();
		editFrameHandler = new JButton("Edit");
		frameHandlerBox = Box.createHorizontalBox();
		frameHandlerClass.setEditable(false);
		frameHandlerBox.add(frameHandlerClass);
		frameHandlerBox.add(Box.createHorizontalStrut(4));
		frameHandlerBox.add(editFrameHandler);
		
		editFrameHandler.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {	
				TCPServerInboundEditor.this.showFrameHandlerDialog();				
			}
		});
		
		// Index 1 (user-defined framing) enables both the class field and the Edit button; index 0
		// disables both.
		frameHandlingMode.addActionListener(new ActionListener() {			
			public void actionPerformed(ActionEvent e) {
				frameHandlerClass.setEnabled( frameHandlingMode.getSelectedIndex()==1);
				editFrameHandler.setEnabled( frameHandlingMode.getSelectedIndex()==1);				
			}
		});
	}
	
	/**
	 * Opens a modal dialog around a fresh JavaFrameHandlerEditor seeded with the scenario and the
	 * current class name. OK copies the chosen class back and marks the editor modified. Cancel
	 * and closing the window discard the choice.
	 */
	private void showFrameHandlerDialog()
	{		
		final JavaFrameHandlerEditor frameHandlerEditor = new JavaFrameHandlerEditor();		
		frameHandlerEditor.initialize(scenario,frameHandlerClass.getText());
		Component displayComponent = frameHandlerEditor.getComponent();
						
		EditorFrame frame = Editor.getMainFrame();
		String title = "configure tcp frame handler";
		JDialog dialog = new JDialog(frame, title, true);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.add(displayComponent, BorderLayout.CENTER);
		dialog.add(createButtonBox(dialog, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Only this OK path changes the field, and setModified(true) flags the channel as
				// needing to be written.
				frameHandlerClass.setText(frameHandlerEditor.getFrameHandlerClass());				
				TCPServerInboundEditor.this.setModified(true);
			}
		}), BorderLayout.SOUTH);
		dialog.pack();
		dialog.setLocationRelativeTo(getSettingsPanel());
		// The dialog is modal, so this call blocks until OK, Cancel or the close button disposes
		// it.
		dialog.setVisible(true);
	}
	
	/**
	 * Builds a centered OK/Cancel bar. OK runs the success callback before disposing the dialog,
	 * so the editor's values are read while it still exists. Cancel only disposes.
	 */
	private Container createButtonBox(final JDialog dialog, final ActionListener success) {
		JButton okButton = new JButton(LocalizedStringRepository.get("container.ok"));
	okButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
			success.actionPerformed(evt);
			dialog.dispose();
		}
	});
	JButton cancelButton = new JButton(LocalizedStringRepository.get("container.cancel"));
	cancelButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
			dialog.dispose();
		}
	});

	JComponent buttonBox = ButtonBarFactory.buildCenteredBar(okButton, cancelButton);
		// Adds 5 pixels above and below and 10 on the left and right around the buttons.
		buttonBox.setBorder(new EmptyBorder(new Insets(5, 10, 5, 10)));
		return buttonBox;
	}

	@Override
	protected void readChannelState(boolean onInit) {
		super.readChannelState(onInit);
		TCPServerInboundConfig config = (TCPServerInboundConfig) channel;
		synchronousBox.selectByBoolean(config.isSynchronous());
		signalEndOfConnection.selectByBoolean(config.isSignalEndOfConnection());
		
		// The endpoint panel is bound to the current scenario on every read, and only then is the
		// configured endpoint reference selected.
		networkAddressPanel.initialize(scenario);
		
		networkAddressPanel.selectByReference(config.getTcpEndPoint());
		
		inboundConfigComponent.initialize(scenario);
		outboundConfigComponent.initialize(scenario);
		
		// Each direction gets its serialization config and stream steps from the matching
		// SerializerMode.
		inboundConfigComponent.setConfig(config.getSerializationConfig(SerializerMode.INGOING), config.getStreamSteps(SerializerMode.INGOING));
		outboundConfigComponent.setConfig(config.getSerializationConfig(SerializerMode.OUTGOING), config.getStreamSteps(SerializerMode.OUTGOING));
		
		frameHandlerClass.setText(config.getFrameHandlerClass());
		
		// Framing mode is derived, not stored. A class name such as "a.B" selects user framing
		// (index 1). Null or "" selects default framing (index 0).
		if(config.getFrameHandlerClass()!=null && config.getFrameHandlerClass().length()>0) {
			frameHandlingMode.setSelectedIndex(1);
		} else {
			frameHandlingMode.setSelectedIndex(0);
		}
		
		timingPanel.setDuration(config.getTimeout(), 30);
	}

	@Override
	protected void writeChannelState() throws EpiBaseException {
		super.writeChannelState();
		TCPServerInboundConfig config = (TCPServerInboundConfig) channel;
		config.setSynchronous(synchronousBox.getBooleanVal());
		
		config.setTimeout(timingPanel.getDuration());
		
		config.setSerializationConfig(inboundConfigComponent.getConfig(), SerializerMode.INGOING);
		config.setStreamSteps(inboundConfigComponent.getFilterSteps(), SerializerMode.INGOING);
		
		config.setSerializationConfig(outboundConfigComponent.getConfig(), SerializerMode.OUTGOING);
		config.setStreamSteps(outboundConfigComponent.getFilterSteps(), SerializerMode.OUTGOING);
		
		config.setTcpEndPoint(networkAddressPanel.getSelectedReference());
		
		// Default framing stores null even if the field still shows a class name. User framing
		// stores the text as is, so an empty field saves "" and the next read shows default
		// framing.
		if(frameHandlingMode.getSelectedIndex()==0) {
			config.setFrameHandlerClass(null);
		} else {
			config.setFrameHandlerClass(frameHandlerClass.getText());			
		}
		
		config.setSignalEndOfConnection(signalEndOfConnection.getBooleanVal());
	}	
}
