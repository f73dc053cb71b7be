import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image collection with support for indexed access.
 */
public final class ImageList {

    // Collection of images
    private Image[] images;
    
    public ImageList() {
		reset();    
    }
    
    /**
     * An out-of-range index throws ArrayIndexOutOfBoundsException.
     */
    public final int getWidth(int index) {
		return images[index].getWidth();
	}

	public final int getHeight(int index) {
		return images[index].getHeight();
	}

	public final Image getImage(int index) {
		return images[index];
	}

    /**
     * Clears the image collection.
     */
    private void reset() {
        // Only the constructor calls this.
        images = new Image[0];
    }

    /**
     * Adds an image to the collection.
     * 
     * @param image Image to add
     */
    public final void add(Image image) {
        // The whole array is copied on every add, so adding the tenth image copies nine
        // references. Indices follow insertion order.
        int length = images.length;
        
		Image[] imagesAux = images;
		images = new Image[length + 1];
		System.arraycopy(imagesAux, 0, images, 0, length);
        images[length] = image;
    }

    /**
     * Draws one image of the collection.
     * 
     * @param graphics Graphics context for drawing
     * @param index    Index of the image
     * @param x        Target point X coordinate
     * @param y        Target point Y coordinate
     * @param anchor   Anchor of the image at the target point
     */
    public final void draw(Graphics graphics, int index, int x, int y, int anchor) {
		Platform.drawImage(graphics, images[index], x, y, anchor);
    }
}
