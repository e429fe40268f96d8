/*
 * Builds Swing widgets through static factory methods, each of which constructs the widget and
 * applies the shared opacity flag as it stands at that moment. Most text-taking overloads treat
 * the string as a key into the bundle from ResourceLoader and show the looked-up text, while a few
 * pass their text straight to the constructor. Beyond creation, the class keeps two pieces of
 * static state: a registry of components that the recursive enable walk skips, and a stack of
 * dialogs managed through push, peek and pop. Helpers also place popup menus near screen edges,
 * save a component's rendering as a JPEG, equalize preferred widths and attach titled borders.
 */
package app.swing.widgets;

import app.config.ResourceLoader;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListModel;
import javax.swing.text.Document;

/** Factory for swing widget classes. */
public class ComponentFactory {
    /**
     * Registry read by setEnabledRecursive; being a set, registering the same component twice
     * still exempts it from only one walk, because one remove call empties its entry.
     */
    private static Set components = new HashSet();

    /**
     * Read at construction time only, so changing it affects widgets created afterwards and leaves
     * existing ones as they are.
     */
    public static boolean opaque = true;
    /**
     * Holds the dialogs passed to pushDialog, newest on top; the accessors below return null
     * instead of throwing when it is empty.
     */
    private static Stack dialogStack = new Stack();

    public static JButton button() {
	JButton button = new JButton();
	button.setOpaque(opaque);
	return button;
    }

    public static JButton button(Action action) {
	JButton button = new JButton(action);
	button.setOpaque(opaque);
	return button;
    }

    /**
     * Sets only the mnemonic, so the button has no text until the caller supplies some.
     */
    public static JButton button(char c) {
	JButton button = new JButton();
	button.setOpaque(opaque);
	button.setMnemonic(c);
	return button;
    }
    
    /**
     * The argument is a bundle key, not display text; the button shows whatever string the bundle
     * maps it to.
     */
    public static JButton button(String label) {
	JButton button = new JButton(ResourceLoader.getBundle().getString(label));
	button.setOpaque(opaque);
	return button;
    }
    
    public static JButton button(String label, char mnemonic) {
	JButton button = new JButton(ResourceLoader.getBundle().getString(label));
	button.setOpaque(opaque);
	button.setMnemonic(mnemonic);
	return button;
    }

    public static JButton button(String label, Icon icon, char mnemonic) {
	JButton button = 
	    new JButton(ResourceLoader.getBundle().getString(label), icon);
	button.setOpaque(opaque);
	button.setMnemonic(mnemonic);
	return button;
    }
    
    /**
     * Unlike the other label overloads, this one hands the string to JButton unchanged, with no
     * bundle lookup.
     */
    public static JButton button(String label, Icon icon) {
	JButton button = new JButton(label, icon);
	button.setOpaque(opaque);
	return button;
    }

    public static JButton button(Icon icon) {
	JButton button = new JButton(icon);
	button.setOpaque(opaque);
	return button;
    }

    public static JCheckBox checkBox() {
	JCheckBox box = new JCheckBox();
	box.setOpaque(opaque);
	return box;
    }
    
    public static JCheckBox checkBox(Action action) {
	JCheckBox box = new JCheckBox(action);
	box.setOpaque(opaque);
	return box;
    }
    
    public static JCheckBox checkBox(Icon icon) {
	JCheckBox box = new JCheckBox(icon);
	box.setOpaque(opaque);
	return box;
    }

    public static JCheckBox checkBox(Icon icon, boolean selected) {
	JCheckBox box = new JCheckBox(icon, selected);
	box.setOpaque(opaque);
	return box;
    }

    /**
     * Builds an unlabeled box and then sets its selection state.
     */
    public static JCheckBox checkBox(boolean selected) {
	JCheckBox box = new JCheckBox();
	box.setOpaque(opaque);
	box.setSelected(selected);
	return box;
    }

    public static JCheckBox checkBox(String label) {
	JCheckBox box = new JCheckBox(ResourceLoader.getBundle().getString(label));
	box.setOpaque(opaque);
	return box;
    }
    
    public static JCheckBox checkBox(String label, char mnemonic, boolean selected) {
	JCheckBox box = new JCheckBox(ResourceLoader.getBundle().getString(label));
	box.setMnemonic(mnemonic);
	box.setSelected(selected);
	box.setOpaque(opaque);
	return box;
    }
    
    public static JCheckBox checkBox(String label, boolean selected) {
	JCheckBox box = new JCheckBox(ResourceLoader.getBundle().getString(label));
	box.setSelected(selected);
	box.setOpaque(opaque);
	return box;
    }

    /**
     * The label is shown as given, with no bundle lookup.
     */
    public static JToggleButton toggleButton(String label) {
	JToggleButton button = new JToggleButton(label);
	button.setOpaque(opaque);
	return button;
    }

    /**
     * Returns a plain frame; the opacity flag is not applied to frames or dialogs.
     */
    public static JFrame frame() {
	return new JFrame();
    }

    public static JFileChooser fileChooser() {
	JFileChooser chooser = new JFileChooser();
	chooser.setOpaque(opaque);
	return chooser;
    }

    public static JDialog dialog
	(Dialog parent, String title, boolean modal) 
    {
	return new JDialog(parent, title, modal);
    }

    public static JDialog dialog
	(Frame parent, String title, boolean modal) 
    {
	return new JDialog(parent, title, modal);
    }

    public static JSeparator separator() {
	JSeparator separator = new JSeparator();
	separator.setOpaque(opaque);
	return separator;
    }

    public static JSeparator separator(int orientation) {
	JSeparator separator = new JSeparator(orientation);
	separator.setOpaque(opaque);
	return separator;
    }

    public static JComboBox comboBox() {
	JComboBox box = new JComboBox();
	box.setOpaque(opaque);
	return box;
    }

    /**
     * Each element of the vector becomes one entry in the box.
     */
    public static JComboBox comboBox(Vector vector) {
	JComboBox box = new JComboBox(vector);
	box.setOpaque(opaque);
	return box;
    }

    public static JComboBox comboBox(String[] array) {
	JComboBox box = new JComboBox(array);
	box.setOpaque(opaque);
	return box;
    }

    public static JComboBox comboBox(Object[] array) {
	JComboBox box = new JComboBox(array);
	box.setOpaque(opaque);
	return box;
    }

    public static JComboBox comboBox(ComboBoxModel model) {
	JComboBox box = new JComboBox(model);
	box.setOpaque(opaque);
	return box;
    }

    public static JRadioButton radioButton() {
	JRadioButton button = new JRadioButton();
	button.setOpaque(opaque);
	return button;
    }

    public static JRadioButton radioButton(String label) {
	JRadioButton button = new JRadioButton(ResourceLoader.getBundle().getString(label));
	button.setOpaque(opaque);
	return button;
    }

    /**
     * The label is passed through as is, unlike the other radio button overloads that look their
     * text up in the bundle.
     */
    public static JRadioButton radioButton(String label, boolean selected) {
	JRadioButton button = new JRadioButton(label, selected);
	button.setOpaque(opaque);
	return button;
    }

    public static JRadioButton radioButton(String label, char mnemonic) {
	JRadioButton button = new JRadioButton(ResourceLoader.getBundle().getString(label));
	button.setOpaque(opaque);
	button.setMnemonic(mnemonic);
	return button;
    }

    /**
     * Builds one radio button per bundle key, in the order of the labels array; an empty array
     * gives an empty result.
     */
    public static JRadioButton[] radioButtons(String[] labels) {
	JRadioButton[] array = new JRadioButton[labels.length];
	for (int i = 0; i < array.length; ++i) {
	    array[i] = new JRadioButton(ResourceLoader.getBundle().getString(labels[i]));
	    array[i].setOpaque(opaque);
	}
	// Listeners are attached in a second loop because each one receives the whole array, and
	// during the first loop later slots are still null.
	for (int i = 0; i < array.length; ++i) {
	    array[i].addActionListener(new ExclusiveSelectListener(i, array));
	}
	return array;
    }

    public static JPanel panel() {
	JPanel panel = new JPanel();
	panel.setOpaque(opaque);
	return panel;
    }

    /**
     * The parameter shadows the static flag, so this panel takes the caller's opacity and ignores
     * the shared setting.
     */
    public static JPanel panel(boolean opaque) {
	JPanel panel = new JPanel();
	panel.setOpaque(opaque);
	return panel;
    }

    public static JPanel panel(LayoutManager layout) {
	JPanel panel = new JPanel(layout);
	panel.setOpaque(opaque);
	return panel;
    }
    
    public static JInternalFrame internalFrame
	    (String title, boolean resizable, boolean closable, 
	     boolean maximizable, boolean iconifiable) 
    {
	JInternalFrame frame = 
	    new JInternalFrame
	    (title, resizable, closable, maximizable, iconifiable);
	frame.setOpaque(opaque);
	return frame;
    }
    
    public static JDesktopPane desktopPane() {
	JDesktopPane pane = new JDesktopPane();
	pane.setOpaque(opaque);
	return pane;
    }

    public static JFileChooser fileChooser(String currentDirectoryPath) {
	JFileChooser chooser = new JFileChooser(currentDirectoryPath);
	chooser.setOpaque(opaque);
	return chooser;
    }

    public static JOptionPane optionPane() {
	JOptionPane pane = new JOptionPane();
	pane.setOpaque(opaque);
	return pane;
    }

    public static JTextField textField() {
	JTextField field = new JTextField();
	field.setOpaque(opaque);
	return field;
    }

    public static JTextField textField(int columns) {
	JTextField field = new JTextField(columns);
	field.setOpaque(opaque);
	return field;
    }

    public static JTextField textField(Document document) {
	// Passing null text keeps whatever content the given document already holds, and zero columns
	// leaves the preferred width to the layout.
	JTextField field = new JTextField(document, null, 0);
	field.setOpaque(opaque);
	return field;
    }

    public static JTextField textField(String text, int columns) {
	JTextField field = new JTextField(text, columns);
	field.setOpaque(opaque);
	return field;
    }
    
    public static JTextField textField(String text) {
	JTextField field = new JTextField(text);
	field.setOpaque(opaque);
	return field;
    }

    public static JPasswordField passwordField() {
	JPasswordField field = new JPasswordField();
	field.setOpaque(opaque);
	return field;
    }

    public static JPasswordField passwordField(String text) {
	JPasswordField field = new JPasswordField(text);
	field.setOpaque(opaque);
	return field;
    }

    public static JPasswordField passwordField(int columns) {
	JPasswordField field = new JPasswordField(columns);
	field.setOpaque(opaque);
	return field;
    }

    public static JSplitPane splitPane() {
	JSplitPane pane = new JSplitPane();
	pane.setOpaque(opaque);
	return pane;
    }

    public static JSplitPane splitPane(int orientation) {
	JSplitPane pane = new JSplitPane(orientation);
	pane.setOpaque(opaque);
	return pane;
    }

    public static JSplitPane splitPane(int orientation, boolean continuousLayout) {
	JSplitPane pane = new JSplitPane(orientation, continuousLayout);
	pane.setOpaque(opaque);
	return pane;
    }

    public static JSplitPane splitPane
	(int orientation, boolean continuousLayout,
	 Component leftComponent, Component rightComponent) {
	JSplitPane pane = new JSplitPane
	    (orientation, continuousLayout, leftComponent, rightComponent);
	pane.setOpaque(opaque);
	return pane;
    }

    public static JSlider slider(int min, int max, int value) {
	JSlider slider = new JSlider(min, max, value);
	slider.setOpaque(opaque);
	return slider;
    }

    public static JSlider slider(int orientation, int min, int max, int value){
	JSlider slider = new JSlider(orientation, min, max, value);
	slider.setOpaque(opaque);
	return slider;
    }

    /**
     * Tabbed panes are returned without applying the opacity flag.
     */
    public static JTabbedPane tabbedPane() {
	return new JTabbedPane();
    }

    public static JTabbedPane tabbedPane(int tabPlacement) {
	return new JTabbedPane(tabPlacement);
    }

    public static JList list() {
	JList list = new JList();
	list.setOpaque(opaque);
	return list;
    }

    public static JList list(ListModel listModel) {
	JList list = new JList(listModel);
	list.setOpaque(opaque);
	return list;
    }

    public static JList list(Object[] array) {
	JList list = new JList(array);
	list.setOpaque(opaque);
	return list;
    }

    public static JList list(Vector vector) {
	JList list = new JList(vector);
	list.setOpaque(opaque);
	return list;
    }

    public static JScrollPane scrollPane() {
	JScrollPane scrollPane = new JScrollPane();
	scrollPane.setOpaque(opaque);
	return scrollPane;
    }

    public static JScrollPane scrollPane(Component view) {
	JScrollPane scrollPane = new JScrollPane(view);
	scrollPane.setOpaque(opaque);
	return scrollPane;
    }

    public static JTextArea textArea() {
	JTextArea area = new JTextArea();
	area.setOpaque(opaque);
	return area;
    }

    public static JTextArea textArea(String text) {
	JTextArea area = new JTextArea(text);
	area.setOpaque(opaque);
	return area;
    }

    public static JTextArea textArea(int rows, int columns) {
	JTextArea area = new JTextArea(rows, columns);
	area.setOpaque(opaque);
	return area;
    }

    public static JLabel label() {
	JLabel label = new JLabel();
	label.setOpaque(opaque);
	return label;
    }

    public static JLabel label(String text) {
	JLabel label = new JLabel(ResourceLoader.getBundle().getString(text));
	label.setOpaque(opaque);
	return label;
    }

    public static JLabel label(String text, char mnemonic, Component component) {
	JLabel label = new JLabel(ResourceLoader.getBundle().getString(text));
	label.setDisplayedMnemonic(mnemonic);
	label.setLabelFor(component);
	label.setOpaque(opaque);
	return label;
    }

    public static JLabel label(Icon image) {
	JLabel label = new JLabel(image);
	label.setOpaque(opaque);
	return label;
    }

    /**
     * The alignment is one of the SwingConstants horizontal values, such as LEFT, CENTER or RIGHT.
     */
    public static JLabel label(ImageIcon image, int horizontalAlignment) {
	JLabel label = new JLabel(image, horizontalAlignment);
	label.setOpaque(opaque);
	return label;
    }

    public static JLabel label(String text, int horizontalAlignment) {
	JLabel label = new JLabel(ResourceLoader.getBundle().getString(text), horizontalAlignment);
	label.setOpaque(opaque);
	return label;
    }

    public static JLabel label(String text, Icon icon, int horizontalAlignment) {
	JLabel label = 
	    new JLabel(ResourceLoader.getBundle().getString(text), icon, horizontalAlignment);
	label.setOpaque(opaque);
	return label;
    }

    public static JMenuItem menuItem() {
	JMenuItem item = new JMenuItem();
	item.setOpaque(opaque);
	return item;
    }
	
    public static JMenuItem menuItem(Icon icon) {
	JMenuItem item = new JMenuItem(icon);
	item.setOpaque(opaque);
	return item;
    }

    /**
     * Text and icon are used directly; there is no bundle lookup in this overload.
     */
    public static JMenuItem menuItem(String text, Icon icon) {
	JMenuItem item = new JMenuItem(text, icon);
	item.setOpaque(opaque);
	return item;
    }

    public static JMenuItem menuItem(Action action) {
	JMenuItem item = new JMenuItem(action);
	item.setOpaque(opaque);
	return item;
    }

    public static JMenuItem menuItem(String text) {
	JMenuItem item = new JMenuItem(ResourceLoader.getBundle().getString(text));
	item.setOpaque(opaque);
	return item;
    }

    /**
     * This overload passes the mnemonic as an int key code to the constructor, while the char
     * overload below sets it afterwards with setMnemonic.
     */
    public static JMenuItem menuItem(String text, int mnemonic) {
	JMenuItem item = new JMenuItem(ResourceLoader.getBundle().getString(text), mnemonic);
	item.setOpaque(opaque);
	return item;
    }

    public static JMenuItem menuItem(String text, char mnemonic) {
	JMenuItem item = new JMenuItem(ResourceLoader.getBundle().getString(text));
	item.setMnemonic(mnemonic);
	item.setOpaque(opaque);
	return item;
    }

    public static JCheckBoxMenuItem checkBoxMenuItem(String text) {
	JCheckBoxMenuItem item = new JCheckBoxMenuItem(ResourceLoader.getBundle().getString(text));
	item.setOpaque(opaque);
	return item;
    }

    public static JRadioButtonMenuItem radioButtonMenuItem() {
	JRadioButtonMenuItem item = new JRadioButtonMenuItem();
	item.setOpaque(opaque);
	return item;
    }

    public static JRadioButtonMenuItem radioButtonMenuItem(String text) {
	JRadioButtonMenuItem item = new JRadioButtonMenuItem(ResourceLoader.getBundle().getString(text));
	item.setOpaque(opaque);
	return item;
    }

    /**
     * All items share one ButtonGroup, so selecting one item clears the others.
     */
    public static JRadioButtonMenuItem[] radioButtonMenuItems(String[] labels) {
	JRadioButtonMenuItem[] array = new JRadioButtonMenuItem[labels.length];
	ButtonGroup group = new ButtonGroup();
	for (int i = 0; i < array.length; ++i) {
	    array[i] = new JRadioButtonMenuItem(ResourceLoader.getBundle().getString(labels[i]));
	    array[i].setOpaque(opaque);
	    group.add(array[i]);
	}
	// The guard keeps an empty labels array from failing here; a non-empty result starts with its
	// first item selected.
	if (array.length > 0) {
	    array[0].setSelected(true);
	}
	return array;
    }

    public static JMenu menu(String text) {
	JMenu menu = new JMenu(ResourceLoader.getBundle().getString(text));
	menu.setOpaque(opaque);
	return menu;
    }

    public static JMenu menu(String text, char mnemonic) {
	JMenu menu = new JMenu(ResourceLoader.getBundle().getString(text));
	menu.setOpaque(opaque);
	menu.setMnemonic(mnemonic);
	return menu;
    }

    public static JProgressBar progressBar() {
	JProgressBar bar = new JProgressBar();
	bar.setOpaque(opaque);
	return bar;
    }

    public static JMenuBar menuBar() {
	JMenuBar bar = new JMenuBar();
	bar.setOpaque(opaque);
	return bar;
    }
    
    public static JPopupMenu popupMenu() {
	JPopupMenu menu = new JPopupMenu();
	menu.setOpaque(opaque);
	return menu;
    }

    /**
     * Marks a component so the next setEnabledRecursive walk that reaches it leaves it and its
     * children unchanged.
     */
    public static void register(Component component) {
	components.add(component);
    }
    
    /**
     * Drops every pending exemption, including those no walk has consumed yet.
     */
    public static void clearComponents() {
	components.clear();
    }

    public static void setEnabledRecursive(Container container, boolean value) {
	// This local array shadows the static registry, which is why the registry is reached through
	// the class name below.
	Component[] components = container.getComponents();
	for (int i = 0; i < components.length; ++i) {
	    // A registered component is skipped once (with its children)
	    // and removed from the registry.
	    if (!ComponentFactory.components.remove(components[i])) {
		components[i].setEnabled(value);
		// Only containers are descended into, so the walk stops at leaf components. For example, a
		// panel holding a registered text field and a button: the button is set, the field is
		// skipped, and the field's registration is used up.
		if (components[i] instanceof Container) {
		    setEnabledRecursive((Container) components[i], value);
		}
	    }
	}
    }
    
    /**
     * Shifts the popup so it opens to the left of or above the point when it would otherwise run
     * past the right or bottom screen edge.
     */
    public static void showPopup(JPopupMenu menu, Container container, int x, int y) {
	Point point = new Point(x, y);
	Dimension d = menu.getPreferredSize();
	Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
	Point promptPoint = container.getLocationOnScreen();
	// The test uses the untouched copy in point while x itself is adjusted. Example: container at
	// screen x 1000, click at x 200, menu width 150, screen width 1280; 1000 + 200 + 150 = 1350
	// exceeds 1280, so x becomes 50 and the menu ends at the click.
	if (promptPoint.x + point.x + d.width > screen.width) {
	    x -= d.width;
	}
	if (promptPoint.y + point.y + d.height > screen.height) {
	    y -= d.height;
	}	
	menu.show(container, x, y);
    }

    /**
     * Renders the component off screen at its current size and writes it to filePath as a JPEG. A
     * component with zero width or height makes the BufferedImage constructor throw, and that
     * exception is caught below like any other failure.
     */
    public static void saveImage(Component component, String filePath) {
	try {
	    BufferedImage image = 
		new BufferedImage(component.getWidth(), component.getHeight(), 
			BufferedImage.TYPE_INT_RGB);
	    // Paints into the image's graphics rather than capturing the screen, so the component need
	    // not be visible for this to run.
	    component.paint(image.createGraphics());
	    OutputStream output = 
		new BufferedOutputStream(new FileOutputStream(filePath));
	    try {
		JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(output);
		JPEGEncodeParam param = encoder.getDefaultJPEGEncodeParam(image);
		// Quality 0.95 on the 0 to 1 scale; the true flag forces baseline quantization tables.
		param.setQuality(0.95f, true);
		encoder.encode(image, param);
	    }
	    finally {
		// Closing in finally releases the file even if encoding throws.
		output.close();
	    }
	}
	catch (Exception e) {
	    // Failures are printed to standard output and not rethrown, so the caller cannot tell
	    // whether the file was written.
	    e.printStackTrace(System.out);
	}
    }

    /**
     * Gives every JComponent in the list the preferred width of the widest one, keeping each
     * component's own height; other elements are ignored. For widths 80 and 120, both end up at
     * 120. An empty list changes nothing.
     */
    public static void equalizeWidths(List components) {
	int width = 0;
	for (Iterator iterator = components.iterator(); iterator.hasNext();) {
	    Object object = iterator.next();
	    if (object instanceof JComponent) {
		JComponent component = (JComponent) object;
		width = Math.max(width, component.getPreferredSize().width);
	    }	
	}
	// A second pass is needed because the maximum is only known after every width has been read.
	for (Iterator iterator = components.iterator(); iterator.hasNext();) {
	    Object object = iterator.next();
	    if (object instanceof JComponent) {
		JComponent component = (JComponent) object;
		component.setPreferredSize
		(new Dimension
		 (width, component.getPreferredSize().height));
	    }	
	}
    }

    /** For a combo box, adds the listener to its arrow button if it 
    has one; otherwise adds it to the component itself. */
    public static void addListener
    (JComponent component, MouseListener listener) {
	if (component instanceof JComboBox) {
	    Component[] components = component.getComponents();
	    Component foundComponent = null;
	    for (int i = 0; i < components.length; ++i) {
		// The first JButton child found is taken as the arrow button; the remaining children are
		// not checked.
		if (components[i] instanceof JButton) {
		    foundComponent = components[i];
		    break;
		}
	    }
	    if (foundComponent != null) {
		foundComponent.addMouseListener(listener);
	    }
	    else {
		component.addMouseListener(listener);
	    }
	}
	else {
	    component.addMouseListener(listener);
	}
    }

    /**
     * The text is a bundle key, and the border combines an etched line with the looked-up title,
     * replacing any border the component already had.
     */
    public static void setTitledBorder(String text, JComponent component) {
	component.setBorder
	(BorderFactory.createTitledBorder
	 (BorderFactory.createEtchedBorder(),
	  ResourceLoader.getBundle().getString(text)));
    }
    
    /**
     * Returns the most recently pushed dialog without removing it, or null if none is stored.
     */
    public static JDialog peekDialog() {
	if (ComponentFactory.dialogStack.size() == 0) {
	    return null;
	}
	return (JDialog) ComponentFactory.dialogStack.peek();
    }
    
    /**
     * The dialog stays on the stack until popDialog removes it.
     */
    public static void pushDialog(JDialog dialog) {
	ComponentFactory.dialogStack.push(dialog);
    }
    
    /**
     * Removes and returns the newest dialog, or null when the stack is empty.
     */
    public static JDialog popDialog() {
	if (ComponentFactory.dialogStack.size() == 0) {
	    return null;
	}
	return (JDialog) ComponentFactory.dialogStack.pop();
    }
}
