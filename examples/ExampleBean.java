/*
 * A serializable yellow Canvas that asks for 200 by 120 pixels and paints an orange,
 * black-bordered box named ExampleBean.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.io.Serializable;

/**
 * The example page's bean: a coloured box with its name.
 */
public class ExampleBean extends Canvas implements Serializable {

    public ExampleBean() {
	setBackground(Color.yellow);
    }

    public Dimension getPreferredSize() {
	return new Dimension(200, 120);
    }

    public void paint(Graphics g) {
	Dimension d = getSize();
	g.setColor(Color.orange);
	// Inset 10 pixels on every side, so 200 by 120 gives a 180 by 100 box.
	g.fillRect(10, 10, d.width - 20, d.height - 20);
	g.setColor(Color.black);
	g.drawRect(10, 10, d.width - 20, d.height - 20);
	g.drawString("ExampleBean", 20, 30);
    }
}
