/*
 * Swing panel for entering the class name of a TCP frame handler. Every edit of the name field
 * runs checkClass, which tries to load the class for the current scenario and shows the outcome in
 * a read-only message field. initialize sets the scenario id before setting the text, so the check
 * it triggers already uses that id. The panel is built lazily on the first getComponent call.
 */
package emds.epi.impl.adapter.tcpserver;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ProcessScenario;

import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class JavaFrameHandlerEditor
{
	private String scenarioId;
	private JPanel panel;
	private JTextField classNameField = new JTextField(40);
	private JTextField messageField = new JTextField(60);

	public JavaFrameHandlerEditor()
	{
		messageField.setEditable(false);
		classNameField.getDocument().addDocumentListener(new DocumentListener()
		{			
			@Override
			public void insertUpdate(DocumentEvent e)
			{
				checkClass();
			}
			
			@Override
			public void removeUpdate(DocumentEvent e)
			{
				checkClass();
			}
			
			@Override
			public void changedUpdate(DocumentEvent e)
			{
				checkClass();
			}			
		});
	}

	/**
	 * Blank input, or input that is only spaces, shows a hint and skips loading. On success it
	 * shows "ok".
	 */
	public void checkClass()
	{
		String className = classNameField.getText().trim();
		if( className.length() == 0 )
		{
			messageField.setText("expecting full class name");
			return;
		}
		
		try
		{
			TCPFramedNetworkLayer.loadFrameHandler(scenarioId, className);
			messageField.setText("ok");
		}
		catch (EpiBaseException e)
		{
			String text = e.getLocalizedMessage();
			if( text == null )
			{
				text = "failed to load class " + className;
			}
			else
			if( !text.startsWith("failed to load"))
			{
				text = "failed to load class: " + text;
			}
			messageField.setText(text);
			// Moves the caret to the start so the beginning of a long message stays visible.
			messageField.setCaretPosition(0);
		}
	}

	public void initialize(ProcessScenario scenario, String tcpFrameHandlerClass)
	{
		this.scenarioId = scenario.getUnqiueID();
		classNameField.setText(tcpFrameHandlerClass);
	}

	public Component getComponent()
	{
		if (panel == null)
		{
			layoutComponents();
		}

		return panel;
	}

	public String getFrameHandlerClass()
	{
		return classNameField.getText();
	}

	protected void layoutComponents()
	{
		// Three columns: right-aligned labels, a gap, and a growing field column. Only rows 5 and
		// 7 get components, with the class field above the message field.
		FormLayout layout = new FormLayout(
				"right:pref, 4dlu, fill:pref:grow", "pref, 3dlu, pref, 3dlu, pref, 3dlu, top:pref");

		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		builder.setDefaultDialogBorder();
		CellConstraints cc = new CellConstraints();

		builder.addLabel("Framehandler class", cc.xy(1, 5));
		builder.add(classNameField, cc.xy(3, 5));

		builder.add(messageField,     cc.xy(3, 7));
		panel = builder.getPanel();
	}
}
