/*
 * Paints a flat colour over a viewport by rendering a small M3G world: a parallel camera and one
 * sprite whose 1x1 RGB image is rewritten from ambientColor on each render call. Depth test and
 * write are off, and the background clears neither colour nor depth. The sprite therefore blends
 * over whatever the Graphics target already holds, using blendMode, which starts as MODULATE.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.World;

public final class SceneRenderer {

	private int                  viewX        = 0;
	private int                  viewY        = 0;
	private int                  viewW        = 1;
	private int                  viewH        = 1;
	private World                world        = null;
	private Image2D              pixelImage   = null;
	private CompositingMode      compositing  = null;
	private int                  blendMode    = CompositingMode.MODULATE;
	public  int                  ambientColor = 0;
	private final byte[]         colorBytes = new byte[3];

	public SceneRenderer() {
		Appearance appearance = new Appearance();
		compositing = new CompositingMode();
		compositing.setDepthTestEnable(false);
		compositing.setDepthWriteEnable(false);
		appearance.setCompositingMode(compositing);

		pixelImage = new Image2D(Image2D.RGB, 1, 1);
		Sprite3D   sprite = new Sprite3D(true, pixelImage, appearance);
		// In scaled mode the sprite is 100 units square, more than the 90-unit height of the
		// parallel view, so it covers the viewport.
		sprite.setScale(100.0F, 100.0F, 1.0F);

		world = new World();
		Camera camera = new Camera();

		world.addChild(camera);
		world.setActiveCamera(camera);

		Background background = new Background();
		world.setBackground(background);
		world.addChild(sprite);

		camera.setParallel(90.0F, 1.0F, -1.0F, 1.0F);

		background.setDepthClearEnable(false);
		background.setColorClearEnable(false);
	}

	public final void setViewport
	(
		int x,
		int y,
		int width,
		int height
	)
	{
		viewX = x;
		viewY = y;
		viewW = width;
		viewH = height;
	}

	public final void render(Graphics graphics) {
		// ambientColor is 0xRRGGBB and its top byte is ignored, so 0x336699 yields bytes 0x33,
		// 0x66, 0x99.
		colorBytes[0] = (byte) ((ambientColor & 0xFF0000) >> 16);
		colorBytes[1] = (byte) ((ambientColor & 0xFF00) >> 8);
		colorBytes[2] = (byte) (ambientColor & 0xFF);

		pixelImage.set(0, 0, 1, 1, colorBytes);
		compositing.setBlending(blendMode);

		Graphics3D g3d = Graphics3D.getInstance();

		// bindTarget and releaseTarget bracket the render, and the viewport is set after binding.
		g3d.bindTarget(graphics);
		g3d.setViewport(viewX, viewY, viewW, viewH);
		g3d.render(world);
		g3d.releaseTarget();
	}
}
