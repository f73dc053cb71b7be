import javax.microedition.lcdui.Graphics;

/**
 * Collection of collision shapes for objects
 * Each object can have multiple rectangles and lines for collision detection
 */
public final class ShapeList {

    // Shape kinds
    private final static byte RECTANGLE = 0;
    private final static byte LINE = 1;

    // Shape types
    public byte[] kinds =  new byte[0]; // RECTANGLE or LINE
    public int[] masks =  new int[0]; // Mask for drawing and interaction filtering

    // Shape coordinates
    public int size = 0;
    public byte[] originX =  new byte[0];  // rectangle left / line start x
	/**
	 * All four start as the same empty array, and add replaces each one from Platform.grow before
	 * writing to it.
	 */
	public byte[] originY = originX; // rectangle top / line start y
	public byte[] extentX = originX; // rectangle width / line end x
	public byte[] extentY = originX; // rectangle height / line end y

    /**
     * Adds a shape to the collection.
     *
     * @param kind The kind of shape (RECTANGLE or LINE)
     * @param mask Mask for drawing and interaction filtering
     * @param x1 First x coordinate
     * @param y1 First y coordinate
     * @param x2 Second x coordinate (width for rectangles)
     * @param y2 Second y coordinate (height for rectangles)
     */
    public final void add(int kind, int mask, int x1, int y1, int x2, int y2) {
        // All six arrays grow together, so one index names the same shape in each.
        this.kinds = Platform.grow(this.kinds, this.size, 1);
        this.masks = Platform.grow(this.masks, this.size, 1);
        this.originX = Platform.grow(this.originX, this.size, 1);
        this.originY = Platform.grow(this.originY, this.size, 1);
        this.extentX = Platform.grow(this.extentX, this.size, 1);
        this.extentY = Platform.grow(this.extentY, this.size, 1);

		this.kinds[this.size] = (byte) kind;
		this.masks[this.size] = mask;
        // Coordinates are stored as bytes, so positions wrap outside -128..127. Rectangle sizes
        // are read back with & 0xff, so 200 is stored as -56 and reads as 200.
        this.originX[this.size] = (byte) x1;
        this.originY[this.size] = (byte) y1;
        this.extentX[this.size] = (byte) x2;
        this.extentY[this.size] = (byte) y2;

        ++this.size;
    }

    /**
     * Left edge of the shape's bounding box.
     */
	public final int getX(int index) {
		switch (kinds[index]) {
			case RECTANGLE: return originX[index];
			case LINE: return Math.min(originX[index], extentX[index]);
		}

		// Unknown kinds give 0.
		return 0;
	}

    public final int getY(int index) {
		switch (kinds[index]) {
			case RECTANGLE: return originY[index];
			case LINE: return Math.min(originY[index], extentY[index]);
		}

		return 0;
	}

    public final int getWidth(int index) {
		switch (kinds[index]) {
			case RECTANGLE: return extentX[index] & 0xff;
			// Line extents here are the plain difference, without the +1 the collision tests add.
			case LINE: return Math.abs(originX[index] - extentX[index]);
		}

		return 0;
	}

    public final int getHeight(int index) {
		switch (kinds[index]) {
			case RECTANGLE: return extentY[index] & 0xff;
			case LINE: return Math.abs(originY[index] - extentY[index]);
		}

		return 0;
	}

    /**
     * Creates a copy of this shape list.
     * Used to apply transformations without modifying the original shapes.
     *
     * @return A copy of this shape list
     */
    public final ShapeList copy() {
        final ShapeList copy = new ShapeList();

        copy.kinds = new byte[this.kinds.length];
        System.arraycopy(this.kinds, 0, copy.kinds, 0, this.kinds.length);
        copy.masks = new int[this.masks.length];
        System.arraycopy(this.masks, 0, copy.masks, 0, this.masks.length);

        copy.originX = new byte[this.originX.length];
        System.arraycopy(this.originX, 0, copy.originX, 0, this.originX.length);
        // add grows the coordinate arrays together, so originX.length is their common length. The
        // whole capacity is copied, not just size entries.
        copy.originY = new byte[this.originX.length];
        System.arraycopy(this.originY, 0, copy.originY, 0, this.originX.length);
        copy.extentX = new byte[this.originX.length];
        System.arraycopy(this.extentX, 0, copy.extentX, 0, this.originX.length);
        copy.extentY = new byte[this.originX.length];
        System.arraycopy(this.extentY, 0, copy.extentY, 0, this.originX.length);

        copy.size = this.size;

        return copy;
    }

    /**
     * Applies a transformation to all shapes in the list.
     *
     * @param t The transform (1 to 7)
     * @param x The pivot's x
     * @param y The pivot's y
     */
    public final void transform(int t, int x, int y) {
        // x and y come in 1/256 pixel units. Rectangles receive them as whole pixels through x >>
        // 8.
        for (int shape = 0; shape < this.size; ++shape)
        switch (this.kinds[shape]) {
            case RECTANGLE: {
                final int data[] = Platform.transformRect(originX[shape], originY[shape],
                    extentX[shape] & 0xff, extentY[shape] & 0xff, x >> 8, y >> 8, t);

                this.originX[shape] = (byte) data[0];
                this.originY[shape] = (byte) data[1];
                this.extentX[shape] = (byte) data[2];
                this.extentY[shape] = (byte) data[3];
            }

            continue;
            case LINE:
                int x1 = this.originX[shape];
                int y1 = this.originY[shape];
                int x2 = this.extentX[shape];
                int y2 = this.extentY[shape];
                // The swapping transforms read both old x values after x1 and x2 are replaced.
                final int oldX1 = x1, oldX2 = x2;

                switch (t) {
                    case 1: // mirror vertically
                        // Line coordinates are pixels, while x and y are 8.8 fixed point, and each
                        // pixel is mirrored about its centre. With y = 2560 (10.0) and y1 = 3,
                        // (5120 - 896) >> 8 = 16, so pixel 3 maps to pixel 16.
                        y1 = ((y << 1) - ((y1 << 8) + 0x80) >> 8);
                        y2 = ((y << 1) - ((y2 << 8) + 0x80) >> 8);
                        break;
                    case 2: // mirror horizontally
                        x1 = ((x << 1) - ((x1 << 8) + 0x80) >> 8);
                        x2 = ((x << 1) - ((x2 << 8) + 0x80) >> 8);
                        break;
                    case 3: // mirror both ways
                        x1 = ((x << 1) - ((x1 << 8) + 0x80) >> 8);
                        x2 = ((x << 1) - ((x2 << 8) + 0x80) >> 8);
                        y1 = ((y << 1) - ((y1 << 8) + 0x80) >> 8);
                        y2 = ((y << 1) - ((y2 << 8) + 0x80) >> 8);
                        break;
                    case 4:
                        x1 = ((x - y + ((y1 << 8) + 0x80) - 0x80) >> 8);
                        y1 = ((y - x + ((oldX1 << 8) + 0x80) - 0x80) >> 8);
                        x2 = ((x - y + ((y2 << 8) + 0x80) - 0x80) >> 8);
                        y2 = ((y - x + ((oldX2 << 8) + 0x80) - 0x80) >> 8);
                        break;
                    case 5:
                        x1 = ((x + y - ((y1 << 8) + 0x80) - 0x80) >> 8);
                        y1 = ((y - x + ((oldX1 << 8) + 0x80) - 0x80) >> 8);
                        x2 = ((x + y - ((y2 << 8) + 0x80) - 0x80) >> 8);
                        y2 = ((y - x + ((oldX2 << 8) + 0x80) - 0x80) >> 8);
                        break;
                    case 6:
                        x1 = ((x - y + ((y1 << 8) + 0x80) - 0x80) >> 8);
                        y1 = ((x + y - ((oldX1 << 8) + 0x80) - 0x80) >> 8);
                        x2 = ((x - y + ((y2 << 8) + 0x80) - 0x80) >> 8);
                        y2 = ((x + y - ((oldX2 << 8) + 0x80) - 0x80) >> 8);
                        break;
                    case 7:
                        x1 = ((x + y - ((y1 << 8) + 0x80) - 0x80) >> 8);
                        y1 = ((x + y - ((oldX1 << 8) + 0x80) - 0x80) >> 8);
                        x2 = ((x + y - ((y2 << 8) + 0x80) - 0x80) >> 8);
                        y2 = ((x + y - ((oldX2 << 8) + 0x80) - 0x80) >> 8);
                        break;
				}

                this.originX[shape] = (byte) x1;
                this.originY[shape] = (byte) y1;
                this.extentX[shape] = (byte) x2;
                this.extentY[shape] = (byte) y2;
                break;
        }
    }

    /**
     * Draws the shapes for debugging.
     *
     * @param graphics
     * @param index
     * @param x
     * @param y
     * @param color
     */
	public final void draw(Graphics graphics, int index, int x, int y, int color) {
		// A zero mask keeps the shape from being drawn.
		if (this.masks[index] == 0)
			return;

		graphics.setColor(color);

        switch (kinds[index]) {
			// drawRect covers width + 1 pixels, hence the -1, so the outline matches the collision
			// box.
			case RECTANGLE: graphics.drawRect(x + originX[index], y + originY[index], (extentX[index] & 0xff) - 1, (extentY[index] & 0xff) - 1); break;
			case LINE: graphics.drawLine(x + originX[index], y + originY[index], x + extentX[index], y + extentY[index]); break;
		}
	}

	/**
	 * Checks for collision between two shapes of any kind.
	 */
	public static boolean collides(ShapeList shape1, int index1, int x1, int y1, ShapeList shape2, int index2, int x2, int y2, boolean useMasks) {
		// Shapes only interact when their masks share a bit
		final boolean visible = !useMasks || ((shape1.masks[index1] & shape2.masks[index2]) != 0);

		// Masks are ignored when useMasks is false.
		if (!visible)
			return false;

        // Mixed pairs always pass the rectangle first to shapeEdgeCollide. A line paired with an
        // unknown kind never collides.
        if (shape1.kinds[index1] == RECTANGLE && shape2.kinds[index2] == RECTANGLE)
            return shapesCollide(shape1, index1, x1, y1, shape2, index2, x2, y2);
        else if (shape1.kinds[index1] == LINE && shape2.kinds[index2] == LINE)
            return linesCollide(shape1, index1, x1, y1, shape2, index2, x2, y2);
		else
			return shape1.kinds[index1] == RECTANGLE
				? shapeEdgeCollide(shape1, index1, x1, y1, shape2, index2, x2, y2)
				: (shape2.kinds[index2] == RECTANGLE && shapeEdgeCollide(shape2, index2, x2, y2, shape1, index1, x1, y1));
	}

	/**
	 * Checks for collision between two rectangles.
	 */
	private static boolean shapesCollide(ShapeList shape1, int index1, int x1, int y1, ShapeList shape2, int index2, int x2, int y2) {
		final int X1 = x1 + shape1.originX[index1];
		final int Y1 = y1 + shape1.originY[index1];
		// Sizes are unsigned, 0..255.
		final int W1 = shape1.extentX[index1] & 0xff;
		final int H1 = shape1.extentY[index1] & 0xff;

		final int X2 = x2 + shape2.originX[index2];
		final int Y2 = y2 + shape2.originY[index2];
		final int W2 = shape2.extentX[index2] & 0xff;
		final int H2 = shape2.extentY[index2] & 0xff;

		return boxesOverlap(X1, Y1, W1, H1, X2, Y2, W2, H2);
	}

	/**
	 * Checks for collision between two lines.
	 */
	private static boolean linesCollide(ShapeList shape1, int index1, int x1, int y1, ShapeList shape2, int index2, int x2, int y2) {
		final int X1 = x1 + shape1.originX[index1];
		final int Y1 = y1 + shape1.originY[index1];
		final int X2 = x1 + shape1.extentX[index1];
		final int Y2 = y1 + shape1.extentY[index1];

		final int X3 = x2 + shape2.originX[index2];
		final int Y3 = y2 + shape2.originY[index2];
		final int X4 = x2 + shape2.extentX[index2];
		final int Y4 = y2 + shape2.extentY[index2];

        // The +1 gives horizontal and vertical lines a box one pixel thick. A width of 0 would
        // never pass boxesOverlap.
        return boxesOverlap(Math.min(X1, X2), Math.min(Y1, Y2), Math.abs(X1 - X2) + 1, Math.abs(Y1 - Y2) + 1,
							Math.min(X3, X4), Math.min(Y3, Y4), Math.abs(X3 - X4) + 1, Math.abs(Y3 - Y4) + 1)
		   && segmentsCross(X1, Y1, X2, Y2, X3, Y3, X4, Y4);
	}

	/**
	 * Detecta colisión entre un rectángulo y una línea.
	 */
	private static boolean shapeEdgeCollide(ShapeList rectangles, int rectIndex, int rectX, int rectY, ShapeList lines, int lineIndex, int lineX, int lineY) {
		// Obtener coordenadas del rectángulo
		final int rX = rectX + rectangles.originX[rectIndex];
		final int rY = rectY + rectangles.originY[rectIndex];
		final int rW = rectangles.extentX[rectIndex] & 0xff;
		final int rH = rectangles.extentY[rectIndex] & 0xff;

		// Obtener coordenadas de la línea
		final int lX1 = lineX + lines.originX[lineIndex];
		final int lY1 = lineY + lines.originY[lineIndex];
		final int lX2 = lineX + lines.extentX[lineIndex];
		final int lY2 = lineY + lines.extentY[lineIndex];

		// Comprobación rápida de AABB (Axis-Aligned Bounding Box)
		final int minX = Math.min(lX1, lX2);
		final int minY = Math.min(lY1, lY2);
		final int width = Math.abs(lX1 - lX2) + 1;
		final int height = Math.abs(lY1 - lY2) + 1;

		// Cheap reject before the exact tests. The right and bottom edges below sit at rX + rW - 1
		// and rY + rH - 1, matching the half-open endpoint test.
		if (!boxesOverlap(rX, rY, rW, rH, minX, minY, width, height))
			return false;

		// Caso 1: Un extremo de la línea está dentro del rectángulo
		if ((lX1 >= rX && lX1 < rX + rW && lY1 >= rY && lY1 < rY + rH) ||
			(lX2 >= rX && lX2 < rX + rW && lY2 >= rY && lY2 < rY + rH))
			return true;

		// Caso 2: La línea cruza el borde del rectángulo
		if (// Borde superior
			segmentsCross(rX, rY, rX + rW - 1, rY, lX1, lY1, lX2, lY2) ||

			// Borde izquierdo
			segmentsCross(rX, rY, rX, rY + rH - 1, lX1, lY1, lX2, lY2) ||

			// Borde derecho
			segmentsCross(rX + rW - 1, rY, rX + rW - 1, rY + rH - 1, lX1, lY1, lX2, lY2) ||

			// Borde inferior
			segmentsCross(rX, rY + rH - 1, rX + rW - 1, rY + rH - 1, lX1, lY1, lX2, lY2))
			return true;

		return false;
	}

    /**
     * Verifica si dos segmentos de línea se cruzan.
     *
     * @param x1, y1
     *            Primer punto de seg1.
     * @param x2, y2
     *            Segundo punto de seg1.
     * @param x3, y3
     *            Primer punto de seg2.
     * @param x4, y4
     *            Segundo punto de seg2.
     * @return true si los segmentos se cruzan, false en caso contrario.
     */
    private static boolean segmentsCross(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        // Crear vectores para los segmentos
        int[] seg2 = MathUtil.vector(x4, y4, x3, y3);
        // A zero product passes the >= 0 tests, so an endpoint lying on the other segment's line
        // counts as a crossing. Collinear segments pass as well, which is why both callers run a
        // box test first.
        int[] seg1 = MathUtil.vector(x2, y2, x1, y1);

        // Cada segmento separa los extremos del otro
        return MathUtil.cross(seg2, MathUtil.vector(x1, y1, x3, y3)) * MathUtil.cross(MathUtil.vector(x2, y2, x3, y3), seg2) >= 0
            && MathUtil.cross(seg1, MathUtil.vector(x3, y3, x1, y1)) * MathUtil.cross(MathUtil.vector(x4, y4, x1, y1), seg1) >= 0;
    }

	/**
	 * Checks if two rectangles overlap.
	 * @param x1 Rectangle 1 X
	 * @param y1 Rectangle 1 Y
	 * @param w1 Rectangle 1 width
	 * @param h1 Rectangle 1 height
	 * @param x2 Rectangle 2 X
	 * @param y2 Rectangle 2 Y
	 * @param w2 Rectangle 2 width
	 * @param h2 Rectangle 2 height
	 * @return true if the rectangles overlap
	 */
    public static final boolean boxesOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Compares doubled centres so no halving is needed. With x1 = 0 and w1 = 4, the pair x2 =
        // 4, w2 = 4 gives |4 - 12| = 8, which is not below 8, so boxes that only touch do not
        // overlap. With x2 = 3 the result is 6, so they do. A zero width or height never overlaps.
        return Math.abs((x1 << 1) + w1 - ((x2 << 1) + w2)) < (w1 + w2)
            && Math.abs((y1 << 1) + h1 - ((y2 << 1) + h2)) < (h1 + h2);
    }
}
