/*
 * On each action, sets the selected state of every button in the array.
 */
package app.swing.widgets;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JRadioButton;

/**
 * Keeps the button at index selected and deselects the rest of its group.
 */
public class ExclusiveSelectListener implements ActionListener {
    private final int index;
    private final JRadioButton[] group;

    public ExclusiveSelectListener(int index, JRadioButton[] group) {
	this.index = index;
	this.group = group;
    }

    public void actionPerformed(ActionEvent e) {
	for (int i = 0; i < group.length; ++i) {
	    // With index 1 of three buttons, the states become false, true, false.
	    group[i].setSelected(i == index);
	}
    }
}
