/*
 * Tests the Swing helpers: ProportionalLayout placing cells by weight, ComponentFactory building
 * labelled widgets from the bundle, radio groups, JPEG export, recursive enabling with a registry,
 * equal widths, a dialog stack and popup placement near the screen edge, and WindowSizes by name.
 * form builds the 300 by 100 panel that several tests share, and tests that touch
 * ComponentFactory's static state clear it before they end.
 */
package app.swing.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.MissingResourceException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class SwingWidgetsTest {

    /** Column 1 fixed at 100 pixels, column 2 the rest; two equal rows. */
    private static JPanel form() {
        ProportionalLayout layout = new ProportionalLayout(2, 2);
        // Weight 100 gives column 1 a fixed 100 pixels, and weight 1 gives column 2 the remaining
        // 200 of the 300-pixel width.
        layout.setColumnWeight(1, 100);
        layout.setColumnWeight(2, 1);
        // Two halves of the 100-pixel height, so each row is 50 pixels high.
        layout.setRowWeight(1, 0.5);
        layout.setRowWeight(2, 0.5);
        JPanel panel = ComponentFactory.panel(layout);
        panel.add(ComponentFactory.label("label.name"), "x=1,y=1,s=fill");
        // s=fill and s=FILL both fill their cell, so the option value is not case-sensitive.
        panel.add(ComponentFactory.textField("Alice"), "x=2,y=1,s=FILL");
        // w=2 spans both columns; without s=fill the button keeps its preferred size.
        panel.add(ComponentFactory.button("button.ok"), "x=1,y=2,w=2");
        panel.setSize(300, 100);
        // setSize followed by doLayout places the children without showing any window.
        panel.doLayout();
        return panel;
    }

    @Test
    public void laysOutLabelledWidgetsByWeight() {
        JPanel panel = form();
        JLabel label = (JLabel) panel.getComponent(0);
        JTextField field = (JTextField) panel.getComponent(1);
        JButton ok = (JButton) panel.getComponent(2);
        assertEquals("Name", label.getText());
        assertEquals("OK", ok.getText());
        // Cell 1,1 covers x 0 to 100 and y 0 to 50; a 2-pixel gap on each side gives 96 by 46 at
        // (2,2).
        assertEquals(new Rectangle(2, 2, 96, 46), label.getBounds());
        // Column 2 runs from 100 to 300, so the field starts at 102 and is 200 - 4 = 196 wide.
        assertEquals(new Rectangle(102, 2, 196, 46), field.getBounds());
        // a flowing cell keeps its preferred size, centred across both columns of row 2
        Dimension preferred = ok.getPreferredSize();
        // The button is centred across the full 300-pixel width of both columns.
        assertEquals((300 - preferred.width) / 2, ok.getX());
        assertEquals(preferred.width, ok.getWidth());

        // the cells start inside the container's border
        panel.setBorder(BorderFactory.createEmptyBorder(10, 20, 0, 0));
        panel.doLayout();
        // The 20-pixel left and 10-pixel top border move the origin: 2 + 20 = 22 and 2 + 10 = 12.
        assertEquals(new Point(22, 12), label.getLocation());

        // the cells share the container's real size, not its preferred one
        panel.setBorder(null);
        panel.setPreferredSize(new Dimension(200, 50));
        panel.doLayout();
        // The 200 by 50 preferred size is ignored; the bounds match the first layout at the
        // panel's real 300 by 100.
        assertEquals(new Rectangle(102, 2, 196, 46), field.getBounds());
    }

    @Test(expected = MissingResourceException.class)
    public void aMissingBundleKeyThrows() {
        // Unlike ResourceLoader.getString, which echoes a missing key, the factory lets the
        // bundle's MissingResourceException escape.
        ComponentFactory.label("no.such.key");
    }

    @Test
    public void radioButtonsKeepOneSelected() {
        JRadioButton[] group = ComponentFactory.radioButtons(new String[] { "radio.one", "radio.two", "radio.three" });
        assertEquals("Two", group[1].getText());
        group[0].doClick();
        group[2].doClick();
        assertFalse(group[0].isSelected());
        assertTrue(group[2].isSelected());
        // Clicking the selected button again leaves it selected, so the group never ends up with
        // nothing chosen.
        group[2].doClick();
        assertTrue(group[2].isSelected());
        JRadioButtonMenuItem[] items = ComponentFactory.radioButtonMenuItems(new String[] { "radio.one", "radio.two" });
        // The first menu item starts selected without any click.
        assertTrue(items[0].isSelected());
        items[1].doClick();
        assertFalse(items[0].isSelected());
    }

    @Test
    public void savesAJpegOfTheComponent() throws Exception {
        JPanel panel = form();
        File file = File.createTempFile("form", ".jpg");
        // The JPEG comes out at the panel's own 300 by 100 size.
        ComponentFactory.saveImage(panel, file.getPath());
        BufferedImage image = ImageIO.read(file);
        assertEquals(300, image.getWidth());
        assertEquals(100, image.getHeight());
    }

    @Test
    public void enablesRecursivelyButSkipsRegisteredOnce() {
        JPanel panel = form();
        // A registered component is skipped by the first recursive disable only; the second call
        // disables it as well.
        ComponentFactory.register(panel.getComponent(1));
        ComponentFactory.setEnabledRecursive(panel, false);
        assertFalse(panel.getComponent(0).isEnabled());
        assertTrue(panel.getComponent(1).isEnabled());
        ComponentFactory.setEnabledRecursive(panel, false);
        assertFalse(panel.getComponent(1).isEnabled());
        // Empties the registry so later tests start without registered components.
        ComponentFactory.clearComponents();

        JButton a = ComponentFactory.button("button.ok"), b = ComponentFactory.button();
        b.setPreferredSize(new Dimension(120, 20));
        a.setPreferredSize(new Dimension(80, 30));
        // Entries that are not components are ignored; each component gets the widest preferred
        // width, 120, and keeps its own height, 30 for a.
        ComponentFactory.equalizeWidths(Arrays.asList(a, b, "not a component"));
        assertEquals(new Dimension(120, 30), a.getPreferredSize());
    }

    @Test
    public void keepsDialogsInPushOrder() {
        JDialog first = new JDialog(), second = new JDialog();
        ComponentFactory.pushDialog(first);
        ComponentFactory.pushDialog(second);
        // The dialogs form a stack: peek returns the last one pushed without removing it, and pops
        // come back in reverse order.
        assertSame(second, ComponentFactory.peekDialog());
        assertSame(second, ComponentFactory.popDialog());
        assertSame(first, ComponentFactory.popDialog());
    }

    @Test
    public void aPopupNearTheScreenEdgeOpensInward() throws Exception {
        // Runs on the event dispatch thread, where Swing expects windows and menus to be created
        // and shown.
        SwingUtilities.invokeAndWait(() -> {
            JFrame frame = new JFrame();
            Dimension screen = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
            frame.setBounds(screen.width - 200, screen.height - 200, 200, 200);
            frame.setVisible(true);
            JPopupMenu menu = ComponentFactory.popupMenu();
            menu.add("one");
            menu.add("two");
            // Opening at 190,190 inside a 200-pixel frame in the screen's bottom-right corner
            // would put the menu past the edge, so showPopup has to move it back on screen.
            ComponentFactory.showPopup(menu, frame.getContentPane(), 190, 190);
            java.awt.Point at = menu.getLocationOnScreen();
            assertTrue(at.x + menu.getWidth() <= screen.width);
            assertTrue(at.y + menu.getHeight() <= screen.height);
            menu.setVisible(false);
            frame.dispose();
        });
    }

    @Test
    public void windowSizesByName() {
        Dimension screen = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        // login has a fixed size in pixels, RealTimeSet is a share of the screen, and an unknown
        // name gives 0 by 0.
        assertEquals(new Dimension(338, 194), WindowSizes.forName("login"));
        assertEquals(new Dimension(screen.width / 4, screen.height / 2), WindowSizes.forName("RealTimeSet"));
        assertEquals(new Dimension(0, 0), WindowSizes.forName("unknown"));
        // maxWidth is 95 percent of the screen width, multiplied before the integer division.
        assertEquals(screen.width * 95 / 100, WindowSizes.maxWidth);
    }
}
