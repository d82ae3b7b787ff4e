// Stand-in for the platform's designer: gives its main window, which the host sets.
package soffico.ui.editorbase;

public class Editor {
    private static EditorFrame mainFrame;

    public static EditorFrame getMainFrame() {
        return mainFrame;
    }

    public static void setMainFrame(EditorFrame frame) {
        mainFrame = frame;
    }
}
