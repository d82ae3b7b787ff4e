// Stand-in for the platform designer's main window.
package soffico.ui.editorbase;

import javax.swing.JFrame;

public class EditorFrame extends JFrame {
    public EditorFrame(String title) {
        super(title);
    }
}
