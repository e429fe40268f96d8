package app.swing.widgets;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This <CODE>LayoutManager</CODE> lays out components in a grid whose
 * column widths and row heights are set by weights. Components are placed
 * at specific x, y cell locations and may span an x-range and y-range
 * of cells.
 */
public class ProportionalLayout implements LayoutManager2 {

	/** Per column weights; values above 1 are fixed widths in pixels. */
	private double columnWeights[]=null;

	/** Per row weights; values above 1 are fixed heights in pixels. */
	private double rowWeights[]=null;

	/** The maximum horizontal inset in pixels of a component within its cell. */
	private int maxWidth = 2;

	/** The maximum vertical inset in pixels of a component within its cell. */
	private int maxHeight = 2;

	/** The horizontal gap between components. */
	private int hGap = 1;

	/** The vertical gap between components. */
	private int vGap = 1;

	/** The computed left, right, top and bottom bounds of every cell. */
	private int cellBounds[][][] = null;

	/** <CODE>Vector</CODE> of components to be managed. */
	private Vector cells = new Vector();

	/** Placement column of the next component, default is 1. */
	private int currentColumn = 1;

	/** Placement row of the next component, default is 1. */
	private int currentRow = 1;

	/** Per component sizing to fill it's cell of this layout. */
	public final static int FILL = 0;

	/** Per component sizing to float in it's cell of this layout. */
	public final static int FLOW = 1;

	/**
	 * Constructs an instance ProportionalLayout with the given number of columns and rows.
	 */
	public ProportionalLayout(int columns, int rows) {
		// Zero columns makes the next-cell arithmetic in addLayoutComponent divide by zero.
		columnWeights = new double[columns];
		rowWeights = new double[rows];
		// Every row and column starts with an equal share, for example 0.25 each for 4 columns.
		normalizeWeights();
	}

	/**
	 * Set percent of total grid row width, in float format.
	 */
	public void setColumnWeight(int column, double weight) {
		// Columns are numbered from 1, so 0 or a number above the count throws
		// ArrayIndexOutOfBoundsException.
		columnWeights[column-1] = weight;
	}

	/**
	 * Set percent of total grid column height, in float format.
	 */
	public void setRowWeight(int row, double weight) {
		// Rows are numbered from 1, so 0 or a number above the count throws
		// ArrayIndexOutOfBoundsException.
		rowWeights[row-1] = weight;
	}

	/**
	 * Set maximum horizontal and vertical inset of a component in its cell.
	 */
	public void setMaxSize(int maxWidth, int maxHeight) {
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
	}

	/**
	 * Set the horizontal and vertical gaps between all
	 * the components held by this ProportionalLayout.
	 */
	public void setGaps(int hGap, int vGap) {
		this.hGap = hGap;
		this.vGap = vGap;
	}

	/**
	 * Add component at supplied (x,y) coords, perhaps with constraints.
	 */
	public void addLayoutComponent(String constraints, Component comp) {
		synchronized (comp.getTreeLock()) {
			Cell cell = new Cell();
			cell.column = currentColumn;
			cell.row = currentRow;

			if (constraints!=null) {
				// Keys and values are lower-cased, so "X=2" and "s=FILL" both work. A malformed or
				// non-numeric pair is skipped and leaves that field at its earlier value.
				StringTokenizer sTokenizer = new StringTokenizer(constraints.toLowerCase().trim(), ",");
				while ( sTokenizer.hasMoreTokens() ) {
					try {
						StringTokenizer tokenizer = new StringTokenizer(sTokenizer.nextToken(), "=");
						String token = tokenizer.nextToken();

						if (token.equals("x")) {
							cell.column = Integer.parseInt(tokenizer.nextToken());
						} else if (token.equals("y")) {
							cell.row = Integer.parseInt(tokenizer.nextToken());
						} else if (token.equals("w")) {
							cell.colSpan = Integer.parseInt(tokenizer.nextToken());
						} else if (token.equals("h")) {
							cell.rowSpan = Integer.parseInt(tokenizer.nextToken());
						} else if (token.equals("s")) {
							token = tokenizer.nextToken();
							if (token.equals("flow"))
								cell.sizing = FLOW;
							else if (token.equals("fill"))
								cell.sizing = FILL;
							else
								cell.sizing = Integer.parseInt(token);
						}
					} catch (Exception e) {
					}
				}
			}

			cell.component = comp;
			cells.addElement(cell);

			//update current x,y for 'standard' placement
			int current = (cell.row - 1)*columnWeights.length + cell.column + cell.colSpan;
			currentRow = (current - 1) / columnWeights.length + 1;
			currentColumn = (current - 1) % columnWeights.length + 1;
		}
	}

	/**
	 * Lay out the components of the supplied container.
	 */
	public void layoutContainer(Container target) {
		synchronized (target.getTreeLock()) {
			//calc total x and y space to work with.
			cellBounds = computeBounds(target.getSize(), target.getInsets());

			for (int i = 0; i < cells.size(); i++) {
				Cell cell = (Cell) cells.elementAt(i);
				Component comp = cell.component;

				//calc component bounds
				int w = cellBounds[cell.column-1+cell.colSpan-1][cell.row-1][1] - cellBounds[cell.column-1][cell.row-1][0];
				int h = cellBounds[cell.column-1][cell.row-1+cell.rowSpan-1][3] - cellBounds[cell.column-1][cell.row-1][2];

				//calc component sizing
				if (cell.sizing==FILL)
					comp.setSize(w, h);
				else if (cell.sizing==FLOW)
					comp.setSize(Math.min(w, comp.getPreferredSize().width),
								 Math.min(h, comp.getPreferredSize().height));

				//calc component location
				Dimension cSize = comp.getSize();
				// Centers the component in the spanned area, which matters for FLOW cells smaller
				// than that area.
				comp.setBounds((cellBounds[cell.column-1+cell.colSpan-1][cell.row-1][1] + cellBounds[cell.column-1][cell.row-1][0] - cSize.width)/2,
							   (cellBounds[cell.column-1][cell.row-1+cell.rowSpan-1][3] + cellBounds[cell.column-1][cell.row-1][2] - cSize.height)/2,
							   cSize.width, cSize.height);
			}
		}
	}

	public Dimension minimumLayoutSize(Container parent) {
		return preferredLayoutSize(parent);
	}

	public Dimension preferredLayoutSize(Container parent) {
		// The preferred size is whatever size the parent already has, so layoutContainer divides
		// up the current size.
		return parent.getSize();
	}

	public void removeLayoutComponent(Component comp) {
	}

	/**
	 * Implement LayoutManager2.
	 */
	public void addLayoutComponent(Component comp, Object constraints) {
		synchronized (comp.getTreeLock()) {
			// Null goes to the string form, and the instanceof test below fails for null, so the
			// component is added only once. Constraints of any other type leave the component
			// unmanaged.
			if (constraints==null)
				addLayoutComponent((String) constraints, comp);
			if (constraints instanceof String)
				addLayoutComponent((String) constraints, comp);
		}
	}

	public float getLayoutAlignmentX(Container target) {
		return 0.0f;
	}

	public float getLayoutAlignmentY(Container target) {
		return 0.0f;
	}

	public void invalidateLayout(Container target) {
	}

	public Dimension maximumLayoutSize(Container parent) {
		return parent.getSize();
	}

	private void normalizeWeights() {
		for (int i = 0; i < columnWeights.length; i++)
			columnWeights[i] = 1d/columnWeights.length;
		for (int i = 0; i < rowWeights.length; i++)
			rowWeights[i] = 1d/rowWeights.length;
	}

	/**
	 * Compute the left, right, top and bottom bounds
	 * of every cell from the column and row weights.
	 */
	private int[][][] computeBounds(Dimension containerSize, Insets insets) {
		// Weights up to 1 are shares of the space left after fixed columns and rows, and are
		// rescaled here to sum to 1. The rescaling writes back into the weight arrays, so a later
		// layout sees weights that are already normalized. Weights above 1 are pixel sizes taken
		// as they are.
		cellBounds = new int[columnWeights.length][rowWeights.length][4];
		double x, y;

		//height
		final int top = insets.top;
		final int bottom = containerSize.height - insets.bottom;

		//width
		final int left = insets.left;
		final int right = containerSize.width - insets.right;

		//collect relative sizes
		double tRelativeColumnWeight = 0;
		for (int i = 0; i < columnWeights.length; i++)
			if (columnWeights[i]<=1d)
				tRelativeColumnWeight += columnWeights[i];
		if (tRelativeColumnWeight != 0)
			for (int i = 0; i < columnWeights.length; i++)
				if (columnWeights[i]<=1d)
					columnWeights[i] = (columnWeights[i]/tRelativeColumnWeight);

		//subtotal of fixed size columns
		double tFixedColumnSize = 0;
		for (int i = 0; i < columnWeights.length; i++)
			if (columnWeights[i]>1d) tFixedColumnSize += columnWeights[i];
		// For example, column weights 0.2, 0.2 and 100 in a width of 300 with no insets rescale to
		// 0.5, 0.5 and 100. That leaves 200 to stretch, so every column is 100 wide.
		double stretchWidth = right - left - tFixedColumnSize;

		//calculate left,right bounds of cols
		x = left;
		for (int i=0; i<columnWeights.length; i++) {
			double columnWidth = (columnWeights[i]>1d ? columnWeights[i] : columnWeights[i]*stretchWidth);
			// Keeps each cell non-negative: a 3 pixel column gets an inset of 1, not 2.
			int inset = Math.min(maxWidth, (int)(columnWidth/2));//inset at most half this column
			for (int j=0; j<rowWeights.length; j++) {
				cellBounds[i][j][0] = (int)x+inset;
				cellBounds[i][j][1] = (int)(x+columnWidth)-inset;
			}
			x += columnWidth;
		}

		//collect relative weights
		double tRelativeRowWeight = 0;
		for (int i = 0; i < rowWeights.length; i++)
			if (rowWeights[i]<=1d)
				tRelativeRowWeight += rowWeights[i];
		if (tRelativeRowWeight != 0)
			for (int i = 0; i < rowWeights.length; i++)
				if (rowWeights[i]<=1d)
					rowWeights[i] = (rowWeights[i]/tRelativeRowWeight);

		//subtotal of fixed size rows
		double tFixedRowSize = 0;
		for (int i = 0; i < rowWeights.length; i++)
			if (rowWeights[i]>1d) tFixedRowSize += rowWeights[i];
		double stretchHeight = bottom - top - tFixedRowSize;

		//calculate top,bottom coords of rows
		y = top;
		for (int i=0; i<rowWeights.length; i++) {
			double rowHeight = (rowWeights[i]>1d ? rowWeights[i] : rowWeights[i]*stretchHeight);
			int inset = Math.min(maxHeight, (int)(rowHeight/2));//inset at most half this row
			for (int j=0; j<columnWeights.length; j++) {
				cellBounds[j][i][2] = (int)y+inset;
				cellBounds[j][i][3] = (int)(y+rowHeight)-inset;
			}
			y += rowHeight;
		}

		return cellBounds;
	}

	/**
	 * Class used to hold information about a component.
	 */
	class Cell {
		public Component component = null;
		public int column = 1;
		public int row = 1;
		public int colSpan = 1;
		public int rowSpan = 1;
		public int sizing = FLOW;
	}

}
