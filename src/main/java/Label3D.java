import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

import javax.media.j3d.Appearance;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Material;
import javax.media.j3d.Raster;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;

/**
 * This class allows a string to be used as a "billboard" label attached 
 * to a 3D object.  The Java3D class Raster allows a Java 2D image to be
 * placed at a 3D location, and by making the background transparent, only 
 * the text is drawn.
 */
public class Label3D extends Shape3D
{
	// If initialized directly as Color3f and Point3f, setting them as
	// vars would share the initializing reference.  Instead, set fields
	// and (ultimately) make local copies of the data
	Color3f color = new Color3f();
	String fontName;
	int fontSize;
	int fontStyle;
	Point3f textPt = new Point3f();

	/**
	 * Cache keyed by Font, shared by all labels; Font equality is by name, style and size, so
	 * equal fonts reuse one metrics object.
	 */
	private static Hashtable metricsTable = new Hashtable();
	BufferedImage bImage;
	int imgWidth;
	int imgHeight;
	int imgAscent;
	int imgDescent;
	int texWidth;
	int texHeight;

	String text;

	public Label3D(String s, Point3f pt, Color3f c,
		String fontName, int fontSize, int fontStyle)
	{
		// Copied with set() so later changes to the caller's Point3f or Color3f do not move or
		// recolor this label.
		this.textPt.set(pt);
		this.text = s;
		this.color.set(c);
		this.fontName = fontName;
		this.fontSize = fontSize;
		this.fontStyle = fontStyle;
		// setString replaces geometry and appearance, which a live label allows only with these
		setCapability(ALLOW_GEOMETRY_WRITE);
		setCapability(ALLOW_APPEARANCE_WRITE);
		updateLabel3D();
	}
	
	/**
	 * Rebuilds the image, raster and appearance on every call; the label's width follows the new
	 * text.
	 */
	public void setString(String st)
	{
	    text = st;
	    updateLabel3D();
	}
	
	/**
	 * The image size comes from the text, so setupImage must run before the Raster is built from
	 * imgWidth and imgHeight.
	 */
	private void updateLabel3D()
	{
		this.setupImage(text, color, fontName, fontSize, fontStyle);
		ImageComponent2D imageComponent =
			new ImageComponent2D(ImageComponent2D.FORMAT_RGBA, bImage);
		Raster imageRaster =
			new Raster(textPt, Raster.RASTER_COLOR, 0, 0,
			imgWidth, imgHeight, imageComponent, null);
		Appearance a = setupAppearance();
		setGeometry(imageRaster);
		setAppearance(a);
	}
	
	private void setupImage(String text, Color3f color,
		String fontName, int fontSize, int fontStyle)
	{
		Toolkit tk = Toolkit.getDefaultToolkit();
		Font font = new Font(fontName, fontStyle, fontSize);
		FontMetrics fontMetrics;
		if ((fontMetrics = (FontMetrics) metricsTable.get(font)) == null)
		{
			fontMetrics = tk.getFontMetrics(font);
			metricsTable.put(font, fontMetrics);
		}
		// Max ascent plus max descent gives a height that fits any glyph of the font, not just
		// those in the text.
		imgDescent = fontMetrics.getMaxDescent();
		imgAscent = fontMetrics.getMaxAscent();
		// An empty string gives a width of 0, and BufferedImage rejects a zero width, so the label
		// needs at least one visible character.
		imgWidth = fontMetrics.stringWidth(text);
		imgHeight = imgDescent + imgAscent;

		bImage = new BufferedImage(imgWidth, imgHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics g = bImage.createGraphics();

		// Fully transparent fill, so with blended transparency only the glyph pixels show over the
		// scene.
		Color myFill = new Color(0.0f, 0.0f, 0.0f, 0.0f);
		g.setColor(myFill);
		g.fillRect(0, 0, imgWidth, imgHeight);
		g.setFont(font);
		
		Color myTextColor = new Color(color.x, color.y, color.z, 1f);
		g.setColor(myTextColor);
	
		// The baseline sits imgDescent above the bottom edge. For ascent 12 and descent 3 the
		// height is 15 and text is drawn at y = 12.
		g.drawString(text, 0, imgHeight - imgDescent);
	}
	
	private Appearance setupAppearance()
	{
		TransparencyAttributes transp = new TransparencyAttributes();
		transp.setTransparencyMode(TransparencyAttributes.BLENDED);
		// A value of 0 leaves opaque pixels opaque; BLENDED mode is what lets the image's alpha
		// channel take effect.
		transp.setTransparency(0.0f);

		Appearance appearance = new Appearance();
		appearance.setTransparencyAttributes(transp);

		Material m = new Material();
		// Lighting is off so the text keeps its drawn color whatever the scene lights are.
		m.setLightingEnable(false);
		appearance.setMaterial(m);
		
		return appearance;
	}
	
	public String getString()
	{
		return text;
	}
	
	public Color3f getColor()
	{
		// Returns the internal Color3f itself, so changes by the caller alter the field but do not
		// redraw the label.
		return color;
	}
	
	public String getFontName()
	{
		return fontName;
	}
	
	public int getFontSize()
	{
		return fontSize;
	}
	
	public int getFontStyle()
	{
		return fontStyle;
	}
}
